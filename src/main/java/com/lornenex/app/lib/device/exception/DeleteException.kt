package com.lornenex.app.lib.device.exception

/**
 * Thrown when a file could not be deleted.
 */
class DeleteException : RuntimeException()
