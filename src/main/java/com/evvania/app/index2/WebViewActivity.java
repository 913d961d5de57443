package com.evvania.app.index2;

import android.webkit.WebView;

import com.evvania.app.R;
import com.evvania.app.base.BaseViewActivity;

/**
 * Shows the page of the "url" extra under the "title" extra.
 */
public class WebViewActivity extends BaseViewActivity {

    @Override
    public void initView() {
        setTitle(getIntent().getStringExtra("title"));
        super.initView();
        ((WebView) findViewById(R.id.webview)).loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_webview;
    }
}
