/*
 * Shows a list of essays read from a local SQLite table, filtered by two search keys passed in the
 * launching Intent, and can add rows fetched once from a web endpoint. onCreate reads the keys,
 * sets up up to three filter radio buttons, and starts procMainFilter. procMainFilter queries the
 * database on a worker thread into mlst_CachData, then posts SEARCH_LOCAL_OK. The handler runs
 * showWriteList on the UI thread, which copies the cache into mlst_LoadData, the list the adapter
 * displays. Pull-to-refresh downloads extra rows on another thread and reports back through the
 * same handler with WRITE_LOAD_OK or WRITE_LOAD_NOK.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

public class WriteListActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Created in onCreate on the UI thread, so every message posted from the worker threads is
     * handled on the UI thread, where views may be touched.
     */
    private Handler 							mh_Handler;

    /**
     * Newest rows first by _id, with at most 2000 rows returned; appended verbatim to the end of
     * the query built in createMainSQL.
     */
    private static final String ORDER_BY_SQL = " order by _id desc  limit 2000 offset 0 ";

    /**
     * Message codes for WriteListHandler; each one must stay distinct from the other two.
     */
    private static final int SEARCH_LOCAL_OK = 0x0800;

    /**
     * Cleared in onDestroy so that the handler drops results that arrive after the activity is
     * gone.
     */
    private boolean				  mb_isActivityRun;

    private SwipeRefreshLayout vpswipe_layout;
    /**
     * Full result of the last database query, filled on the worker thread and read by
     * showWriteList, which rebuilds the display list from it.
     */
    private ArrayList<Map<String, String>> mlst_CachData;
    private WriteListAdapter ma_loadAdapter;
    /**
     * The same list object is handed to WriteListAdapter, so changes here show after
     * notifyDataSetChanged without creating a new adapter.
     */
    private ArrayList<Map<String, String>> mlst_LoadData;
    private ListView mlv_WriteList;

    private ImageButton mbtn_Back;
    private TextView tv_lstnumVstotal;
    private TextView tv_title_info;
    private TextView tv_tipinfo;

    private String mstr_curMainSearchKey;
    private String mstr_curAddKey;
    /**
     * Set after the first successful download; from then on, pull-to-refresh only stops the
     * spinner, so each activity instance fetches new rows at most once.
     */
    private boolean mb_haveLoadNewList;
    private RadioGroup lay_filter;
    private RadioButton rbtn_key1;
    private RadioButton rbtn_key2;
    private RadioButton rbtn_key3;

    private static final int WRITE_LOAD_OK = 0x7236;
    private static final int WRITE_LOAD_NOK = 0x7037;

    /**
     * Both hold "+"-separated lists read from the Intent. Item i of mstr_keyShow becomes the label
     * of radio button i, and item i of mstr_keySearch becomes that button's tag.
     */
    private String mstr_keyShow;
    private String mstr_keySearch;
    /**
     * Record separator in the downloaded text parsed by showNewWriteList.
     */
    static final String USER_FLIT_KEY = "<br>";

    /**
     * Exclusive word-count bounds used in the SQL; with "0" and "99999", a row with wordnum 650
     * passes and one with exactly 99999 does not.
     */
    private String mstr_minNum;
    private String mstr_maxNum;

    /**
     * Parses the downloaded body into row maps and adds them above the current rows. The rows go
     * only into mlst_LoadData, not the cache, so clicking a filter button later rebuilds the list
     * without them.
     */
    private void showNewWriteList(String strData)
    {
        String strDataMap;
        Map<String, String> dataMap;
        // Only text followed by a separator is parsed. For "a<br>b<br>", records a and b are read;
        // for "a<br>b", only a is read and b is ignored.
        int    nEndPos = strData.indexOf(USER_FLIT_KEY);
        while ((nEndPos >= 0) && (strData.length() > 0))
        {
            strDataMap = strData.substring(0, nEndPos);
            strData = strData.substring(nEndPos + USER_FLIT_KEY.length());
            nEndPos = strData.indexOf(USER_FLIT_KEY);

            dataMap = new HashMap<String, String>();
            String name = CacheInfoMgr.getValueByKey(strDataMap, "name");
            dataMap.put("title", name);
            dataMap.put("name", name);
            String maintype = CacheInfoMgr.getValueByKey(strDataMap,
                "maintype");
            dataMap.put("grade", maintype);
            dataMap.put("maintype", maintype);
            String subtype = CacheInfoMgr.getValueByKey(strDataMap, "subtype");
            dataMap.put("filelink", subtype);
            dataMap.put("subtype", subtype);
            subtype = CacheInfoMgr.getValueByKey(strDataMap, "wordnum");
            dataMap.put("wordnum", subtype);

            // Each record is inserted at index 0, so records from "a<br>b<br>" end up with b above
            // a, and both end up above the database rows.
            mlst_LoadData.add(0, dataMap);
        }

        if (mlv_WriteList != null)
        {
            ma_loadAdapter.notifyDataSetChanged();
        }

        strData = "推荐 " + mlst_LoadData.size() + " 篇";
        tv_lstnumVstotal.setText(strData);
    }

    /**
     * Rebuilds the display list from the cache, moving rows that match the checked filter button's
     * keys to the top. It also restores the title that startSearchLocal replaced.
     */
    private void showWriteList()
    {
        mlst_LoadData.clear();

        if(mlst_CachData != null)
        {
            // Views are looked up by id here rather than through the rbtn_key fields; the order
            // must match refreshSelectState so that tag i belongs to button i.
            int[] nSelectIndex = {
                    R.id.rbtn_key1, R.id.rbtn_key2, R.id.rbtn_key3 };
            String strKey = "";
            ArrayList<String> keyArrayList = new ArrayList<String>();
            for(int i = 0; i < nSelectIndex.length; i++)
            {
                if(((RadioButton)findViewById(nSelectIndex[i])).isChecked())
                {
                    strKey = (String)(findViewById(nSelectIndex[i])).getTag();

                    // The checked button's tag, for example "x1-x2", is split on "-" into the keys
                    // x1 and x2. If no button is checked, the key list stays empty and every row
                    // keeps its cache order.
                    CacheInfoMgr.getValuesBySplit(strKey, "-", keyArrayList);
                    break;
                }
            }

            Map<String, String> contentMap;
            for(int i = 0; i < mlst_CachData.size(); i++)
            {
                contentMap = mlst_CachData.get(i);
                if(null != contentMap)
                {
                    Map<String, String> dataMap = new HashMap<String, String>();
                    String name = contentMap.get("name");
                    dataMap.put("title", name);
                    dataMap.put("name", name);
                    String maintype = contentMap.get("maintype");
                    dataMap.put("grade", maintype);
                    dataMap.put("maintype", maintype);
                    String subtype = contentMap.get("subtype");
                    dataMap.put("filelink", subtype);
                    dataMap.put("subtype", subtype);
                    dataMap.put("wordnum", contentMap.get("wordnum"));

                    // Entries matching the selected filter keys go to the top
                    boolean nKeyNum = false;
                    String key;
                    // A row matches if any key appears as a substring of its name, main type or
                    // subtype; the first hit stops the search.
                    for(int k = 0; k < keyArrayList.size(); k++)
                    {
                        key = keyArrayList.get(k);
                        if(name.contains(key))
                        {
                            nKeyNum = true;
                            break;
                        }
                        if(maintype.contains(key))
                        {
                            nKeyNum = true;
                            break;
                        }
                        if(subtype.contains(key))
                        {
                            nKeyNum = true;
                            break;
                        }
                    }

                    // Matches are inserted at index 0, so they reverse among themselves. For cache
                    // [A,B,C] with A and C matching, A is added to give [A], B is appended to give
                    // [A,B], and C is inserted to give [C,A,B].
                    if(nKeyNum)
                    {
                        mlst_LoadData.add(0, dataMap);
                    }
                    else
                    {
                        mlst_LoadData.add(dataMap);
                    }
                }
            }
        }

        if (mlv_WriteList != null)
        {
            ma_loadAdapter.notifyDataSetChanged();
        }

        // Runs after every rebuild, including one that follows an empty or failed query, so the
        // searching message in the title is always replaced.
        endSearchLocal();

        String strData = "推荐 " + mlst_LoadData.size() + " 篇";
        tv_lstnumVstotal.setText(strData);

        mlv_WriteList.smoothScrollToPosition(0);
    }

    private void endSearchLocal()
    {
        tv_title_info.setText(mstr_curMainSearchKey + mstr_curAddKey + "作文");
    }

    private void startSearchLocal()
    {
        tv_title_info.setText("作文查找中...");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_writelist);

        // Default word-count range passed to createMainSQL; these are plain strings concatenated
        // into the SQL.
        mstr_minNum = "0";
        mstr_maxNum = "99999";

        mb_isActivityRun = true;

        mb_haveLoadNewList = false;

        // Built before init and before the query thread starts, so the thread always finds a
        // handler to post to.
        mh_Handler = new WriteListHandler(this);

        init();

        Intent intent = this.getIntent();
        // Main and additional search keys; they feed both the SQL filter and the download URL, and
        // they also form the title text.
        mstr_curMainSearchKey = intent.getStringExtra(getResources().getString(R.string.key_grade));
        mstr_curAddKey = intent.getStringExtra(getResources().getString(R.string.search_type));

        mstr_keyShow = intent.getStringExtra(getResources().getString(R.string.key_show));
        mstr_keySearch = intent.getStringExtra(getResources().getString(R.string.key_search));

        // Must run before procMainFilter posts its result, because showWriteList reads the button
        // tags that this call sets.
        refreshSelectState();

        procMainFilter();
    }

    private void init()
    {
        mbtn_Back             = findViewById(R.id.btn_back);
        tv_lstnumVstotal = findViewById(R.id.tv_lstnumVstotal);
        tv_title_info = findViewById(R.id.tv_title_info);
        tv_tipinfo = findViewById(R.id.tv_tipinfo);
        tv_tipinfo.setVisibility(View.VISIBLE);
        vpswipe_layout = findViewById(R.id.vpswipe_layout);
        rbtn_key1 = findViewById(R.id.rbtn_key1);
        rbtn_key2 = findViewById(R.id.rbtn_key2);
        rbtn_key3 = findViewById(R.id.rbtn_key3);
        lay_filter = findViewById(R.id.lay_filter);

        mbtn_Back.setOnClickListener(this);
        rbtn_key1.setOnClickListener(this);
        rbtn_key2.setOnClickListener(this);
        rbtn_key3.setOnClickListener(this);

        mbtn_Back = (ImageButton) findViewById(R.id.btn_back);

        // Pull-to-refresh starts the one-time download; later pulls only reset the spinner.
        vpswipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override public void onRefresh()
            {
                procRefreshNewList();
            }
        });

        // 加载列表
        mlst_LoadData = new ArrayList<Map<String, String>>();
        mlst_CachData = new ArrayList<Map<String, String>>();
        mlv_WriteList                 = (ListView) findViewById(R.id.lv_writelist);
        ma_loadAdapter       = new WriteListAdapter(this, mlst_LoadData);

        mlv_WriteList.setAdapter(ma_loadAdapter);
        // Passes the whole display list and the tapped position to ContentCycleHelp, then opens
        // ContentCycleActivity with CNTTYPE 0. onDestroy clears these values again.
        mlv_WriteList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override public void onItemClick(AdapterView<?> parent, View view,
                                              int position, long id)
            {
                try
                {
                    ContentCycleHelp.Instance().setWriteListData(mlst_LoadData);
                    ContentCycleHelp.Instance().setCurWriteIndex(position);

                    Intent iContent = new Intent(WriteListActivity.this,
                        ContentCycleActivity.class);
                    iContent.putExtra("CNTTYPE", 0);
                    startActivity(iContent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sets up the filter buttons from the Intent keys. With an empty or null mstr_keyShow, the
     * filter bar is hidden and no tags are set.
     */
    private void refreshSelectState()
    {
        if(mstr_keyShow == null || mstr_keyShow.length() <= 0)
        {
            lay_filter.setVisibility(View.GONE);
            return;
        }

        int[] nSelectIndex = {
            R.id.rbtn_key1, R.id.rbtn_key2, R.id.rbtn_key3 };
        ArrayList<String> keyArrayList = new ArrayList<String>();
        // Only as many buttons as there are labels are relabelled and shown, up to three. For
        // "X+Y", buttons 1 and 2 show X and Y, and button 3 keeps its layout state.
        CacheInfoMgr.getValuesBySplit(mstr_keyShow, "+", keyArrayList);
        String strTipInfo;
        if(keyArrayList.size() > 0)
        {
            lay_filter.setVisibility(View.VISIBLE);
            for(int i = 0; i < nSelectIndex.length && i < keyArrayList.size(); i++)
            {
                strTipInfo = keyArrayList.get(i);
                ((RadioButton)findViewById(nSelectIndex[i])).setText(strTipInfo);
                (findViewById(nSelectIndex[i])).setVisibility(View.VISIBLE);
            }
        }

        keyArrayList = new ArrayList<String>();
        // Tags are assigned by the same index, so "x1-x2+y1" gives button 1 the tag "x1-x2" and
        // button 2 the tag "y1".
        CacheInfoMgr.getValuesBySplit(mstr_keySearch, "+", keyArrayList);
        if(keyArrayList.size() > 0)
        {
            lay_filter.setVisibility(View.VISIBLE);
            for(int i = 0; i < nSelectIndex.length && i < keyArrayList.size(); i++)
            {
                strTipInfo = keyArrayList.get(i);
                (findViewById(nSelectIndex[i])).setTag(strTipInfo);
            }
        }
    }

    private String creatOrderBySql()
    {
        return ORDER_BY_SQL;
    }

    // Escapes single quotes so a key can be placed inside a SQL string literal
    private static String escapeSqlValue(String strValue)
    {
        // For example, "O'Neil" becomes "O''Neil".
        return strValue == null ? null : strValue.replace("'", "''");
    }

    /**
     * Builds a query that matches rows containing the main key in maintype or in name, and the
     * additional key in the same column when that key is non-empty. For main key A and added key
     * B, the text is roughly: where ((maintype like '%A%' and maintype like '%B%') or (name like
     * '%A%' and name like '%B%')) and (wordnum > 0 and wordnum < 99999) order by _id desc limit
     * 2000 offset 0.
     */
    private String createMainSQL()
    {
        String strMainKey = escapeSqlValue(mstr_curMainSearchKey);
        String strAddKey = escapeSqlValue(mstr_curAddKey);

        StringBuilder sb = new StringBuilder();
        sb.append("select * from ").append("writelist").append(
                " where (( maintype like '%");
        sb.append(strMainKey).append("%' ");

        // The emptiness check uses the raw key; the escaped copy is what goes into the SQL text.
        if(mstr_curAddKey != null && mstr_curAddKey.length() > 0)
        {
            sb.append(" and maintype like '%");
            sb.append(strAddKey).append("%' )");
            sb.append(" or ( name like '%").append(strMainKey).append("%' and name like '%");
            sb.append(strAddKey).append("%' ))");
        }
        else
        {
            sb.append(")");
            sb.append(" or ( name like '%").append(strMainKey).append("%' ))");
        }

        sb.append(" and ").append(" ( wordnum > ").append(mstr_minNum).append(" and wordnum < ").append(mstr_maxNum).append(" )");
        sb.append(creatOrderBySql());

        return sb.toString();
    }

    /**
     * Switches the title to the searching text, then queries off the UI thread. SEARCH_LOCAL_OK is
     * sent even when doMainFilter returns early, so the list and title are always refreshed.
     */
    private void procMainFilter()
    {
        startSearchLocal();

        Thread thd = new Thread()
        {
            @Override public void run()
            {
                doMainFilter();

                if (mh_Handler != null)
                {
                    mh_Handler.sendEmptyMessage(
                            SEARCH_LOCAL_OK);
                }
            }
        };

        thd.start();
    }

    /**
     * Runs on the worker thread. It returns without touching the cache if CacheInfoMgr has no
     * database or the database file is missing, so the last cache contents stay in place.
     */
    private void doMainFilter()
    {
        if(CacheInfoMgr.Instance().getDatabase() == null)
        {
            return;
        }

        String strMainSql = createMainSQL();

        String strDatabaseFile = CacheInfoMgr.Instance().getDBFileName();
        strDatabaseFile = CacheInfoMgr.Instance().getSystemDBFilePath(this, strDatabaseFile);
        if (! CacheInfoMgr.Instance().isFileExist(strDatabaseFile))
        {
            return;
        }

        try
        {
            // Opens a separate connection to the database file and closes the cursor and then the
            // connection once the rows are copied, so no Cursor outlives this call.
            SQLiteDatabase sqliteDatabase = SQLiteDatabase.openDatabase(strDatabaseFile, null,
                SQLiteDatabase.OPEN_READWRITE);
            if(sqliteDatabase != null)
            {
                Cursor cursor = sqliteDatabase.rawQuery(strMainSql, null);
                if (cursor != null)
                {
                    loadDataByCursor(cursor, mlst_CachData);
                    cursor.close();
                }
                sqliteDatabase.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    private void loadDataByCursor(Cursor cursor, ArrayList<Map<String, String>> arrContainer)
    {
        if(null == cursor || arrContainer == null)
        {
            return;
        }

        // Cleared first, so every query replaces the previous result instead of adding to it.
        arrContainer.clear();
        String strData;
        Map<String, String> contentMap;
        boolean nMoveToNext = cursor.moveToFirst();
        while (nMoveToNext)
        {
            contentMap = new HashMap<String, String>();

            // Each column is stored under two keys: title/name, grade/maintype and
            // filelink/subtype. The adapter reads title, grade, filelink and wordnum, while
            // showWriteList matches on name, maintype and subtype.
            strData = cursor.getString(cursor.getColumnIndex("name"));
            contentMap.put("title", strData);
            contentMap.put("name", strData);
            strData = cursor
                .getString(cursor.getColumnIndex("maintype"));
            contentMap.put("grade", strData);
            contentMap.put("maintype", strData);
            strData = cursor.getString(cursor.getColumnIndex("subtype"));
            contentMap.put("filelink", strData);
            contentMap.put("subtype", strData);

            int wordnum = cursor.getInt(cursor.getColumnIndex("wordnum"));
            // Stored with a display prefix, so wordnum 650 becomes "字数：650"; rows parsed from
            // downloads keep the raw value instead.
            contentMap.put("wordnum", "字数："+wordnum);
            arrContainer.add(contentMap);

            nMoveToNext = cursor.moveToNext();
        }
    }


    ///////////////////////////////////// 常规Activity函数 //////////////////////////////////////
    @Override protected void onDestroy()
    {
        if(mlst_LoadData != null)
        {
            mlst_LoadData.clear();
        }
        // Clears the list and position shared with ContentCycleHelp when this screen goes away.
        ContentCycleHelp.Instance().setWriteListData(null);
        ContentCycleHelp.Instance().setCurWriteIndex(-1);
        // From here on, WriteListHandler discards any message still in flight.
        mb_isActivityRun = false;

        super.onDestroy();
    }

    @Override public void onClick(View view)
    {
        int id = view.getId();
        if (id == R.id.btn_back){
            WriteListActivity.this.finish();

        }else if (id == R.id.rbtn_key1 || id == R.id.rbtn_key2
            || id == R.id.rbtn_key3){
            // Any filter button click re-sorts the cached rows; the database is not queried again.
            showWriteList();

        }
    }

    /**
     * Shows the spinner and loading text; endLoad undoes both and hides the tip text for good.
     */
    private void startLoad()
    {
        if (vpswipe_layout != null)
        {
            vpswipe_layout.setRefreshing(true);
        }

        if(tv_tipinfo != null)
        {
            tv_tipinfo.setText("拼命加载中...");
        }
    }

    private void endLoad()
    {
        if (vpswipe_layout != null)
        {
            vpswipe_layout.setRefreshing(false);
        }

        if(tv_tipinfo != null)
        {
            tv_tipinfo.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches only while no download has succeeded; a failed download leaves the flag false, so
     * the next pull tries again.
     */
    private void procRefreshNewList()
    {
        startLoad();

        if (! mb_haveLoadNewList)
        {
            doRefreshNewList();
        }
        else
        {
            endLoad();
        }
    }

    private void doRefreshNewList()
    {
        String strLinkUrl = this.getResources().getString(R.string.get_writelist_new_asp);
        // For keys A and B, this appends "?key1=A&key2=B" to the URL from resources.
        strLinkUrl += "?key1="  + mstr_curMainSearchKey;
        strLinkUrl += "&key2="  + mstr_curAddKey;

        DownLoad_Link_Html_Msg(strLinkUrl, WRITE_LOAD_OK, WRITE_LOAD_NOK);
    }

    /**
     * Performs a blocking GET on a new thread with a fresh OkHttp client. On success it posts
     * htmlLoadOk with the trimmed body text as msg.obj. An unsuccessful HTTP status or an
     * IOException posts htmlLoadNok with no obj.
     */
    private void DownLoad_Link_Html_Msg(final String strUrl, final int htmlLoadOk,
        final int htmlLoadNok)
    {
        Thread loadThread = new Thread()
        {
            @Override public void run()
            {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                // The connection and each read may take up to 15 seconds before an IOException
                // ends the attempt.
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);

                OkHttpClient client = builder.build();
                final Request request = new Request.Builder().get().url(strUrl).build();

                Call call = client.newCall(request);
                String strHtml;
                try
                {
                    Response response = call.execute();
                    if (response.isSuccessful())
                    {
                        // The body is read fully into memory on this worker thread; only the
                        // string crosses to the UI thread.
                        strHtml = response.body().string().trim();
                        if (mh_Handler != null)
                        {
                            Message msg = mh_Handler.obtainMessage();
                            msg.what = htmlLoadOk;
                            msg.obj = strHtml;
                            mh_Handler.sendMessage(msg);
                        }
                    }
                    else
                    {
                        if (mh_Handler != null)
                        {
                            mh_Handler.sendEmptyMessage(htmlLoadNok);
                        }
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    if (mh_Handler != null)
                    {
                        mh_Handler.sendEmptyMessage(htmlLoadNok);
                    }
                }
            }
        };

        loadThread.start();
    }

    ////////////////////////////////// WriteListHandler /////////////////////////////////////
    private static class WriteListHandler extends Handler
    {
        /**
         * Held weakly so that queued messages do not keep a finished activity in memory.
         */
        private final WeakReference<WriteListActivity> mActivity;

        public WriteListHandler(WriteListActivity activity)
        {
            mActivity = new WeakReference<WriteListActivity>(activity);
        }

        @Override public void handleMessage(Message msg)
        {
            WriteListActivity activity = mActivity.get();
            if(null == activity)
            {
                return;
            }

            // Results that arrive after onDestroy are dropped, so views that are no longer in use
            // are not updated.
            if (! activity.mb_isActivityRun)
            {
                return;
            }

            int nMsgType = msg.what;
            switch (nMsgType)
            {
                case SEARCH_LOCAL_OK:
                    activity.showWriteList();
                    break;

                case WRITE_LOAD_OK:
                    // The flag is set before the rows are shown, so a pull made after this point
                    // skips the network.
                    activity.mb_haveLoadNewList = true;
                    activity.showNewWriteList((String) msg.obj);
                    activity.endLoad();
                    break;

                // Failure messages carry no obj here, so the toast shows the fixed prefix followed
                // by the string conversion of null.
                case WRITE_LOAD_NOK:
                    String strDataInfo = "刷新失败：" + (String) msg.obj;
                    Toast.makeText(activity, strDataInfo, Toast.LENGTH_SHORT).show();
                    activity.endLoad();
                    break;
            }
        }
    }
}
