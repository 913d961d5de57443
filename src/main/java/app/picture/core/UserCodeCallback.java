/*
 * Retrofit reply handler for verification-code requests that only shows a toast. Success shows a
 * fixed sent message, a refusal shows the server's message, and a failed call shows a fixed
 * failure message.
 */
package app.picture.core;

import androidx.annotation.NonNull;

import com.evvania.app.base.AbsBaseFragment;
import com.evvania.app.entity.JsonData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The reply to a code request: sent, the server's refusal, or a failure.
 */
public class UserCodeCallback implements Callback<JsonData<Object>> {
    public final AbsBaseFragment fragment;

    public UserCodeCallback(AbsBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(@NonNull Call<JsonData<Object>> call, @NonNull Response<JsonData<Object>> response) {
        // A reply without a body shows nothing.
        if (response.body() != null) {
            fragment.showToast(response.body().isSuccessful() ? "验证码已发送" : response.body().getMessage());
        }
    }

    @Override
    public void onFailure(@NonNull Call<JsonData<Object>> call, @NonNull Throwable t) {
        fragment.showToast("验证码发送失败");
    }
}
