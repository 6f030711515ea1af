package com.quaranix.onetwothree.page.home.sort

import android.widget.TextView

import com.quaranix.onetwothree.R

import unnamed.BaseFragment

/**
 * The sort tab: its title and an empty list.
 */
class SortFragment : BaseFragment() {

    override fun getContentView(): Int = R.layout.fragment_plain

    override fun initView() {
        super.initView()
        requireView().findViewById<TextView>(R.id.title_tv).setText(R.string.sort)
    }
}
