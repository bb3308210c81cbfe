/*
 * Lists the pending posts of the groupid group from get_shetuanpremsg_asp in a swipe-to-refresh
 * list. It reuses the activity_stpreuserlist layout, whose approve-all button is hidden. Tapping a
 * post opens a dialog whose buttons call the accept or reject address for its msgid, and a 2xx
 * reply to either triggers onRefresh to reload the list. All requests run through load, and every
 * reply, good or bad, reaches mh_Handler, which first stops the refresh spinner.
 */
package com.example.zhou.iwrite;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// 发帖审批：团长、副团长通过或拒绝待审批的帖子
public class ShetuanPreMsgActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * MSG_LOAD_NOK is the failure code for every request, list loads and accept or reject alike.
     */
    private static final int MSG_LOAD_OK = 6171;
    private static final int MSG_LOAD_NOK = 6172;
    private static final int MSG_DEAL_OK = 6173;
    /**
     * Fields parsed from each record. msgid feeds the accept and reject calls; title and content
     * feed the dialog.
     */
    private static final String[] KEYS = {"msgid", "title", "content", "netname"};

    private String mstr_GroupId;
    private SwipeRefreshLayout vpswipe_layout;
    private final ArrayList<HashMap<String, String>> mlst_LoadData = new ArrayList<>();
    private ShetuanMsgAdapter msgListAdapter;

    private final Handler mh_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The spinner is stopped before the code is checked, so it also stops on failure.
            vpswipe_layout.setRefreshing(false);
            if (msg.what == MSG_LOAD_OK) {
                // A successful load replaces the whole list. On failure the old rows stay.
                mlst_LoadData.clear();
                for (String item : ((String) msg.obj).split("<br>")) {
                    if (item.trim().length() <= 0)
                        continue;
                    HashMap<String, String> map = new HashMap<>();
                    for (String key : KEYS)
                        map.put(key, CacheInfoMgr.getValueByKey(item, key));
                    mlst_LoadData.add(map);
                }
                msgListAdapter.notifyDataSetChanged();
            } else if (msg.what == MSG_DEAL_OK) {
                // Any 2xx reply to accept or reject reloads the list without looking at the body.
                onRefresh();
            } else {
                // Reached only by MSG_LOAD_NOK, so a failed list load also shows 处理失败.
                Toast.makeText(ShetuanPreMsgActivity.this, "处理失败！", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stpreuserlist);
        mstr_GroupId = getIntent().getStringExtra("groupid");
        findViewById(R.id.btn_approveall).setVisibility(View.GONE);
        findViewById(R.id.ibtn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        vpswipe_layout = findViewById(R.id.vpswipe_layout);
        vpswipe_layout.setOnRefreshListener(this);
        msgListAdapter = new ShetuanMsgAdapter(this, mlst_LoadData);
        ListView lv_thelist = findViewById(R.id.lv_thelist);
        lv_thelist.setAdapter(msgListAdapter);
        lv_thelist.setOnItemClickListener(this);
        // The first load runs at once. Later loads come from swipes and from handled posts.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        load(getString(R.string.get_shetuanpremsg_asp) + "?groupid=" + mstr_GroupId, MSG_LOAD_OK);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // msgid is read now, while the position is valid, so the buttons act on this post even if
        // the list reloads before they are pressed.
        final String msgid = mlst_LoadData.get(position).get("msgid");
        new AlertDialog.Builder(this).setTitle(mlst_LoadData.get(position).get("title"))
                .setMessage(mlst_LoadData.get(position).get("content"))
                .setPositiveButton("通过", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        load(getString(R.string.save_acceptstmsg_asp) + "?msgid=" + msgid, MSG_DEAL_OK);
                    }
                })
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        load(getString(R.string.save_rejectstmsg_asp) + "?msgid=" + msgid, MSG_DEAL_OK);
                    }
                })
                .setNeutralButton("取消", null).show();
    }

    private void load(final String url, final int nOK) {
        new Thread() {
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
                try {
                    Response response = client.newCall(new Request.Builder().get().url(url).build()).execute();
                    if (response.isSuccessful()) {
                        mh_Handler.sendMessage(mh_Handler.obtainMessage(nOK, response.body().string().trim()));
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The failure code ignores nOK, so a failed accept or reject reports the same code
                // as a failed load.
                mh_Handler.sendEmptyMessage(MSG_LOAD_NOK);
            }
        }.start();
    }
}
