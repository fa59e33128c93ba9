/*
 * Tab entry that pairs a numeric id with a display name, and is Serializable.
 */
package com.lornenex.app.sdk.control.entity

import java.io.Serializable

data class MediaControlInfo(var tabId: Int, var tabName: String) : Serializable
