package com.lornenex.app.lib.device.manager

/**
 * File-private log tag, kept apart from the same name in the ota package.
 */
private const val TAG = "BaseDeviceManager"
