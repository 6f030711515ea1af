package com.quaranix.onetwothree.base;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.quaranix.onetwothree.R;
import com.quaranix.onetwothree.store.PreferenceUtil;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Every page: sets its layout, then initView and initData. Requests add their subscriptions to
 * compositeDisposable, which is cleared with the page.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public CompositeDisposable compositeDisposable = new CompositeDisposable();

    private Dialog loading;

    protected abstract int getContentView();

    protected abstract void initView();

    protected void initData() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        initView();
        initData();
    }

    /**
     * The stored login token; "" when logged out.
     */
    public String getToken() {
        return PreferenceUtil.loadToken();
    }

    public void showLoading() {
        showLoading(0);
    }

    /**
     * Shows the loading spinner; type 0 lets the back key close it, any other type does not.
     */
    public void showLoading(int type) {
        if (isFinishing()) {
            return;
        }
        if (loading == null) {
            loading = new Dialog(this, R.style.NormalDialogStyle);
            loading.setContentView(new ProgressBar(this));
            loading.setCanceledOnTouchOutside(false);
        }
        loading.setCancelable(type == 0);
        loading.show();
    }

    public void hideLoading() {
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
    }

    /**
     * true: white status bar with dark icons; false: the page colour shows through with light icons.
     */
    public void setStatusBarColor(boolean dark) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = getWindow().getDecorView();
        if (dark) {
            getWindow().setStatusBarColor(Color.WHITE);
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Cancels the page's requests; one started after this is cancelled at once.
     */
    @Override
    protected void onDestroy() {
        compositeDisposable.dispose();
        hideLoading();
        super.onDestroy();
    }
}
