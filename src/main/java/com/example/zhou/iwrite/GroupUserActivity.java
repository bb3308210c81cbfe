/*
 * Loads the members of the club named by the groupid extra through TalkCenterActivity.httpCall and
 * lists their names. mHandler replaces userList with records parsed by the USER_KEYS names. A tap
 * passes every key of that member to TopUserInfoActivity.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

// 小组成员列表（群主在前），点击查看成员信息
public class GroupUserActivity extends AppCompatActivity {
    /**
     * Field names read from each record; the same names become the keys of the bundle sent on a
     * tap.
     */
    private static final String[] USER_KEYS = {"username", "userid", "score", "asknum", "answernum", "fansnum", "connum", "fabiaonum", "grade", "imgurl"};
    private final ArrayList<HashMap<String, String>> userList = new ArrayList<>();
    private SimpleAdapter userAdapter;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // On failure the current list is kept and a message is shown.
            if (msg.obj == null) {
                Toast.makeText(GroupUserActivity.this, "用户信息获取失败!", Toast.LENGTH_SHORT).show();
                return;
            }
            // Cleared first so that each reply replaces the rows instead of adding to them.
            userList.clear();
            userList.addAll(TalkCenterActivity.parseRecords((String) msg.obj, USER_KEYS));
            userAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupuser);
        findViewById(R.id.ibtn_back).setOnClickListener(v -> finish());
        ListView lv_userlist = findViewById(R.id.lv_userlist);
        userAdapter = new SimpleAdapter(this, userList, android.R.layout.simple_list_item_1, new String[]{"username"}, new int[]{android.R.id.text1});
        lv_userlist.setAdapter(userAdapter);
        lv_userlist.setOnItemClickListener((parent, view, position, id) -> {
            Bundle b = new Bundle();
            for (String k : USER_KEYS)
                b.putString(k, userList.get(position).get(k));
            // The whole bundle goes under the single extra "userid".
            startActivity(new Intent(this, TopUserInfoActivity.class).putExtra("userid", b));
        });
        TalkCenterActivity.httpCall(getString(R.string.get_grpuserlist_asp) + "?groupid=" + getIntent().getStringExtra("groupid"), null, mHandler, 0);
    }
}
