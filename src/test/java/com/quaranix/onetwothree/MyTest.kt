/*
 * Robolectric tests of the My tab and the pages it opens, run against the fake server. Most tests
 * log in as a server user by uid, or stay logged out, and then reach MyFragment through the bottom
 * bar of MainActivity. They drive taps, then compare shown text, badge counters, Glide image
 * models and the queue of started activities with what the server holds. Server records are
 * changed in place to check reloads through pull to refresh, EventBus posts and returning from
 * child pages.
 */
package com.quaranix.onetwothree

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.widget.*
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.R.id.glide_custom_view_target_tag
import com.bumptech.glide.request.Request
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.tools.SPUtils
import com.next.easynavigation.view.EasyNavigationBar
import com.quaranix.onetwothree.R.id.*
import com.quaranix.onetwothree.config.SpConfig
import com.quaranix.onetwothree.dialog.*
import com.quaranix.onetwothree.page.MainActivity
import com.quaranix.onetwothree.page.home.my.*
import com.quaranix.onetwothree.page.home.my.address.AddressActivity
import com.quaranix.onetwothree.page.home.my.youhuiquan.YouHuiQuanActivity
import com.quaranix.onetwothree.page.login.LoginActivity
import com.quaranix.onetwothree.page.order.MyOrderActivity
import com.quaranix.onetwothree.page.order.shouhou.ShouHouActivity
import com.quaranix.onetwothree.store.PreferenceUtil
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers.getField
import java.io.File

class MyTest : AppTest() {
    lateinit var main: MainActivity
    private val loginPage = LoginActivity::class.java.name

    /**
     * Logs in only when a uid is given, then clicks the fourth tab. In the EasyNavigationBar used
     * here, child 2 of the bar is the tab row. After idling, it returns MyFragment's root view.
     */
    private fun my(uid: Int? = null): View {
        uid?.let { login(it) }
        main = launch(MainActivity::class.java)
        (main.findViewById<EasyNavigationBar>(navigationBar).getChildAt(2) as LinearLayout).getChildAt(3).performClick()
        idle()
        return main.supportFragmentManager.fragments.first { it is MyFragment }.requireView()
    }

    private fun View.tap(id: Int) = findViewById<View>(id).performClick()
    /**
     * Reads the msg_num counter inside each of the five order entries and gives "-" for a hidden
     * counter. For example, [-, 1, 2, 1, -] means only the middle three counters are shown.
     */
    private fun View.badges() = listOf(all_order, pay_layout, fahuo_layout, shouhuo_layout, shouhou_layout)
        .map { findViewById<View>(it).findViewById<TextView>(msg_num).run { if (isShown) text.toString() else "-" } }
    /**
     * Gives the model of the view's Glide request only once that request is complete, so waitFor
     * can poll until the image has loaded. The model is read by reflection and is whatever was
     * passed to Glide, such as R.mipmap.ic_launcher or a file path in these tests.
     */
    private fun View.shows(id: Int) = (findViewById<View>(id).getTag(glide_custom_view_target_tag) as? Request)
        ?.takeIf { it.isComplete }?.let { getField<Any>(it, "model") }
    /**
     * nextStartedActivity pops the most recent start until the queue gives null, so reversing
     * gives the starts oldest first. The call also empties the queue, so a later call sees only
     * newer starts.
     */
    private fun opened(a: Activity) = generateSequence { shadowOf(a).nextStartedActivity }.mapNotNull { it.component?.className }.toList().reversed()
    /**
     * Finds a dialog shown as a fragment of type T, or null once none is attached.
     */
    private inline fun <reified T> FragmentActivity.dialog() = supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull()

    @Test
    fun myPageLoggedOutGates() {
        val v = my()
        // Even when logged out, the page must load the service phone into SPUtils and fall back to
        // the launcher icon as the avatar.
        waitFor("base_info") { SPUtils.getInstance().getString(SpConfig.KEFUPHONE) == "400-800-1234" && v.shows(head) == R.mipmap.ic_launcher }
        assertEquals(listOf("请登录", "0", "0"), listOf(tv_name, jifen, yhq).map { v.text(it) })
        assertFalse(v.findViewById<View>(shiming_tv).isShown)
        assertEquals(List(5) { "-" }, v.badges())
        // Each of the twelve entries is tapped twice, yet exactly twelve login starts are
        // expected. So each entry opens the login page once, and the quick second tap starts
        // nothing.
        listOf(head, geren_ziliao, tv_name, jifen_btn, shouchang_btn, all_order, pay_layout, fahuo_layout, shouhuo_layout,
            shouhou_layout, yao_btn, youhuq_btn).forEach { v.tap(it); v.tap(it) }
        assertEquals(List(12) { loginPage }, opened(main))
        // Driven by touch rather than performClick, this view must start an intent whose data is a
        // tel: URI built from the phone loaded above.
        v.findViewById<View>(kefu_phone).touch()
        assertEquals("tel:400-800-1234", shadowOf(main).nextStartedActivity.dataString)
        val f = main.supportFragmentManager.fragments.first { it is MyFragment }
        // Detaching tears down the fragment's view and reattaching rebuilds it. The two asserts
        // check that EventBus registration follows that lifecycle, with no duplicate or leftover
        // subscriber.
        main.supportFragmentManager.beginTransaction().detach(f).commitNow()
        assertFalse(EventBus.getDefault().isRegistered(f))
        main.supportFragmentManager.beginTransaction().attach(f).commitNow()
        assertTrue(EventBus.getDefault().isRegistered(f))
    }

    @Test
    fun myPageLoggedInShowsAndOpens() {
        val v = my(1)
        // waitFor holds until every field from uid 1's server record has shown, including the
        // avatar model and a product row.
        waitFor("profile") { v.text(tv_name) == "张三" && v.text(yao_people) == "2" && v.shows(head) == server.user(1).headimg && v.withText("陈酿白酒 500ml").isNotEmpty() }
        assertEquals(listOf("1000", "1", "已认证"), listOf(jifen, yhq, shiming_tv).map { v.text(it) })
        // For uid 1, the all_order and shouhou_layout counters are hidden and the other three show
        // 1, 2 and 1.
        assertEquals(listOf("-", "1", "2", "1", "-"), v.badges())
        listOf("五常有机大米 5kg", "压榨山茶油 1L", "陈酿白酒 500ml").forEach { assertEquals(1, v.withText(it).size) }
        // head, geren_ziliao and tv_name each open UserInfoActivity, and every other entry opens
        // its own page. opened() returns the starts in tap order.
        listOf(head, geren_ziliao, tv_name, jifen_btn, shouchang_btn, shouhou_layout, about_us, yao_btn, youhuq_btn).forEach { v.tap(it) }
        assertEquals((List(3) { UserInfoActivity::class.java } + listOf(JiFenActivity::class.java, ShouChangActivity::class.java,
            ShouHouActivity::class.java, AboutUsActivity::class.java, YaoQIngListActivity::class.java, YouHuiQuanActivity::class.java)).map { it.name }, opened(main))
        // Each order entry opens MyOrderActivity with the tab at the same index selected. For
        // example, all_order selects tab_all at index 0 and shouhuo_layout selects tab_take at
        // index 3.
        listOf(all_order, pay_layout, fahuo_layout, shouhuo_layout).forEachIndexed { i, id ->
            v.tap(id)
            assertEquals(i, follow(main, MyOrderActivity::class.java).run { listOf(tab_all, tab_pay, tab_send, tab_take).indexOfFirst { findViewById<View>(it).isSelected } })
        }
        // Editing the server record and then pulling checks the reload. noPay at 0 hides the
        // second counter, and after at 3 makes the last counter show 3.
        server.user(1).apply { points = 7; noPay = 0; after = 3 }
        pull(v)
        // Waiting for isRefreshing to be false as well makes sure the spinner stops once the
        // reload lands.
        waitFor("refresh") { v.text(jifen) == "7" && !(v as SwipeRefreshLayout).isRefreshing }
        assertEquals(listOf("-", "-", "2", "1", "3"), v.badges())
    }

    @Test
    fun userInfoEditsAndLogsOut() {
        val v = my(1)
        v.tap(geren_ziliao)
        val info = follow(main, UserInfoActivity::class.java)
        val r = info.root()
        waitFor("personal") { r.text(name_tv) == "张三" && r.text(phone_tv) == "13800000001" && r.shows(img_head) == server.user(1).headimg }
        r.tap(name_btn)
        val rename = follow(info, ChengeNameActivity::class.java)
        rename.findViewById<EditText>(name_et).setText("小张")
        rename.root().tap(save_btn)
        waitFor("rename") { rename.isFinishing }
        // The info page must show the name saved through ChengeNameActivity after the test returns
        // to it.
        back(info)
        waitFor("new name") { r.text(name_tv) == "小张" }
        r.tap(address_btn)
        started(info, AddressActivity::class.java)
        r.tap(img_head)
        // The avatar tap starts a picker for result with request code 188. The test answers that
        // request itself with a PictureSelector result that holds an 8x8 PNG.
        val pick = shadowOf(info).nextStartedActivityForResult
        assertEquals(188, pick.requestCode)
        // The file name contains a space, a "#" and non-ASCII text. The upload must still deliver
        // the exact bytes, because the server copy is compared with the file.
        val file = File(info.cacheDir, "头像 #1.png")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(LocalMedia().apply { compressPath = file.path })))
        waitFor("upload") { server.user(1).avatar?.contentEquals(file.readBytes()) == true && r.shows(img_head) == file.path }
        r.tap(tuichu_btn)
        idle()
        // The logout tap only opens TuiChuDialog, so the token stays stored until that dialog's
        // ok_btn is tapped.
        assertNotEquals("", PreferenceUtil.loadToken())
        info.dialog<TuiChuDialog>()!!.requireView().tap(ok_btn)
        idle()
        assertTrue(info.isFinishing)
        assertEquals("", PreferenceUtil.loadToken())
        // The My page in main is still alive and must return to its logged-out name and launcher
        // avatar.
        waitFor("logged out") { v.text(tv_name) == "请登录" && v.shows(head) == R.mipmap.ic_launcher }
    }

    @Test
    fun invitesApplyForUpgrade() {
        login(2)
        val a = launch(YaoQIngListActivity::class.java)
        val r = a.root()
        // For uid 2, the level, requirement, inviter and reward lines all come from the fake
        // server.
        waitFor("share list") { r.text(level_name) == "当前代理等级：银牌代理" }
        assertEquals(listOf("升级代理等级：需要上月分销奖励5000积分，总邀请注册10人。", "邀请人：张三", "上月奖励：0积分", "分销奖励比列：8%", "本月奖励：30积分", "邀请总人数：1"),
            listOf(shengji_tv, share_username, prev_month_share_point, point, this_month_share_point, share_people_count).map { r.text(it) })
        assertEquals(1, r.withText("赵六").size)
        r.tap(shengji_btn)
        idle()
        val d = a.dialog<SubMessageDialog>()!!.requireView()
        assertEquals("申请原因", d.text(title_tv))
        // A reason made only of spaces is refused with a toast, and the dialog stays open.
        d.findViewById<EditText>(content_et).setText("  ")
        d.tap(ok_btn)
        assertEquals("内容不能为空！", toast())
        assertNotNull(a.dialog<SubMessageDialog>())
        d.findViewById<EditText>(content_et).setText("业绩达标")
        d.tap(ok_btn)
        // A valid reason relabels the button and is stored on the server for uid 2.
        waitFor("level_up") { r.text(shengji_btn) == "升级审核中" }
        assertEquals("业绩达标", server.user(2).levelApplication)
        Thread.sleep(600)
        // With the application already filed, tapping the button again must open no dialog.
        r.tap(shengji_btn)
        idle()
        assertNull(a.dialog<SubMessageDialog>())
        // The right title opens the share dialog.
        r.tap(rightTitle)
        waitFor("share card") { ShadowDialog.getLatestDialog() is ShareDialog }
    }

    @Test
    fun realNameGoesToReview() {
        val v = my(2)
        v.tap(shiming_tv)
        val rn = follow(main, RealNameActivity::class.java)
        rn.findViewById<EditText>(name_et).setText("李四")
        rn.root().tap(submit_btn)
        // Submitting finishes RealNameActivity. Back on main, the status label must switch to the
        // review text while the server keeps the submitted name.
        waitFor("real_name") { rn.isFinishing }
        back(main)
        waitFor("review") { v.text(shiming_tv) == "审核中" }
        assertEquals("李四", server.user(2).realName)
    }

    @Test
    fun realNameStateRules() {
        val v = my()
        // One logged-out page is reused for five users. After each login, the refresh_data
        // EventBus post must reload the status label. Only uid 2 and uid 3 must open
        // RealNameActivity when the label is tapped, and opened() empties the queue so each check
        // sees only its own tap.
        mapOf(1 to "已认证", 3 to "认证失败", 5 to "冻结", 4 to "审核中", 2 to "未实名认证").forEach { (uid, text) ->
            login(uid)
            EventBus.getDefault().post("refresh_data")
            waitFor(text) { v.text(shiming_tv) == text && v.findViewById<View>(shiming_tv).isShown }
            v.tap(shiming_tv)
            assertEquals(text, uid == 2 || uid == 3, RealNameActivity::class.java.name in opened(main))
        }
    }

    @Test
    fun invitesGateAndTopLevel() {
        val a = launch(YaoQIngListActivity::class.java)
        // While logged out, both the right title and the upgrade button open the login page.
        listOf(rightTitle, shengji_btn).forEach { a.root().tap(it) }
        assertEquals(List(2) { loginPage }, opened(a))
        login(3)
        // After logging in as uid 3, the page is refreshed by pull rather than relaunched, and for
        // that user's level the upgrade button is hidden.
        pull(a.root())
        waitFor("share list") { a.root().text(level_name) == "当前代理等级：金牌代理" }
        assertFalse(a.findViewById<View>(shengji_btn).isShown)
    }
}
