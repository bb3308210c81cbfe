/*
 * Shows the chat groups returned for the local user and lets the user open one or create one;
 * result codes from either child screen can trigger a reload. The file also holds two static
 * helpers that other screens use. httpCall runs a GET or POST on its own thread and delivers the
 * trimmed body, or null, to a Handler under a given what code. parseRecords splits a
 * "<br>"-separated reply into one key/value map per record.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

// 小组中心：所有聊天小组（自己的在前），点击进入小组信息页，也可创建小组
public class TalkCenterActivity extends AppCompatActivity {
    private static final int MSG_LOAD = 0x31;
    private final ArrayList<HashMap<String, String>> groupList = new ArrayList<>();
    private GroupAdapter groupAdapter;

    /**
     * Bound to the main looper so it can update the list and adapter. A null obj means the request
     * failed or returned a non-2xx status, and the current list stays on screen.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null) {
                Toast.makeText(TalkCenterActivity.this, "小组列表获取失败！", Toast.LENGTH_SHORT).show();
                return;
            }
            // Each successful load replaces the whole list; nothing is merged.
            groupList.clear();
            for (HashMap<String, String> g : parseRecords((String) msg.obj, GroupAdapter.KEY_GRP_ID, GroupAdapter.KEY_GRP_NAME,
                    GroupAdapter.KEY_GRP_DESC, GroupAdapter.KEY_GRP_USERNAME, GroupAdapter.KEY_GRP_IMGURL, GroupAdapter.KEY_GRP_USERNUM)) {
                // The count becomes display text from here on. For example, 12 is stored as
                // "热度：12".
                g.put(GroupAdapter.KEY_GRP_USERNUM, "热度：" + g.get(GroupAdapter.KEY_GRP_USERNUM));
                // Every row is marked as a user group with its message tip hidden.
                g.put(GroupAdapter.KEY_GRP_TYPE, GroupAdapter.GROUP_TYPE_USER);
                g.put(GroupAdapter.KEY_MSG_TIP, GroupAdapter.GROUP_MSGTIP_HIDE);
                groupList.add(g);
            }
            groupAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talkcenter);
        findViewById(R.id.ibtn_back).setOnClickListener(v -> finish());
        // Request code 0x10. Only the result codes checked in onActivityResult cause a reload.
        findViewById(R.id.btn_creategrp).setOnClickListener(v -> startActivityForResult(new Intent(this, CreateGrpActivity.class), 0x10));
        ListView lv_grouplist = findViewById(R.id.lv_grouplist);
        groupAdapter = new GroupAdapter(this, groupList);
        lv_grouplist.setAdapter(groupAdapter);
        lv_grouplist.setOnItemClickListener((parent, view, position, id) -> {
            Bundle b = new Bundle();
            b.putString(GroupAdapter.KEY_GRP_ID, groupList.get(position).get(GroupAdapter.KEY_GRP_ID));
            b.putString(GroupAdapter.KEY_MSG_TIP, groupList.get(position).get(GroupAdapter.KEY_MSG_TIP));
            // The id and tip travel inside a Bundle stored under the "groupid" extra, not as plain
            // string extras.
            startActivityForResult(new Intent(this, GroupModifyActivity.class).putExtra("groupid", b), 0x20);
        });
        load();
    }

    private void load() {
        httpCall(getString(R.string.get_grouplist_asp) + "?username=" + CacheInfoMgr.getLocalUserId(this), null, mHandler, MSG_LOAD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result codes 0x21 and 0x11 reload the list. Any other result, including a plain
        // back, leaves it as it is.
        if (resultCode == 0x21 || resultCode == 0x11)
            load();
    }

    /**
     * A null body selects GET; otherwise the body is POSTed. Each call builds its own client with
     * 15-second timeouts. A non-2xx status or an IOException gives a null obj, so every receiving
     * handler must check for null before casting.
     */
    static void httpCall(final String url, final RequestBody body, final Handler h, final int what) {
        new Thread() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
                Request.Builder rb = new Request.Builder().url(url);
                String result = null;
                try {
                    Response response = client.newCall(body == null ? rb.get().build() : rb.post(body).build()).execute();
                    if (response.isSuccessful())
                        result = response.body().string().trim();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                h.sendMessage(h.obtainMessage(what, result));
            }
        }.start();
    }

    /**
     * result must not be null, and callers check msg.obj first. The split uses limit -1 so
     * trailing empty pieces are kept, and then the last piece is dropped. For example,
     * "a<br>b<br>" gives pieces "a", "b", "" and yields two records, while a reply with no "<br>"
     * yields none. Each key is looked up inside its own record with CacheInfoMgr.getValueByKey.
     */
    static ArrayList<HashMap<String, String>> parseRecords(String result, String... keys) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        String[] recs = result.split("<br>", -1);
        for (int i = 0; i < recs.length - 1; i++) {
            HashMap<String, String> map = new HashMap<>();
            for (String k : keys)
                map.put(k, CacheInfoMgr.getValueByKey(recs[i], k));
            list.add(map);
        }
        return list;
    }
}
