/*
 * Builds the Retrofit ApiService and keeps one instance of it. api() builds a new one only on the
 * first call or after BASE_URL has changed. Each request gets the stored token added as its
 * "token" header.
 */
package com.quaranix.onetwothree.net

import com.quaranix.onetwothree.store.PreferenceUtil

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

import java.util.concurrent.TimeUnit

object APIServer {
    /**
     * The API server's address: the stand-in server of stubs/server, on this machine.
     */
    @JvmStatic
    var BASE_URL = "http://127.0.0.1:8787/"

    private var service: ApiService? = null
    private var serviceUrl = ""

    @JvmStatic
    fun api(): ApiService {
        // Comparing against serviceUrl means that assigning a new BASE_URL takes effect on the
        // next api() call, without a restart.
        if (service == null || serviceUrl != BASE_URL) {
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder().header("token", PreferenceUtil.loadToken()).build())
                }
                .build()
            service = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiService::class.java)
            serviceUrl = BASE_URL
        }
        // Never null here, because the branch above has just assigned it.
        return service!!
    }
}
