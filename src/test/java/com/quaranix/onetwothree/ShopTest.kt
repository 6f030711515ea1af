/*
 * Robolectric tests of the activity tab, the pre-event and ranking pages, the flash-sale coupon
 * pages and goods details, run against the fake server. Tests log in by uid, launch a page and
 * wait for server data. They then compare the shown text with the server's own records, such as
 * coupons from server.active and goods from server.goods. Time moves in two ways. pass() advances
 * the paused main looper for countdowns and the text switcher. Thread.sleep and a backdated
 * SPUtils stamp move wall-clock time for the refresh limit and the coupon cache.
 */
package com.quaranix.onetwothree

import android.content.Intent
import android.os.Looper
import android.view.*
import android.webkit.WebView
import android.widget.*
import androidx.fragment.app.*
import androidx.recyclerview.widget.*
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.luck.picture.lib.tools.SPUtils
import com.quaranix.onetwothree.R.id.*
import com.quaranix.onetwothree.config.SpConfig
import com.quaranix.onetwothree.dialog.*
import com.quaranix.onetwothree.page.MainActivity
import com.quaranix.onetwothree.page.goods.GoodsDetailsActivity
import com.quaranix.onetwothree.page.home.home.seckill.SeckillActivity
import com.quaranix.onetwothree.page.home.huodong.*
import com.quaranix.onetwothree.page.home.message.SeckillFragment
import com.quaranix.onetwothree.page.home.my.RealNameActivity
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import java.text.SimpleDateFormat
import java.time.Duration
import kotlin.math.abs

@Config(qualifiers = "h900dp")
class ShopTest : AppTest() {
    /**
     * Runs the main-looper tasks due within ms of simulated time. This advances the looper clock
     * only, not wall time.
     */
    fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Clicks the last match that withText returns, so where a text appears twice, a single view is
     * chosen.
     */
    fun View.tap(t: String) = withText(t).last().performClick()
    fun View.tap(id: Int) = findViewById<View>(id).performClick()
    fun View.texts(vararg ids: Int) = ids.map { text(it) }
    fun View.shown(vararg ids: Int) = ids.map { findViewById<View>(it).isShown }
    /**
     * Parses the countdown as colon-separated fields into seconds; for example, "01:02:03" gives
     * (1*60+2)*60+3 = 3723. That value must be within 10 s of at minus server.now(), which is the
     * number of seconds left until at.
     */
    fun near(p: View, at: Long) = assertTrue(abs(p.text(b_seclillView).split(":").fold(0) { a, x -> a * 60 + x.toInt() } - at + server.now()) < 10)
    /**
     * The !! fails the test when that position has no laid-out row.
     */
    fun RecyclerView.at(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView
    /**
     * Counts the adapter's data list, not laid-out rows, so it reflects what the server returned.
     */
    fun RecyclerView.size() = (adapter as BaseQuickAdapter<*, *>).data.size
    fun FragmentActivity.dlg() = supportFragmentManager.fragments.lastOrNull { it is DialogFragment }
    fun FragmentActivity.dv() = dlg()!!.requireView()
    /**
     * Treats s as seconds since the epoch, multiplies it by 1000 to get milliseconds, and formats
     * it with pattern p in the default zone.
     */
    fun t(s: Long, p: String) = SimpleDateFormat(p).format(s * 1000)
    fun a(id: Int) = server.active(id)

    /**
     * Launches SeckillActivity and waits for three coupons. It then returns that list together
     * with the banner's page RecyclerView, which is the banner's child 0.
     */
    fun seckill(): Pair<RecyclerView, RecyclerView> {
        val v = launch(SeckillActivity::class.java).supportFragmentManager.fragments[0].requireView()
        val list = v.findViewById<RecyclerView>(recycler)
        waitFor("list") { list.size() == 3 }
        return list to v.findViewById<ViewGroup>(myBanner).getChildAt(0) as RecyclerView
    }

    fun goods(id: String): GoodsDetailsActivity {
        // Clears earlier toasts so that the toast checks that follow read one raised by this goods
        // page.
        ShadowToast.reset()
        val g = launch(GoodsDetailsActivity::class.java, Intent().putExtra("id", id))
        // A non-empty goods_name marks that the details have loaded.
        waitFor("goods") { g.root().text(goods_name) != "" }
        return g
    }

    @Test
    fun activityTabEndsBookingAndOpensFlashSale() {
        login(1)
        val main = launch(MainActivity::class.java)
        (main.findViewById<ViewGroup>(navigationBar).getChildAt(2) as ViewGroup).getChildAt(2).performClick()
        idle()
        val v = main.supportFragmentManager.fragments.first { it is HuoDongFragment }.requireView()
        v.tap(yuyue_btn)
        assertEquals("活动已结束", toast())
        v.tap(miaosha_btn)
        assertTrue(follow(main, SeckillActivity::class.java).supportFragmentManager.fragments[0] is SeckillFragment)
    }

    @Test
    fun preEventPageShowsRulesAndOpensRanking() {
        val a = launch(HuoDongQianActivity::class.java)
        a.root().tap("活动规则")
        // The rules text opens a showing HuoDongDialog, and the join text starts YuYueActivity.
        assertTrue(ShadowDialog.getLatestDialog().let { it is HuoDongDialog && it.isShowing })
        a.root().tap("立即参与")
        started(a, YuYueActivity::class.java)
    }

    @Test
    fun rankingFillsHeaderMarqueeAndList() {
        login(2)
        val a = launch(YuYueActivity::class.java)
        val v = a.root()
        val list = a.findViewById<RecyclerView>(recycler)
        waitFor("load") { list.size() == 1 && v.text(invite_people) != "" }
        // The header's three fields and the single row come from uid 2's server data. The row
        // shows user 4's createTime formatted down to the second.
        assertEquals(listOf("张三", "2", "1"), v.texts(invite_people, ranking, invite_num))
        assertEquals(listOf("赵六", t(server.user(4).createTime, "yyyy-MM-dd HH:mm:ss")), list.at(0).texts(name_tv, time_tv))
        // The switcher moves on one entry per 2 s of looper time. Each entry is "1380000000"
        // joined to n, so "2邀请赵六" gives 138000000022邀请赵六, followed by the fixed suffix.
        for (n in listOf("2邀请赵六", "1邀请王五", "1邀请李四")) {
            assertEquals("1380000000${n}加入了平台", (a.findViewById<TextSwitcher>(verticalTextview).currentView as TextView).text)
            pass(2000)
        }
        // A new user invited by uid 2 must appear first after the pull, and invite_num must rise
        // to 2.
        server.addUser("13900000001", "孙八").inviter = 2
        pull(a.findViewById(smartRefreshLayout))
        waitFor("reload") { list.size() == 2 && v.text(invite_num) == "2" }
        assertEquals("孙八", list.at(0).text(name_tv))
        v.tap("邀请好友")
        waitFor("share") { ShadowDialog.getLatestDialog() is ShareDialog }
        login(5)
        val b = launch(YuYueActivity::class.java).root()
        waitFor("load") { b.text(invite_people) != "" }
        // uid 5 gets a fixed header text and zero counts.
        assertEquals(listOf("欢迎加入保税直购", "0", "0"), b.texts(invite_people, ranking, invite_num))
    }

    @Test
    fun flashSaleListsSyncsAndExchanges() {
        login(1)
        val (list, pages) = seckill()
        // Clicking row i and then passing 2 s must select only that row and bring its page into
        // view. The three coupons are, in order, open, sold out and not started. The first two
        // count down to end and the third counts down to begin.
        for (i in 0..2) {
            val a = a(i + 1)
            list.at(i).performClick()
            pass(2000)
            assertEquals((0..2).map { it == i }, (0..2).map { list.at(it).isSelected })
            val f = "yyyy.MM.dd HH:mm:ss"
            assertEquals(listOf(a.name, "时间：${t(a.begin, f)}~${t(a.end, f)}"), list.at(i).texts(quan_name_item, quanstart_time))
            val p = pages.at(i)
            assertEquals(listOf(a.name, a.day, "时间：${t(a.begin, "HH:mm:ss")}~${t(a.end, "HH:mm:ss")}", "本券只是用于购买：" +
                server.goods(a.goodsId).name, "${a.cost}", listOf("兑换", "已抢光", "未开始")[i], if (i < 2) "剩余倒计时：" else "开始倒计时："),
                p.texts(quan_name, tv_time, b_times, b_goods_name, b_jifen_tv, b_btn, daojishi_tvv))
            near(p, if (i < 2) a.end else a.begin)
        }
        // Scrolling the pager back to page 0 must reselect row 0, so selection follows both the
        // list and the pager.
        pages.smoothScrollToPosition(0)
        pass(2000)
        assertEquals(listOf(true, false, false), (0..2).map { list.at(it).isSelected })
        val s = list.context as FragmentActivity
        pages.at(0).tap(b_btn)
        idle()
        // The confirm dialog names the 100-point cost. Its ok leads to a success dialog, and that
        // dialog's ok starts GoodsDetailsActivity with id 4.
        assertEquals(listOf("确定兑换", "是否确定用100积分兑换该优惠券"), s.dv().texts(title_tv, content_tv))
        s.dv().tap(ok_btn)
        waitFor("ok") { s.dlg()?.view?.text(title_tv) == "抢券成功" }
        s.dv().tap(ok_btn)
        assertEquals("4", started(s, GoodsDetailsActivity::class.java).getStringExtra("id"))
    }

    @Test
    fun soldOutIsCachedAMinuteAndStartCountsToEnd() {
        login(1)
        val (_, pages) = seckill()
        // Stock drops to 0 after the page has loaded, so the exchange fails with a toast and the
        // button turns sold out.
        a(1).stock = 0
        pages.at(0).tap(b_btn)
        idle()
        (pages.context as FragmentActivity).dv().tap(ok_btn)
        waitFor("402") { toast() == "优惠券已被抢光" }
        assertEquals("已抢光", pages.at(0).text(b_btn))
        val old = a(1).name
        a(1).name = "新券"
        a(1).stock = 3
        // The server now has a new name and stock, yet a relaunch still shows the old ones. This
        // proves the page reads its cache instead of the server.
        assertEquals(listOf(old, "已抢光"), seckill().second.at(0).texts(quan_name, b_btn))
        // Backdating the MIAOSHATIME stamp by 61 s puts it past one minute, so the next launch
        // reloads. The coupon now begins 8 s after server time and therefore shows not started.
        SPUtils.getInstance().put(SpConfig.MIAOSHATIME, System.currentTimeMillis() - 61000)
        a(1).begin = server.now() + 8
        val p = seckill().second.at(0)
        assertEquals(listOf("新券", "未开始"), p.texts(quan_name, b_btn))
        // Passing 9 s of looper time goes beyond the 8 s start, so the button opens and the
        // countdown targets end.
        pass(9000)
        assertEquals(listOf("兑换", "剩余倒计时："), p.texts(b_btn, daojishi_tvv))
        near(p, a(1).end)
    }

    @Test
    fun pullRefreshesAtMostEveryFiveSeconds() {
        login(1)
        val list = seckill().first
        val v = list.parent as SwipeRefreshLayout
        fun name() = list.at(0).text(quan_name_item)
        a(1).name = "A"
        pull(v)
        waitFor("A") { name() == "A" }
        // A second pull right after the first must stop refreshing without a reload and keep "A".
        // Only after 5 s of wall time does a third pull load "B".
        a(1).name = "B"
        pull(v)
        Thread.sleep(300)
        pass(1000)
        assertFalse(v.isRefreshing)
        assertEquals("A", name())
        Thread.sleep(5000)
        pull(v)
        waitFor("B") { name() == "B" }
    }

    @Test
    fun goodsShowsSpecsFavAndBuysOtherSpec() {
        login(1)
        val g = goods("1")
        val v = g.root()
        val tags = g.findViewById<ViewGroup>(flowlayout)
        // Each tag reads as its text followed by its selected flag, for example "5kgtrue".
        fun tags() = (0..2).map { (tags.getChildAt(it) as TextView).run { "$text$isSelected" } }
        assertEquals(listOf("五常有机大米 5kg", "东北五常产区当季新米", "39.90/袋", "取消", "10", "立即购买"),
            v.texts(goods_name, goods_jiesao, price, fav_btn, jifen_tv, bu_btn))
        assertEquals(listOf(true, false), v.shown(jifen_parent, yhuiquan_p))
        assertEquals(listOf("5kgtrue", "10kgfalse", "25kgfalse"), tags())
        assertEquals(2, (g.findViewById<ViewGroup>(banner).getChildAt(0) as RecyclerView).adapter!!.itemCount)
        assertTrue(shadowOf(g.findViewById<WebView>(web_view)).lastLoadDataWithBaseURL.data.contains("东北五常产区当季新米"))
        // Choosing another spec reloads the page for that spec's goods, with that goods' own fav
        // state. Favouring it adds 2 beside 1 in uid 1's favs.
        tags.tap("10kg")
        waitFor("10kg") { v.text(goods_name) == "五常有机大米 10kg" }
        assertEquals("收藏", v.text(fav_btn))
        assertEquals(listOf("5kgfalse", "10kgtrue", "25kgfalse"), tags())
        v.tap(fav_btn)
        waitFor("fav") { v.text(fav_btn) == "取消" }
        assertEquals(listOf(1, 2), server.user(1).favs)
        Thread.sleep(600)
        v.tap(fav_btn)
        waitFor("unfav") { v.text(fav_btn) == "收藏" }
        // Buy first shows a notice dialog. After ok, a spec dialog opens, and choosing 5kg in it
        // switches the page back when it is closed.
        v.tap(bu_btn)
        idle()
        assertEquals("温馨提示", g.dv().text(title_tv))
        g.dv().tap(ok_btn)
        idle()
        g.dv().tap("5kg")
        g.dv().tap(close_btn)
        waitFor("5kg") { v.text(goods_name) == "五常有机大米 5kg" }
    }

    @Test
    fun buyChecksStockCouponAndRealNameState() {
        login(1)
        var v = goods("3").root()
        v.tap(bu_btn)
        assertEquals(listOf("售罄", "该商品已售罄"), listOf(v.text(bu_btn), toast()))
        // Goods 4 is paid with a coupon, not points, so buying without the coupon only toasts.
        v = goods("4").root()
        assertEquals(listOf(false, true), v.shown(jifen_parent, yhuiquan_p))
        assertEquals("山茶油兑换券", v.text(coupon))
        v.tap(bu_btn)
        waitFor("toast") { toast() == "请领取兑换券再购买商品" }
        val g = goods("5")
        g.root().tap(bu_btn)
        waitFor("dialog") { g.dlg() is ByGoodsDialog }
        assertEquals(2, g.dv().findViewById<ViewGroup>(spec_layout).childCount)
        // Users 2 and 3 are sent to RealNameActivity, while users 4 and 5 only get the
        // verification toast. These are the same uids whose status labels are checked in
        // MyTest.realNameStateRules.
        for (uid in 2..5) {
            login(uid)
            val h = goods("4")
            h.root().tap(bu_btn)
            if (uid > 3) waitFor("toast") { toast() == h.getString(R.string.renzheng_toast) }
            else waitFor("start") { runCatching { started(h, RealNameActivity::class.java) }.isSuccess }
        }
    }
}
