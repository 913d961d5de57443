package com.evvania.app.base;

import android.os.Bundle;
import android.widget.TextView;

import com.evvania.app.R;

import app.picture.util.ScreenUtils;

/**
 * <p>type: 基类Activity
 */
public abstract class BaseViewActivity extends AbsBaseActivity {
    /**
     * Every subclass layout must contain title and back_image views. The title shows the activity
     * title, and back finishes the activity.
     */
    public void initView() {
        ((TextView) findViewById(R.id.title)).setText(getTitle());
        findViewById(R.id.back_image).setOnClickListener(view -> finish());
    }

    /**
     * The same hook under its other name: subclasses override either one and call its super.
     */
    public void initTitleBar() {
        initView();
    }

    public abstract int getLayoutId();

    /**
     * The order matters: initTitleBar looks up views, so it must run after setContentView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.setImmersiveStatusBar(this);
        setContentView(getLayoutId());
        initTitleBar();
    }
}
