package com.example.zhou.iwrite.fragattach;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.VpSwipeRefreshLayout;
import com.example.zhou.iwrite.WebViewActivity;
import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.AskAdapter;
import com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite.MyOpenHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fragment that shows one page of help entries fetched over HTTP. For list types 30 and 40 it
 * compares each entry's answer count with a locally stored one and flags entries that have new
 * answers.
 */
public class FragHelpAnswer extends Fragment {
    /**
     * Record terminator in the server response. Text after the last occurrence is never turned
     * into a row.
     */
    static final String HELP_FLIT_KEY = "<br>";
    private static final String TITLE = "TITLE";
    private static final String LINK = "LINK";
    /**
     * Codes for messages the download thread posts to the main-thread handler.
     */
    private static final int MSG_LOAD_OK = 5056;
    private static final int MSG_LOAD_NOK = 5057;

    private ListView lv_pushask_list;
    private VpSwipeRefreshLayout swipe_layout;
    private String mstr_currentURL;
    private int mi_listType;
    private Handler msgHandler;
    private MyOpenHelper mSqlHelper;
    private SQLiteDatabase mStoreImgDB;
    private boolean mb_isActivityRun;

    private ArrayList<HashMap<String, String>> mlst_LoadData;
    private int mi_page;
    private AskAdapter ma_loadAdapter;

    /**
     * Becomes false once a response carries endtag "1". refreshHelpList resets it to true.
     */
    private boolean mb_LoadResume = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_helpaanswer, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This database is written to by procAnswerState and closed in onDestroyView.
        mSqlHelper = new MyOpenHelper(getActivity());
        mStoreImgDB = mSqlHelper.getReadableDatabase();

        // Must be true before any load completes, or the handler discards the result.
        mb_isActivityRun = true;
        // The handler is created before refreshHelpList because the download thread drops its
        // result when msgHandler is null.
        msgHandler = new FragAnswerHandler(this);
        init_UI(view);
        refreshHelpList();
    }


    private void init_UI(View view) {
        swipe_layout = (VpSwipeRefreshLayout) view.findViewById(R.id.vpswipe_layout);

        mi_page = 1;
        // Type 40 makes refreshHelpList use get_answerlist_asp and makes procAnswerState track
        // answer counts.
        mi_listType = 40;
        lv_pushask_list = (ListView) view.findViewById(R.id.lv_pushask_list);
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshHelpList();
            }
        });


        lv_pushask_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (pos >= mlst_LoadData.size()) return;
                // Ignores clicks on positions outside the loaded rows.
                if (mlst_LoadData == null || pos >= mlst_LoadData.size() || pos < 0) return;

                HashMap<String, String> map_item = mlst_LoadData.get(pos);
                if (map_item == null) return;

                // Saving the title is best effort. A failure is only logged and the link still
                // opens.
                try {
                    String str_title = map_item.get("helptitle");
                    CacheInfoMgr.Instance().setPrevSearchKey(str_title);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                String fgd_linkinfo = map_item.get("helplink");
                String string_path = getResources().getString(R.string.help_address) + fgd_linkinfo;

                // 生成Intent
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra(LINK, string_path);
                intent.putExtra(TITLE, getTitleInfo());
                // 启动Activity
                FragHelpAnswer.this.startActivity(intent);
            }
        });


        // Rows are only changed through clear() and add() on this list, followed by
        // notifyDataSetChanged.
        mlst_LoadData = new ArrayList<>();
        ma_loadAdapter = new AskAdapter(getActivity(), mlst_LoadData);
        lv_pushask_list.setAdapter(ma_loadAdapter);
    }

    private String getTitleInfo() {
        return getResources().getString(R.string.ex_help_title);
    }

    /**
     * Appends one row per record. Null or empty input leaves the list untouched, but page 1 has
     * already been cleared by the handler, so it ends up empty.
     */
    private void showNewHelpList(String str_LoadContent) {
        if (str_LoadContent == null) return;
        int li_LoadLenth = str_LoadContent.length();
        if (li_LoadLenth <= 0) return;
        //判断是否为最后一页
        String endtag = CacheInfoMgr.getValueByKey(str_LoadContent, "endtag");
        if (endtag.equals("1")) {
            mb_LoadResume = false;
        }

        int ind_fgd;
        // Consumes the text from the front. "a<br>b<br>c" yields rows "a" and "b", and the
        // trailing "c" is dropped.
        for (ind_fgd = str_LoadContent.indexOf(HELP_FLIT_KEY); ind_fgd >= 0 && (str_LoadContent.length() > 0); ind_fgd = str_LoadContent.indexOf(HELP_FLIT_KEY)) {
            String str_helpLinkInfo = str_LoadContent.substring(0, ind_fgd);
            str_LoadContent = str_LoadContent.substring(ind_fgd + HELP_FLIT_KEY.length());
            HashMap<String, String> map_item = new HashMap<>();
            map_item.put("helptitle", CacheInfoMgr.getValueByKey(str_helpLinkInfo, "helptitle"));
            map_item.put("helpuser", CacheInfoMgr.getValueByKey(str_helpLinkInfo, "helpuser"));
            // The label is prefixed even when score is empty.
            map_item.put("score", "悬赏：" + CacheInfoMgr.getValueByKey(str_helpLinkInfo, "score"));
            map_item.put("helpdate", CacheInfoMgr.getValueByKey(str_helpLinkInfo, "helpdate"));
            map_item.put("helplink", CacheInfoMgr.getValueByKey(str_helpLinkInfo, "helplink"));
            map_item.put("answernum", CacheInfoMgr.getValueByKey(str_helpLinkInfo, "answernum"));
            // The state must be set before the row is added so the adapter sees it on the next
            // refresh.
            procAnswerState(map_item);
            mlst_LoadData.add(map_item);
        }

        if (lv_pushask_list != null) {
            ma_loadAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets "state" to "change" or "nochange", then stores this load's answer count under helplink
     * so the next load compares against it. Other list types get "nochange" with no database
     * access. Once the database is closed, no state is set.
     */
    private void procAnswerState(HashMap<String, String> map_item) {
        if (map_item == null) return;

        if (mi_listType == 30 || mi_listType == 40 ) {
            String str_helplink = map_item.get("helplink");
            String str_answerNum = map_item.get("answernum");

            if (mStoreImgDB != null) {
                boolean mb_existFlag;

                Cursor cursor = mStoreImgDB.query("HelpList", null, "helplink like ? ", new String[]{
                        str_helplink
                }, null, null, null);
                // A true moveToFirst means a stored row matches. setFlagResult reads that first
                // row.
                if (cursor != null && cursor.moveToFirst()) {
                    mb_existFlag = cursor.moveToFirst();
                    setFlagResult(map_item, cursor, str_answerNum);
                    cursor.close();
                } else {
                    map_item.put("state", "nochange");
                    mb_existFlag = false;
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                ContentValues values = new ContentValues();
                // The cursor is already closed here; only the reference is tested.
                if (cursor != null && mb_existFlag) {
                    values.put("answernum", str_answerNum);
                    mStoreImgDB.update("HelpList", values, "helplink like ? ", new String[]{
                            str_helplink
                    });
                } else {
                    values.put("helplink", str_helplink);
                    values.put("answernum", str_answerNum);
                    mStoreImgDB.insert("HelpList", null, values);
                }
            }
        } else {
            map_item.put("state", "nochange");
        }
    }

    // 回答数比本地记录多时标记为有变化
    private void setFlagResult(HashMap<String, String> map_item, Cursor cursor, String str_answerNum) {
        int li_findNum;
        String old_answernum = cursor.getString(cursor.getColumnIndex("answernum"));
        li_findNum = CacheInfoMgr.isNumeric(str_answerNum) ? Integer.parseInt(str_answerNum) : 0;
        int li_num = CacheInfoMgr.isNumeric(old_answernum) ? Integer.parseInt(old_answernum) : 0;
        if (li_findNum > li_num) {
            map_item.put("state", "change");
        } else {
            map_item.put("state", "nochange");
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared first so that replies still queued from the download thread are ignored.
        mb_isActivityRun = false;
        if (mStoreImgDB != null) {
            mStoreImgDB.close();
            mStoreImgDB = null;
        }
        super.onDestroyView();
    }

    /**
     * Example URL: base + "?username=u1&netname=a+b&page=1" when the net name is "a b".
     */
    private void load_Content() {
        startLoad();
        String str_config_file = getResources().getString(R.string.config_file);
        SharedPreferences setPreferences = getActivity().getSharedPreferences(str_config_file, 0);
        getResources().getString(R.string.user_key);
        String currentUserID = getCurrentUserID();
        String idevalValue = setPreferences.getString(getResources().getString(R.string.net_name), "");
        String str_usernameNet;
        try {
            str_usernameNet = URLEncoder.encode(idevalValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        String currentURL = mstr_currentURL + "?username=" + currentUserID + "&netname=" + str_usernameNet
                + "&page=" + mi_page;
        DownLoad_Link_String(currentURL);
    }

    private void startLoad() {
        if (swipe_layout != null) {
            swipe_layout.setRefreshing(true);
        }
    }

    private void endLoad() {
        if (swipe_layout != null) {
            swipe_layout.setRefreshing(false);
        }
    }

    /**
     * Creates and stores an id the first time, so later requests send the same username.
     */
    private String getCurrentUserID() {
        String str_config_file = getResources().getString(R.string.config_file);
        String str_key = getResources().getString(R.string.user_key);
        SharedPreferences setPreferences = getActivity().getSharedPreferences(str_config_file, 0);
        String currentUserID = setPreferences.getString(str_key, "");
        if (currentUserID.length() <= 0) {
            currentUserID = CacheInfoMgr.createUserId();
            SharedPreferences.Editor editor = setPreferences.edit();
            editor.putString(str_key, currentUserID);
            editor.apply();
        }
        return currentUserID;
    }

    /**
     * Always restarts from page 1. Type 20 and unknown types use get_helplsit_asp.
     */
    public void refreshHelpList() {
        mstr_currentURL = getResources().getString(R.string.get_helplsit_asp);
        switch (mi_listType) {
            case 30:
                mstr_currentURL = getResources().getString(R.string.get_selfhelplist_asp);
                break;
            case 40:
                mstr_currentURL = getResources().getString(R.string.get_answerlist_asp);
                break;
            case 20:
            default:
                mstr_currentURL = getResources().getString(R.string.get_helplsit_asp);
                break;
        }

        mi_page = 1;
        mb_LoadResume = true;
        load_Content();
    }


    /**
     * One new thread per call, with 20 s connect and 20 s read timeouts. The UI is only touched
     * when msgHandler delivers the result on the main thread.
     */
    private void DownLoad_Link_String(String str_url) {
        final String finalStr_url = str_url;
        new Thread() { //子线程
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(20, TimeUnit.SECONDS);
                builder.readTimeout(20, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                Request request = new Request.Builder()
                        .get()
                        .url(finalStr_url)
                        .build();
                Call call = client.newCall(request);  //创建新的请求
                try {
                    Response execute = call.execute();
                    if (execute.isSuccessful()) {
                        // Trimmed before parsing so surrounding whitespace does not end up in the
                        // first record.
                        String string = execute.body().string().trim();
                        if (msgHandler != null) {
                            Message message = msgHandler.obtainMessage();
                            message.what = MSG_LOAD_OK;
                            message.obj = string;
                            msgHandler.sendMessage(message);
                        }
                    } else {
                        if (msgHandler != null) {
                            msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (msgHandler != null) {
                        msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                }
            }
        }.start();
    }

    /**
     * Holds the fragment weakly so a pending message does not keep it alive, and skips messages
     * once the view is destroyed.
     */
    private static class FragAnswerHandler extends Handler {
        private final WeakReference<FragHelpAnswer> mActivity;

        public FragAnswerHandler(FragHelpAnswer activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FragHelpAnswer activity = mActivity.get();
            if (activity == null || !activity.mb_isActivityRun) return;
            switch (msg.what) {
                case MSG_LOAD_OK:
                    String obj = (String) msg.obj;
                    // Page 1 replaces the rows and later pages append. mi_page is only ever set to
                    // 1, so every success replaces them.
                    if (activity.mi_page == 1) {
                        activity.mlst_LoadData.clear();
                    }
                    activity.showNewHelpList(obj);
                    activity.endLoad();
                    break;
                case MSG_LOAD_NOK:
                    // On failure the rows already shown stay.
                    activity.endLoad();
                    Toast.makeText(activity.getActivity(), "数据读取失败！", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }


}
