/*
 * Robolectric tests of the launch page and the main page against the test API server. The
 * FlashActivity tests walk the privacy dialog: they open the agreement page and return its result,
 * agree or decline through a confirm fragment, and check the flag kept in SPUtils, so that a
 * second launch skips the dialog. The MainActivity tests cover switching tabs by tap and by
 * EventBus, pressing back twice to exit, the update offer with a finished and a failed APK
 * download, and the share card with its QR code, save and share. Each test starts from the fresh
 * server and cleared preferences that AppTest provides.
 */
package com.quaranix.onetwothree

import android.app.*
import android.content.DialogInterface.*
import android.content.ContextWrapper
import android.content.Intent
import android.content.Intent.*
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.*
import com.google.zxing.*
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.luck.picture.lib.tools.SPUtils
import com.quaranix.onetwothree.config.SpConfig
import com.quaranix.onetwothree.dialog.DownLoadsDialog
import com.quaranix.onetwothree.page.*
import com.quaranix.onetwothree.page.home.message.XiTongTZH5Activity
import org.greenrobot.eventbus.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import java.util.zip.ZipInputStream

class FlashMainTest : AppTest() {
    /**
     * Both getters read again on each use, because the stored values and the latest shown dialog
     * change during a test.
     */
    private val sp get() = SPUtils.getInstance()
    private val dialog get() = ShadowDialog.getLatestDialog()

    private fun Dialog.tap(id: Int) = findViewById<View>(id).performClick()

    /**
     * Passes over started intents until one has the action; throws NoSuchElementException if none
     * is left.
     */
    private fun Activity.next(action: String) = generateSequence { shadowOf(this).nextStartedActivity }.first { it.action == action }

    /**
     * One round of the privacy page: tap the dialog's link, wait for XiTongTZH5Activity to start,
     * check that it shows the stored agreement, leave by back (button 0) or by clicking button,
     * and hand the page's result back to the flash page.
     */
    private fun FlashActivity.page(button: Int) {
        dialog.tap(R.id.yes)
        // Polls until the start is recorded, rather than assuming that one idle is enough.
        waitFor("page") { shadowOf(this).peekNextStartedActivity() != null }
        val page = follow(this, XiTongTZH5Activity::class.java)
        assertEquals("用户隐私协议", page.root().text(R.id.titleTv))
        assertEquals(sp.getString(SpConfig.YSXIEYI), page.intent.getStringExtra("content"))
        if (button == 0) page.onBackPressed() else page.findViewById<View>(button).performClick()
        // receiveResult delivers the page's result code to the flash page's onActivityResult, as
        // returning from the page would.
        shadowOf(this).receiveResult(page.intent, shadowOf(page).resultCode, null)
    }

    @Test
    fun privacyAgreedOpensMainLaterStartsSkipIt() {
        val flash = launch(FlashActivity::class.java)
        flash.page(0)
        // After the first round, the agreement text, the share URL and each listed key are cached
        // in SPUtils.
        assertTrue(sp.getString(SpConfig.YSXIEYI).startsWith("<h3>隐私政策"))
        assertEquals(server.baseUrl() + "share?uid=", sp.getString(SpConfig.SHAREURL))
        SpConfig.run { listOf(KEFUPHONE, KEFUWEIXIN, ZHUCHEXIEYI, SHOUHUOXIEYI, FUWUXIEYI, TUIHUOXIEYI, ZHIFUXIEYI, SHOUHUOXIEYI2) }
            .forEach { assertNotEquals(it, "", sp.getString(it)) }
        // Backing out of the page leaves the dialog up, the flash page open and isYueDu unset.
        assertTrue(flash.dialog.isShowing && !flash.isFinishing && !sp.getBoolean("isYueDu"))
        // Changed before the second round; page() compares the extra with whatever SPUtils holds
        // at that point.
        sp.put(SpConfig.YSXIEYI, "<p>cached</p>")
        flash.page(R.id.agree_btn)
        // Agreeing sets isYueDu, closes the dialog and finishes the flash page after it starts
        // MainActivity.
        assertTrue(sp.getBoolean("isYueDu") && flash.isFinishing && !flash.dialog.isShowing)
        started(flash, MainActivity::class.java)
        val again = launch(FlashActivity::class.java)
        // With the flag set, nothing is started at once; MainActivity follows after a wait, and
        // the only dialog ever shown is still the one from the first launch.
        assertNull(shadowOf(again).peekNextStartedActivity())
        waitFor("main") { shadowOf(again).peekNextStartedActivity() != null }
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        started(again, MainActivity::class.java)
    }

    @Test
    fun disagreeAsksAndOnlyOkCloses() {
        val flash = launch(FlashActivity::class.java)
        val fm = flash.supportFragmentManager
        for (button in listOf(R.id.cancel_btn, R.id.ok_btn)) {
            flash.dialog.tap(R.id.cancel)
            idle()
            // single() fails unless exactly one fragment, the confirm, is attached.
            val ask = fm.fragments.single().requireView()
            assertEquals("温馨提示", ask.text(R.id.title_tv))
            ask.findViewById<View>(button).performClick()
            idle()
            assertTrue(fm.fragments.isEmpty() && !sp.getBoolean("isYueDu"))
            assertEquals(button == R.id.ok_btn, flash.isFinishing)
        }
    }

    @Test
    fun askClosesWhenRebuilt() {
        // Built directly so that it can be recreated; AppTest does not tear this controller down,
        // because it is not in AppTest's list.
        val c = org.robolectric.Robolectric.buildActivity(FlashActivity::class.java).setup()
        c.get().dialog.tap(R.id.cancel)
        idle()
        c.recreate()
        idle()
        // The recreated page must not restore the confirm fragment.
        assertTrue(c.get().supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun tabsTapsEventsAndBackTwice() {
        val main = launch(MainActivity::class.java)
        val posted = ArrayList<String>()
        // Records each String posted on the default EventBus while the spy is registered.
        val spy = object { @Subscribe fun on(e: String) = posted.add(e) }
        val bus = EventBus.getDefault().apply { register(spy) }
        val tabs = main.findViewById<LinearLayout>(R.id.navigationBar).getChildAt(2) as LinearLayout
        // Icon ids looked up by name in R.drawable: entries 0–3 are the idle icons of tabs 0–3,
        // and entries 4–7 are their selected icons.
        val icons = R.drawable::class.java.run { "36 4 35 20 16 5 34 21".split(" ").map { getField("zhunong$it").getInt(null) } }
        // Checks that tab sel has its selected icon and blue text, that the others have their idle
        // icon and grey text, and that the only visible fragment is page + "Fragment".
        fun shows(sel: Int, page: String) {
            idle()
            for (i in 0..3) {
                val tab = tabs.getChildAt(i) as LinearLayout
                assertEquals(icons[if (i == sel) i + 4 else i], shadowOf((tab.getChildAt(0) as ImageView).drawable).createdFromResId)
                assertEquals(Color.parseColor(if (i == sel) "#0B6EE3" else "#85888C"), (tab.getChildAt(1) as TextView).currentTextColor)
            }
            assertEquals(listOf(page + "Fragment"), main.supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass.simpleName })
        }
        shows(0, "Home")
        tabs.getChildAt(3).performClick()
        shows(3, "My")
        tabs.getChildAt(1).performClick()
        shows(1, "Sort")
        // Opening the Sort tab posted refresh_data exactly once.
        assertEquals(1, posted.count { it == "refresh_data" })
        // Posting "2" or "3" switches to that tab index.
        bus.post("2")
        shows(2, "HuoDong")
        bus.post("3")
        shows(3, "My")
        bus.unregister(spy)
        main.onBackPressed()
        assertEquals("再按一次退出", toast())
        // Sleeping past 2 s lets the first press expire, so the next press only warns again, and a
        // third press within the window finishes.
        Thread.sleep(2100)
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    /**
     * The last AlertDialog whose base context is main, so dialogs left over from earlier tests'
     * pages are skipped.
     */
    private fun mine(main: Activity) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { (it.context as ContextWrapper).baseContext === main }

    /** The update dialog of main (an earlier test's page may still show its own). */
    private fun offer(main: Activity): AlertDialog {
        waitFor("offer", 15000) { mine(main) != null }
        // The offer must not be cancelable by back or an outside tap.
        return mine(main)!!.apply { assertFalse(shadowOf(this).isCancelable) }
    }

    private fun progressText() = ShadowDialog.getShownDialogs().firstNotNullOfOrNull { it.findViewById<TextView>(R.id.progress_tv) }?.text

    /**
     * Download progress fragments still attached to main; the list is empty once the download ends
     * or fails.
     */
    private fun Activity.progress() = (this as MainActivity).supportFragmentManager.fragments.filterIsInstance<DownLoadsDialog>()

    @Test
    fun newerVersionDownloadsAndInstalls() {
        server.version = "1.02"
        val main = launch(MainActivity::class.java)
        val alert = offer(main)
        assertEquals("发现新版本 ：", shadowOf(alert).title)
        assertEquals("待会更新", alert.getButton(BUTTON_NEGATIVE).text)
        alert.getButton(BUTTON_POSITIVE).performClick()
        // Done when the progress dialog is gone and its last text reached 100%.
        waitFor("download") { main.progress().isEmpty() && progressText() == "100%" }
        val install = main.next(ACTION_VIEW)
        assertEquals("application/vnd.android.package-archive", install.type)
        // Reading back through the installer intent's content URI gives the downloaded zip, whose
        // first entry is README.txt.
        assertEquals("README.txt", ZipInputStream(main.contentResolver.openInputStream(install.data!!)).nextEntry.name)
    }

    @Test
    fun upToDateForcedAndFailedDownload() {
        val main = launch(MainActivity::class.java)
        // The test takes hide_pwd becoming "0" as the sign that the startup check has finished;
        // with the default server version, no offer is shown.
        waitFor("update", 15000) { sp.getString("hide_pwd") == "0" }
        assertNull(mine(main))
        server.version = "2.0"
        // update() runs the check again after the server version is raised.
        main.update()
        val alert = offer(main)
        // The later button is not visible, so this update cannot be put off.
        assertNotEquals(View.VISIBLE, alert.getButton(BUTTON_NEGATIVE).visibility)
        // With the server stopped, the download fails; the app must show the failure toast and
        // drop its progress dialog.
        server.stop()
        alert.getButton(BUTTON_POSITIVE).performClick()
        waitFor("failure") { toast() == "下载失败" && main.progress().isEmpty() }
    }

    @Test
    fun shareCardQrSaveShareClose() {
        login(1)
        sp.put(SpConfig.SHAREURL, server.baseUrl() + "share?uid=")
        val main = launch(MainActivity::class.java)
        val share = main.findViewById<View>(R.id.share_btn)
        share.performClick()
        waitFor("card") { dialog != null }
        val card = dialog
        assertEquals("张三", card.findViewById<TextView>(R.id.tv_name).text)
        val qr = (card.findViewById<ImageView>(R.id.ma_img).drawable as BitmapDrawable).bitmap
        val w = qr.width
        val px = IntArray(w * w).also { qr.getPixels(it, 0, w, 0, 0, w, w) }
        // Decodes the card's QR bitmap with ZXing, where PURE_BARCODE treats the whole image as
        // the code; the code must hold the share URL with uid 1 appended.
        val qrText = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(w, w, px))), mapOf(DecodeHintType.PURE_BARCODE to true)).text
        assertEquals(server.baseUrl() + "share?uid=1", qrText)
        val head = card.findViewById<ImageView>(R.id.head)
        // Done once Glide has set a bitmap as wide as the avatar's layout width.
        waitFor("avatar") { (head.drawable as? BitmapDrawable)?.bitmap?.width == head.layoutParams.width }
        // Glide's view-target tag holds the request, whose model is the URL it loaded.
        val glide = head.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)
        assertEquals(server.user(1).headimg, ReflectionHelpers.getField(glide, "model"))
        // A write to media/1 throws, so the first ok_btn tap fails and the card stays up; the
        // second tap ends in a share chooser.
        shadowOf(main.contentResolver).registerOutputStreamSupplier(android.net.Uri.parse("content://media/external/images/media/1")) { error("full") }
        card.tap(R.id.ok_btn)
        assertTrue(card.isShowing)
        card.tap(R.id.ok_btn)
        val send = main.next(ACTION_CHOOSER).getParcelableExtra<Intent>(EXTRA_INTENT)!!
        assertEquals("$ACTION_SEND image/*", send.action + " " + send.type)
        // The shared stream holds more than 100 bytes, so an image was written.
        assertTrue(main.contentResolver.openInputStream(send.getParcelableExtra(EXTRA_STREAM)!!)!!.readBytes().size > 100)
        Thread.sleep(600)
        share.performClick()
        // A new card, not the first one, must appear; delete then closes it.
        waitFor("card") { dialog !== card }
        dialog.tap(R.id.delete)
        assertFalse(dialog.isShowing)
    }
}
