/*
 * Shows the user's invitation screen: agent level, upgrade conditions, reward points and a list of
 * invited users, all filled from one share-list request. initView wires the title-bar share
 * action, the upgrade button and pull-to-refresh, and starts that request before the adapter is
 * assigned. The result is delivered through the main-thread scheduler after initView returns, so
 * the adapter is set by then. Applying for an upgrade posts the reason and, on a 200 code, reloads
 * the share list so the button shows the review label. Loading is cleared through hideLoading,
 * which also ends the refresh animation.
 */
package com.quaranix.onetwothree.page.home.my

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.base.BaseActivity
import com.quaranix.onetwothree.dialog.ShareDialog
import com.quaranix.onetwothree.dialog.SubMessageDialog
import com.quaranix.onetwothree.entity.UserDataBean
import com.quaranix.onetwothree.entity.YaoQingData
import com.quaranix.onetwothree.net.APIServer
import com.quaranix.onetwothree.utils.EmptyViewUtils
import com.quaranix.onetwothree.utils.ImageUtils
import com.quaranix.onetwothree.utils.ToastUtil
import com.quaranix.onetwothree.utils.ext.clickLogin
import com.quaranix.onetwothree.view.MyTitleBar
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class YaoQIngListActivity : BaseActivity(), OnRefreshLoadMoreListener {
    override fun getContentView(): Int {
        return R.layout.activity_yao_q_ing_list
    }

    private var page = 1
    /**
     * Assigned in initView only after getShareList has been started, so any code that reads it
     * must run after initView has returned.
     */
    lateinit var adapter: BaseQuickAdapter<YaoQingData.UserList, BaseViewHolder>
    override fun initView() {
        findViewById<MyTitleBar>(R.id.myTitleBar).findViewById<TextView>(R.id.rightTitle)
            .clickLogin {
                // The title bar's right text fetches the current user's profile and opens the
                // share dialog with it.
                getUserData()
            }
        getShareList()
        adapter =
            object : BaseQuickAdapter<YaoQingData.UserList, BaseViewHolder>(R.layout.item_yao_list) {
                override fun convert(holder: BaseViewHolder, item: YaoQingData.UserList) {
                    ImageUtils.loadClircleImageError(
                        this@YaoQIngListActivity,
                        item.u_headimg,
                        holder.itemView.findViewById<CircleImageView>(R.id.head_img)
                    )
                    holder.itemView.findViewById<TextView>(R.id.name_tv).text = item.u_nickname
                    holder.itemView.findViewById<TextView>(R.id.time_tv).text = item.u_create_time
                }
            }
        // Shown whenever the list set at getShareList is empty.
        adapter.setEmptyView(EmptyViewUtils.getEmptyView(this))
        findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshLoadMoreListener(this)
        // Load-more is switched off, so only pull-to-refresh reaches this activity as a listener.
        // Each refresh replaces the whole list rather than adding a page.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(false)


        findViewById<TextView>(R.id.shengji_btn).clickLogin {
            // While the button shows the pending-review label set in getShareList, tapping does
            // nothing, so a second application cannot be opened.
            if (findViewById<TextView>(R.id.shengji_btn).text!="升级审核中") {
                // The dialog collects a reason text and hands it to level_up. It then closes at
                // once, without waiting for the request to finish.
                SubMessageDialog("申请原因",object: SubMessageDialog.BtnClickListener{
                    override fun okBtn(content: String, dialog: SubMessageDialog) {
                        level_up(content)
                        dialog.dismiss()
                    }

                }).show(supportFragmentManager,"")
            }
        }
    }

    /**
     * Sends the entered reason as an upgrade application. A response with any code other than 200
     * is ignored with no message. An error shows its message as a toast. Loading is hidden on
     * error or on completion.
     */
    fun level_up(content: String) {
        showLoading(1)
        compositeDisposable.add(
            APIServer.api().level_up(content)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    if (response.code == 200) {
                        getShareList()
                    }
                }, { throwable: Throwable? ->
                    hideLoading()
                    ToastUtil.showToast(this, throwable?.message)
                }) { hideLoading() }
        )
    }

    fun getShareList() {
        // A response with any code other than 200 leaves every view unchanged. Errors are dropped
        // silently and only hide the loading.
        showLoading(1)
        compositeDisposable.add(
            APIServer.api().share_list_v2()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ data ->
                    if (data.code == 200) {
                        findViewById<TextView>(R.id.level_name).text =
                            "当前代理等级：${data.data.user.level_name}"
                        // These two checks run in this order so the second can override the first.
                        // For example, with state "0" and an intro equal to the applying label,
                        // the button is first hidden and then shown again with the review label.
                        // Any other intro resets the text to the apply label, and that re-enables
                        // the tap handler in initView.
                        if(data.data.user.level_up_state.state=="0"){
                            findViewById<TextView>(R.id.shengji_btn).visibility=View.GONE
                        }else{
                            findViewById<TextView>(R.id.shengji_btn).visibility=View.VISIBLE
                        }
                        if(data.data.user.level_up_state.intro=="申请中"){
                            findViewById<TextView>(R.id.shengji_btn).visibility=View.VISIBLE
                            findViewById<TextView>(R.id.shengji_btn).text="升级审核中"
                        }else{
                            findViewById<TextView>(R.id.shengji_btn).text="申请升级"
                        }
                        findViewById<TextView>(R.id.shengji_tv).text =
                            "升级代理等级：需要上月分销奖励${data.data.user.level_up_condition.point}" +
                                    "积分，总邀请注册${data.data.user.level_up_condition.share_people_num}人。"
                        findViewById<TextView>(R.id.share_username).text =
                            "邀请人：${data.data.user.share_username}"
                        findViewById<TextView>(R.id.prev_month_share_point).text =
                            "上月奖励：${data.data.user.prev_month_share_point}积分"
                        findViewById<TextView>(R.id.point).text = "分销奖励比列：${data.data.user.point}"
                        findViewById<TextView>(R.id.this_month_share_point).text =
                            "本月奖励：${data.data.user.this_month_share_point}积分"
                        findViewById<TextView>(R.id.share_people_count).text =
                            "邀请总人数：${data.data.user.share_people_count}"
                        // Replaces the whole list. An empty list brings up the empty view set in
                        // initView.
                        adapter.setList(data.data.list)
                    }
                }, {
                    hideLoading()
                }) { hideLoading() }
        )
    }

    fun getUserData() {
        // Without a token no request is made, so the tap does nothing. Responses with other codes
        // and all errors also give no feedback, and no loading is shown.
        if (getToken() != null && getToken() != "")
            compositeDisposable.add(
                APIServer.api().personal()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({ bean: UserDataBean ->
                        if (bean.code == 200) {
                            ShareDialog(this, bean.data.user).show()
                        }
                    }, { }) { })
    }

    /**
     * Every request that ends through hideLoading also stops the pull-to-refresh animation. This
     * is called even when no refresh is running.
     */
    override fun hideLoading() {
        super.hideLoading()
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
    }


    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Resets the page counter and reloads the full share list, the same request made on first
        // open.
        page = 1
        getShareList()
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        getShareList()
    }

}
