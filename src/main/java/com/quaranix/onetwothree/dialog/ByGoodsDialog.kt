/*
 * Lets the user pick one spec of a goods item in a bottom sheet, then reports the choice when the
 * sheet closes. The second constructor takes the goods data and the listener and works out the
 * starting choice. initView draws one selectable TextView per spec. A tap on a spec stores its id
 * in checkedId and redraws every highlight. onDismiss hands checkedId to the listener, whether the
 * user closed the sheet by its button or dismissed it some other way.
 */
package com.quaranix.onetwothree.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.flexbox.FlexboxLayout
import com.quaranix.onetwothree.R
import com.quaranix.onetwothree.base.BaseDialog
import com.quaranix.onetwothree.entity.GoodsDetailsDataBean
import com.quaranix.onetwothree.utils.ext.click

/**
 * Picks a spec of the goods; on closing, the listener gets the chosen spec's goods id.
 */
class ByGoodsDialog() : BaseDialog() {

    private lateinit var data: GoodsDetailsDataBean.Data
    private lateinit var listener: OnDismissListener
    private var checkedId = ""

    constructor(data: GoodsDetailsDataBean.Data, listener: OnDismissListener) : this() {
        this.data = data
        this.listener = listener
        // The starting choice is the first spec with ischeck set, or else the goods' own id. For
        // specs [A false, B true] it is B.id. With no spec checked, or an empty list, it is
        // goods_id.
        checkedId = data.goods_norms.firstOrNull { it.ischeck }?.id ?: data.goods_id
    }

    override fun getContentView(): Int = R.layout.dialog_by_goods

    /**
     * The window only exists once the dialog starts, so the sizing is done here: it spans the full
     * width, takes the height of its content and sits at the bottom of the screen.
     */
    override fun onStart() {
        super.onStart()
        val window = dialog?.window ?: return
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.BOTTOM)
    }

    override fun initView() {
        super.initView()
        val root = requireView()
        root.findViewById<TextView>(R.id.goods_name).text = data.goods_name
        root.findViewById<TextView>(R.id.price).text = data.price + "/" + data.unit
        root.findViewById<TextView>(R.id.close_btn).click { dismiss() }
        val specs = root.findViewById<FlexboxLayout>(R.id.spec_layout)
        for (norm in data.goods_norms) {
            val tv = TextView(context)
            tv.text = norm.c_norms
            tv.setBackgroundResource(R.drawable.selector_specifications)
            // Padding and margins are given in raw pixels, so they look different on screens of
            // different density.
            tv.setPadding(40, 12, 40, 12)
            val lp = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.setMargins(0, 16, 24, 0)
            tv.layoutParams = lp
            tv.click {
                checkedId = norm.id
                showChecked(specs)
            }
            specs.addView(tv)
        }
        showChecked(specs)
    }

    /**
     * Relies on spec_layout holding exactly one TextView per entry of goods_norms, in the same
     * order, because child i is matched to goods_norms[i]. Any other child would throw at the cast
     * or mismatch the highlights.
     */
    private fun showChecked(specs: FlexboxLayout) {
        for (i in 0 until specs.childCount) {
            val tv = specs.getChildAt(i) as TextView
            tv.isSelected = data.goods_norms[i].id == checkedId
            tv.setTextColor(ContextCompat.getColor(tv.context, if (tv.isSelected) R.color.white else R.color.gray_66))
        }
    }

    /**
     * Reports checkedId on every dismissal. If the user taps nothing, this is the starting choice
     * from the constructor.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener.onDismiss(checkedId)
    }

    interface OnDismissListener {
        fun onDismiss(fanid: String)
    }
}
