package com.quaranix.onetwothree.entity

import com.quaranix.onetwothree.base.BaseResponse

/**
 * is_update: "1" optional update, "2" forced update, "3" up to date; file is the download URL.
 */
data class UpdateBean(val data: Data) : BaseResponse() {
    data class Data(val is_update: String, val file: String, val hide_pwd: String)
}
