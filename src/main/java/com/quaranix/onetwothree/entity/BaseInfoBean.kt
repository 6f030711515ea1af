/*
 * Response of base_info. Gson fills each field from the JSON key of the same name, so renaming a
 * field breaks the mapping.
 */
package com.quaranix.onetwothree.entity

import com.quaranix.onetwothree.base.BaseResponse

/**
 * Platform contacts, the agreement texts (HTML) and the share URL (base_info).
 */
data class BaseInfoBean(val data: Data) : BaseResponse() {
    data class Data(
        val platform_tel: String,
        val platform_wx: String,
        val login_agreement: String,
        val take_agreement: String,
        val secret_agreement: String,
        val service_agreement: String,
        val refund_agreement: String,
        val pay_agreement: String,
        val receiving_agreement: String,
        val share_url: String
    )
}
