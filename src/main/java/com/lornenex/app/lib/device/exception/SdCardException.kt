/*
 * Unchecked exception with no message or cause; only its type distinguishes it.
 */
package com.lornenex.app.lib.device.exception

class SdCardException : RuntimeException()
