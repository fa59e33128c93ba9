/*
 * Sets the 512-byte buffer size used for each socket read.
 */
package com.lornenex.app.lib.novatek.control.impl.cmd

object SocketConstants {
    const val BUFFER_SIZE = 512
    private const val TAG = "SocketInfoImpl"
}
