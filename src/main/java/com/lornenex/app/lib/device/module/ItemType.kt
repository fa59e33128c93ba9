package com.lornenex.app.lib.device.module

/**
 * How a row of the settings list is drawn.
 */
enum class ItemType {
    TXT,
    TXT_ARROW,
    DIVIDER,
    SWITCH
}
