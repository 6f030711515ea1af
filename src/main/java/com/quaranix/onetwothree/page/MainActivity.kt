/*
 * Runs the app's main screen with four tabs and handles app-wide events, update checks and
 * sharing. initView builds the bottom navigation bar with one fragment per tab and asks for
 * storage permissions, plus the install-packages permission on Android M and later. It also
 * registers with EventBus and schedules an update check three seconds later. The update response
 * decides whether a dialog appears, and its "update now" button calls download() and then
 * installation through InstallUtils, with url carrying the file address between those steps.
 * String events received on the main thread switch tabs, and the share button loads the user
 * profile before showing a share dialog.
 */
package com.quaranix.onetwothree.page

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.luck.picture.lib.tools.SPUtils
import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.base.BaseActivity
import com.quaranix.onetwothree.config.PersonalEvent
import com.quaranix.onetwothree.dialog.DownLoadsDialog
import com.quaranix.onetwothree.dialog.ShareDialog
import com.quaranix.onetwothree.entity.UserDataBean
import com.quaranix.onetwothree.net.APIServer
import com.quaranix.onetwothree.page.home.home.HomeFragment
import com.quaranix.onetwothree.page.home.huodong.HuoDongFragment
import com.quaranix.onetwothree.page.home.my.MyFragment
import com.quaranix.onetwothree.page.home.sort.SortFragment
import com.quaranix.onetwothree.utils.InstallUtils
import com.quaranix.onetwothree.utils.ToastUtil
import com.quaranix.onetwothree.utils.ext.clickLogin
import com.next.easynavigation.view.EasyNavigationBar
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlin.concurrent.thread
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity() {
    /**
     * Time in milliseconds of the last back press that showed the exit hint. It starts at 0, so
     * the first press always shows the hint.
     */
    private var time: Long = 0
    /**
     * Download address set by update() and read by download(). It stays empty until a response
     * with code 200 arrives.
     */
    private var url: String = ""

    /**
     * Keys posted as plain String events through EventBus. pointEvent in this class acts only on
     * "2" and "3", so these keys are handled by other subscribers.
     */
    companion object {
        const val PAY_CANCLE = "pay_cancle"
        const val PAY_OK = "pay_ok"
        const val REFRESH_DATA = "refresh_data"
        const val YOUHUIQ_DATA = "youhuiq_data"
        const val YOUHUIQUAN_NODATA = "youhuiq_nodata"
        const val YOUHUIQUAN_DATAOK = "youhuiq_dataok"
        const val YOUHUIQUAN_MORE1 = "youhuiq_more1"
        const val YOUHUIQUAN_MORE2 = "youhuiq_more2"

        const val SHOW_POINT = "show_point"
        const val HIDE_POINT = "hide_point"
    }

    /**
     * Unselected tab icons, in the same order as the titles and fragments in initBottomTab.
     * selectIcon holds the selected versions in that same order.
     */
    private val normalIcon = intArrayOf(
        R.drawable.zhunong36,
        R.drawable.zhunong4,
        R.drawable.zhunong35,
        R.drawable.zhunong20
    )
    private val selectIcon = intArrayOf(
        R.drawable.zhunong16,
        R.drawable.zhunong5,
        R.drawable.zhunong34,
        R.drawable.zhunong21
    )

    override fun getContentView(): Int = R.layout.activity_main
    private lateinit var disposable: Disposable
    /**
     * Tab fragments in display order. A fragment's index here is the tab position used by
     * selectTab and onTabSelectEvent.
     */
    private val fragments: MutableList<Fragment> = ArrayList()
    override fun initView() {

        initBottomTab()
        setStatusBarColor(false)
        // REQUEST_INSTALL_PACKAGES is requested only on M and newer. On both branches the result
        // goes to onGrant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            disposable = RxPermissions(this)
                .request(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.REQUEST_INSTALL_PACKAGES
                )
                .subscribe(this::onGrant)
        } else {
            disposable = RxPermissions(this)
                .request(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
                .subscribe(this::onGrant)
        }


        // The check prevents a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this@MainActivity))
            EventBus.getDefault().register(this@MainActivity)

        // 延时3秒后检查更新
        thread {
            // The sleep runs on a background thread so the UI is not blocked. update() is then
            // posted back to the main thread.
            Thread.sleep(3000)
            runOnUiThread{
                update()
            }
        }
        // Each tap fetches the profile again, so the share dialog always gets fresh user data.
        share_btn.clickLogin {
            getUserData()
        }
    }

    private fun onGrant(granted: Boolean) {
    }

    private fun initBottomTab() {
        // Titles must stay in the same order as the fragments and icon arrays, because the bar
        // pairs them by index.
        val titles = arrayOf(
            getString(R.string.home),
            getString(R.string.sort),
            getString(R.string.message),
            getString(R.string.my)
        )

        fragments.add(HomeFragment())
        fragments.add(SortFragment())
        fragments.add(HuoDongFragment())
        fragments.add(MyFragment())
        navigationBar.titleItems(titles)
            .normalIconItems(normalIcon)
            .selectIconItems(selectIcon)
            .canScroll(false)
            .navigationHeight(60)//底部栏的高度
            .tabTextSize(10)//tab字体大小
            .setMsgPointColor(ContextCompat.getColor(this, R.color.red_31))//提示小点背景颜色
            .setMsgPointMoreRadius(6)
            .setMsgPointMoreWidth(50f)
            .setMsgPointMoreHeight(40f)
            .hintPointLeft(-3)
            .hintPointTop(-3)
            .hintPointSize(6f)
            .msgPointLeft(-10)
            .msgPointTop(-10)
            .msgPointTextSize(10)//消息字体大小
            .msgPointSize(18f)
            .centerAlignBottom(true) //中间对应缩放底部对齐
            .centerTextTopMargin(50)  //中间位置时距上面
            .centerTextSize(15) //中间位置的字体大小
            .normalTextColor(Color.parseColor("#85888C"))//没选中颜色
            .selectTextColor(Color.parseColor("#0B6EE3"))//选中颜色
            .lineHeight(1)
            .textSizeType(1)
            .lineColor(Color.parseColor("#17575757"))
            .setOnTabClickListener(object : EasyNavigationBar.OnTabClickListener {
                override fun onTabSelectEvent(view: View?, position: Int): Boolean {
                    // Selecting the fourth tab (index 3) posts REFRESH_DATA so subscribers can
                    // reload their data.
                    if(position==3){
                        EventBus.getDefault().post(REFRESH_DATA)
                    }
                    return false
                }

                override fun onTabReSelectEvent(view: View?, position: Int): Boolean {
                    return false
                }

            })
            .setOnTabLoadListener(object : EasyNavigationBar.OnTabLoadListener {
                override fun onTabLoadCompleteEvent() {

                }
            })
            .fragmentList(fragments)
            .fragmentManager(supportFragmentManager)
            .build()
    }

    override fun onResume() {
        super.onResume()
        // Posted every time the activity comes to the foreground, including right after the first
        // initView.
        EventBus.getDefault().post(PersonalEvent("update_personal_info"))
    }

    /**
     * Runs on the main thread because it calls navigationBar.selectTab. "2" selects the third tab
     * and "3" the fourth. Any other string is ignored, including this class's own keys such as
     * REFRESH_DATA, which also arrive here because they are Strings.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pointEvent(event: String) {

        if(event=="2"){
            navigationBar.selectTab(2,false)
        }else if(event=="3"){
            navigationBar.selectTab(3,false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration made in initView.
        EventBus.getDefault().unregister(this@MainActivity)
    }

    private var userdata: UserDataBean.User? = null
    override fun onBackPressed() {
        val now = System.currentTimeMillis()
        // Two presses within 2000 ms close the screen. For example, a press at 10000 shows the
        // toast and sets time to 10000. A press at 11500 gives 1500, so the activity finishes,
        // while a press at 12500 shows the toast again.
        if (now - time > 2000) {
            ToastUtil.showToast(this, "再按一次退出")

            time = now
        } else {
            this.finish()
        }
    }

    fun update() {
        // Sends the fixed platform "android" and version "1.01". On code 200 it stores the file
        // url, saves hide_pwd in SPUtils, and passes is_update to the dialog. Other codes do
        // nothing, and both the error and completion paths hide the loading indicator.
        compositeDisposable.add(APIServer.api().update("android","1.01")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                if (it.code == 200) {
                    url = it.data.file
                    SPUtils.getInstance().put("hide_pwd",it.data.hide_pwd)
                    showNoticeDialog(it.data.is_update, this)
                }
            }, {
                hideLoading()
            }, {
                hideLoading()
            })
        )
    }

    private var updateDescription: String = ""
    private var downloadDialog: DownLoadsDialog? = null
    private var alertDialog: AlertDialog? = null
    fun showNoticeDialog(`is`: String, context: Activity) {
        // The is_update value decides the dialog. "3" shows nothing. "2" shows the major-update
        // message with only the update button. "1" adds a later button. Any other value, such as
        // "0", shows the normal message with only the update button.
        if (`is`=="3") return

        val builder =
            AlertDialog.Builder(context)
        if (`is`=="2") {
            updateDescription = "重大更新，请务必更新再使用"
        } else {
            updateDescription = "有新的版本可以使用"
        }
        builder.setTitle("发现新版本 ：")
        builder.setMessage(updateDescription)
        builder.setPositiveButton("现在更新") { dialog, which ->
            download()
        }
        if(`is`=="1"){
            builder.setNegativeButton("待会更新") { dialog, which -> dialog.dismiss() }
        }
        alertDialog = builder.create()
        // The dialog cannot be cancelled by back or outside taps, so without the later button the
        // only way out is to update.
        alertDialog!!.setCancelable(false)
        alertDialog!!.show()
        // Attributes are changed after show(). For example, on a 1080-pixel-wide display the width
        // becomes 1026.
        val window = alertDialog!!.window
        val m = context.windowManager
        val d = m.defaultDisplay //为获取屏幕宽、高

        if (window != null) {
            val p = window.attributes //获取对话框当前的参数值

            p.width = (d.width * 0.95).toInt() //宽度设置为屏幕的0.95
            p.gravity = Gravity.CENTER //设置位置


            window.attributes = p
        }
    }

    /**
     * Downloads from url. onStart closes the update alert and creates downloadDialog. The other
     * callbacks use downloadDialog with !!, so they depend on onStart having run first.
     * alertDialog is set because this method is only reached from that dialog's button.
     */
    fun download() {
        InstallUtils(this, url, "coteya", object :
            InstallUtils.DownloadCallBack {
            override fun onStart() {
                alertDialog!!.dismiss()
                downloadDialog = DownLoadsDialog()
                downloadDialog!!.show(supportFragmentManager, "")
            }

            // Closes the progress dialog and hands the saved path to the installer. Only an
            // install failure is reported to the user.
            override fun onComplete(path: String) {
                downloadDialog!!.dismiss()
                InstallUtils.installAPK(this@MainActivity, path, object :
                    InstallUtils.InstallCallBack {
                    override fun onSuccess() {}
                    override fun onFail(e: java.lang.Exception) {
                        ToastUtil.showToast(this@MainActivity, "安装失败")
                    }
                })
            }

            override fun onLoading(total: Long, current: Long) {
                // Passes total and current bytes to the progress dialog for each progress step.
                downloadDialog!!.updateProgress(total, current)

            }

            override fun onFail(e: java.lang.Exception) {
                ToastUtil.showToast(this@MainActivity, "下载失败")
                downloadDialog!!.dismiss()
            }
        }).downloadAPK()
    }

    fun getUserData() {
        // Does nothing without a non-empty token. On code 200 it stores the user and opens
        // ShareDialog with it. Other codes and errors are ignored.
        if (getToken() != null && getToken() != "") {
            compositeDisposable.add(
                APIServer.api().personal().observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        if (it.code == 200) {
                            userdata = it.data.user
                            ShareDialog(this,userdata!!).show()
                        }
                    }, {

                    }, {

                    })
            )
        }
    }
}
