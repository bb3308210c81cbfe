/*
 * Shows a list of writing-technique entries downloaded from a URL built from a resource string and
 * the grade key from the launching intent. A background thread fetches the text with OkHttp and
 * posts it to a weakly referenced Handler on the main thread. The Handler splits the text into
 * maps that feed the list adapter. Tapping an entry goes through a local SQLite table StoreJiqiao
 * that records opened titles with a day value. A recent record lets the entry open freely; without
 * one, opening needs at least 5000 points and costs 5000 points.
 */
package com.example.zhou.iwrite;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.zhou.iwrite.ScoreShop.ScoreShopUtil;
import com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite.MyOpenHelper;
import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class JiqiaoActivity extends AppCompatActivity implements View.OnClickListener{

    private final static String JQTAG = "JQTAG";

    /**
     * Set true in onCreate and false in onDestroy; the Handler drops messages once it is false, so
     * a late network result never updates a destroyed screen.
     */
    private boolean mb_isActivityRun;

    private SwipeRefreshLayout vpswipe_layout;
    private ListView lv_writelist;

    private Handler mh_Handler;

    private ArrayList<Map<String, String>> mlst_LoadData;
    private WriteListAdapter ma_loadAdapter;

    /**
     * Set only after a successful download; once true, a swipe just stops the spinner without
     * downloading again, while a failed load leaves it false so a swipe retries.
     */
    private boolean mb_haveLoadNewList;
    /**
     * Becomes part of the downloaded file name; replaced by an empty string when the intent has no
     * grade extra.
     */
    private String mstr_gradeUnitKey;

    private ImageButton ibtn_back;
    private TextView tv_tipinfo;

    /**
     * Message codes for the Handler: success carries the response text in obj, failure is sent as
     * an empty message.
     */
    private static final int WRITE_LOAD_OK = 26902;
    private static final int WRITE_LOAD_NOK = 26903;

    /**
     * Ends each entry in the downloaded text; anything after the last separator is not shown.
     */
    static final String USER_FLIT_KEY = "<br>";

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jiqiao);

        mb_isActivityRun = true;

        mb_haveLoadNewList = false;
        mh_Handler = new QJListHandler(this);

        Intent intent = getIntent();
        if (intent != null) {
            mstr_gradeUnitKey = intent.getStringExtra(getResources().getString(R.string.key_grade));
            if (mstr_gradeUnitKey == null)
                mstr_gradeUnitKey = "";
        }

        initUI();

        // Must run after initUI, because loading drives vpswipe_layout and fills mlst_LoadData
        // through its adapter.
        procRefreshNewList();
    }

    private void initUI() {
        ibtn_back = findViewById(R.id.ibtn_back);
        tv_tipinfo = findViewById(R.id.tv_tipinfo);

        lv_writelist = findViewById(R.id.lv_writelist);
        vpswipe_layout = findViewById(R.id.vpswipe_layout);

        // 设定监听
        ibtn_back.setOnClickListener(this);

        vpswipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                procRefreshNewList();
            }
        });
        mlst_LoadData = new ArrayList<>();
        ma_loadAdapter = new WriteListAdapter(this, mlst_LoadData);
        lv_writelist.setAdapter(ma_loadAdapter);
        lv_writelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (mlst_LoadData == null || i >= mlst_LoadData.size() || i < 0)
                    return;
                Map<String, String> messageItem = mlst_LoadData.get(i);
                if (messageItem == null)
                    return;

                String title = messageItem.get("title");
                String subtype = messageItem.get("subtype");

                // The order matters: canOpenWrite first checks an existing record and may delete
                // an expired one, then saveJQtoLocal inserts a record if none is left. On a first
                // open, no record exists, so opening needs 5000 points, the insert makes save
                // return false, and 5000 is deducted. A second open within the window finds the
                // record, save returns true, and nothing is charged.
                if (canOpenWrite(title)) {
                    Intent intent = new Intent(JiqiaoActivity.this, ContentActivity.class);
                    intent.putExtra(getResources().getString(R.string.write_name), title);
                    intent.putExtra(getResources().getString(R.string.write_subtype), subtype);
                    // Both the key and the value of this extra are JQTAG.
                    intent.putExtra(JQTAG, JQTAG);
                    startActivity(intent);

                    boolean isHaveSave = saveJQtoLocal(title);

                    if (!isHaveSave)
                        reduceScore(5000);
                }
            }
        });
    }

    /**
     * Clamps at zero instead of going negative: with 3000 points and a cost of 5000, the saved
     * score becomes 0.
     */
    private void reduceScore(int reduceScore) {
        int curScore = ScoreShopUtil.getCurScore(this);

        if (curScore >= reduceScore)
            curScore -= reduceScore;
        else
            curScore = 0;

        ScoreShopUtil.saveCurScore(this, curScore);

        String reduceAlert = "  阅读扣减 " + reduceScore + " 个积分  ";

        ToastUtil toastUtil = new ToastUtil();
        toastUtil.Short(this, reduceAlert).setToastBackground(Color.WHITE, R.drawable.toast_radius).show();
    }

    /**
     * Returns true when a row for the title already exists. Otherwise it inserts the title with
     * today's day value and returns false. It also returns false for an empty title, a null cursor
     * or an exception. The title is used as a LIKE pattern, so % or _ inside it act as wildcards.
     */
    private boolean saveJQtoLocal(String strTitle) {

        if (strTitle.isEmpty())
            return false;

        boolean r_isHaveSave = false;
        MyOpenHelper myOpenHelper = new MyOpenHelper(JiqiaoActivity.this);
        SQLiteDatabase sqLiteDatabase = myOpenHelper.getReadableDatabase();
        if (sqLiteDatabase != null) {
            try {
                String tableName = "StoreJiqiao";
                String dateCol = "dateday";

                // 查询本地记录
                String strWhereClause = "title like ? ";
                String [] arrayWhereArgs = {strTitle};
                String strGroupBy = null;
                String strHaving = null;
                String strLimit = null;
                Cursor cursor = sqLiteDatabase.query(tableName, null, strWhereClause, arrayWhereArgs, strGroupBy, strHaving, strLimit);
                if (cursor != null) {
                    int cursorRows = cursor.getCount();

                    // The row count is read before the cursor is closed, and the insert decision
                    // uses only that saved count.
                    cursor.close();

                    if (cursorRows > 0) {
                        r_isHaveSave = true;
                    }
                    else {
                        ContentValues values = new ContentValues();
                        values.put("title", strTitle);
                        values.put(dateCol, CacheInfoMgr.getCurDateDay());
                        sqLiteDatabase.insert(tableName, null, values);
                        r_isHaveSave = false;

                    }
                }

                sqLiteDatabase.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return r_isHaveSave;
    }

    /**
     * Decides whether a title may be opened, and shows a dialog when it may not. A stored record
     * counts only while it is fresh; an expired record is deleted here. Without a valid record, a
     * score of at least 5000 is enough.
     */
    private boolean canOpenWrite(String strTitle) {

        if (strTitle.isEmpty())
            return false;

        boolean r_CanOpen = false;
        MyOpenHelper myOpenHelper = new MyOpenHelper(JiqiaoActivity.this);
        SQLiteDatabase sqLiteDatabase = myOpenHelper.getReadableDatabase();
        if (sqLiteDatabase != null) {
            try {
                String tableName = "StoreJiqiao";
                String dateCol = "dateday";

                boolean isDeleteRecord = false;

                // 查询本地记录
                String strWhereClause = "title like ? ";
                String [] arrayWhereArgs = {strTitle};
                String strGroupBy = null;
                String strHaving = null;
                String strLimit = null;
                Cursor cursor = sqLiteDatabase.query(tableName, null, strWhereClause, arrayWhereArgs, strGroupBy, strHaving, strLimit);

                if (cursor != null) {

                    // Only the first matching row's day value is checked.
                    if (cursor.moveToFirst()) {
                        int dateColIndex = cursor.getColumnIndex(dateCol);
                        long dateDay = cursor.getLong(dateColIndex);

                        // A record stays valid on its saved day plus three more. Saved on day 100,
                        // it opens through day 103; on day 104 the limit 103 is below 104, so the
                        // record is marked for deletion.
                        long limitDateDay = dateDay + 3;
                        long curDateDay = CacheInfoMgr.getCurDateDay();

                        if (limitDateDay >= curDateDay) {
                            r_CanOpen = true;
                        }
                        else {
                            r_CanOpen = false;
                            isDeleteRecord = true;
                        }
                    }
                    cursor.close();

                    if (isDeleteRecord) {
                        // Uses the same LIKE clause, so every matching row is removed; the next
                        // open then inserts a fresh row and charges again.
                        sqLiteDatabase.delete(tableName, strWhereClause, arrayWhereArgs);
                    }
                }

                sqLiteDatabase.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The score is only checked here; the 5000 deduction happens in the click handler after a
        // new record is saved.
        if (!r_CanOpen && ScoreShopUtil.getCurScore(this) >= 5000) {
            r_CanOpen = true;
        }

        // Only the refusal shows a dialog; the caller then does nothing more.
        if (!r_CanOpen) {
            int minNeedScore = 5000;
            String alertInfo = "亲，您需要有至少 " + minNeedScore + " 积分才可以打开哟！";
            new AlertDialog.Builder(JiqiaoActivity.this).setTitle("温馨提示").setMessage(alertInfo).setNegativeButton("知道了", null).show();
        }

        return r_CanOpen;
    }

    //正在加载动画等 一系列操作
    private void startLoad() {
        if (vpswipe_layout != null)
            vpswipe_layout.setRefreshing(true);
    }

    private void endLoad() {
        if (vpswipe_layout != null)
            vpswipe_layout.setRefreshing(false);
    }

    /**
     * Shows the spinner first, so both branches must end with endLoad, either directly or from the
     * Handler after the download.
     */
    private void procRefreshNewList() {

        startLoad();

        if (!mb_haveLoadNewList) {
            doRefreshNewList();
        }
        else {
            endLoad();
        }
    }

    @Override
    protected void onDestroy() {
        mb_isActivityRun = false;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.ibtn_back) {
            finish();
        }
    }

    private void showNewWriteList(String strTplList) {
        // Each pass cuts the text before the first separator as one entry and drops it along with
        // the separator. For "a<br>b<br>c", entries a and b are produced and c is ignored. Because
        // each map is inserted at index 0, the list shows b above a. Each entry's fields are
        // pulled out with CacheInfoMgr.getValueByKey.
        for (int indexFlit = strTplList.indexOf(USER_FLIT_KEY); indexFlit >= 0 && strTplList.length() > 0; indexFlit = strTplList.indexOf(USER_FLIT_KEY)) {
            String strTplName = strTplList.substring(0, indexFlit);
            strTplList = strTplList.substring(indexFlit + USER_FLIT_KEY.length());
            Map<String, String> mapData = new HashMap<String, String>();

            String keyTitle = CacheInfoMgr.getValueByKey(strTplName, "title");
            // Each extracted value is stored under two keys: title and name, maintype and grade,
            // subtype and filelink.
            mapData.put("title", keyTitle);
            mapData.put("name", keyTitle);

            String keyMaintype = CacheInfoMgr.getValueByKey(strTplName, "maintype");
            mapData.put("grade", keyMaintype);
            mapData.put("maintype", keyMaintype);

            String keySubtype = CacheInfoMgr.getValueByKey(strTplName, "subtype");
            mapData.put("filelink", keySubtype);
            mapData.put("subtype", keySubtype);

            String keyWordNum = CacheInfoMgr.getValueByKey(strTplName, "wordnum");
            mapData.put("wordnum", keyWordNum);

            mlst_LoadData.add(0, mapData);
        }

        // New rows appear only after the adapter is notified.
        if (lv_writelist != null)
            ma_loadAdapter.notifyDataSetChanged();
    }

    private void doRefreshNewList() {
        String getNewListString = getResources().getString(R.string.get_jiqiaolist_asp);
        // For a grade key K, the address is the resource string followed by K and ".html".
        String url = getNewListString + mstr_gradeUnitKey + ".html";
        DownLoad_Link_Html_Msg(url, WRITE_LOAD_OK, WRITE_LOAD_NOK);
    }

    //网络加载文件的方法
    private void DownLoad_Link_Html_Msg(String strUrl, int nLoadOK, int nLoadNOK) {
        // Network calls cannot run on Android's main thread, so the request runs on a new thread
        // and reports back only through mh_Handler, which was created on the main thread.
        new Thread() {
            public void run() {
                //client请求
                //OKHTTP 连接
                final OkHttpClient.Builder builder = new OkHttpClient.Builder();
                // Each connection and each read waits at most 15 seconds before an IOException
                // routes to the failure message.
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                final OkHttpClient wmclient = builder.build();
                final Call wmCall = wmclient.newCall( new Request.Builder().get().url(strUrl).build() );
                try {
                    Response response = wmCall.execute();
                    if (response.isSuccessful()) {

                        // Surrounding whitespace is trimmed so the parser sees only the
                        // separator-delimited entries.
                        final String result = response.body().string().trim();
                        if (mh_Handler != null) {
                            Message msg = mh_Handler.obtainMessage();
                            msg.what = nLoadOK;
                            msg.obj = result;
                            mh_Handler.sendMessage(msg);
                        }
                    } else {
                        // A non-2xx response is treated the same as an IOException.
                        if (mh_Handler != null)
                            mh_Handler.sendEmptyMessage(nLoadNOK);
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    if (mh_Handler != null)
                        mh_Handler.sendEmptyMessage(nLoadNOK);
                }
            }
        }.start();//开始线程
    }


    // 使用弱引用
    private static class QJListHandler extends Handler {
        /**
         * A weak reference keeps queued messages from holding a finished activity in memory.
         */
        private final WeakReference<JiqiaoActivity> mActivity;
        public QJListHandler(JiqiaoActivity activity) {
            mActivity = new WeakReference<JiqiaoActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            JiqiaoActivity activityBase = mActivity.get();
            if (activityBase != null) {
                if (!activityBase.mb_isActivityRun)
                    return;

                switch (msg.what) {
                    case WRITE_LOAD_OK: {
                        // Marking the list as loaded stops later swipes from downloading and
                        // appending the same entries again.
                        activityBase.mb_haveLoadNewList = true;
                        activityBase.showNewWriteList((String)msg.obj);
                        activityBase.endLoad();
                    }
                    break;
                    case WRITE_LOAD_NOK: {
                        // The flag stays false here, so the next swipe tries the download again.
                        Toast.makeText(activityBase, "小帮还在准备中哟~"+msg.obj, Toast.LENGTH_SHORT).show();
                        activityBase.endLoad();
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }
}
