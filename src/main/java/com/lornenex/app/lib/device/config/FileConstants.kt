package com.lornenex.app.lib.device.config

object FileConstants {
    /**
     * True while the album's list is in multi-select mode; paging keeps the selector enabled then.
     */
    @JvmStatic
    var EDIT_MODE: Boolean = false
}
