/*
 * Shows the signed-in user's profile and lets them edit it. Each time the screen resumes, getData
 * fetches the profile and fills the avatar, nickname and phone views. Buttons open the nickname
 * and address screens, and the avatar opens a photo picker. The logout button clears stored
 * preferences. A picked image comes back through onActivityResult, which passes its compressed
 * path to editPersonal for upload; on a 200 reply the new avatar is shown. Each network call is
 * added to compositeDisposable and shows a loading indicator, which is hidden on error or on
 * completion.
 */
package com.quaranix.onetwothree.page.home.my

import android.content.Intent
import android.net.Uri

import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.entity.LocalMedia
import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.base.BaseActivity
import com.quaranix.onetwothree.base.BaseResponse
import com.quaranix.onetwothree.dialog.TuiChuDialog
import com.quaranix.onetwothree.entity.UserDataBean
import com.quaranix.onetwothree.net.APIServer
import com.quaranix.onetwothree.page.home.my.address.AddressActivity
import com.quaranix.onetwothree.store.PreferenceUtil
import com.quaranix.onetwothree.utils.ImageUtils
import com.quaranix.onetwothree.utils.TakePhotoUtils
import com.quaranix.onetwothree.utils.ToastUtil
import com.quaranix.onetwothree.utils.ext.click

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_user_info.*

import okhttp3.MediaType
import okhttp3.RequestBody

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

/**
 * 个人信息详情管理
 */
class UserInfoActivity: BaseActivity(){

    //个人资料页
    override fun initView() {
        initClick()
    }

    /**
     * Reloading here rather than once in initView means edits made on the nickname screen show up
     * when the user returns to this screen.
     */
    override fun onResume() {
        super.onResume()
        getData()
    }

    /**
     * Only a 200 code updates the views; any other code leaves the fields unchanged, and the
     * completion callback only hides the loading indicator.
     */
    fun getData(){
        super.initData()
        showLoading(1)
        compositeDisposable.add(
            APIServer.api().personal()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result: UserDataBean ->
                    if(result.code==200){
                       ImageUtils.loadClircleImage(this,
                           result.data.user.u_headimg, img_head)
                       name_tv.text = result.data.user.u_nickname
                       phone_tv.text = result.data.user.u_tel
                   }

                }, { throwable: Throwable ->
                    hideLoading()
                    ToastUtil.showToast(this, throwable.message)
                }
                ) { hideLoading() }
        )
    }

    override fun getContentView(): Int {
        return R.layout.activity_user_info
    }


    private fun initClick(){
        name_btn.click {
            startActivity<ChengeNameActivity>()
        }

        address_btn.click {
            startActivity<AddressActivity>()
        }

        // The picker gets selectList and PictureConfig.CHOOSE_REQUEST; the chosen media come back
        // in onActivityResult under that same request code.
        img_head.click {
            TakePhotoUtils.takePhotoDialog(this, selectList,1,1,PictureConfig.CHOOSE_REQUEST)
        }

        //推出账号
        tuichu_btn.click {
            TuiChuDialog(object : TuiChuDialog.BtnClickListener {
                    override fun okBtn(dialog: TuiChuDialog) { //推出账号
                        // Preferences are cleared before the "refresh_data" event is posted, so
                        // any subscriber reacting to the event reads the cleared values.
                        PreferenceUtil.clear()
                        //先清除本地对象
                        EventBus.getDefault().post("refresh_data")
                        dialog.dismiss()
                        finish()
                    }
                }, null, null, null).show(supportFragmentManager, "")

        }
    }

    /**
     * With type "2" and a path, the image is sent as the "file" part and nickname may be null;
     * with a null path the map stays empty and only nickname and type are sent.
     */
    fun editPersonal(path:String?,type:String,nickname:String?){
        val photoMap: MutableMap<String, RequestBody> = HashMap()
        //获取文件
        if(path!=null){
            val file = File(path)
            // The quotes inside the key make the part header read name="file"; filename="a.jpg"
            // for path /sdcard/a.jpg; the name is percent-encoded, as header values must be ASCII.
            photoMap["file\"; filename=\"${Uri.encode(file.name)}"] = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        }
        showLoading(1)
        compositeDisposable.add(
            APIServer.api().edit_personal(nickname,photoMap,type)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result: BaseResponse ->
                    if(result.code==200){
                        // On success with type "2", the avatar is redrawn from the local path
                        // instead of the server copy, which is only refetched on the next
                        // onResume.
                        if(type.equals("2")){
                            ImageUtils.loadClircleImage(this,
                                path, img_head)
                         }
                     }

                }, { throwable: Throwable ->
                    hideLoading()
                    ToastUtil.showToast(this, throwable.message)
                }
                ) { hideLoading() }
        )
    }

    /**
     * Shared between the picker dialog and onActivityResult; it is cleared and refilled on each
     * picker result.
     */
    private var selectList: ArrayList<LocalMedia> = ArrayList()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST) {
            val list = PictureSelector.obtainMultipleResult(data)
            selectList.clear()
            for (media in list){
                selectList.add(media)
            }
            // Only the first selected item is uploaded, using its compressPath with type "2" and
            // no nickname; an empty result list sends nothing.
            if (selectList.size > 0) {
                val media = selectList[0]
                editPersonal(media.compressPath,"2",null)
            }
        }
    }
}
