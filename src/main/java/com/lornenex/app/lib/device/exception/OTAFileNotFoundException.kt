package com.lornenex.app.lib.device.exception

/**
 * Thrown when the firmware file is missing.
 */
class OTAFileNotFoundException : RuntimeException()
