package com.lornenex.app.lib.device.exception

/**
 * Thrown when the camera did not accept an uploaded file.
 */
class UploadException : RuntimeException()
