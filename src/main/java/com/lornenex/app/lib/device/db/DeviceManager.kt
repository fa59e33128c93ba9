package com.lornenex.app.lib.device.db

import android.content.Context

/**
 * The id of the device manager recorded in the device database (DeviceManagerInfo.manager; 0,
 * the Novatek family, when none is recorded).
 */
object DeviceManager {
    @JvmStatic
    fun getDeviceManager(context: Context): Int {
        val session = DaoMaster(DeviceSQLiteHelper(context, "lornenex.db", null).writableDatabase).newSession()
        return session.deviceManagerInfoDao.queryBuilder().limit(1).unique()?.manager ?: 0
    }
}
