/*
 * Callback that receives a chosen province, city and area as three strings.
 */
package com.quaranix.onetwothree.listener

interface AddressCheckListener {

    //省市区
    fun addressCheck(province: String, city: String, area: String);
}
