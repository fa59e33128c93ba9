/*
 * Controls a preview link; setRunning acts synchronously, while stopping, connection checks and
 * heartbeats are Observables.
 */
package com.lornenex.app.lib.novatek.control.impl.cmd

import com.lornenex.app.lib.device.module.CommonInfo

import io.reactivex.rxjava3.core.Observable

interface PreviewControlApi {
    fun setRunning(isRunning: Boolean)
    fun stopPreview(): Observable<CommonInfo>
    fun isConnected(): Observable<Boolean>
    fun heartbeat(): Observable<CommonInfo>
}
