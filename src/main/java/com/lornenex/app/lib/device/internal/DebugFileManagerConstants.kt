/*
 * Holds only a private log tag, so no code outside this object can read it.
 */
package com.lornenex.app.lib.device.internal

object DebugFileManagerConstants {
    private const val TAG = "DebugFileManagerImpl"
}
