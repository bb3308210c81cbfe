/*
 * Shows a list of article titles fetched once from the get_readmeanlist_asp address, and opens
 * ContentActivity for the tapped one. onCreate builds the ListView and a SimpleAdapter over
 * mlst_LoadData, then starts a worker thread that runs an HTTP GET and posts the result, or null,
 * to mh_Handler. The handler runs on the main thread, splits the text into records and fills the
 * shared list. onItemClick reads the same list by position.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// 阅读：美文阅读列表，点击打开文章
public class ReadmeanListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Backing list of the adapter. Each row holds "title", which is shown, and "subtype". Rows are
     * added only by the handler on the main thread.
     */
    private final ArrayList<HashMap<String, String>> mlst_LoadData = new ArrayList<>();
    private SimpleAdapter listAdapter;

    private final Handler mh_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A null obj covers both an IOException and a non-2xx response, because result stays
            // null in either case.
            if (msg.obj == null) {
                Toast.makeText(ReadmeanListActivity.this, "信息获取失败!", Toast.LENGTH_SHORT).show();
                return;
            }
            // Records are separated by "<br>", and blank pieces such as a trailing one are
            // skipped. Rows are appended, not replacing earlier ones.
            for (String item : ((String) msg.obj).split("<br>")) {
                if (item.trim().length() <= 0)
                    continue;
                HashMap<String, String> map = new HashMap<>();
                map.put("title", CacheInfoMgr.getValueByKey(item, "title"));
                map.put("subtype", CacheInfoMgr.getValueByKey(item, "subtype"));
                mlst_LoadData.add(map);
            }
            listAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView lv_thelist = new ListView(this);
        setContentView(lv_thelist);
        listAdapter = new SimpleAdapter(this, mlst_LoadData, android.R.layout.simple_list_item_1,
                new String[]{"title"}, new int[]{android.R.id.text1});
        lv_thelist.setAdapter(listAdapter);
        lv_thelist.setOnItemClickListener(this);
        final String url = getString(R.string.get_readmeanlist_asp);
        new Thread() {
            public void run() {
                // A stalled connect or read ends in an IOException after 15 seconds, and null is
                // then posted to the handler.
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
                String result = null;
                try {
                    Response response = client.newCall(new Request.Builder().get().url(url).build()).execute();
                    if (response.isSuccessful())
                        result = response.body().string().trim();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mh_Handler.sendMessage(mh_Handler.obtainMessage(0, result));
            }
        }.start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ContentActivity.class);
        // The title goes under the write_name key and the subtype under write_subtype. Positions
        // match because the adapter shows mlst_LoadData in order.
        intent.putExtra(getString(R.string.write_name), mlst_LoadData.get(position).get("title"));
        intent.putExtra(getString(R.string.write_subtype), mlst_LoadData.get(position).get("subtype"));
        startActivity(intent);
    }
}
