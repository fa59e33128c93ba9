/*
 * Unchecked exception that passes a nullable message to RuntimeException.
 */
package com.lornenex.app.lib.device.exception

class NetException(msg: String?) : RuntimeException(msg)
