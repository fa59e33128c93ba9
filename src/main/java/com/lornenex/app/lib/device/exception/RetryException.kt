/*
 * Unchecked exception that only forwards a nullable message to RuntimeException.
 */
package com.lornenex.app.lib.device.exception

class RetryException(msg: String?) : RuntimeException(msg)
