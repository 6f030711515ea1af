package com.quaranix.onetwothree.entity

import com.google.gson.Gson
import com.quaranix.onetwothree.base.BaseResponse

/**
 * heart_goods' answer. data stays untyped, so Gson reads its numbers as doubles, and the bean
 * prints as the JSON of data: {"is_fav":1.0}.
 */
class FavBean(val data: Any?) : BaseResponse() {
    override fun toString(): String = Gson().toJson(data)
}
