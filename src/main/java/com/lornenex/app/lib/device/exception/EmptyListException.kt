package com.lornenex.app.lib.device.exception

/**
 * @description: 空列表异常
 */
class EmptyListException(message: String) : RuntimeException(message)
