package com.lornenex.app.lib.device.module;

import org.simpleframework.xml.Root;

/**
 * The camera's answer to SETTING_SD_CARD_MANAGER (no field of it is read).
 */
@Root(strict = false)
public class TFCardInfo {
}
