/*
 * Models a response that extends BaseResponse, with a user summary and an ArrayList of invite
 * entries nested under data.
 */
package com.quaranix.onetwothree.entity

import com.quaranix.onetwothree.base.BaseResponse

import java.util.ArrayList

data class YuYueDataBean(
    val `data`: Data
) : BaseResponse() {
    data class Data(
        val invite: ArrayList<Invite>,
        val user: User
    )

    /**
     * Counts and ranking are kept as strings like every other field.
     */
    data class User(
        val head_img: String,
        val invite_num: String,
        val invite_people: String,
        val nickname: String,
        val ranking: String,
        val tel: String
    )

    data class Invite(
        val u_headimg: String,
        val u_nickname: String,
        val invite_tel: String,
        val invite_nickname: String,
        val u_tel: String,
        val uid: String
    )
}
