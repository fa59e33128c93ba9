/*
 * Holds only a file-private log tag; nothing else is declared.
 */
package com.lornenex.app.lib.device.internal.ota

private const val TAG = "RemoteVersionImpl"
