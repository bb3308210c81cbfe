/*
 * Shows the group-manager rules by filling the talk_learn_txt format with two integers from the
 * shared config file: the value under mgr_max_days (default 7) and the value under mgr_max_time
 * (default 5).
 */
package com.example.zhou.iwrite;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

// 群聊管理员须知（禁言期限和每日次数，与 TalkListMainAdapter 读取的配置相同）
public class TalkLearnActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talklearn);
        SharedPreferences pref = getSharedPreferences(getString(R.string.config_file), MODE_PRIVATE);
        ((TextView) findViewById(R.id.tv_rule)).setText(getString(R.string.talk_learn_txt,
                pref.getInt(getString(R.string.mgr_max_days), 7), pref.getInt(getString(R.string.mgr_max_time), 5)));
        findViewById(R.id.ibtn_back).setOnClickListener(v -> finish());
    }
}
