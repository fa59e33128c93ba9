package com.lornenex.app.lib.device.exception

/**
 * Thrown when the camera refuses a copy or move of files; the message is its status.
 */
class FileOperationException(msg: String) : RuntimeException(msg)
