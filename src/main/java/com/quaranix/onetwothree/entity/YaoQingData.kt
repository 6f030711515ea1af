/*
 * Immutable data classes that model a response inheriting from BaseResponse: one Data payload
 * holding a list of user entries, a page value and a User summary, which nests level-up condition
 * and state objects.
 */
package com.quaranix.onetwothree.entity

import com.quaranix.onetwothree.base.BaseResponse

import java.util.ArrayList

data class YaoQingData(
    val `data`: Data
) : BaseResponse()  {
    /**
     * The page value is a String, not a number, so paging code has to convert it before comparing
     * or incrementing.
     */
    data class Data(
        val list: ArrayList<UserList>,
        val page: String,
        val user: User
    )

    data class UserList(
        val id: Int,
        val u_create_time: String,
        val u_headimg: String,
        val u_nickname: String,
        val u_sex: String,
        val u_tel: String
    )

    /**
     * Points and people counts are all Strings, so callers must parse them before doing any
     * arithmetic.
     */
    data class User(
        val level_img: String,
        val level_name: String,
        val level_up_condition: LevelUpCondition,
        val level_up_state: LevelUpState,
        val point: String,
        val prev_month_share_people_num: String,
        val prev_month_share_point: String,
        val share_people_count: String,
        val share_username: String,
        val this_month_share_point: String
    )

    data class LevelUpCondition(
        val point: String,
        val share_people_num: String
    )

    data class LevelUpState(
        val intro: String,
        val state: String
    )
}
