/*
 * Opens the device database through greenDAO's dev helper. On upgrade it hands the eight listed
 * DAO classes to MigrationHelper.migrate, which drops and recreates every table through DaoMaster
 * via the listener.
 */
package com.lornenex.app.lib.device.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.github.yuweiguocn.library.greendao.MigrationHelper
import org.greenrobot.greendao.database.Database

class DeviceSQLiteHelper(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?) : DaoMaster.DevOpenHelper(context, name, factory) {
    override fun onUpgrade(db: Database?, oldVersion: Int, newVersion: Int) {
        // The same migration runs whatever oldVersion and newVersion are, since neither is
        // inspected.
        MigrationHelper.migrate(db,object : MigrationHelper.ReCreateAllTableListener{
            override fun onCreateAllTables(db: Database, ifNotExists: Boolean) {
                DaoMaster.createAllTables(db, ifNotExists)
            }

            override fun onDropAllTables(db: Database, ifExists: Boolean) {
                DaoMaster.dropAllTables(db, ifExists)
            }

        },DvrInfoCmdInfoDao::class.java,DeviceInfoDao::class.java,DeviceFileInfoDao::class.java,
            DeviceWiFiInfoDao::class.java,DeviceVersionInfoDao::class.java,FWVersionInfoDao::class.java,
            GroupInfoDao::class.java,DeviceManagerInfoDao::class.java)
    }
}
