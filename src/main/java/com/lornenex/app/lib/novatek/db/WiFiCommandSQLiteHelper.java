package com.lornenex.app.lib.novatek.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the camera command table. The app ships the table as a plain data file (asset
 * "lornenex": one "ACTION_NAME=code" a line, # comments), which is copied to the database's
 * place; on opening, a copy that is not yet an SQLite file is read and replaced by the table.
 */
public class WiFiCommandSQLiteHelper extends NovatekDaoMaster.OpenHelper {

    public WiFiCommandSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
        // Several command sources open the table at once; the table is built beside the copy and
        // moved into its place, so the path never lacks a file another copy would fill again.
        synchronized (WiFiCommandSQLiteHelper.class) {
            File file = context.getDatabasePath(name);
            if (file.isFile() && !isSQLite(file)) {
                List<String[]> rows = readTable(file);
                File built = new File(file.getPath() + ".building");
                built.delete();
                SQLiteDatabase sqlite = SQLiteDatabase.openOrCreateDatabase(built, null);
                Database db = new StandardDatabase(sqlite);
                db.beginTransaction();
                try {
                    NovatekDaoMaster.createAllTables(db, false);
                    for (String[] row : rows) {
                        db.execSQL("INSERT INTO " + WiFiCommandDao.TABLENAME + " ("
                                + WiFiCommandDao.Properties.ActionName.columnName + ", "
                                + WiFiCommandDao.Properties.ActionVal.columnName + ") VALUES (?, ?)", row);
                    }
                    sqlite.setVersion(NovatekDaoMaster.SCHEMA_VERSION);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    sqlite.close();
                }
                if (!built.renameTo(file)) {
                    throw new IllegalStateException("command table not written: " + file);
                }
            }
        }
    }

    private static boolean isSQLite(File file) {
        byte[] head = new byte[16];
        try (FileInputStream in = new FileInputStream(file)) {
            return in.read(head) == 16 && new String(head, StandardCharsets.US_ASCII).equals("SQLite format 3\u0000");
        } catch (IOException e) {
            return false;
        }
    }

    private static List<String[]> readTable(File file) {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.isEmpty() || line.startsWith("#") || eq < 0) {
                    continue;
                }
                rows.add(new String[]{line.substring(0, eq).trim(), line.substring(eq + 1).trim()});
            }
        } catch (IOException e) {
            throw new IllegalStateException("command table unreadable: " + file, e);
        }
        return rows;
    }
}
