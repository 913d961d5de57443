/*
 * Shows the user's current phone number masked by PhoneUtils.maskPhone, and opens Phone1Activity
 * with the unmasked number when the change button is tapped. It registers under the key "phone" so
 * that Phone1Activity can close it after a successful change.
 */
package com.evvania.app.index2;

import android.content.Intent;
import android.widget.TextView;

import com.evvania.app.R;
import com.evvania.app.TsApplication;
import com.evvania.app.base.BaseViewActivity;

import app.picture.util.PhoneUtils;

public class Phone0Activity extends BaseViewActivity {
    public String phone="";
    @Override
    public void initView() {
        setTitle("注册手机号");
        super.initView();
        TsApplication.getInstance().addActivity("phone", this);
        phone = getIntent().getStringExtra("phone");
        showPhone();
    }
    public final void showPhone() {
        TextView phoneText = findViewById(R.id.phone_text);
        // The raw number stays in the field, and only the displayed text is masked.
        phoneText.setText(PhoneUtils.maskPhone(phone));
        findViewById(R.id.change_phone).setOnClickListener(v -> {
            Intent intent = new Intent(Phone0Activity.this, Phone1Activity.class);
            intent.putExtra("phone", phone);
            startActivity(intent);
        });
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_phone0;
    }
}
