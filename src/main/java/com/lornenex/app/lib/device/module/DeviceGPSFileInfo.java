package com.lornenex.app.lib.device.module;

import org.simpleframework.xml.Root;

/**
 * The camera's list of GPS files (no field of it is read).
 */
@Root(strict = false)
public class DeviceGPSFileInfo {
}
