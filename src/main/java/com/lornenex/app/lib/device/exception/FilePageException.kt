package com.lornenex.app.lib.device.exception

/**
 * Thrown when a file page past the last one was asked for.
 */
class FilePageException : RuntimeException()
