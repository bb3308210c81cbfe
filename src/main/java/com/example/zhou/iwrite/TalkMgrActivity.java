/*
 * Lists the locked users of one group type and lets the manager unlock those still silenced. load
 * fetches the list, and the handler rebuilds lockList from the records. Tapping a row whose dead
 * flag is "0" calls the unlock endpoint, and its reply triggers a fresh load. Both URLs are built
 * by appending the group type id directly to a resource string.
 */
package com.example.zhou.iwrite;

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

// 群聊管理：本群的禁言名单（与 DnLockStateService 同一接口），点击解除禁言
public class TalkMgrActivity extends AppCompatActivity {
    private static final int MSG_LOAD = 0x61;
    private static final int MSG_UNLOCK = 0x62;
    private final ArrayList<HashMap<String, String>> lockList = new ArrayList<>();
    private SimpleAdapter lockAdapter;
    private String mstr_GroupTypeId;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A null obj from either request shows the network toast and leaves the list
            // unchanged.
            if (msg.obj == null) {
                Toast.makeText(TalkMgrActivity.this, "网络问题，请稍后再试！", Toast.LENGTH_SHORT).show();
            } else if (msg.what == MSG_UNLOCK) {
                Toast.makeText(TalkMgrActivity.this, "已解除禁言", Toast.LENGTH_SHORT).show();
                load();
            } else {
                lockList.clear();
                for (HashMap<String, String> m : TalkCenterActivity.parseRecords((String) msg.obj, "userid", "username", "dead"))
                    if (m.get("userid").length() > 0) {
                        // A dead value of "0" means silenced and unlockable. Any other value is
                        // shown as a banned account, and tapping that row does nothing.
                        m.put("state", m.get("dead").equals("0") ? "禁言中，点击解除" : "已封号");
                        lockList.add(m);
                    }
                lockAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talkmgr);
        // The group type id arrives as an intent extra whose key is itself a string resource.
        mstr_GroupTypeId = getIntent().getStringExtra(getString(R.string.group_typeid_key));
        findViewById(R.id.ibtn_back).setOnClickListener(v -> finish());
        ListView lv_lockuser = findViewById(R.id.lv_lockuser);
        lockAdapter = new SimpleAdapter(this, lockList, android.R.layout.simple_list_item_2,
                new String[]{"username", "state"}, new int[]{android.R.id.text1, android.R.id.text2});
        lv_lockuser.setAdapter(lockAdapter);
        lv_lockuser.setOnItemClickListener((parent, view, position, id) -> {
            // Only silenced rows send an unlock request; the row stays in place until the reload
            // replaces the list.
            if (lockList.get(position).get("dead").equals("0"))
                TalkCenterActivity.httpCall(getString(R.string.del_lockuser_asp) + mstr_GroupTypeId + "&username="
                        + lockList.get(position).get("userid"), null, mHandler, MSG_UNLOCK);
        });
        load();
    }

    private void load() {
        // The local user id is sent as username together with the group type id.
        TalkCenterActivity.httpCall(getString(R.string.get_lockuser_asp) + mstr_GroupTypeId + "&username="
                + CacheInfoMgr.getLocalUserId(this), null, mHandler, MSG_LOAD);
    }
}
