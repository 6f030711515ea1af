package com.quaranix.onetwothree.entity

import com.quaranix.onetwothree.base.BaseResponse

/**
 * The signed-in user's profile and order counts (personal).
 */
data class UserDataBean(val data: Data) : BaseResponse() {
    data class Data(val user: User, val order: Order)

    /**
     * u_state: "1" not verified, "2" in review, "9" verified, "-2" refused, "-9" frozen.
     */
    data class User(
        val u_nickname: String,
        val u_headimg: String,
        val u_tel: String,
        val u_state: String,
        val u_integral: String,
        val coupon_count: String
    )

    data class Order(val no_pay: String, val no_send: String, val no_take_goods: String, val after: String)
}
