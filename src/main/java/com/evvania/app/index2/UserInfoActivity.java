/*
 * Edits the signed-in user's profile. onCreate builds the views and a date picker, then copies the
 * stored User into the avatar, nickname, sex buttons and birthday text. Tapping the avatar row
 * opens a camera/gallery popup whose choice runs through pickImage, which previews the cropped
 * image, uploads it and writes the returned path into the shared user field. Tapping post sends
 * sex, nickname, birthday and that photo value to the server. On success the response is saved
 * locally, announced over EventBus and the screen closes. initViews must run before fillUserInfo,
 * since filling uses the avatar field it assigns.
 */
package com.evvania.app.index2;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.facebook.drawee.view.SimpleDraweeView;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.evvania.app.R;
import com.evvania.app.base.AbsBaseActivity;
import com.evvania.app.entity.JsonData;
import com.evvania.app.entity.User;
import com.evvania.app.entity.UserInfo;
import com.evvania.app.event.UserInfoUpdateOK;

import com.bigkoo.pickerview.TimePickerView;
import app.picture.UserManager;
import app.picture.util.OssUploader;
import app.picture.util.BitmapUtils;
import app.picture.widget.SelectPhotoPopup;
import app.picture.GlideImageEngine;
import app.picture.util.ScreenUtils;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 编辑用户信息
 */
public class UserInfoActivity extends AbsBaseActivity implements View.OnClickListener {

    public SimpleDraweeView avatar = null;
    public TextView birthText = null;
    /**
     * Built once in initViews and reused for every tap on the birthday text.
     */
    public TimePickerView birthPicker = null;
    /**
     * Recreated on every avatar tap and kept in a field so the item callbacks can dismiss the
     * popup that invoked them.
     */
    public SelectPhotoPopup avatarPopup;
    /**
     * Set to whatever UserManager returned in fillUserInfo; pickImage replaces its photo and
     * saveUserInfo reads it, so both expect it to be non-null.
     */
    public User user = null;

    /**
     * Routes clicks on back, the avatar row, the avatar, the birthday text and post to onClick,
     * and builds the birthday picker opening on today's date.
     */
    public final void initViews() {
        findViewById(R.id.back_image).setOnClickListener(this);
        findViewById(R.id.userinfo1).setOnClickListener(this);
        findViewById(R.id.post_text).setOnClickListener(this);
        avatar = findViewById(R.id.user_avatar);
        birthText = findViewById(R.id.birth_text);
        birthText.setOnClickListener(this);
        avatar.setOnClickListener(this);

        Calendar selectedDate = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        startDate.set(1900, 1, 1);
        Calendar endDate = Calendar.getInstance();
        endDate.set(2900, 12, 31);

        // The picker hands back the view passed to show(), which onClick sets to birthText, so the
        // chosen date replaces the birthday text in yyyy-MM-dd form.
        TimePickerView.Builder builder = new TimePickerView.Builder(this, (date, v) -> {
            TextView tv = (TextView) v;
            tv.setText(formatDate(date));
        });
        // Only the year, month and day columns are shown; the three time columns are switched off
        // and given empty labels.
        builder.setType(new boolean[]{true, true, true, false, false, false});
        builder.setLabel("年", "月", "日", "", "", "");
        builder.isCenterLabel(true);
        builder.setDividerColor(0xFFCCCCCC);
        builder.gravity(Gravity.CENTER);
        builder.setContentSize(15);
        builder.setDate(selectedDate);
        builder.setRangDate(startDate, endDate);
        builder.setDecorView(null);
        birthPicker = builder.build();
    }

    /**
     * Empty fields leave the layout's defaults in place, and a null user leaves every view
     * untouched and the user field null.
     */
    public final void fillUserInfo() {
        user = UserManager.getUser();
        if (user != null) {
            if (!TextUtils.isEmpty(user.getPhoto())) {
                avatar.setImageURI(user.getPhoto());
            }
            if (!TextUtils.isEmpty(user.getNickname())) {
                EditText nickText = findViewById(R.id.nick_text);
                nickText.setText(user.getNickname());
            }
            if (!TextUtils.isEmpty(user.getSex())) {
                // Sex is stored as a string code: "1" checks the first button, "2" the second, and
                // any other value checks neither.
                if ("1".equals(user.getSex())) {
                    RadioButton radioButton = findViewById(R.id.sex_button1);
                    radioButton.setChecked(true);
                } else if ("2".equals(user.getSex())) {
                    RadioButton radioButton = findViewById(R.id.sex_button2);
                    radioButton.setChecked(true);
                }
            }
            if (!TextUtils.isEmpty(user.getBirthday())) {
                TextView birthday = findViewById(R.id.birth_text);
                birthday.setText(user.getBirthday());
            }
        }
    }

    /**
     * Reads the form into the update call together with user's current photo value, and shows a
     * loading indicator until the response or failure callback hides it.
     */
    public final void saveUserInfo() {
        String sex;
        RadioButton radioButton = findViewById(R.id.sex_button1);
        // The buttons map back to the same codes fillUserInfo reads, with "0" sent when neither is
        // checked.
        if (radioButton.isChecked()) {
            sex = "1";
        } else {
            radioButton = findViewById(R.id.sex_button2);
            if (radioButton.isChecked()) {
                sex = "2";
            } else {
                sex = "0";
            }
        }
        EditText nickText = findViewById(R.id.nick_text);
        String nickname = nickText.getText().toString();
        TextView birthView = findViewById(R.id.birth_text);
        // Sent exactly as displayed: either the stored birthday string or a picker result from
        // formatDate.
        String birthday = birthView.getText().toString();
        showLoading();
        Call<JsonData<UserInfo>> call = getApi().userUpdate(sex, nickname, birthday, user.getPhoto());
        call.enqueue(new Callback<JsonData<UserInfo>>() {
            @Override
            public void onResponse(@NonNull Call<JsonData<UserInfo>> call, @NonNull Response<JsonData<UserInfo>> response) {
                hideLoading();
                // HTTP failure, a missing body and a body reporting failure all end with the same
                // toast and leave the screen open for another try.
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        if (response.body().isSuccessful()) {
                            UserInfo userInfo = response.body().getData();
                            // The nickname comes from the form rather than the response, while
                            // phone, photo, sex and birthday come from the returned data.
                            User user = new User(userInfo.getUMobile(), userInfo.getUPhoto(), nickname, userInfo.getUSex(), userInfo.getUBirthday());
                            UserManager.saveUser(user);
                            // Subscribers on the default EventBus receive the new info before this
                            // activity finishes.
                            UserInfoUpdateOK updateOK = new UserInfoUpdateOK(userInfo);
                            EventBus.getDefault().post(updateOK);
                            showToast("修改成功");
                            finish();
                        } else {
                            showToast("修改失败");
                        }
                    } else {
                        showToast("修改失败");
                    }
                } else {
                    showToast("修改失败");
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonData<UserInfo>> call, @NonNull Throwable t) {
                // Network-level failures land here; the form keeps what was entered.
                hideLoading();
                showToast("修改失败");
            }
        });
    }

    /**
     * Locale.US keeps the digits ASCII regardless of device locale; for example 5 March 1990
     * becomes "1990-03-05". A new formatter per call means no SimpleDateFormat instance, which is
     * not thread-safe, is shared.
     */
    public final String formatDate(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return dateFormat.format(date);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_userinfo);

        ScreenUtils.setImmersiveStatusBar(this);

        // The layout must be set before initViews looks up views by id.
        initViews();
        fillUserInfo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.birth_text:
                birthPicker.show(birthText);
                break;
            case R.id.user_avatar:
            case R.id.userinfo1:
                // The avatar and its row both open a fresh popup anchored at the bottom of
                // rootview, and each item closes it before launching the picker.
                avatarPopup = new SelectPhotoPopup(this, cameraItem -> {
                    avatarPopup.dismiss();
                    openCamera();
                }, galleryItem -> {
                    avatarPopup.dismiss();
                    openGallery();
                });
                avatarPopup.showAtLocation(findViewById(R.id.rootview), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.back_image:
                finish();
                break;
            case R.id.post_text:
                saveUserInfo();
                break;
        }
    }


    /**
     * Sets up single-image selection with a fixed 1:1 crop and compression, then handles the
     * result. The compressed file is shown in the avatar at once and decoded to a bitmap for
     * upload.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public final void pickImage(PictureSelectionModel options) {

        options.loadImageEngine(GlideImageEngine.getInstance())
                .maxSelectNum(1)// 最大图片选择数量
                .minSelectNum(1)// 最小选择数量
                .imageSpanCount(3)// 每行显示个数
                .isReturnEmpty(false)// 未选择数据时点击按钮是否可以返回
                .setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .selectionMode(PictureConfig.SINGLE) // 多选 or 单选PictureConfig.MULTIPLE : PictureConfig.SINGLE
                .isSingleDirectReturn(true)// 单选模式下是否直接返回，PictureConfig.SINGLE模式下有效
                .enableCrop(true)// 是否裁剪
                .compress(true)// 是否压缩
                .synOrAsy(true)//同步true或异步false 压缩
                .withAspectRatio(1, 1)// 裁剪比例 如16:9 3:2 3:4 1:1 可自定义
                .freeStyleCropEnabled(false)// 裁剪框是否可拖拽
                .cutOutQuality(80)// 裁剪输出质量
                .minimumCompressSize(100)// 小于100kb的图片不压缩
                .forResult(result -> {
                    // A cancelled or empty result does nothing, leaving the avatar and the photo
                    // unchanged.
                    if (result != null && result.size() > 0) {
                        LocalMedia media = result.get(0);
                        final String path = media.getCompressPath();
                        Bitmap bitmap = BitmapUtils.decodeFile(path);
                        // The preview appears before the upload finishes, so the avatar can show
                        // an image whose upload later fails.
                        GlideImageEngine.getInstance().loadImage(UserInfoActivity.this, path, avatar);
                        showLoading();
                        // The upload reports back through the lambda with the uploaded path, or
                        // null on failure, and the loading indicator is hidden in both cases.
                        OssUploader.ensureKeyAndUpload(getApplicationContext(), getApi(), bitmap, (imagePath, key) -> {
                            hideLoading();
                            // Until this runs, saving sends the previous photo value; a failed
                            // upload keeps it.
                            if (imagePath == null) {
                                showToast("头像上传失败");
                                return;
                            }
                            user.setPhoto(imagePath);
                        });
                    }
                });
    }

    /**
     * 拍照选择头像
     */
    public final void openCamera() {
        PictureSelectionModel options = PictureSelector.create(UserInfoActivity.this).openCamera(PictureMimeType.ofImage());
        // Camera and gallery both go through pickImage, so a photo taken gets the same crop,
        // compression and upload as one picked.
        pickImage(options);
    }

    /**
     * 从相册选择头像
     */
    public final void openGallery() {
        PictureSelectionModel options = PictureSelector.create(UserInfoActivity.this).openGallery(PictureMimeType.ofImage());
        pickImage(options);
    }

}
