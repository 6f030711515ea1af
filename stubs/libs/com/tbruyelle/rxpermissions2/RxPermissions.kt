// Stand-in for RxPermissions 0.x (rxjava2): asks for runtime permissions through the androidx
// activity result API and reports, as an Observable, whether all of them were granted.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import io.reactivex.subjects.AsyncSubject

/** Must be constructed before the activity is started (e.g. in onCreate): it registers a result launcher. */
class RxPermissions(private val activity: FragmentActivity) {

    private var pending: AsyncSubject<Boolean>? = null
    private val launcher: ActivityResultLauncher<Array<String>> =
        activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val subject = pending ?: return@registerForActivityResult
            pending = null
            subject.onNext(result.isNotEmpty() && result.values.all { it })
            subject.onComplete()
        }

    /**
     * Emits true at once when every permission is already granted; otherwise asks for them when
     * subscribed and emits whether all were granted. One request is asked at a time: a newer
     * request replaces the answer target of one still waiting.
     */
    fun request(vararg permissions: String): Observable<Boolean> = Observable.defer {
        if (permissions.all { isGranted(it) }) {
            Observable.just(true)
        } else {
            val subject = AsyncSubject.create<Boolean>()
            pending = subject
            launcher.launch(arrayOf(*permissions))
            subject
        }
    }

    private fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
}
