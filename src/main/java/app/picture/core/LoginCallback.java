/*
 * Retrofit reply handler for sign-in calls that reports through the fragment's toast or the
 * default EventBus. If the body says the request failed, the server's message is shown. If it
 * succeeds, UserLoginOK is posted with the user info, and MainActivity stores that info before the
 * other subscribers run.
 */
package app.picture.core;

import androidx.annotation.NonNull;

import com.evvania.app.base.AbsBaseFragment;
import com.evvania.app.entity.JsonData;
import com.evvania.app.entity.UserInfo;
import com.evvania.app.event.UserLoginOK;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A sign-in reply: success posts UserLoginOK, a refusal shows the server's message.
 */
public class LoginCallback implements Callback<JsonData<UserInfo>> {
    public final AbsBaseFragment fragment;

    public LoginCallback(AbsBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(@NonNull Call<JsonData<UserInfo>> call, @NonNull Response<JsonData<UserInfo>> response) {
        // A response with no body, as Retrofit gives for a non-2xx status, does nothing: no toast
        // and no event.
        if (response.body() != null) {
            if (!response.body().isSuccessful()) {
                fragment.showToast(response.body().getMessage());
                return;
            }
            EventBus.getDefault().post(new UserLoginOK(response.body().getData()));
        }
    }

    @Override
    public void onFailure(@NonNull Call<JsonData<UserInfo>> call, @NonNull Throwable t) {
        fragment.showToast("登录失败");
    }
}
