package com.lornenex.app.sdk.ui.preview

/**
 * Log tag for messages from the live preview fragment.
 */
private const val TAG = "LivePreviewFrag"
