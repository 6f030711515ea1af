/*
 * Shows one goods item. initView reads the "id" extra, sets up the web view, wires the favourite
 * and buy buttons and registers with EventBus, then getData fetches the item and fills the banner,
 * texts, spec chips, points and coupon rows, stock state and HTML body. Each successful load
 * replaces this_data and shownId, and the buy path reads this_data. Buying may first pass a
 * real-name check (getUserData), then byGoodsDialog's stock and coupon checks, then subData, which
 * can show a no-return warning before ByGoodsDialog. Choosing another spec in that dialog, tapping
 * a chip or receiving "refresh_data" reloads without the loading overlay. Requests run on the io
 * scheduler, deliver on the main thread and are added to compositeDisposable.
 */
package com.quaranix.onetwothree.page.goods

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.base.BaseActivity
import com.quaranix.onetwothree.dialog.ByGoodsDialog
import com.quaranix.onetwothree.dialog.TuiChuDialog
import com.quaranix.onetwothree.entity.GoodsDetailsDataBean
import com.quaranix.onetwothree.net.APIServer
import com.quaranix.onetwothree.page.home.my.RealNameActivity
import com.quaranix.onetwothree.utils.FuWenBenUtils
import com.quaranix.onetwothree.utils.ToastUtil
import com.quaranix.onetwothree.utils.ext.clickLogin
import com.quaranix.onetwothree.view.nannerstyle.CircleIndicatorView
import com.quaranix.onetwothree.view.nannerstyle.ImageGoodsRoundHolderCreator
import com.to.aboomy.banner.OnPageItemClickListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_goods_details.*

import net.lucode.hackware.magicindicator.buildins.UIUtil

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.json.JSONObject

class GoodsDetailsActivity : BaseActivity() {

    /**
     * Null until the first successful load. The buy button toasts while it is null, and
     * byGoodsDialog and subData dereference it with "!!", so they must only run after a load.
     */
    var this_data: GoodsDetailsDataBean.Data? = null
    var shownId: String = ""

    override fun getContentView(): Int {
        return R.layout.activity_goods_details
    }

    override fun initView() {
        // The "!!" throws if the activity is started without an "id" extra; start() always
        // supplies one. shownId is the shown spec's id (set again by each load), used for
        // favouriting, refreshes and the dismiss checks.
        shownId = intent?.getStringExtra("id")!!
        web_view.settings.domStorageEnabled = true // 开启 DOM storage 功能
        web_view.settings.javaScriptEnabled = true // 启用js
        web_view.settings.allowContentAccess = true // 是否可访问Content Provider的资源
        web_view.settings.defaultTextEncodingName = "utf-8"
        fav_btn.clickLogin {
            couponGoods()
        }
        // With no data loaded the button only toasts. When is_realname() is "1", the user's
        // verification state is fetched first. Otherwise the purchase checks run at once.
        bu_btn.clickLogin {
            if (this_data == null) {
                ToastUtil.showToast(this, "暂无商品数据")
            } else {
                if (this_data!!.is_realname() == "1") {
                    getUserData()
                } else {
                    byGoodsDialog()
                }
            }
        }
        // The guard keeps the activity from registering twice, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        getData(shownId, true)
    }

    fun byGoodsDialog() {
        // getData stores the stock state in bu_btn.isSelected, so a sold-out item stops here.
        if (!bu_btn.isSelected) {
            ToastUtil.showToast(this, "该商品已售罄")
            return
        }
        // Type "1" needs no coupon, and getData hides the coupon row for it. Any other type needs
        // user_has_coupon other than "-1" before the spec dialog opens.
        if (this_data!!.type != "1") {
            //优惠券
            if (this_data!!.user_has_coupon == "-1") {
                ToastUtil.showToast(this, "请领取兑换券再购买商品")
            } else {
                subData()
            }
        } else {
            subData()
        }
    }

    private fun subData() {
        // Together the two checks mean get_integral is neither "0" nor "". This is the same test
        // getData uses to show the points row.
        if (this_data!!.get_integral != "0") {
            if (this_data!!.get_integral != "") {
//                先判断一下是否是赠送积分商品，然后弹出弹框说明，概不退换，确定后再弹出选规格弹框
                TuiChuDialog(object : TuiChuDialog.BtnClickListener {
                    override fun okBtn(dialog: TuiChuDialog) {
                        ByGoodsDialog(
                            this_data!!,
                            object : ByGoodsDialog.OnDismissListener {
                                override fun onDismiss(fanid: String) {
                                    // Compared against the spec currently shown.
                                    if (fanid != shownId) {
                                        getData(fanid, false)
                                    }
                                }
                            }).show(supportFragmentManager, "")
                        dialog.dismiss()
                    }
                }, "温馨提示", "确认收货赠送积分后该商品概不退换，请谨慎购买", null)
                    .show(supportFragmentManager, "")
                // Without this return, the direct ByGoodsDialog below would open as well as the
                // one shown after the warning.
                return
            }
        }
        // When no points are given, the spec dialog opens at once. On dismiss, a returned id that
        // differs from shownId reloads the page quietly.
        ByGoodsDialog(this_data!!, object : ByGoodsDialog.OnDismissListener {
            override fun onDismiss(fanid: String) {
                if (fanid != shownId) {
                    getData(fanid, false)
                }
            }
        }).show(supportFragmentManager, "")
    }

    /**
     * This runs on every successful load, so the pages are replaced by the new img_set. Page
     * clicks do nothing.
     */
    private fun initBanner(img_set: ArrayList<String>) {
        val indicatorView = CircleIndicatorView(this)
        indicatorView.circleColor = Color.WHITE
        indicatorView.isFollowTouch = true
        banner.setIndicator(indicatorView)
            .setHolderCreator(ImageGoodsRoundHolderCreator())
            .setOnPageClickListener(object : OnPageItemClickListener {
                override fun onPageItemClick(view: View, position: Int) {

                }
            })
            .setPages(img_set)
    }

    /**
     * The chips are rebuilt from scratch on each call, and each norm's ischeck sets the chip's
     * selected state and its white or gray text. The top margin is 9dp, but the right margin and
     * padding are raw pixels.
     */
    fun setGuiGe(goodsNorms: ArrayList<GoodsDetailsDataBean.GoodsNorm>) {
        flowlayout.removeAllViews()
        for (biaoqian in goodsNorms) {
            val tv = TextView(this)
            tv.text = biaoqian.c_norms
            tv.textSize = 12f
            val lp = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.setMargins(0, UIUtil.dip2px(this, 9.0), 24, 0)
            tv.layoutParams = lp
            tv.setBackgroundResource(R.drawable.selector_specifications)
            tv.setPadding(55, 15, 55, 15)
            tv.gravity = Gravity.CENTER
            if (biaoqian.ischeck) {
                tv.setTextColor(ContextCompat.getColor(this, R.color.white))
            } else {
                tv.setTextColor(ContextCompat.getColor(this, R.color.gray_66))
            }
            tv.isSelected = biaoqian.ischeck
            // Tapping a chip that is already selected does nothing. Otherwise every chip and flag
            // is cleared by index. Child i matches goodsNorms[i] because this method filled the
            // layout one chip per entry in list order. Then the tapped chip is selected and its id
            // is loaded.
            tv.setOnClickListener {
                if (!tv.isSelected) {
                    for (i in 0..flowlayout.childCount - 1) {
                        flowlayout.getChildAt(i).isSelected = false
                        (flowlayout.getChildAt(i) as TextView).setTextColor(
                            ContextCompat.getColor(
                                this,
                                R.color.gray_66
                            )
                        )
                        goodsNorms[i].ischeck = false
                    }
                    tv.isSelected = true
                    biaoqian.ischeck = true
                    tv.setTextColor(ContextCompat.getColor(this, R.color.white))
                    getData(biaoqian.id,false)
                }
            }
            flowlayout.addView(tv)
        }
    }

    /**
     * Set from each successful response and copied into shownId, so favouriting and refreshes use
     * the id the server returned, not the one requested.
     */
    private var goods_id: String = ""

    /**
     * The overlay appears only when show_loading is true, and it is hidden on error or completion.
     * A response whose code is not 200 only toasts its msg, so the page keeps the previous data.
     */
    fun getData(id: String, show_loading: Boolean) {
        if (show_loading) {
            showLoading(1)
        }
        compositeDisposable.add(
            APIServer.api().GoodsDetail(id).observeOn(
                AndroidSchedulers.mainThread()
            )
                .subscribeOn(
                    Schedulers.io()
                )
                .subscribe({
                    if (it.code == 200) {
                        goods_id = it.data.goods_id
                        shownId = goods_id
                        this_data = it.data
                        initBanner(it.data.img_set)
                        goods_name.text = it.data.goods_name
                        goods_jiesao.text = it.data.explain
                        price.text = it.data.price + "/" + it.data.unit
                        if (it.data.is_fav() == "1") {
                            fav_btn.isSelected = true
                            fav_btn.text = "取消"
                        } else {
                            fav_btn.isSelected = false
                            fav_btn.text = "收藏"
                        }
                        // The norm whose id equals the requested id is checked. For example,
                        // requesting "12" highlights the norm with id "12". If no norm matches, no
                        // chip is selected.
                        for (i in it.data.goods_norms) {
                            i.ischeck = i.id == id
                        }
                        setGuiGe(it.data.goods_norms)
                        // Points are shown only when get_integral is neither "0" nor empty.
                        if (it.data.get_integral == "0" || it.data.get_integral == "") {
                            jifen_parent.visibility = View.GONE
                        } else {
                            jifen_parent.visibility = View.VISIBLE
                            jifen_tv.text = it.data.get_integral
                        }

                        if (it.data.type == "1") {
                            yhuiquan_p.visibility = View.GONE
                        } else {
                            yhuiquan_p.visibility = View.VISIBLE
                            coupon.text = it.data.coupon_name
                        }
                        // Null, empty or "0" stock marks the item sold out. That clears
                        // bu_btn.isSelected, which byGoodsDialog tests before any purchase.
                        if (it.data.storge == null || it.data.storge == "" || it.data.storge == "0") {
                            bu_btn.isSelected = false
                            bu_btn.text = "售罄"
                        } else {
                            bu_btn.isSelected = true
                            bu_btn.text = "立即购买"
                        }


                        // The item's HTML content goes into web_view, which initView set up with
                        // JavaScript and DOM storage enabled.
                        FuWenBenUtils.setHtml(web_view,it.data.content)

                    } else {
                        ToastUtil.showToast(this, it.msg)
                    }
                }, { e ->
                    hideLoading()
                    ToastUtil.showToast(this, e.message)
                }, {
                    hideLoading()
                }))
    }

    /*
    收藏 / 取消收藏
     */
    fun couponGoods() {
        // The response's toString() is parsed as JSON to read is_fav. Only the exact strings
        // "-1.0" and "1.0" change the button. Any other value leaves it unchanged while the
        // message still shows. A code other than 200 produces no toast.
        showLoading(1)
        compositeDisposable.add(
            APIServer.api().heart_goods(shownId).observeOn(
                AndroidSchedulers.mainThread()
            )
                .subscribeOn(
                    Schedulers.io()
                )
                .subscribe({
                    if (it.code == 200) {
                        val jsonObject = JSONObject(it.toString())
                        val isFav = jsonObject.getString("is_fav")
                        if (isFav == "-1.0") {
                            fav_btn.isSelected = false
                            fav_btn.text = "收藏"
                        } else if (isFav == "1.0") {
                            fav_btn.isSelected = true
                            fav_btn.text = "取消"
                        }
                        ToastUtil.showToast(this, it.msg)
                    }
                }, { e ->
                    hideLoading()
                    ToastUtil.showToast(this, e.message)
                }, {
                    hideLoading()
                }))
    }

    /**
     * The u_state values map as follows. "1" and "-2" open RealNameActivity, "2" and "-9" show
     * renzheng_toast, and "9" continues to byGoodsDialog. Any other state, or a code other than
     * 200, does nothing.
     */
    fun getUserData() {
        compositeDisposable.add(
            APIServer.api().personal().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(
                    Schedulers.io()
                )
                .subscribe({
                    if (it.code == 200) {
                        when (it.data.user.u_state) {
                            "1" -> {
                                startActivity<RealNameActivity>()
                            }
                            "2" -> {
                                ToastUtil.showToast(this, getString(R.string.renzheng_toast))
                            }
                            "9" -> {
                                this.byGoodsDialog()
                            }
                            "-2" -> {
                                startActivity<RealNameActivity>()
                            }
                            "-9" -> {
                                ToastUtil.showToast(this, getString(R.string.renzheng_toast))
                            }
                        }
                    }
                }, { e ->
                    hideLoading()
                    ToastUtil.showToast(this, e.message)
                }, {
                    hideLoading()
                }))
    }

    /**
     * Only "refresh_data" acts. It silently reloads the spec shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun PointEvent(event: String) {
        when (event) {
            "show_point" -> {

            }
            "hide_point" -> {

            }
            "refresh_data" -> {
                getData(shownId,false)
            }
        }
    }

    /**
     * This pairs with initView's registration, so a destroyed activity receives no more events.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    companion object {
        /**
         * This supplies the "id" extra that initView requires.
         */
        fun start(context: Context, id: String) {
            context.startActivity<GoodsDetailsActivity>("id" to id)
        }
    }

}
