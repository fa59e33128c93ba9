package com.lornenex.app.lib.device.exception

/**
 * @description: 协议错误异常
 */
class CmdException(val msg: String) : RuntimeException(msg)
