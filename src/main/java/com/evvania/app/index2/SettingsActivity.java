/*
 * Settings screen that uses this activity as the click listener for five rows. Three of the rows
 * open WebViewActivity with a title and a page address, and one clears the Fresco image caches.
 * When the screen opens, it shows the version from AppUtils.getVersionInfo and the size of
 * Fresco's main disk cache, formatted by formatSize.
 */
package com.evvania.app.index2;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evvania.app.R;
import com.evvania.app.base.BaseViewActivity;

import com.facebook.drawee.backends.pipeline.Fresco;
import app.picture.AppUtils;

import java.util.Locale;

public class SettingsActivity extends BaseViewActivity implements View.OnClickListener {
    /**
     * This default is used when AppUtils.getVersionInfo returns null, and it is also appended to
     * the about page address.
     */
    public String version = "1.0.0";
    public TextView cacheText = null;

    @Override
    public void initView() {
        setTitle("设置");
        super.initView();
        findViewById(R.id.setting1).setOnClickListener(this);
        findViewById(R.id.setting2).setOnClickListener(this);
        findViewById(R.id.setting3).setOnClickListener(this);
        findViewById(R.id.setting4).setOnClickListener(this);
        findViewById(R.id.setting5).setOnClickListener(this);
        // 获取版本号
        String[] ver = AppUtils.getVersionInfo();
        if (ver != null) {
            // Element 0 is shown as the version, with element 1 in parentheses after it; for
            // example, "2.3" and "45" give "2.3(45)".
            version = ver[0];
        }
        ((TextView) findViewById(R.id.setting4_2)).setText(ver != null ? version + "(" + ver[1] + ")" : version);

        // 获取缓存的大小
        cacheText = findViewById(R.id.setting5_2);
        cacheText.setText(getCacheSize());
    }
    public final String getCacheSize() {
        // 获取缓存大小，并格式化为人类可读的形式
        long cacheBytes = Fresco.getImagePipelineFactory().getMainFileCache().getSize();
        return formatSize(cacheBytes);
    }
    
    /**
     * 将字节大小格式化为人类可读的形式
     * @param size 字节大小
     * @return 格式化后的字符串，如：1.5 MB
     */
    public final String formatSize(long size) {
        // Zero or negative sizes give "0M", the same text that is set after clearing, rather than
        // "0 B".
        if (size <= 0) return "0M";
        
        // Units are binary. For example, 1536 bytes gives "1.5 KB" and 1,572,864 bytes gives "1.5
        // MB"; above 100 in the chosen unit the decimal is dropped, so 150 MB prints "150 MB".
        if (size >= 1024 * 1024 * 1024) { // >= 1GB
            return String.format(Locale.US, "%.1f GB", (float) size / (1024 * 1024 * 1024));
        } else if (size >= 1024 * 1024) { // >= 1MB
            float mbSize = (float) size / (1024 * 1024);
            return String.format(Locale.US, mbSize > 100 ? "%.0f MB" : "%.1f MB", mbSize);
        } else if (size > 1024) { // > 1KB
            float kbSize = (float) size / 1024;
            return String.format(Locale.US, kbSize > 100 ? "%.0f KB" : "%.1f KB", kbSize);
        } else {
            return String.format(Locale.US, "%d B", size);
        }
    }
    @Override
    public void onClick(View v) {
        // setting4 has a listener but no case here, so a tap on it does nothing.
        switch (v.getId()) {
            case R.id.setting1:
                openWebView("用户协议", "https://portal.example/agreement");
                break;
            case R.id.setting2:
                openWebView("隐私协议", "https://portal.example/privacy");
                break;
            case R.id.setting3:
                openWebView("关于我们", "https://portal.example/about?appVersion=" + version);
                break;
            case R.id.setting5:
                // Fresco's memory and disk caches are cleared, and the label is set to "0M"
                // directly instead of being measured again.
                Fresco.getImagePipeline().clearCaches();
                cacheText.setText("0M");
                showToast("缓存清理完成");
                break;
        }
    }
    public final void openWebView(String title, String url) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        startActivity(intent);
    }
    @Override
    public int getLayoutId() {
        return R.layout.activity_settings;
    }
}
