package com.quaranix.onetwothree.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

/**
 * A dialog fragment that shows getContentView() and then calls initView().
 */
abstract class BaseDialog : DialogFragment() {

    abstract fun getContentView(): Int

    open fun initView() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getContentView(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // One rebuilt by the system has lost what its caller gave it, so it closes.
        if (savedInstanceState == null) initView() else dismiss()
    }
}
