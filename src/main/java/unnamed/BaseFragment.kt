/*
 * Subclasses give a layout id through getContentView and set up their views in initView. initView
 * runs from onViewCreated, so the view already exists when it runs. Subscriptions added to
 * compositeDisposable are cleared in onDestroyView.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.quaranix.onetwothree.base.BaseActivity
import com.quaranix.onetwothree.store.PreferenceUtil

import io.reactivex.disposables.CompositeDisposable

/**
 * Every tab page: shows getContentView(), then initView(). The loading spinner is the host page's.
 */
abstract class BaseFragment : Fragment() {

    /**
     * clear, unlike dispose, leaves the container usable, so a fragment whose view is built again
     * can add new subscriptions.
     */
    val compositeDisposable = CompositeDisposable()

    /**
     * The stored login token; "" when logged out.
     */
    val token: String
        get() = PreferenceUtil.loadToken()

    abstract fun getContentView(): Int

    open fun initView() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getContentView(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /**
     * Does nothing when the fragment is detached or its host is not a BaseActivity.
     */
    fun showLoading() {
        (activity as? BaseActivity)?.showLoading()
    }

    open fun hideLoading() {
        (activity as? BaseActivity)?.hideLoading()
    }

    override fun onDestroyView() {
        compositeDisposable.clear()
        super.onDestroyView()
    }
}
