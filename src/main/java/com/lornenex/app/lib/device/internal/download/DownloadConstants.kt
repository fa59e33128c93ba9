/*
 * Holds a log tag string that is private to this file.
 */
package com.lornenex.app.lib.device.internal.download

private const val TAG = "FileDownloadImpl"
