/*
 * Unchecked verification exception offering the four usual RuntimeException constructor forms,
 * each delegating straight to super.
 */
package com.lornenex.app.lib.device.exception

/**
 * @description: 校验异常
 */
class VerifyException : RuntimeException {
    constructor() : super()
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
    constructor(cause: Throwable) : super(cause)
}
