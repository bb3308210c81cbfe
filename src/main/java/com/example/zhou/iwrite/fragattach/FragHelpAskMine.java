/*
 * Shows a pull-to-refresh list of help requests fetched from a server, and opens a tapped one in
 * WebViewActivity. refreshHelpList picks the list URL from mi_listType. load_Content adds the user
 * id, the URL-encoded net name and the page, and DownLoad_Link_String fetches the result on a
 * background thread. The reply comes back through FragAskMineHandler on the main thread, which
 * clears the list on page 1 and passes the text to showNewHelpList to parse into rows. Each row's
 * answer count is checked against the count saved in the local HelpList table to mark it changed
 * or not, and the saved count is then overwritten.
 */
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

import androidx.annotation.NonNull;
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

public class FragHelpAskMine extends Fragment {
    /**
     * True between onViewCreated and onDestroyView; the handler drops any message that arrives
     * while it is false, so a reply that lands after the view is gone does nothing.
     */
    private boolean mb_isActivityRun;
    private Handler msgHandler;
    /**
     * mi_page is the page sent to the server and is reset to 1 on each refresh; mi_listType
     * selects the list URL and also whether procAnswerState tracks answer counts (30 and 40 only).
     */
    private int mi_page , mi_listType;
    private static final int MSG_LOAD_OK = 5053;
    private static final int MSG_LOAD_NOK = 5054;
    private String mstr_currentURL;
    private ArrayList<HashMap<String, String>> mlst_LoadData;
    private MyOpenHelper mSqlHelper;
    private SQLiteDatabase mStoreImgDB;
    private AskAdapter ma_loadAdapter;
    /**
     * Set to false once a reply carries an endtag of 1.
     */
    private boolean mb_LoadResume = true;
    private ListView lv_pushask_list;
    private VpSwipeRefreshLayout swipe_layout;
    private static final String LINK ="LINK";
    private static final String TITLE ="TITLE";
    /**
     * Separator between items in the server reply text.
     */
    static final String HELP_FLIT_KEY = "<br>";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 初始化View
        View v = inflater.inflate(R.layout.fragment_helpmine, null);
        return v;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The database must be open before refreshHelpList runs, because parsing the reply reads
        // and writes HelpList through mStoreImgDB.
        mSqlHelper = new MyOpenHelper(getActivity());
        mStoreImgDB = mSqlHelper.getReadableDatabase();
        mb_isActivityRun = true;
        // Created on the main thread, so the handler runs its messages on the main looper; the
        // download thread posts here instead of touching views itself.
        msgHandler = new FragAskMineHandler(this);
        init_UI(view);
        refreshHelpList();
    }

    private void init_UI(View view) {
        swipe_layout = view.findViewById(R.id.vpswipe_layout);
        mi_page = 1;
        // 30 makes refreshHelpList request the user's own help list, and it turns on answer-count
        // tracking in procAnswerState.
        mi_listType = 30;
        lv_pushask_list = view.findViewById(R.id.lv_pushask_list);
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshHelpList();
            }
        });
        lv_pushask_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < mlst_LoadData.size() && mlst_LoadData != null) {
                    if (position < mlst_LoadData.size() && position >= 0) {
                        HashMap<String, String> item = mlst_LoadData.get(position);
                        if (item != null) {
                            try {
                                // The tapped title is stored as the previous search key; if this
                                // throws, the error is logged and the page still opens.
                                String title = item.get("helptitle");
                                CacheInfoMgr.Instance().setPrevSearchKey(title);
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            // The row's helplink is appended to the help_address resource to form
                            // the full page URL.
                            String strUrl = getResources().getString(R.string.help_address) + item.get("helplink");
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            intent.putExtra(LINK, strUrl);
                            intent.putExtra(TITLE, getTitleInfo());
                            startActivity(intent);
                        }
                    }
                }
            }
        });
        // 初始化列表数据
        mlst_LoadData = new ArrayList<>();
        ma_loadAdapter = new AskAdapter(getActivity(), mlst_LoadData);
        lv_pushask_list.setAdapter(ma_loadAdapter);
    }

    private String getTitleInfo()
    {
        String info = getResources().getString(R.string.ex_help_title);
        return info;
    }

    private void showNewHelpList(String str_listin) {
        // A null or empty reply adds no rows and does not notify the adapter.
        if (str_listin == null || str_listin.length() <= 0) {
            return;
        }
        // 判断字符串是否结束
        String str_endtag = CacheInfoMgr.getValueByKey(str_listin, "endtag");
        // endtag is read from the whole reply, not from one item; the value 1 marks that no more
        // data follows.
        if (str_endtag.equals("1")) {
            mb_LoadResume = false;
        }
        // Each item is the text before a separator. For a reply "A<br>B<br>C", rows are built from
        // A and B, and the trailing C, with no separator after it, becomes no row.
        int cursor = str_listin.indexOf(HELP_FLIT_KEY);
        while ((cursor >= 0) && str_listin.length() > 0) {
            String strItem = str_listin.substring(0, cursor);
            str_listin = str_listin.substring(cursor + HELP_FLIT_KEY.length());
            cursor = str_listin.indexOf(HELP_FLIT_KEY);
            HashMap<String, String> mapAskItem = new HashMap<String, String>();
            String menu_sign = CacheInfoMgr.getValueByKey(strItem, "helptitle");
            mapAskItem.put("helptitle", menu_sign);
            String part_item = CacheInfoMgr.getValueByKey(strItem, "helpuser");
            mapAskItem.put("helpuser", part_item);
            // The score is stored with the 悬赏： prefix already added, so the map holds display text
            // rather than a bare number.
            String score = "悬赏：" + CacheInfoMgr.getValueByKey(strItem, "score");
            mapAskItem.put("score", score);
            String author_txt = CacheInfoMgr.getValueByKey(strItem, "helpdate");
            mapAskItem.put("helpdate", author_txt);
            String helplink_txt = CacheInfoMgr.getValueByKey(strItem, "helplink");
            mapAskItem.put("helplink", helplink_txt);
            String answernum = CacheInfoMgr.getValueByKey(strItem, "answernum");
            mapAskItem.put("answernum", answernum);
            procAnswerState(mapAskItem);            // 判断且处理更新状态
            // Rows are appended, so earlier rows stay unless the handler cleared the list for page
            // 1.
            mlst_LoadData.add(mapAskItem);
        }
        if (lv_pushask_list != null) {
            ma_loadAdapter.notifyDataSetChanged();
        }
    }

    // 根据回答数差判断是否有更新
    private void procAnswerState(HashMap<String, String> in_map) {
        if (in_map == null)
            return;
        // 只在自己的求助列表和回答列表中处理
        if (mi_listType != 30 && mi_listType != 40 ) {
            // Other list types always get nochange and never read or write the table.
            in_map.put("state", "nochange");
            return;
        }
        String helplink_txt = in_map.get("helplink");
        String answernum = in_map.get("answernum");
        if (mStoreImgDB != null) {
            // Looks up the row saved for this link by an earlier load.
            Cursor cursor = mStoreImgDB.query("HelpList", null, "helplink like ? ", new String[] { helplink_txt }, null, null, null);
            boolean b_value = false;
            if (cursor != null && cursor.moveToFirst()) {
                b_value = true;
                cursor.moveToFirst();
                String stored_num = cursor.getString(cursor.getColumnIndex("answernum"));
                // old_num is taken from the server's count and now_num from the saved count; a
                // non-numeric value counts as 0. Example: server 5 and saved 3 gives change, while
                // server 3 with saved 3 or 5 gives nochange.
                int old_num = 0;
                if (CacheInfoMgr.isNumeric(answernum))
                    old_num = Integer.parseInt(answernum);
                int now_num = 0;
                if (CacheInfoMgr.isNumeric(stored_num))
                    now_num = Integer.parseInt(stored_num);
                if (old_num > now_num)
                    in_map.put("state", "change");
                else
                    in_map.put("state", "nochange");
                cursor.close();
            }
            else{    // 如果本列表没保存
                // With no saved row the link is new on this device, so it is shown as nochange.
                cursor = null;
                in_map.put("state", "nochange");
            }
            // The server's count is stored whatever the state, so a change mark appears only on
            // the first load after the count grows.
            ContentValues values = new ContentValues();
            // b_value is true only when a saved row was found, which chooses update over insert.
            if (cursor != null && b_value) {      // 如果列表已经保存
                values.put("answernum", answernum);
                mStoreImgDB.update("HelpList", values, "helplink like ? ", new String[] { helplink_txt });
            } else {
                values.put("helplink", helplink_txt);
                values.put("answernum", answernum);
                mStoreImgDB.insert("HelpList", null, values);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared before the database closes, so a late reply is ignored by the handler;
        // procAnswerState also skips the table once mStoreImgDB is null.
        mb_isActivityRun = false;
        if (mStoreImgDB != null) {
            mStoreImgDB.close();
            mStoreImgDB = null;
        }
        super.onDestroyView();
    }

    // 这里开始连接服务器，读取文件
    private void load_Content() {
        // The spinner is shown first and is hidden by endLoad when the handler receives either a
        // reply or a failure.
        startLoad();
        String config_file = getResources().getString(R.string.config_file);
        SharedPreferences configSPrf = getActivity().getSharedPreferences(config_file, 0);
        String userKey = getResources().getString(R.string.user_key);
        String user_id = getCurrentUserID();
        String param = getResources().getString(R.string.net_name);
        String net_name = configSPrf.getString(param, "");
        String utf8_param = "";
        try {
            // URLEncoder turns a space into + and each non-ASCII character into %XX bytes of its
            // UTF-8 form.
            utf8_param = URLEncoder.encode(net_name,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        // Example: base URL U, user id abc, net name "a b" and page 1 give
        // U?username=abc&netname=a+b&page=1; the user id is added unencoded.
        String strUrl = mstr_currentURL + "?username=" + user_id
                + "&netname=" + utf8_param
                + "&page=" + mi_page;
        DownLoad_Link_String(strUrl);
    }

    private void startLoad(){
        if (swipe_layout != null)
            swipe_layout.setRefreshing(true);
    }

    private void endLoad()
    {
        if (swipe_layout != null)
            swipe_layout.setRefreshing(false);
    }

    // 系统账号，不存在时创建
    private String getCurrentUserID() {
        String config_file = getResources().getString(R.string.config_file);
        String userKey = getResources().getString(R.string.user_key);
        SharedPreferences configSPrf = getActivity().getSharedPreferences(config_file, 0);
        String user_id = configSPrf.getString(userKey, "");
        // 如果原用户名为零，则创建
        if (user_id.length() <= 0) {
            // The new id is saved, so later calls return the same value; apply writes to disk in
            // the background, but the in-memory value is visible at once.
            user_id = CacheInfoMgr.createUserId();
            SharedPreferences.Editor spEdit = configSPrf.edit();
            spEdit.putString(userKey, user_id);
            spEdit.apply();
        }
        return user_id;
    }

    public void refreshHelpList() {
        // Values other than 30 and 40 fall back to the general help list URL.
        mstr_currentURL = getResources().getString(R.string.get_helplsit_asp);
        switch (mi_listType) {
            case 20:
                mstr_currentURL = getResources().getString(R.string.get_helplsit_asp);
                break;
            case 30:
                mstr_currentURL = getResources().getString(R.string.get_selfhelplist_asp);
                break;
            case 40:
                mstr_currentURL = getResources().getString(R.string.get_answerlist_asp);
                break;
            default:
                mstr_currentURL = getResources().getString(R.string.get_helplsit_asp);
                break;
        }
        // Resetting to page 1 makes the handler clear the old rows before it shows the new reply.
        mi_page = 1;
        mb_LoadResume = true;
        load_Content();
    }

    private void DownLoad_Link_String(String strUrl)
    {
        // Each call starts its own thread and client with 20-second connect and read timeouts;
        // execute blocks that thread, never the main one.
        new Thread() {
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(20, TimeUnit.SECONDS);//设置超时时间
                builder.readTimeout(20, TimeUnit.SECONDS);//设置读取超时时间
                OkHttpClient mOkHttpClient = builder.build();
                final Request request = new Request.Builder()
                        .get()
                        .url(strUrl)
                        .build();
                Call call = mOkHttpClient.newCall(request);
                try {
                    Response response = call.execute();
                    // isSuccessful covers HTTP codes 200 to 299. Any other code, like an
                    // IOException, ends in MSG_LOAD_NOK, which stops the spinner and shows a
                    // toast.
                    if (response.isSuccessful()) {
                        // The body is read whole and trimmed before it is sent as msg.obj.
                        String str_response = response.body().string().trim();
                        if (msgHandler != null) {
                            Message msg = msgHandler.obtainMessage();
                            msg.what = MSG_LOAD_OK;
                            msg.obj = str_response;
                            msgHandler.sendMessage(msg);
                        }
                    }
                    else {
                        if (msgHandler != null)
                            msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (msgHandler != null)
                        msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                }
            }
        }.start();
    }

    /**
     * Static and holding only a weak reference, so a queued message does not keep the fragment
     * alive; the message is ignored if the fragment has been collected or its view destroyed.
     */
    private static class FragAskMineHandler extends Handler {
        private final WeakReference<FragHelpAskMine> mActivity;
        public FragAskMineHandler(FragHelpAskMine fragment) {
            mActivity = new WeakReference<FragHelpAskMine>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            FragHelpAskMine fragment = mActivity.get();
            if (fragment == null || !fragment.mb_isActivityRun)
                return;
            switch (msg.what) {
                case MSG_LOAD_OK:
                    String szSource = (String) msg.obj;
                    // Only page 1 replaces the list; replies for later pages are added after the
                    // existing rows.
                    if(fragment.mi_page == 1)
                        fragment.mlst_LoadData.clear();
                    fragment.showNewHelpList(szSource);
                    fragment.endLoad();
                    break;
                case MSG_LOAD_NOK:
                    fragment.endLoad();
                    Toast.makeText(fragment.getActivity(), "数据读取失败！", Toast.LENGTH_SHORT).show();
                    break;
            }
        }

    }
}
