/*
 * Callback interface with one method that reports a dismissal.
 */
package com.lornenex.app.sdk.listener

interface DismissListener {
    fun onDismiss()
}
