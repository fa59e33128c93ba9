package com.lornenex.app.lib.device.exception

/**
 * Thrown when the firmware file failed its check.
 */
class OTAVerifyException : RuntimeException()
