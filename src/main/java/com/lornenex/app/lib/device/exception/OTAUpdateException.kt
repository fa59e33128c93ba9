package com.lornenex.app.lib.device.exception

/**
 * Thrown when the camera did not take the firmware update.
 */
class OTAUpdateException : RuntimeException()
