/*
 * Fetches the past journal issues through TalkCenterActivity.httpCall and lists them as
 * year-and-week titles in a ListView built in code. mh_Handler parses the "<br>"-separated reply
 * on the UI thread. mb_isActivityRun drops a reply that arrives after onDestroy.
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


// The past journal issues; a tap returns result 1 with qkyear/qkweek to FragQikan.
public class QkHistoryActivity extends AppCompatActivity {
    private final ArrayList<HashMap<String, String>> mlst_Issue = new ArrayList<>();
    private SimpleAdapter ma_Adapter;
    /**
     * Set in onCreate and cleared in onDestroy, so a late reply never touches a destroyed
     * activity.
     */
    private boolean mb_isActivityRun;

    private final Handler mh_Handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (!mb_isActivityRun)
                return;
            if (msg.obj == null) {
                Toast.makeText(QkHistoryActivity.this, "往期读取失败！", Toast.LENGTH_SHORT).show();
                return;
            }
            // The -1 limit keeps trailing empty pieces, so the loop always skips exactly the last
            // one. For example, "A<br>B<br>" splits into "A", "B" and "" and gives two issues, and
            // text after the final "<br>" is never listed.
            String[] records = ((String) msg.obj).split("<br>", -1);
            for (int i = 0; i < records.length - 1; i++) {
                HashMap<String, String> map = new HashMap<>();
                map.put("qkyear", CacheInfoMgr.getValueByKey(records[i], "year"));
                map.put("qkweek", CacheInfoMgr.getValueByKey(records[i], "week"));
                // For year Y and week W the row reads "Y年W期".
                map.put("title", map.get("qkyear") + "年" + map.get("qkweek") + "期");
                mlst_Issue.add(map);
            }
            ma_Adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mb_isActivityRun = true;
        ListView lv_issue = new ListView(this);
        setContentView(lv_issue);
        ma_Adapter = new SimpleAdapter(this, mlst_Issue, android.R.layout.simple_list_item_1,
                new String[]{"title"}, new int[]{android.R.id.text1});
        lv_issue.setAdapter(ma_Adapter);
        lv_issue.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            data.putExtra("qkyear", mlst_Issue.get(position).get("qkyear"));
            data.putExtra("qkweek", mlst_Issue.get(position).get("qkweek"));
            // Returns result code 1, not RESULT_OK, so the caller must check for 1.
            setResult(1, data);
            finish();
        });
        final String strUrl = getResources().getString(R.string.get_qikanlist_asp);
        TalkCenterActivity.httpCall(strUrl, null, mh_Handler, 0);
    }

    @Override
    protected void onDestroy() {
        mb_isActivityRun = false;
        super.onDestroy();
    }
}
