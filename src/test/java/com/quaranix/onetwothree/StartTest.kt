/*
 * Robolectric smoke tests of app start. FlashActivity must show a XiYiDialog on launch.
 * MainActivity must build a bottom bar of four titled tabs, and its third tab must show
 * HuoDongFragment with three entry buttons.
 */
package com.quaranix.onetwothree

import android.view.View
import android.widget.LinearLayout

import com.next.easynavigation.view.EasyNavigationBar
import com.quaranix.onetwothree.dialog.XiYiDialog
import com.quaranix.onetwothree.page.FlashActivity
import com.quaranix.onetwothree.page.MainActivity
import com.quaranix.onetwothree.page.home.huodong.HuoDongFragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class StartTest : AppTest() {

    @Test
    fun flashShowsPrivacyDialogOnFirstStart() {
        launch(FlashActivity::class.java)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is XiYiDialog)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun mainShowsFourTabsAndActivityButtons() {
        val main = launch(MainActivity::class.java)
        val bar = main.findViewById<EasyNavigationBar>(R.id.navigationBar)
        // Child 2 of the bar is the tab row, after the fragment container and the divider line.
        val tabs = bar.getChildAt(2) as LinearLayout
        assertEquals(4, tabs.childCount)
        listOf("首页", "分类", "活动", "我的").forEach { assertEquals(1, tabs.withText(it).size) }
        tabs.getChildAt(2).performClick()
        idle()
        val fragment = main.supportFragmentManager.fragments.first { it is HuoDongFragment }
        // Switching hides every other loaded tab fragment, so isVisible shows that this tab's
        // fragment was brought up.
        assertTrue(fragment.isVisible)
        listOf(R.id.yuyue_btn, R.id.pingtuan_btn, R.id.miaosha_btn).forEach {
            assertNotNull(fragment.requireView().findViewById<View>(it))
        }
    }
}
