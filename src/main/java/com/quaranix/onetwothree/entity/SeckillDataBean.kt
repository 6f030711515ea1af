package com.quaranix.onetwothree.entity

import com.quaranix.onetwothree.base.BaseResponse

import java.util.ArrayList

data class SeckillDataBean(val data: ArrayList<SeckillDataInfo>) : BaseResponse() {

    /**
     * Times are Unix seconds as strings; type "1" started, "0" not started; c_store the stock.
     */
    data class SeckillDataInfo(
        val id: String,
        val c_active_name: String,
        val c_begin_time: String,
        val c_end_time: String,
        val c_list_img: String,
        val c_day: String,
        val g_name: String,
        val c_use_integral: String,
        val goods_id: String,
        var c_store: String,
        var type: String,
        var isselecter: Boolean
    )
}
