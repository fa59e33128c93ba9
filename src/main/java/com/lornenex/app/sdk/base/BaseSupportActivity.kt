package com.lornenex.app.sdk.base

import me.yokeyword.fragmentation.SupportActivity

/**
 * Base of the module's single-fragment screens (settings, about, live preview).
 */
open class BaseSupportActivity : SupportActivity()
