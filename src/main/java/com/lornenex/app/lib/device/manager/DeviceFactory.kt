package com.lornenex.app.lib.device.manager

import com.lornenex.app.lib.novatek.control.NovatekManager
import com.lordenor.lib.net.AbNetDelegate

/**
 * Hands out the device manager of the camera family this module speaks (Novatek): one per
 * builder, kept until resetDeviceManager.
 */
object DeviceFactory {
    private val managers = HashMap<AbNetDelegate.Builder, IDeviceManager>()

    @JvmStatic
    @Synchronized
    fun getDeviceManager(builder: AbNetDelegate.Builder): IDeviceManager {
        return managers.getOrPut(builder) { NovatekManager(builder) }
    }

    @JvmStatic
    @Synchronized
    fun resetDeviceManager() {
        managers.clear()
    }
}
