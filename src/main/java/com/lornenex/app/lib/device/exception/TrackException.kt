package com.lornenex.app.lib.device.exception

/**
 * Thrown when no GPS track could be read from the video.
 */
class TrackException : RuntimeException()
