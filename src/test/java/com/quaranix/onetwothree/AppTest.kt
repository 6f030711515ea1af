package com.quaranix.onetwothree

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bumptech.glide.Glide
import com.luck.picture.lib.tools.SPUtils
import com.quaranix.onetwothree.net.APIServer
import com.quaranix.onetwothree.page.MainActivity
import com.quaranix.onetwothree.store.PreferenceUtil

import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

import server.ApiServer

/**
 * Each test runs the app against its own stand-in API server, on a free port.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ApiServer
    private val controllers = ArrayList<ActivityController<*>>()
    private val launchedAt = HashMap<ActivityController<*>, Long>()

    @Before
    fun startServer() {
        server = ApiServer.start(0)
        APIServer.BASE_URL = server.baseUrl()
        SPUtils.getInstance().clear()
        PreferenceUtil.clear()
    }

    @After
    fun stopServer() {
        // MainActivity checks for updates 3 s after it starts: let that end while its page is up
        val lastMain = launchedAt.filterKeys { it.get() is MainActivity }.values.maxOrNull()
        if (lastMain != null) waitFor("update check") { System.currentTimeMillis() > lastMain + 4000 }
        controllers.reversed().forEach { c -> listOf({ c.pause() }, { c.stop() }, { c.destroy() }).forEach { runCatching(it) } }
        server.stop()
        Glide.tearDown()
    }

    fun login(uid: Int) {
        PreferenceUtil.saveToken(server.login(server.user(uid).tel))
        PreferenceUtil.saveUid(uid.toString())
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers.add(controller)
        launchedAt[controller] = System.currentTimeMillis()
        idle()
        return controller.get()
    }

    /** The intent from started for cls (other intents it started are passed over). */
    fun started(from: Activity, cls: Class<*>): Intent {
        while (true) {
            val intent = shadowOf(from).nextStartedActivity ?: shadowOf(from.application).nextStartedActivity
                ?: fail("${cls.simpleName} was not started") as Nothing
            if (intent.component?.className == cls.name) return intent
        }
    }

    /** Starts the activity that from started, as the system would. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T = launch(cls, started(from, cls))

    /** Brings a launched activity back to the front, as when the page above it closes. */
    fun back(activity: Activity) = controllers.first { it.get() === activity }.pause().resume()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(what: String, timeoutMs: Long = 10000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        idle()
        while (!done()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            Thread.sleep(10)
            idle()
        }
    }

    /** A finger on the window: down at this view's centre, ten moves over dy px, up. */
    fun View.touch(dy: Float = 0f) {
        val at = IntArray(2).also { getLocationInWindow(it) }
        val t = SystemClock.uptimeMillis()
        for (i in 0..11) rootView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, if (i == 0) MotionEvent.ACTION_DOWN
            else if (i == 11) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE, at[0] + width / 2f, at[1] + height / 2f + dy * minOf(i, 10) / 10, 0))
        idle()
    }

    /** Pulls the refresh layout at or under v down 400 dp by a finger. */
    fun pull(v: View) = v.findViewById<View>(R.id.smartRefreshLayout).touch(400 * v.resources.displayMetrics.density)

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** Every view under this one that shows exactly text. */
    fun View.withText(text: String): List<View> {
        val found = ArrayList<View>()
        if (this is TextView && this.text.toString() == text) found.add(this)
        if (this is ViewGroup) for (i in 0 until childCount) found.addAll(getChildAt(i).withText(text))
        return found
    }

    fun Activity.root(): View = window.decorView
}
