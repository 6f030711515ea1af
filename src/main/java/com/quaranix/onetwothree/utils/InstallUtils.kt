/*
 * Downloads url into the app's download folder as name.apk, reporting progress through
 * DownloadCallBack; installAPK then opens that file with the system package installer. A caller
 * runs downloadAPK on an instance, waits for onComplete with the absolute path, and passes that
 * path to installAPK, and that path is all the two halves share. The download runs on its own
 * thread with a blocking OkHttp call. Every callback except onStart is posted to the main looper,
 * so handlers may touch views.
 */
package com.quaranix.onetwothree.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.Looper

import androidx.core.content.FileProvider

import okhttp3.OkHttpClient
import okhttp3.Request

import java.io.File
import java.io.IOException

/**
 * Downloads an APK with progress, then hands it to the package installer.
 */
class InstallUtils(
    private val context: Context,
    private val url: String,
    private val name: String,
    private val callBack: DownloadCallBack
) {

    interface DownloadCallBack {
        fun onStart()
        fun onComplete(path: String)
        fun onLoading(total: Long, current: Long)
        fun onFail(e: Exception)
    }

    interface InstallCallBack {
        fun onSuccess()
        fun onFail(e: Exception)
    }

    /**
     * onStart runs at once; progress, completion and failure arrive on the main thread.
     */
    fun downloadAPK() {
        callBack.onStart()
        val main = Handler(Looper.getMainLooper())
        // Falls back to internal storage when external files are unavailable; an existing file of
        // the same name is overwritten.
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir, "$name.apk")
        Thread {
            try {
                OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP " + response.code())
                    val body = response.body() ?: throw IOException("no body")
                    // contentLength is -1 when the server sends no length, so total can be -1 in
                    // onLoading.
                    val total = body.contentLength()
                    var current = 0L
                    val buffer = ByteArray(8192)
                    body.byteStream().use { input ->
                        file.outputStream().use { output ->
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                current += n
                                // Copied into a val so each posted lambda reports the count at
                                // that chunk, not the final one.
                                val now = current
                                main.post { callBack.onLoading(total, now) }
                            }
                        }
                    }
                }
                main.post { callBack.onComplete(file.absolutePath) }
            } catch (e: Exception) {
                main.post { callBack.onFail(e) }
            }
        }.start()
    }

    companion object {
        @JvmStatic
        fun installAPK(activity: Activity, path: String, callBack: InstallCallBack) {
            try {
                // The authority is the package name plus ".fileprovider"; getUriForFile throws
                // when no provider with that authority covers the file, and that ends in onFail.
                val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", File(path))
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
                // Success means only that the installer was launched, not that installation
                // finished.
                callBack.onSuccess()
            } catch (e: Exception) {
                callBack.onFail(e)
            }
        }
    }
}
