/*
 * Builds a user profile tab with order shortcut tiles and their count badges, points, coupon and
 * invite totals, a real-name status label and a list of recommended goods. initView labels the
 * tiles, wires the clicks, registers with EventBus and starts the first load. getData caches
 * platform settings into SPUtils, fills the invite count and, only when a token is present, fills
 * the user details. The same reload runs again on resume, on pull-to-refresh and on a
 * "refresh_data" event. The overridden hideLoading also stops the refresh animation, so each
 * request's end path closes the pull-to-refresh.
 */
package com.quaranix.onetwothree.page.home.my

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.luck.picture.lib.tools.SPUtils
import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.config.SpConfig
import com.quaranix.onetwothree.entity.MyGoodsDataBean
import com.quaranix.onetwothree.net.APIServer
import com.quaranix.onetwothree.page.home.my.youhuiquan.YouHuiQuanActivity
import com.quaranix.onetwothree.page.order.MyOrderActivity
import com.quaranix.onetwothree.page.order.shouhou.ShouHouActivity
import com.quaranix.onetwothree.utils.ImageUtils
import com.quaranix.onetwothree.utils.ToastUtil
import com.quaranix.onetwothree.utils.ext.click
import com.quaranix.onetwothree.utils.ext.clickLogin
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.internals.AnkoInternals

import unnamed.BaseFragment

/**
 * Implements OnRefreshListener so initView can pass the fragment itself as the SmartRefreshLayout
 * listener.
 */
class MyFragment : BaseFragment(), OnRefreshListener {

    /**
     * Created in initAdapter; the guess-goods callback dereferences it with !!, so initAdapter has
     * to run before getGuessGoods.
     */
    private var adapterData: BaseQuickAdapter<MyGoodsDataBean.Data, BaseViewHolder>? = null

    override fun getContentView(): Int {
        return R.layout.fragment_my
    }


    /**
     * The list order sets the "position" extra sent to MyOrderActivity: all_order 0, pay_layout 1,
     * fahuo_layout 2, shouhuo_layout 3. shouhou_layout is not in the list and has its own click
     * target.
     */
    private lateinit var orderMenus: ArrayList<View>

    override fun initView() {
        super.initView()
        // Must be assigned before initClick, which iterates this list.
        orderMenus = arrayListOf(requireView().findViewById<View>(R.id.all_order), requireView().findViewById<View>(R.id.pay_layout), requireView().findViewById<View>(R.id.fahuo_layout),
            requireView().findViewById<View>(R.id.shouhuo_layout))

        // EventBus throws if the same subscriber registers twice, so a second initView on this
        // instance must skip it. The matching unregister is in onDestroyView.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)//订阅事件
        }

        // Each tile reuses the same child ids (tv_title, img, msg_num), so every lookup starts
        // from the tile view to reach that tile's own child.
        requireView().findViewById<View>(R.id.pay_layout).findViewById<TextView>(R.id.tv_title).text = "待付款"
        requireView().findViewById<View>(R.id.fahuo_layout).findViewById<TextView>(R.id.tv_title).text = "待发货"
        requireView().findViewById<View>(R.id.shouhuo_layout).findViewById<TextView>(R.id.tv_title).text = "待收货"
        requireView().findViewById<View>(R.id.shouhou_layout).findViewById<TextView>(R.id.tv_title).text = "售后"
        requireView().findViewById<View>(R.id.all_order).findViewById<TextView>(R.id.tv_title).text = "全部订单"

        requireView().findViewById<View>(R.id.pay_layout).findViewById<ImageView>(R.id.img).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.zhunong3))
        requireView().findViewById<View>(R.id.fahuo_layout).findViewById<ImageView>(R.id.img).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.zhunong25))
        requireView().findViewById<View>(R.id.shouhuo_layout).findViewById<ImageView>(R.id.img).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.zhunong24))
        requireView().findViewById<View>(R.id.shouhou_layout).findViewById<ImageView>(R.id.img).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.zhunong17))
        requireView().findViewById<View>(R.id.all_order).findViewById<ImageView>(R.id.img).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.zhunong15))

        // These badges start hidden. orderNum later passes the after-sales count to the shouhou
        // badge, which can show it again; the all_order badge is never set again here.
        requireView().findViewById<View>(R.id.shouhou_layout).findViewById<TextView>(R.id.msg_num).visibility = View.GONE
        requireView().findViewById<View>(R.id.all_order).findViewById<TextView>(R.id.msg_num).visibility = View.GONE

        // Runs after orderMenus is filled, since initClick reads it.
        initClick()

        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener(this)

        // Only pull-to-refresh is used; the goods list is loaded in one request, with no paging.
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(false)

        initAdapter()

        // true is the only case that shows the loading dialog. Reloads from onResume, refresh and
        // events pass false.
        getData(true)

        getGuessGoods()


    }

    private fun initAdapter() {
        // Each row binds name, price and image from one MyGoodsDataBean.Data into item_home_good.
        adapterData = object : BaseQuickAdapter<MyGoodsDataBean.Data, BaseViewHolder>(R.layout.item_home_good) {
            override fun convert(holder: BaseViewHolder, item: MyGoodsDataBean.Data) {
                holder.setText(R.id.goods_name, item.goods_name)
                holder.setText(R.id.goods_price, item.price)
                ImageUtils.loadImage(holder.itemView.context, item.list_img, holder.getView(R.id.goods_img))
            }
        }
        requireView().findViewById<RecyclerView>(R.id.recycler_data).adapter = adapterData
    }

    /**
     * Fetches the recommended goods. A reply whose code is not 200 is ignored and the current list
     * stays. A failure shows the error message as a toast.
     */
    private fun getGuessGoods() {
        compositeDisposable.add(
                APIServer.api().guess_goods()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                { tuijianData ->
                                    if (tuijianData.code == 200) {
                                        // setList replaces the whole list, so repeated refreshes
                                        // don't append duplicates.
                                        adapterData!!.setList(tuijianData.data)
                                    }
                                },
                                { throwable ->
                                    ToastUtil.showToast(context, throwable.message)
                                },
                                {
                                }
                        )
        )
    }


    /**
     * Shared between the personal() callback, which sets it from u_state, and the shiming_tv
     * click, which reads it. It starts true. A u_state not matched in the when keeps the previous
     * value.
     */
    private var can_click_renzheng = true
    /**
     * Sends two requests in every case and a third only when logged in. isOne only decides whether
     * the loading dialog is shown for that third request.
     */
    private fun getData(isOne: Boolean) {

        // Stores contact details, agreement texts and the share link from the platform settings in
        // SPUtils. Other code reads them from there; the kefu_phone click reads KEFUPHONE.
        compositeDisposable.add(
                APIServer.api().base_info()

                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                { data ->
                                    if (data.code == 200) {
                                        SPUtils.getInstance().put(SpConfig.KEFUPHONE, data.data.platform_tel)
                                        SPUtils.getInstance().put(SpConfig.KEFUWEIXIN, data.data.platform_wx)

                                        SPUtils.getInstance().put(SpConfig.ZHUCHEXIEYI, data.data.login_agreement)//注册登陆协议
                                        SPUtils.getInstance().put(SpConfig.SHOUHUOXIEYI, data.data.take_agreement)//收货协议
                                        SPUtils.getInstance().put(SpConfig.YSXIEYI, data.data.secret_agreement)//隐私协议
                                        SPUtils.getInstance().put(SpConfig.FUWUXIEYI, data.data.service_agreement)//服务协议
                                        SPUtils.getInstance().put(SpConfig.TUIHUOXIEYI, data.data.refund_agreement)//退还货协议
                                        SPUtils.getInstance().put(SpConfig.ZHIFUXIEYI, data.data.pay_agreement)//支付协议
                                        SPUtils.getInstance().put(SpConfig.SHOUHUOXIEYI2, data.data.receiving_agreement)//提货协议
                                        SPUtils.getInstance().put(SpConfig.SHAREURL, data.data.share_url)
                                    }
                                },
                                { throwable ->
                                    hideLoading()
                                    // Both this error path and the completion call hideLoading, so
                                    // the refresh indicator also stops when this request ends,
                                    // even when logged out.
                                    ToastUtil.showToast(context, throwable.message)
                                },
                                {
                                    hideLoading()
                                }
                        )
        )


        // Invite count request. It runs whether or not a token exists, drops errors silently and
        // never calls hideLoading.
        compositeDisposable.add(
                APIServer.api().share_list_v2()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                { data ->
                                    if (data.code == 200) {
                                        requireView().findViewById<TextView>(R.id.yao_people).text = data.data.user.share_people_count
                                    }
                                },
                                {
                                },
                                {
                                }
                        )
        )

        // A null or empty token resets the page to its logged-out defaults without any request,
        // and the loading dialog is not shown.
        if (token == null || token == "") {
            val head = requireView().findViewById<CircleImageView>(R.id.head)
            ImageUtils.loadClircleImage(head.context, R.mipmap.ic_launcher, head)
            requireView().findViewById<TextView>(R.id.tv_name).text = "请登录"
            // All four counts are "0", so setNum hides every badge.
            orderNum("0", "0", "0", "0")
            requireView().findViewById<TextView>(R.id.shiming_tv).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.jifen).text = "0"
            requireView().findViewById<TextView>(R.id.yhq).text = "0"
        } else {
            requireView().findViewById<TextView>(R.id.shiming_tv).visibility = View.VISIBLE

            // When logged in, base_info and personal both call hideLoading, so the pull-to-refresh
            // stops when the first of them finishes.
            if (isOne) {
                showLoading()
            }
            compositeDisposable.add(
                    APIServer.api().personal()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(
                                    { data ->
                                        if (data.code == 200) {
                                            requireView().findViewById<TextView>(R.id.tv_name).text = data.data.user.u_nickname
                                            val head = requireView().findViewById<CircleImageView>(R.id.head)
                                            ImageUtils.loadClircleImage(head.context, data.data.user.u_headimg, head)
                                            // The four counts map in order to pay_layout,
                                            // fahuo_layout, shouhuo_layout and shouhou_layout.
                                            orderNum(data.data.order.no_pay, data.data.order.no_send, data.data.order.no_take_goods, data.data.order.after)
                                            // An empty points string is shown as "0" rather than
                                            // as a blank label.
                                            if (data.data.user.u_integral == "") {
                                                requireView().findViewById<TextView>(R.id.jifen).text = "0"
                                            } else {
                                                requireView().findViewById<TextView>(R.id.jifen).text = data.data.user.u_integral
                                            }

                                            // Same rule for the coupon count: "" becomes "0".
                                            if (data.data.user.coupon_count == "") {
                                                requireView().findViewById<TextView>(R.id.yhq).text = "0"
                                            } else {
                                                requireView().findViewById<TextView>(R.id.yhq).text = data.data.user.coupon_count
                                            }
                                            //实名认证状态
                                            when (data.data.user.u_state) {
                                                "1" -> {
                                                    // Only u_state "1" and "-2" leave can_click_renzheng
                                                    // true. "2", "9" and "-9" set it false, so tapping
                                                    // the label does nothing in those states.
                                                    requireView().findViewById<TextView>(R.id.shiming_tv).text = "未实名认证"
                                                    can_click_renzheng = true
                                                }
                                                "2" -> {
                                                    requireView().findViewById<TextView>(R.id.shiming_tv).text = "审核中"
                                                    can_click_renzheng = false
                                                }
                                                "9" -> {
                                                    requireView().findViewById<TextView>(R.id.shiming_tv).text = "已认证"
                                                    can_click_renzheng = false
                                                }
                                                "-2" -> {
                                                    requireView().findViewById<TextView>(R.id.shiming_tv).text = "认证失败"
                                                    can_click_renzheng = true
                                                }
                                                "-9" -> {
                                                    requireView().findViewById<TextView>(R.id.shiming_tv).text = "冻结"
                                                    can_click_renzheng = false
                                                }
                                            }


                                        }
                                    },
                                    { throwable ->
                                        hideLoading()
                                        ToastUtil.showToast(context, throwable.message)
                                    },
                                    {
                                        hideLoading()
                                    }
                            )
            )
        }
    }

    /**
     * Sets the badge on each tile with setNum. For example ("2", "0", "", "5") shows 2 on pay,
     * hides fahuo and shouhuo, and shows 5 on shouhou.
     */
    fun orderNum(num1: String, num2: String, num3: String, num4: String) {
        requireView().findViewById<View>(R.id.pay_layout).findViewById<TextView>(R.id.msg_num).setNum(num1)
        requireView().findViewById<View>(R.id.fahuo_layout).findViewById<TextView>(R.id.msg_num).setNum(num2)
        requireView().findViewById<View>(R.id.shouhuo_layout).findViewById<TextView>(R.id.msg_num).setNum(num3)
        requireView().findViewById<View>(R.id.shouhou_layout).findViewById<TextView>(R.id.msg_num).setNum(num4)
    }

    /**
     * Hides the badge for "" or "0"; otherwise it shows the text as given, so "12" displays 12. It
     * is a member extension and can only be used inside this fragment.
     */
    fun TextView.setNum(num: String) {
        if (num == "" || num == "0") {
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            text = num
        }
    }

    /**
     * Registers all click targets. Most use clickLogin; shiming_tv, about_us and kefu_phone use
     * click. Each target except kefu_phone starts an activity through context?.let, so a tap
     * arriving while the fragment is detached does nothing.
     */
    private fun initClick() {
        // The avatar, geren_ziliao and tv_name all open the same UserInfoActivity.
        requireView().findViewById<CircleImageView>(R.id.head).clickLogin {
            context?.let { AnkoInternals.internalStartActivity(it, UserInfoActivity::class.java, arrayOf()) }
        }
        requireView().findViewById<TextView>(R.id.geren_ziliao).clickLogin {
            context?.let { AnkoInternals.internalStartActivity(it, UserInfoActivity::class.java, arrayOf()) }
        }

        requireView().findViewById<TextView>(R.id.tv_name).clickLogin {
            context?.let { AnkoInternals.internalStartActivity(it, UserInfoActivity::class.java, arrayOf()) }
        }

        requireView().findViewById<LinearLayout>(R.id.jifen_btn).clickLogin {
            context?.let { AnkoInternals.internalStartActivity(it, JiFenActivity::class.java, arrayOf()) }
        }

        // Gated by can_click_renzheng, which only the last personal() reply sets. The label is
        // hidden when no token exists.
        requireView().findViewById<TextView>(R.id.shiming_tv).click {
            if (can_click_renzheng) {
                context?.let { AnkoInternals.internalStartActivity(it, RealNameActivity::class.java, arrayOf()) }
            }
        }



        requireView().findViewById<RelativeLayout>(R.id.shouchang_btn).clickLogin {
            context?.let { AnkoInternals.internalStartActivity(it, ShouChangActivity::class.java, arrayOf()) }
        }


        orderMenus.forEachIndexed { index, view ->
            view.clickLogin {
                // index comes from orderMenus order, so all_order opens tab 0 and shouhuo_layout
                // opens tab 3.
                context?.let { AnkoInternals.internalStartActivity(it, MyOrderActivity::class.java, arrayOf("position" to index)) }
            }
        }

        //售后
        requireView().findViewById<View>(R.id.shouhou_layout).clickLogin {
            context?.let { AnkoInternals.internalStartActivity(it, ShouHouActivity::class.java, arrayOf()) }
        }

        //关于我们
        requireView().findViewById<RelativeLayout>(R.id.about_us).click {
            context?.let { AnkoInternals.internalStartActivity(it, AboutUsActivity::class.java, arrayOf()) }
        }

        //客服电话
        requireView().findViewById<ImageView>(R.id.kefu_phone).click {
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed. The number is the KEFUPHONE value last saved by getData.
            val intent = Intent(Intent.ACTION_DIAL)
            val data = Uri.parse("tel:" + SPUtils.getInstance().getString(SpConfig.KEFUPHONE))
            intent.data = data
            startActivity(intent)
        }

        //我邀请的人
        requireView().findViewById<LinearLayout>(R.id.yao_btn).clickLogin {
            context?.let { AnkoInternals.internalStartActivity(it, YaoQIngListActivity::class.java, arrayOf()) }
        }

        requireView().findViewById<LinearLayout>(R.id.youhuq_btn).clickLogin {
            context?.let { AnkoInternals.internalStartActivity(it, YouHuiQuanActivity::class.java, arrayOf()) }
        }


    }

    /**
     * Reloads the profile on every resume without the dialog, so changes made on pages such as
     * UserInfoActivity or RealNameActivity show when the user comes back.
     */
    override fun onResume() {
        super.onResume()

        getData(false)

    }

    /**
     * Ends the pull-to-refresh in addition to the base behaviour. finishLoadMore has no visible
     * effect because load more is disabled in initView.
     */
    override fun hideLoading() {
        super.hideLoading()

        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
    }

    /**
     * Receives every String posted on the default EventBus, on the main thread. Only
     * "refresh_data" acts, reloading without the dialog; "show_point" and any other string are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun PointEvent(event: String) {
        when (event) {
            "show_point" -> {

            }
            "refresh_data" -> {
                getData(false)
            }

        }

    }

    /**
     * Unregisters with the view, so no event reaches a page without one; initView registers again
     * for a new view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Reloads the profile and the recommended goods. The refresh indicator is stopped by the
     * hideLoading calls in getData's callbacks, not by getGuessGoods.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        getData(false)
        getGuessGoods()
    }
}
