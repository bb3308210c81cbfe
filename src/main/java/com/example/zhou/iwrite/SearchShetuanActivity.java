/*
 * Sends the trimmed search text as the key parameter to search_shetuan_asp on a worker thread, and
 * shows the matching groups through GroupAdapter. Results come back through mh_Handler as
 * MSG_LOAD_OK with the body text, or as MSG_LOAD_NOK. showDataList then parses the records into
 * mlst_LoadData, hides the frag_newlist view that holds the newest groups and reveals the list. A
 * tap passes the row's username, groupid and userlimit to ShetuanInfoActivity.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// 按名称搜索社团（搜索前显示最新社团），点击进入社团
public class SearchShetuanActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Message codes shared by the worker thread and mh_Handler. Any code other than MSG_LOAD_OK is
     * treated as a failure.
     */
    private static final int MSG_LOAD_OK = 2451;
    private static final int MSG_LOAD_NOK = 2452;
    /**
     * Fields read from each record. Each becomes a key of the row map that GroupAdapter and
     * onItemClick read.
     */
    private static final String[] KEYS = {"groupname", "groupid", "usernum", "userlimit", "groupdesc", "username", "imgurl", "qqgroup"};

    private EditText et_search;
    private ListView lv_thelist;
    private final ArrayList<HashMap<String, String>> mlst_LoadData = new ArrayList<>();
    private GroupAdapter groupListAdapter;

    private final Handler mh_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_LOAD_OK)
                showDataList((String) msg.obj);
            else
                Toast.makeText(SearchShetuanActivity.this, "社团信息读取失败!", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchshetuan);
        et_search = findViewById(R.id.et_search);
        lv_thelist = findViewById(R.id.lv_thelist);
        groupListAdapter = new GroupAdapter(this, mlst_LoadData);
        lv_thelist.setAdapter(groupListAdapter);
        lv_thelist.setOnItemClickListener(this);
        findViewById(R.id.btn_search).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // URLEncoder.encode can throw UnsupportedEncodingException, an IOException, which the
        // outer catch takes. On that path no thread starts and nothing is shown.
        try {
            // The key is encoded as UTF-8, so a space becomes '+' and Chinese characters become
            // %XX bytes. An empty field is not rejected; it is sent as key=.
            final String url = getString(R.string.search_shetuan_asp) + "?key=" + URLEncoder.encode(et_search.getText().toString().trim(), "UTF-8");
            new Thread() {
                public void run() {
                    OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
                    try {
                        Response response = client.newCall(new Request.Builder().get().url(url).build()).execute();
                        if (response.isSuccessful()) {
                            // Only a 2xx reply carries its trimmed body. Every other outcome,
                            // including an IOException, falls through to MSG_LOAD_NOK.
                            mh_Handler.sendMessage(mh_Handler.obtainMessage(MSG_LOAD_OK, response.body().string().trim()));
                            return;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mh_Handler.sendEmptyMessage(MSG_LOAD_NOK);
                }
            }.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showDataList(String strResult) {
        // Each search replaces the previous results.
        mlst_LoadData.clear();
        for (String item : strResult.split("<br>")) {
            if (item.trim().length() <= 0)
                continue;
            HashMap<String, String> map = new HashMap<>();
            for (String key : KEYS)
                map.put(key, CacheInfoMgr.getValueByKey(item, key));
            // usernum is overwritten with display text, so 12 becomes 热度：12 and the map no longer
            // holds the bare number.
            map.put("usernum", "热度：" + map.get("usernum"));
            mlst_LoadData.add(map);
        }
        groupListAdapter.notifyDataSetChanged();
        // The newest-groups view stays hidden after the first result, even if the search found
        // nothing.
        findViewById(R.id.frag_newlist).setVisibility(View.GONE);
        lv_thelist.setVisibility(View.VISIBLE);
        if (mlst_LoadData.isEmpty())
            Toast.makeText(this, "没有找到该社团", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HashMap<String, String> map = mlst_LoadData.get(position);
        Intent intent = new Intent(this, ShetuanInfoActivity.class);
        intent.putExtra("username", map.get("username"));
        intent.putExtra("groupid", map.get("groupid"));
        intent.putExtra("userlimit", map.get("userlimit"));
        startActivity(intent);
    }
}
