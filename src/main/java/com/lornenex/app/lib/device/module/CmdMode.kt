package com.lornenex.app.lib.device.module

/**
 * The camera's mode, sent as par of CMD_MODE_CHANGE.
 */
enum class CmdMode(val value: String) {
    MODE_MOVIE("1"),
    MODE_PLAYBACK("2")
}
