/*
 * onClick reads a trimmed keyword and hands it to doSearch. doSearch gathers every tag string from
 * four array resources and starts a SearchHelp local search, which fills mlst_Result and reports
 * to mh_Handler. The handler runs on the main looper and acts only while the activity is alive:
 * showResult copies the rows into mlst_Show, the handler refreshes WriteListAdapter and writes the
 * count. A tap on a row passes its name and subtype to ContentActivity.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// Searches the local essay database (SEARCH_TYPE "SEARCH_LOCAL") through SearchHelp; a result opens ContentActivity.
public class SearchActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText et_key;
    private TextView tv_tipinfo;
    private WriteListAdapter ma_Adapter;
    /**
     * Filled by SearchHelp. It is never shown directly; showResult copies it into mlst_Show.
     */
    private final ArrayList<Map<String, String>> mlst_Result = new ArrayList<>();
    /**
     * Protected, like doSearch and showResult, so a subclass can change the search while keeping
     * the list wiring.
     */
    protected final ArrayList<Map<String, String>> mlst_Show = new ArrayList<>();
    /**
     * Cleared in onDestroy, so a search that finishes after the screen closes does not touch its
     * views.
     */
    private boolean mb_isActivityRun;

    protected final Handler mh_Handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (mb_isActivityRun) {
                showResult(msg);
                ma_Adapter.notifyDataSetChanged();
                tv_tipinfo.setText(mlst_Show.isEmpty() ? "没有找到相关作文" : "找到 " + mlst_Show.size() + " 篇作文");
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        mb_isActivityRun = true;
        et_key = findViewById(R.id.et_key);
        tv_tipinfo = findViewById(R.id.tv_tipinfo);
        findViewById(R.id.btn_search).setOnClickListener(this);
        ListView lv_writelist = findViewById(R.id.lv_writelist);
        ma_Adapter = new WriteListAdapter(this, mlst_Show);
        lv_writelist.setAdapter(ma_Adapter);
        lv_writelist.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, ContentActivity.class);
            intent.putExtra(getResources().getString(R.string.write_name), mlst_Show.get(position).get("name"));
            intent.putExtra(getResources().getString(R.string.write_subtype), mlst_Show.get(position).get("subtype"));
            startActivity(intent);
        });
    }

    @Override
    public void onClick(View view) {
        String strKey = et_key.getText().toString().trim();
        // An empty or whitespace-only key starts no search and leaves the tip text unchanged.
        if (strKey.length() <= 0)
            return;
        tv_tipinfo.setText("搜索中...");
        doSearch(strKey);
    }

    protected void doSearch(String strKey) {
        ArrayList<HashMap<String, Object>> tags = new ArrayList<>();
        // Each tag from the class, grade, unit and search items becomes one map with only KEY_TAG
        // set. For example, three class items and two grade items give five maps before the other
        // arrays are added.
        for (int id : new int[]{R.array.class_items, R.array.grade_items, R.array.unit_items, R.array.search_items}) {
            for (String strTag : getResources().getStringArray(id)) {
                HashMap<String, Object> map = new HashMap<>();
                map.put(SearchHelp.KEY_TAG, strTag);
                tags.add(map);
            }
        }
        // A new empty HashMap and the bounds 0 and 99999 are passed as they are. Results land in
        // mlst_Result, which the handler then reads through showResult.
        new SearchHelp(mh_Handler, this, strKey, mlst_Result, tags, new HashMap<>(), 0, 99999).startSearchLocal();
    }

    // SearchHelp's rows (name, maintype, subtype, wordnum) as WriteListAdapter shows them
    protected void showResult(Message msg) {
        // mlst_Show is rebuilt from scratch on every message, so repeated searches do not pile up.
        // Each row is copied and gains title, grade and filelink aliases of name, maintype and
        // subtype, which leaves mlst_Result untouched.
        mlst_Show.clear();
        for (Map<String, String> row : mlst_Result) {
            Map<String, String> map = new HashMap<>(row);
            map.put("title", row.get("name"));
            map.put("grade", row.get("maintype"));
            map.put("filelink", row.get("subtype"));
            mlst_Show.add(map);
        }
    }

    @Override
    protected void onDestroy() {
        mb_isActivityRun = false;
        super.onDestroy();
    }
}
