package com.lornenex.app.sdk.util

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * The module's open screens, so going home can finish them all.
 */
class ActivityHelper private constructor() {
    private val activities = ArrayList<WeakReference<Activity>>()

    fun add(activity: Activity) = addActivity(activity)

    @Synchronized
    fun addActivity(activity: Activity) {
        activities.removeAll { it.get() == null }
        activities.add(WeakReference(activity))
    }

    @Synchronized
    fun finishAll() {
        activities.forEach { it.get()?.takeIf { a -> !a.isFinishing }?.finish() }
        activities.clear()
    }

    companion object {
        private val instance = ActivityHelper()

        @JvmStatic
        fun getInstance(): ActivityHelper = instance
    }
}
