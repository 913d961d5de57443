/*
 * Base activity that gives screens logging under their simple class name, toasts, a modal loading
 * dialog, the shared ApiService and one-line activity starts. The loading dialog is created on its
 * first show, reused afterwards and closed in onDestroy.
 */
package com.evvania.app.base;

import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.evvania.app.TsApplication;
import com.evvania.app.api.ApiService;

import app.picture.util.ToastUtils;

/**
 * <p>type: 基类Activity: log, toasts, the loading indicator, the api and opening screens
 */
public abstract class AbsBaseActivity extends AppCompatActivity {
    public Dialog loadingDialog = null;

    public void log(String message) {
        Log.d(getClass().getSimpleName(), message);
    }

    public void showToast(String message) {
        ToastUtils.showToast(message);
    }

    public void showMessage(String message) {
        showToast(message);
    }

    public void showLoading() {
        // A finishing activity gets no dialog, because showing one while its window goes away can
        // fail.
        if (isFinishing()) {
            return;
        }
        // Built once and reused. It is not cancelable, so the user can't dismiss it; it stays
        // until hideLoading.
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this);
            loadingDialog.setContentView(new ProgressBar(this));
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public ApiService getApi() {
        return TsApplication.getInstance().getApi();
    }

    public ApiService getApiService() {
        return TsApplication.getInstance().getApiService();
    }

    public void openActivity(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
    }

    @Override
    public void onDestroy() {
        // Dismisses a dialog that is still showing before the window is destroyed, which would
        // otherwise leak it.
        hideLoading();
        super.onDestroy();
    }
}
