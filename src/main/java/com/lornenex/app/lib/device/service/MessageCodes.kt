/*
 * Message codes that tell count updates from progress updates on the handler.
 */
package com.lornenex.app.lib.device.service

const val WHAT_COUNT = 0x11
const val WHAT_PROGRESS = 0x12
