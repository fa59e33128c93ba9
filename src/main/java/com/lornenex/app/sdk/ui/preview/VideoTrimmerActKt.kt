@file:JvmName("VideoTrimmerActKt")

package com.lornenex.app.sdk.ui.preview

private const val TAG = "VideoCutAct"
/**
 * Intent extra keys read by VideoTrimmerAct in onCreate.
 */
const val VIDEO_PATH_KEY = "video-file-path"
const val VIDEO_NAME = "video_file_name"
const val VIDEO_TRIM_REQUEST_CODE = 0x1
