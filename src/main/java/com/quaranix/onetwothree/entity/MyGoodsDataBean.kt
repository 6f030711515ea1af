/*
 * Response holding a list of goods entries in its data field.
 */
package com.quaranix.onetwothree.entity

import com.quaranix.onetwothree.base.BaseResponse

import java.util.ArrayList

data class MyGoodsDataBean(val data: ArrayList<Data>) : BaseResponse() {

    /**
     * All fields are strings, price included.
     */
    data class Data(val goods_name: String, val list_img: String, val price: String, val goods_id: String)

}
