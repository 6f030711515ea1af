/*
 * Login response whose nullable data nests a token, a sign and a user.
 */
package com.quaranix.onetwothree.entity

import com.quaranix.onetwothree.base.BaseResponse

data class OneLogin(
    val data: UserLogin?
) : BaseResponse() {
data class UserLogin(
    val token: String,
    val sign: String,
    val user: User
) {
    /**
     * Both user fields are strings.
     */
    data class User(
        val uid: String,
        val tel: String
    )
}


}
