/*
 * Invitation screen that runs two requests at start and on pull-to-refresh. getRanking fills the
 * inviter, rank and invite count, plus a scrolling ticker of invite messages. getShareList fills a
 * list of invited users. Both show the loading view, and the overridden hideLoading also ends the
 * refresh animation. The invite handler fetches the profile and opens ShareDialog with it.
 */
package com.quaranix.onetwothree.page.home.huodong

import android.graphics.Color
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.base.BaseActivity
import com.quaranix.onetwothree.dialog.ShareDialog
import com.quaranix.onetwothree.entity.YaoQingData
import com.quaranix.onetwothree.net.APIServer
import com.quaranix.onetwothree.utils.EmptyViewUtils
import com.quaranix.onetwothree.utils.ImageUtils
import com.quaranix.onetwothree.utils.ToastUtil
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_yu_yue.*
import kotlinx.android.synthetic.main.item_yao_list.view.*

class YuYueActivity : BaseActivity(), OnRefreshLoadMoreListener {
    override fun getContentView(): Int {
        return R.layout.activity_yu_yue
    }

    private var page: Int = 1
    lateinit var adapter: BaseQuickAdapter<YaoQingData.UserList, BaseViewHolder>
    override fun initView() {

        verticalTextview.setText(13f, 6, Color.BLACK)
        verticalTextview.setTextStillTime(2000)
        verticalTextview.setAnimTime(300)
        // Each row binds the avatar through ImageUtils, then the nickname and creation time from
        // one UserList entry.
        adapter = object : BaseQuickAdapter<YaoQingData.UserList, BaseViewHolder>(R.layout.item_yao_list) {
            override fun convert(holder: BaseViewHolder, item: YaoQingData.UserList) {
                ImageUtils.loadClircleImageError(
                    this@YuYueActivity,
                    item.u_headimg, holder.itemView.head_img
                )
                holder.itemView.name_tv.text = item.u_nickname
                holder.itemView.time_tv.text = item.u_create_time
            }
        }
        // The adapter shows this view while its list holds no items.
        adapter.setEmptyView(
            EmptyViewUtils.getEmptyView(
                this@YuYueActivity
            )
        )
        recycler.adapter = adapter
        smartRefreshLayout.setOnRefreshLoadMoreListener(this)
        // Load-more is off, so only onRefresh is reached through this listener.
        smartRefreshLayout.setEnableLoadMore(false)
        getRanking()
        getShareList()
    }

    private fun getRanking() {
        // Both loads call showLoading, and whichever request ends first calls hideLoading.
        showLoading(1)
        compositeDisposable.add(APIServer.api()
            .subscribe()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                if (it.code == 200) {
                    // Blank server fields get fallbacks: an empty invite_people shows a fixed
                    // welcome line, and an empty ranking or invite_num shows "0". For example, a
                    // ranking of "" displays 0, while "15" displays 15.
                    if (it.data.user.invite_people == "") {
                        invite_people.text = "欢迎加入保税直购"
                    } else {
                        invite_people.text = it.data.user.invite_people
                    }
                    if (it.data.user.ranking == "") {
                        ranking.text = "0"
                    } else {
                        ranking.text = it.data.user.ranking
                    }
                    if (it.data.user.invite_num == "") {
                        invite_num.text = "0"
                    } else {
                        invite_num.text = it.data.user.invite_num
                    }
                    // Each invite entry becomes one ticker line built from invite_tel, a connector
                    // word, u_nickname and a closing phrase. An empty invite list gives the ticker
                    // an empty list.
                    val list = arrayListOf<String>()
                    for (item in it.data.invite) {
                        list.add(item.invite_tel + "邀请" + item.u_nickname + "加入了平台")
                    }
                    verticalTextview.setTextList(list)
                }

            }, {
                // An error closes the loader and toasts the throwable's message. On success, the
                // completion callback closes it instead.
                hideLoading()
                ToastUtil.showToast(this, it.message)
            }, {
                hideLoading()
            })
        )
    }

    // Stops the pull-to-refresh spinner wherever the loading view closes, so a refresh ends when
    // either request finishes.
    override fun hideLoading() {
        super.hideLoading()
        smartRefreshLayout.finishRefresh()
    }

    override fun onResume() {
        super.onResume()
        verticalTextview.startAutoScroll()
    }

    override fun onPause() {
        super.onPause()
        verticalTextview.stopAutoScroll()
    }

    fun getUserData() {
        // Without a token, nothing is requested and no dialog appears.
        if (token == null || token == "") {
            return
        }
        compositeDisposable.add(
            APIServer.api().personal()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { bean ->
                        if (bean.code == 200) {
                            // The dialog opens only for code 200, and other codes are dropped
                            // without feedback.
                            ShareDialog(this, bean.data.user).show()
                        }

                    },
                    {
                        ToastUtil.showToast(this, it.message)
                    }, {

                    }
                )
        )
    }

    fun getShareList() {
        showLoading(1)
        compositeDisposable.add(
            APIServer.api().share_list_v2()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    {
                        if (it.code == 200) {
                            // setList replaces the whole list, so a refresh never appends
                            // duplicates.
                            adapter.setList(it.data.list)
                        }
                    },
                    {
                        hideLoading()
                    }, {
                        hideLoading()
                    }
                )
        )
    }

    // The View parameter fits the android:onClick handler signature. The method only starts the
    // profile request.
    fun yaoqing(view: View) {
        getUserData()
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        getRanking()
        getShareList()
    }

}
