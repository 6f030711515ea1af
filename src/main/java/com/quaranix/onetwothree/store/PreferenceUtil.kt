package com.quaranix.onetwothree.store

import com.luck.picture.lib.tools.SPUtils

/**
 * The login: token and uid, kept apart from the other settings so that logout clears only them.
 */
object PreferenceUtil {
    private fun sp() = SPUtils.getInstance("user")

    @JvmStatic
    fun saveToken(token: String) = sp().put("token", token)

    @JvmStatic
    fun loadToken(): String = sp().getString("token")

    @JvmStatic
    fun saveUid(uid: String) = sp().put("uid", uid)

    @JvmStatic
    fun loadUid(): String = sp().getString("uid")

    @JvmStatic
    fun clear() = sp().clear()
}
