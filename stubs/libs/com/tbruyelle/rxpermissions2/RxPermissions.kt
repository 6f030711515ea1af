// Stand-in for RxPermissions (rxjava2) on the activity result API; construct it in onCreate.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import io.reactivex.subjects.AsyncSubject

class RxPermissions(private val activity: FragmentActivity) {
    private var pending: AsyncSubject<Boolean>? = null
    private val launcher = activity.registerForActivityResult(RequestMultiplePermissions()) { result ->
        val subject = pending ?: return@registerForActivityResult
        pending = null
        subject.onNext(result.isNotEmpty() && result.values.all { it })
        subject.onComplete()
    }

    /** Emits whether all are granted, asking on subscription; a newer request takes a waiting one's answer. */
    fun request(vararg permissions: String): Observable<Boolean> = Observable.defer {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            Observable.just(true)
        } else {
            val subject = AsyncSubject.create<Boolean>()
            pending = subject
            launcher.launch(arrayOf(*permissions))
            subject
        }
    }
}
