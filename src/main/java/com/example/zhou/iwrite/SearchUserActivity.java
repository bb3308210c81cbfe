/*
 * Looks up users by nickname. A button tap URL-encodes the typed key, fetches matching users on a
 * background thread and posts the trimmed body or a failure code to a main-thread handler. The
 * handler rebuilds the shared userListData from <br>-separated records and refreshes the
 * TopUserAdapter. Tapping a row packs the same USER_KEYS values into a Bundle and opens
 * TopUserInfoActivity.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.TopUserAdapter;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// 按昵称查找用户，点击进入用户信息
public class SearchUserActivity extends AppCompatActivity implements View.OnClickListener {
    private static final int MSG_LOAD_OK = 5301;
    private static final int MSG_LOAD_NOK = 5302;
    /**
     * Fields copied from each record into the row map and later into the Bundle passed on a tap,
     * so both sides use the same keys.
     */
    private static final String[] USER_KEYS = {"username", "userid", "score", "asknum", "answernum", "fansnum", "connum", "fabiaonum", "grade", "gooduser", "imgurl"};
    /**
     * One instance, handed to the adapter in onCreate and cleared and refilled in place on each
     * result.
     */
    private final ArrayList<HashMap<String, String>> userListData = new ArrayList<>();
    private TopUserAdapter userListAdapter;
    private EditText et_search;

    /**
     * Bound to the main looper, so list and toast updates run on the UI thread even though the
     * worker thread sends the messages.
     */
    private Handler mh_Handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing())
                return;
            if (msg.what != MSG_LOAD_OK) {
                Toast.makeText(SearchUserActivity.this, "用户信息读取失败!", Toast.LENGTH_SHORT).show();
                return;
            }
            userListData.clear();
            // Records whose userid value is empty are skipped, so blank or stray pieces between
            // separators add no row.
            for (String strUser : ((String) msg.obj).split("<br>")) {
                if (CacheInfoMgr.getValueByKey(strUser, "userid").length() <= 0)
                    continue;
                HashMap<String, String> map = new HashMap<>();
                for (String key : USER_KEYS)
                    map.put(key, CacheInfoMgr.getValueByKey(strUser, key));
                // Each row is tagged USERTYPE=TYPE_LIST before it goes to the adapter.
                map.put("USERTYPE", "TYPE_LIST");
                userListData.add(map);
            }
            userListAdapter.notifyDataSetChanged();
            // An empty result after a successful request gets its own message, separate from the
            // network-failure toast.
            if (userListData.size() <= 0)
                Toast.makeText(SearchUserActivity.this, "没有找到该用户！", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchuser);
        et_search = findViewById(R.id.et_search);
        findViewById(R.id.ibtn_back).setOnClickListener(this);
        findViewById(R.id.btn_search).setOnClickListener(this);
        ListView lv_top_list = findViewById(R.id.lv_top_list);
        userListAdapter = new TopUserAdapter(this, userListData);
        lv_top_list.setAdapter(userListAdapter);
        lv_top_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The Bundle is put under the extra name userid, so the next activity gets the
                // whole user record from that one extra.
                Bundle bundle = new Bundle();
                for (String key : USER_KEYS)
                    bundle.putString(key, userListData.get(position).get(key));
                Intent intent = new Intent(SearchUserActivity.this, TopUserInfoActivity.class);
                intent.putExtra("userid", bundle);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ibtn_back) {
            finish();
            return;
        }
        String key = et_search.getText().toString().trim();
        // An empty key is rejected before any request.
        if (key.length() <= 0) {
            Toast.makeText(this, "请输入要查找的昵称！", Toast.LENGTH_SHORT).show();
            return;
        }
        // URLEncoder.encode declares UnsupportedEncodingException, an IOException, which the outer
        // catch handles; UTF-8 is always supported.
        try {
            final String strUrl = getResources().getString(R.string.get_searchuser_asp) + "?key=" + URLEncoder.encode(key, "UTF-8");
            new Thread() {
                @Override
                public void run() {
                    OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
                    try {
                        Response response = client.newCall(new Request.Builder().get().url(strUrl).build()).execute();
                        // A non-success status and an IOException both fall through to
                        // MSG_LOAD_NOK.
                        if (response.isSuccessful()) {
                            mh_Handler.obtainMessage(MSG_LOAD_OK, response.body().string().trim()).sendToTarget();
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
}
