/*
 * Declares the server endpoints as Retrofit methods, each returning an RxJava Observable of a
 * response bean. Callers get the service from APIServer.api(), subscribe on io and read code and
 * msg from BaseResponse.
 */
package com.quaranix.onetwothree.net

import com.quaranix.onetwothree.base.BaseResponse
import com.quaranix.onetwothree.entity.BaseInfoBean
import com.quaranix.onetwothree.entity.FavBean
import com.quaranix.onetwothree.entity.GoodsDetailsDataBean
import com.quaranix.onetwothree.entity.MyGoodsDataBean
import com.quaranix.onetwothree.entity.OneLogin
import com.quaranix.onetwothree.entity.SeckillDataBean
import com.quaranix.onetwothree.entity.UpdateBean
import com.quaranix.onetwothree.entity.UserDataBean
import com.quaranix.onetwothree.entity.YaoQingData
import com.quaranix.onetwothree.entity.YuYueDataBean

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query

/**
 * The API server's calls. The token travels as a header (see APIServer).
 */
interface ApiService {
    /**
     * Sends tel as a form field. The response carries the token and uid that LoginActivity stores.
     */
    @FormUrlEncoded
    @POST("login")
    fun login(@Field("tel") tel: String): Observable<OneLogin>

    @GET("base_info")
    fun base_info(): Observable<BaseInfoBean>

    /**
     * Sends both values as query parameters. UpdateBean's is_update tells which kind of update the
     * server answered.
     */
    @GET("update")
    fun update(@Query("type") type: String, @Query("version") version: String): Observable<UpdateBean>

    @GET("personal")
    fun personal(): Observable<UserDataBean>

    /**
     * A multipart request. Because ScalarsConverterFactory is added first, the String parts go as
     * plain text. The keys of the file map become part names. ChengeNameActivity sends an empty
     * map, so no file part, with type "1".
     */
    @Multipart
    @POST("edit_personal")
    fun edit_personal(
        @Part("nickname") nickname: String?,
        @PartMap file: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part("type") type: String
    ): Observable<BaseResponse>

    @FormUrlEncoded
    @POST("real_name")
    fun real_name(@Field("name") name: String): Observable<BaseResponse>

    @GET("GoodsDetail")
    fun GoodsDetail(@Query("id") id: String): Observable<GoodsDetailsDataBean>

    /**
     * Its answer has untyped data; see FavBean.
     */
    @FormUrlEncoded
    @POST("heart_goods")
    fun heart_goods(@Field("id") id: String): Observable<FavBean>

    @GET("guess_goods")
    fun guess_goods(): Observable<MyGoodsDataBean>

    @GET("active")
    fun active(): Observable<SeckillDataBean>

    @FormUrlEncoded
    @POST("take_active")
    fun take_active(@Field("id") id: String): Observable<BaseResponse>

    @GET("subscribe")
    fun subscribe(): Observable<YuYueDataBean>

    @GET("share_list_v2")
    fun share_list_v2(): Observable<YaoQingData>

    @FormUrlEncoded
    @POST("level_up")
    fun level_up(@Field("content") content: String): Observable<BaseResponse>
}
