/*
 * Shows the local user id and the bound phone number in one text view. A number that passes
 * PhoneInfo.checkTel is shown with its middle four digits masked; otherwise 未绑定 is shown. The back
 * button closes the screen.
 */
package com.example.zhou.iwrite;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

// 更多资料：账号ID（换机找回用）、绑定的手机号
public class RegUserMoreActivity extends AppCompatActivity {
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regusermore);
        // Any value that fails checkTel, null included, is shown as unbound.
        String phone = CacheInfoMgr.Instance().getServRealName();
        ((TextView) findViewById(R.id.tv_moreinfo)).setText("用户ID：" + CacheInfoMgr.getLocalUserId(this)
                + "\n手机号：" + (PhoneInfo.checkTel(phone) ? PhoneInfo.meshtheRealName(phone) : "未绑定"));
        findViewById(R.id.ibtn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
