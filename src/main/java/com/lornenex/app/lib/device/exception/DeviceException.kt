package com.lornenex.app.lib.device.exception

/**
 * Thrown when the camera gave no usable answer.
 */
class DeviceException : RuntimeException()
