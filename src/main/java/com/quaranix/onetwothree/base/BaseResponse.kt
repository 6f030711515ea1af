package com.quaranix.onetwothree.base

/**
 * Fields every API answer carries; 200 in code means success, msg is the server's message.
 */
open class BaseResponse {
    var code: Int = 0
    var msg: String = ""
}
