package com.quaranix.onetwothree.entity

import com.quaranix.onetwothree.base.BaseResponse

import java.util.ArrayList

data class GoodsDetailsDataBean(val data: Data) : BaseResponse() {

    /**
     * type "1" needs no coupon; user_has_coupon is "-1" while the user holds none; storge is the
     * stock; get_integral the bonus points ("0" or "" for none).
     */
    data class Data(
        val goods_id: String,
        val goods_name: String,
        val explain: String,
        val price: String,
        val unit: String,
        val img_set: ArrayList<String>,
        val goods_norms: ArrayList<GoodsNorm>,
        val get_integral: String,
        val type: String,
        val coupon_name: String,
        val user_has_coupon: String,
        val storge: String?,
        val content: String,
        private val is_fav: String,
        private val is_realname: String
    ) {
        fun is_fav(): String = is_fav
        fun is_realname(): String = is_realname
    }

    /**
     * A spec: id is the goods id of that spec.
     */
    data class GoodsNorm(val id: String, val c_norms: String, var ischeck: Boolean)
}
