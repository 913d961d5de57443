/*
 * Feedback form. The post button follows the content field, enabled only while it holds text, and
 * a tap sends the content and the optional contact through postFeedback. Any HTTP response closes
 * the screen with a success toast; a network failure shows an error toast and keeps the input.
 */
package com.evvania.app.index2;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evvania.app.R;
import com.evvania.app.base.AbsBaseActivity;
import com.evvania.app.entity.JsonData;

import app.picture.util.ScreenUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackActivity extends AbsBaseActivity implements View.OnClickListener {

    public TextView postText = null;
    public EditText contentEdit = null;
    public EditText contactEdit = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The immersive status bar is applied before the layout is inflated and before initViews
        // looks up its views.
        ScreenUtils.setImmersiveStatusBar(this);
        setContentView(R.layout.activity_feedback);
        initViews();
    }

    public final void initViews() {
        findViewById(R.id.back_image)
                .setOnClickListener(this);
        postText = findViewById(R.id.post_text);
        postText.setOnClickListener(this);
        contentEdit = findViewById(R.id.content_text);
        contactEdit = findViewById(R.id.contact_text);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluated after every edit, so deleting all the content disables posting
                // again.
                postText.setEnabled(!TextUtils.isEmpty(s.toString()));
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_image:
                FeedbackActivity.this.finish();
                break;
            case R.id.post_text:
                submitFeedback();
                break;
            default:
                break;
        }

    }

    public final void submitFeedback() {
        String content = contentEdit.getText().toString();
        String contact = contactEdit.getText().toString();
        // Checked again here because post_text can be tapped before any edit has run the watcher.
        if (TextUtils.isEmpty(content)) {
            showToast("请填写您的意见");
            return;
        }
        // Contact is sent even when empty; only content is required.
        getApi().postFeedback(content, contact)
                .enqueue(new Callback<JsonData<Object>>() {
                    @Override
                    public void onResponse(@NonNull Call<JsonData<Object>> call, @NonNull Response<JsonData<Object>> response) {
                        // Runs for any HTTP response; neither the status nor the body is read
                        // before the form closes.
                        showToast("反馈提交成功");
                        finish();
                    }

                    @Override
                    public void onFailure(@NonNull Call<JsonData<Object>> call, @NonNull Throwable t) {
                        showToast("反馈提交失败");
                    }
                });
    }
}
