package com.bririrex.app.ui.handlerview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.device3.PhoneManager;
import app.status.StorageManager;
import standin.Hosts;
import standin.Phone;

/** The phone with the app's stand-ins, and what the album tests read off its screens. */
class AlbumScreens {
    /** The folder suffix of a camera's album (its trimmed bssid). */
    static final String CAMERA = "001122334466";

    final Phone phone = new Phone();
    private Hosts hosts;

    void start() throws Exception {
        hosts = new Hosts(phone);
        hosts.joinHomeWifi();
        // The folders the app's storage settles on, so the files exist before it first scans.
        Context context = phone.app;
        new StorageManager(new PhoneManager(context), context).updateStoragePaths();
    }

    void stop() {
        hosts.close();
    }

    /** A small JPEG, as the camera names its photos, in the camera's photo folder. */
    File photo(String name) throws IOException {
        File dir = new File(StorageManager.getPackageDir(CAMERA, 0));
        dir.mkdirs();
        File file = new File(dir, name);
        // Varied pixels, so the JPEG passes the startup scan's 1000-byte floor.
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 36; y++) {
                bitmap.setPixel(x, y, Color.rgb(x * 4, y * 7, (x * y) % 256));
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    File video(String name, int bytes) throws IOException {
        File dir = new File(StorageManager.getPackageDir(CAMERA, 1));
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    /** The album cells on the screen, in grid order (headers and fillers left out). */
    static List<AlbumListDisplay.ItemHolder> cells(Activity activity) {
        List<AlbumListDisplay.ItemHolder> cells = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), cells);
        return cells;
    }

    private static void collect(View view, List<AlbumListDisplay.ItemHolder> cells) {
        if (!view.isShown()) {
            return;
        }
        if (view.getTag() instanceof AlbumListDisplay.ItemHolder) {
            cells.add((AlbumListDisplay.ItemHolder) view.getTag());
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), cells);
            }
        }
    }

    static View cellView(Activity activity, String fileName) {
        for (AlbumListDisplay.ItemHolder holder : cells(activity)) {
            if (holder.file.name.equals(fileName)) {
                return (View) holder.timeText.getParent();
            }
        }
        throw new AssertionError("no cell for " + fileName);
    }

    static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        for (AlbumListDisplay.ItemHolder holder : cells(activity)) {
            names.add(holder.file.name);
        }
        return names;
    }

    /** The album's bottom menu (a popup over the screen). */
    View bottomMenu() {
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(phone.app).getLatestPopupWindow();
        return popup.getContentView();
    }

    /** Runs the main thread until the condition holds (background work runs meanwhile). */
    static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
