package com.quaranix.onetwothree.config

/**
 * Keys of the values kept with SPUtils.
 */
object SpConfig {
    const val KEFUPHONE = "kefu_phone"
    const val KEFUWEIXIN = "kefu_weixin"
    const val ZHUCHEXIEYI = "zhuche_xieyi"
    const val SHOUHUOXIEYI = "shouhuo_xieyi"
    const val YSXIEYI = "ys_xieyi"
    const val FUWUXIEYI = "fuwu_xieyi"
    const val TUIHUOXIEYI = "tuihuo_xieyi"
    const val ZHIFUXIEYI = "zhifu_xieyi"
    const val SHOUHUOXIEYI2 = "shouhuo_xieyi2"
    const val SHAREURL = "share_url"

    /** When the flash-sale list was last fetched, in milliseconds. */
    const val MIAOSHATIME = "ten_minutes"

    /** The cached flash-sale list, as JSON. */
    const val MIAOSHADATA = "miaosha_date"
}
