/*
 * Base fragment that gives screens toasts and one-line activity starts. openActivity uses the host
 * activity as the context, so the fragment must be attached when it is called.
 */
package com.evvania.app.base;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.picture.util.ToastUtils;

/**
 * <p>type: 基类Fragment
 */
public abstract class AbsBaseFragment extends Fragment {

    public void showToast(String message) {
        ToastUtils.showToast(message);
    }

    public void showMessage(String message) {
        showToast(message);
    }

    public void openActivity(Class<?> activityClass) {
        startActivity(new Intent(getActivity(), activityClass));
    }
}
