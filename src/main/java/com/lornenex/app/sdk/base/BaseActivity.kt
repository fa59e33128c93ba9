package com.lornenex.app.sdk.base

import me.yokeyword.fragmentation.SupportActivity

/**
 * Base of the module's media screens (album, photo and video preview).
 */
open class BaseActivity : SupportActivity()
