package com.lornenex.app.lib.device.exception

/**
 * Thrown when location, needed to read the Wi-Fi name, is off or refused.
 */
class LocationException : RuntimeException()
