package com.quaranix.onetwothree.page.home.home

import android.widget.TextView

import com.quaranix.onetwothree.R

import unnamed.BaseFragment

/**
 * The home tab: its title and an empty list.
 */
class HomeFragment : BaseFragment() {

    override fun getContentView(): Int = R.layout.fragment_plain

    override fun initView() {
        super.initView()
        requireView().findViewById<TextView>(R.id.title_tv).setText(R.string.home)
    }
}
