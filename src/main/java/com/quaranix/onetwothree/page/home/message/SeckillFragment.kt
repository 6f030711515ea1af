/*
 * Shows a list of seckill activities in a RecyclerView and, above it, a ConvenientBanner of the
 * same items, keeping the two in step through one shared selection flag. Items come from the API
 * through getData, or from a JSON copy in SPUtils when the last fetch stamp is under a minute old.
 * Each banner page runs a countdown to the activity's start or end and drives an exchange button.
 * Confirming an exchange calls take_active, whose 402 reply marks the item and its cached copy as
 * out of stock. The fragment's Timer and compositeDisposable are shared with every banner holder,
 * and initView must run before any other method because the adapter and views are used with !!.
 */
package com.quaranix.onetwothree.page.home.message

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bigkoo.convenientbanner.ConvenientBanner
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator
import com.bigkoo.convenientbanner.holder.Holder
import com.bigkoo.convenientbanner.listener.OnPageChangeListener
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.luck.picture.lib.tools.SPUtils
import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.base.BaseResponse
import com.quaranix.onetwothree.config.SpConfig
import com.quaranix.onetwothree.dialog.TuiChuDialog
import com.quaranix.onetwothree.entity.SeckillDataBean
import com.quaranix.onetwothree.net.APIServer
import com.quaranix.onetwothree.page.goods.GoodsDetailsActivity
import com.quaranix.onetwothree.utils.EmptyViewUtils
import com.quaranix.onetwothree.utils.ImageUtils
import com.quaranix.onetwothree.utils.MyDateUtils
import com.quaranix.onetwothree.utils.ToastUtil
import com.quaranix.onetwothree.utils.ext.click
import com.quaranix.onetwothree.utils.ext.clickLogin
import com.quaranix.onetwothree.view.MySeclillView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.TimerTask

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

import unnamed.BaseFragment

class SeckillFragment : BaseFragment(), OnRefreshListener {
    override fun getContentView(): Int {
        return R.layout.fragment_seckills
    }

    /**
     * 判断当前点击的是哪一个
     */
    fun chengeCheck(postion: Int) {
        // Clears every item's flag, then sets only the one at postion, so exactly one item is
        // selected. postion must be inside the adapter data, or the indexing throws. Both row
        // clicks and banner page changes call this.
        for (item in adapter!!.data) {
            item.isselecter = false
        }
        adapter!!.data[postion].isselecter = true
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Stays null until initView creates it; the !! uses elsewhere depend on that order.
     */
    var adapter: BaseQuickAdapter<SeckillDataBean.SeckillDataInfo, BaseViewHolder>? = null
    override fun initView() {
        super.initView()
        // The guard avoids a second registration, which EventBus rejects, if initView runs again.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        adapter =
            object : BaseQuickAdapter<SeckillDataBean.SeckillDataInfo, BaseViewHolder>(R.layout.layout_ntt_seckill) {
                override fun convert(holder: BaseViewHolder, item: SeckillDataBean.SeckillDataInfo) {
                    val parent = holder.itemView.findViewById<LinearLayout>(R.id.parent_layout)
                    parent.isSelected = item.isselecter//选中状态
                    holder.setText(R.id.quan_name_item, item.c_active_name)//优惠券名称
                    // Begin and end are in seconds and are turned into milliseconds for
                    // formatting, e.g. a c_begin_time of 60 becomes 60000 ms.
                    holder.setText(
                        R.id.quanstart_time,
                        "时间："
                                + MyDateUtils.getTime(
                            item.c_begin_time.toLong() * 1000L,
                            "yyyy.MM.dd HH:mm:ss"
                        ) + "~" + MyDateUtils.getTime(
                            item.c_end_time.toLong() * 1000L,
                            "yyyy.MM.dd HH:mm:ss"
                        )
                    )

                    // The row position doubles as the banner page index, which only holds because
                    // both are built from the same list in the same order.
                    holder.itemView.click {
                        chengeCheck(holder.layoutPosition)
                        this@SeckillFragment.view!!.findViewById<ConvenientBanner>(R.id.myBanner).setCurrentItem(holder.layoutPosition, true)
                    }

                }
            }
        view!!.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        adapter!!.setEmptyView(EmptyViewUtils.getEmptyView(context!!))

        view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener(this)
        // Only pull-to-refresh is offered; the whole list arrives in one response.
        view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(false)
        // A stored -1 means no fetch stamp yet. If the stamp is older than 60000 ms, data is
        // fetched again; otherwise the cache is used. For example, a stamp 30 s old reads the
        // cache, and one 90 s old refetches.
        if (SPUtils.getInstance().getLong(SpConfig.MIAOSHATIME) != -1L) {
            val oldtime = SPUtils.getInstance().getLong(SpConfig.MIAOSHATIME)
            if ((System.currentTimeMillis() - oldtime) > (1000 * 60 * 1)) {
                // The stamp is written before the request finishes. So another initView within a
                // minute reads the cache, whatever the request's outcome.
                SPUtils.getInstance().put(SpConfig.MIAOSHATIME, System.currentTimeMillis())
                getData()
            } else {
                // A null or empty cache leaves the list empty, so the adapter's empty view shows.
                if (SPUtils.getInstance().getString(SpConfig.MIAOSHADATA) == null ||
                    SPUtils.getInstance().getString(SpConfig.MIAOSHADATA) == ""
                ) {

                } else {
                    // Flags come back as getData saved them, so the first item is selected again.
                    var cached = Gson().fromJson<ArrayList<SeckillDataBean.SeckillDataInfo>>(SPUtils.getInstance().getString(SpConfig.MIAOSHADATA),
                        object : TypeToken<List<SeckillDataBean.SeckillDataInfo>>() {}.type)
                    initMenuBanner(cached)
                    adapter?.setList(cached)
                }
            }
        } else {
            SPUtils.getInstance().put(SpConfig.MIAOSHATIME, System.currentTimeMillis())

            getData()
        }
    }

    /**积分兑换券轮播图**/
    private fun initMenuBanner(lists: ArrayList<SeckillDataBean.SeckillDataInfo>) {
        // Each call rebuilds the banner pages from lists. Holders receive the fragment so they can
        // reach its timer, compositeDisposable and loading calls.
        view!!.findViewById<ConvenientBanner>(R.id.myBanner)
            .setPages(object : CBViewHolderCreator {
                override fun createHolder(itemView: View): Holder<SeckillDataBean.SeckillDataInfo> {
                    return MenuImageHolderView(itemView, this@SeckillFragment)
                }

                override fun getLayoutId(): Int {
                    return R.layout.layout_miaosha_banner
                }
            }, lists)
            .setPageIndicator(
                intArrayOf(
                    R.drawable.shape_banner_menu_point_false,
                    R.drawable.shape_banner_menu_point_true
                )
            )
        // The page index is passed straight to chengeCheck as an adapter position.
        view!!.findViewById<ConvenientBanner>(R.id.myBanner).setOnPageChangeListener(object : OnPageChangeListener {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {

            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

            }

            override fun onPageSelected(index: Int) {
                chengeCheck(index)
            }
        })
    }

    /**
     * 获取秒杀活动列表，并缓存到本地
     */
    fun getData() {
        // The request runs on the io scheduler and its result is handled on the main thread. The
        // subscription is kept in compositeDisposable.
        compositeDisposable.add(
            APIServer.api().active()     //请求网络
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // Any other code changes nothing here; only the completion callback runs and
                    // ends the refresh.
                    if (it.code == 200) {
                        var index = 0
                        for (item in it.data) {
                            // Marks only the first item as selected, e.g. three items give true,
                            // false, false.
                            item.isselecter = index == 0
                            index++
                        }
                        adapter!!.setList(it.data)
                        initMenuBanner(it.data)
                        // The list is cached as JSON, flags included. The fetch stamp is not
                        // touched here, so a pull-to-refresh does not restart the one-minute
                        // window.
                        SPUtils.getInstance().put(SpConfig.MIAOSHADATA, Gson().toJson(it.data))
                    }
                }, {
                    // hideLoading also ends the refresh indicator through this fragment's
                    // override.
                    hideLoading()
                    ToastUtil.showToast(context, it.message)
                }, {
                    hideLoading()
                })
        )
    }

    /**
     * Receives any String posted on the default EventBus, delivered on the main thread while the
     * fragment is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pointEvent(event: String) {
        if (event == "show_point") {

        } else if (event == "hide_point") {

        } else if (event == "refresh_data") {

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the Timer also drops any pending reset tasks scheduled by the banner holders,
        // since they share it.
        timer.cancel()
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    /**
     * 是否可以刷新
     */
    var isCanRefresh = true
    /**
     * Tasks on this Timer run on its own background thread, so the flags they reset are written
     * from that thread.
     */
    val timer = java.util.Timer()
    /**
     * Throttles refreshes. A refresh at 0 s fetches; one at 3 s only closes the indicator after
     * 800 ms; one at 6 s fetches again.
     */
    override fun onRefresh(refreshlayout: RefreshLayout) {
        if (isCanRefresh) {
            isCanRefresh = false
            getData()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    isCanRefresh = true
                }
            }, 5000)
        } else {
            refreshlayout.finishRefresh(800)
        }
    }

    override fun hideLoading() {
        super.hideLoading()
        // Ends the pull-to-refresh indicator whenever loading ends, after success, error or
        // completion.
        view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
    }

    /**
     * 自定义轮播图布局
     */
    class MenuImageHolderView(itemView: View, val fragment: SeckillFragment) :
        Holder<SeckillDataBean.SeckillDataInfo>(itemView) {
        /**
         * Views are looked up on each updateUI call instead of being kept here.
         */
        override fun initView(itemView: View) {

        }

        /**
         * now is the current time in seconds, the same unit as c_begin_time and c_end_time. type
         * "1" means started and "0" means not started.
         */
        override fun updateUI(data: SeckillDataBean.SeckillDataInfo) {
            val now = System.currentTimeMillis() / 1000
            val context = itemView.findViewById<ImageView>(R.id.head_img).context
            ImageUtils.loadImage(context, data.c_list_img, itemView.findViewById<ImageView>(R.id.head_img))
            itemView.findViewById<TextView>(R.id.quan_name).text = data.c_active_name
            itemView.findViewById<TextView>(R.id.tv_time).text = data.c_day//第几场
            itemView.findViewById<TextView>(R.id.b_times).text =
                "时间：${MyDateUtils.getTime(data.c_begin_time.toLong() * 1000, "HH:mm:ss")}~${MyDateUtils.getTime(
                    data.c_end_time.toLong() * 1000,
                    "HH:mm:ss"
                )}"
            itemView.findViewById<TextView>(R.id.b_goods_name).text = "本券只是用于购买：${data.g_name}"
            itemView.findViewById<TextView>(R.id.b_jifen_tv).text = data.c_use_integral
            //尚未标记为开始时，按开始时间判断是否已开始
            if (data.type != "1") {
                // Compares seconds with seconds. A begin of 100 with a now of 99 gives "0", and a
                // now of 100 gives "1". The result is written into the shared item, so once it is
                // "1" later binds skip this check.
                if (data.c_begin_time.toInt() <= now) {
                    data.type = "1"
                } else if (data.c_begin_time.toInt() > now) {
                    data.type = "0"
                }
            }

            if (data.type == "1") {//开始
                itemView.findViewById<TextView>(R.id.b_btn).visibility = View.VISIBLE
                // An empty or "0" stock counts as sold out. The button's selected state decides
                // whether a click offers the exchange below.
                if (data.c_store != "" && data.c_store != "0") {//还有库存
                    itemView.findViewById<TextView>(R.id.b_btn).text = "兑换"
                    itemView.findViewById<TextView>(R.id.b_btn).isSelected = true
                } else {
                    itemView.findViewById<TextView>(R.id.b_btn).text = "已抢光"
                    itemView.findViewById<TextView>(R.id.b_btn).isSelected = false
                }
                itemView.findViewById<TextView>(R.id.daojishi_tvv).text = "剩余倒计时："
                // Seconds left until the end. For example, an end time 1000 s after now gives a
                // 1000-second countdown.
                var allcdtime = data.c_end_time.toInt() - now
                // When the end countdown runs out, the button turns to its ended label and is
                // unselected, so later clicks only show that label.
                itemView.findViewById<MySeclillView>(R.id.b_seclillView).setOnTimeOverListener(
                    object : MySeclillView.TimeOverListener {
                        override fun timeOver() {
                            itemView.findViewById<TextView>(R.id.b_btn).text = "已结束"
                            itemView.findViewById<TextView>(R.id.b_btn).isSelected = false
                        }
                    }).setallTime(allcdtime.toInt()).start()
            } else if (data.type == "0") {//未开始
                itemView.findViewById<TextView>(R.id.b_btn).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.b_btn).text = "未开始"
                itemView.findViewById<TextView>(R.id.b_btn).isSelected = false
                itemView.findViewById<TextView>(R.id.daojishi_tvv).text = "开始倒计时："
                // Seconds until the start, e.g. a begin of 100 with a now of 40 gives 60.
                var allcdtime = data.c_begin_time.toInt() - now
                itemView.findViewById<MySeclillView>(R.id.b_seclillView).setOnTimeOverListener(
                    object : MySeclillView.TimeOverListener {
                        // Marks the shared item as started and redraws it: stock state and the
                        // countdown to its end.
                        override fun timeOver() {
                            data.type = "1"
                            updateUI(data)
                        }
                    }).setallTime(allcdtime.toInt()).start()
            }


            //开抢优惠券点击事件
            itemView.findViewById<TextView>(R.id.b_btn).clickLogin(0L) {
                //view兑换逻辑

                if (itemView.findViewById<TextView>(R.id.b_btn).isSelected) {//可以兑换优惠券

                    // After a confirm, further confirms from this holder are blocked for 5000 ms.
                    // The reset runs on the fragment's Timer thread.
                    if (isCanClick) {
                        // Only the confirm button's callback is supplied; the third argument is
                        // null.
                        TuiChuDialog(object : TuiChuDialog.BtnClickListener {
                            override fun okBtn(dialog: TuiChuDialog) {
                                isCanClick = false
                                // layoutPosition is the banner page position, which take_active
                                // uses to find the cached entry.
                                take_active(data, layoutPosition, data.goods_id)
                                timer.schedule(object : TimerTask() {     //定时器
                                    override fun run() {
                                        isCanClick = true
                                    }
                                }, 5000)
                                dialog.dismiss()
                            }
                        },
                            "确定兑换",
                            "是否确定用${data.c_use_integral}积分兑换该优惠券",
                            null).show(fragment.activity!!.supportFragmentManager, "")

                    }
                } else {
                    // The button's current label is shown as the reason the exchange is
                    // unavailable.
                    ToastUtil.showToast(fragment.context, itemView.findViewById<TextView>(R.id.b_btn).text.toString())
                }
            }
        }
        /**
         * Per-holder gate for the exchange confirmation. It is reset by the shared Timer.
         */
        var isCanClick = true
        /**
         * The fragment's Timer, so its onDestroy cancel also covers this holder's pending resets.
         */
        val timer = fragment.timer
        /*-------------------------------兑换优惠券-----------------------------------**/
        fun take_active(data: SeckillDataBean.SeckillDataInfo, postion: Int, goodsId: String) {
            // The loading shown here is hidden by the error or completion callback.
            fragment.showLoading()
            fragment.compositeDisposable.add(
                APIServer.api().take_active(data.id)     //请求网络
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({ response: BaseResponse ->
                        if (response.code == 200) {//兑换成功
                            // On success, a second dialog offers to open GoodsDetailsActivity,
                            // with goodsId under "id".
                            TuiChuDialog(object : TuiChuDialog.BtnClickListener {
                                override fun okBtn(dialog: TuiChuDialog) {
                                    fragment.context!!.startActivity<GoodsDetailsActivity>("id" to goodsId)
                                    dialog.dismiss()
                                }
                            },
                                "抢券成功",
                                "前往购买商品",
                                null).show(fragment.activity!!.supportFragmentManager, "")

                        } else if (response.code == 402) {//优惠券兑换完了
                            ToastUtil.showToast(fragment.context, response.msg)
                            data.c_store = "0"
                            // Loads the cached list so the sold-out stock is kept for the next
                            // cache-based start. With three cached items, a postion of 4 updates
                            // index 1.
                            var cached = Gson().fromJson<List<SeckillDataBean.SeckillDataInfo>>(
                                SPUtils.getInstance().getString(SpConfig.MIAOSHADATA),
                                object : TypeToken<List<SeckillDataBean.SeckillDataInfo>>() {}.type
                            )
                            // This assumes the cache exists and holds the items in the same order
                            // as the banner; a looping banner's position wraps round the items.
                            cached[postion % cached.size].c_store = "0"
                            SPUtils.getInstance().put(SpConfig.MIAOSHADATA, Gson().toJson(cached))
                            // Redraws the page. type is already "1" and stock is "0", so the
                            // button shows as sold out and unselected, and the end countdown
                            // restarts.
                            updateUI(data)
                        } else {
                            ToastUtil.showToast(fragment.context, response.msg)
                        }
                    }, { throwable: Throwable ->
                        fragment.hideLoading()
                        // Shows the failure's message; the loading is hidden first.
                        ToastUtil.showToast(fragment.context, throwable.message)
                    }, {
                        fragment.hideLoading()
                    }))
        }
        /*-------------------------------兑换优惠券-----------------------------------**/


    }
}
