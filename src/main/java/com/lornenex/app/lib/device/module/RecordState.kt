package com.lornenex.app.lib.device.module

/**
 * Recording on or off, sent as par of CMD_RECORD_TOGGLE.
 */
enum class RecordState(val value: Int) {
    STOP(0),
    START(1)
}
