/*
 * Loads the share list once in onCreate through TalkCenterActivity.httpCall and keeps it in
 * mlst_Share. Favourites are re-read from the database by refreshList on every onResume and after
 * the load. refreshList rebuilds mlst_Show, the adapter's list, as favourites followed by network
 * shares, so a tap reads the filelink of whichever row sits at that position.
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


// All writing-material shares (get_sharetitlelist_asp) after the ones stored as favourites; a tap opens ShareContentActivity.
public class ShareListActivity extends AppCompatActivity {
    /**
     * Holds network rows only. It is filled once by the handler and reused by each refreshList.
     */
    private final ArrayList<HashMap<String, String>> mlst_Share = new ArrayList<>();
    private final ArrayList<HashMap<String, String>> mlst_Show = new ArrayList<>();
    private SimpleAdapter ma_Adapter;
    private boolean mb_isActivityRun;

    private final Handler mh_Handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (!mb_isActivityRun)
                return;
            if (msg.obj == null) {
                Toast.makeText(ShareListActivity.this, "数据读取失败！", Toast.LENGTH_SHORT).show();
                return;
            }
            // The -1 limit keeps empty pieces, and the loop stops one short, so the piece after
            // the last "<br>" is never parsed. For example, "a<br>b<br>" yields a and b, while
            // "a<br>b" yields only a.
            String[] records = ((String) msg.obj).split("<br>", -1);
            for (int i = 0; i < records.length - 1; i++) {
                HashMap<String, String> map = new HashMap<>();
                map.put("title", CacheInfoMgr.getValueByKey(records[i], "title"));
                map.put("filelink", CacheInfoMgr.getValueByKey(records[i], "filelink"));
                // info, the row's second line, joins the net name and the likes.
                map.put("info", CacheInfoMgr.getValueByKey(records[i], "netname") + "  赞：" + CacheInfoMgr.getValueByKey(records[i], "zan"));
                mlst_Share.add(map);
            }
            refreshList();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mb_isActivityRun = true;
        ListView lv_share = new ListView(this);
        setContentView(lv_share);
        ma_Adapter = new SimpleAdapter(this, mlst_Show, android.R.layout.simple_list_item_2,
                new String[]{"title", "info"}, new int[]{android.R.id.text1, android.R.id.text2});
        lv_share.setAdapter(ma_Adapter);
        lv_share.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, ShareContentActivity.class);
            intent.putExtra(getResources().getString(R.string.write_subtype), mlst_Show.get(position).get("filelink"));
            startActivity(intent);
        });
        final String strUrl = getResources().getString(R.string.get_sharetitlelist_asp);
        TalkCenterActivity.httpCall(strUrl, null, mh_Handler, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading favourites here shows changes made in ShareContentActivity when the user
        // comes back.
        refreshList();
    }

    private void refreshList() {
        ArrayList<HashMap<String, String>> lstStore = new ArrayList<>();
        CacheInfoMgr.Instance().getStoreSharefromDB(this, lstStore);
        // Favourite rows get 我的收藏 as their second line instead of author and likes.
        for (HashMap<String, String> map : lstStore)
            map.put("info", "我的收藏");
        mlst_Show.clear();
        mlst_Show.addAll(lstStore);
        mlst_Show.addAll(mlst_Share);
        ma_Adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        mb_isActivityRun = false;
        super.onDestroy();
    }
}
