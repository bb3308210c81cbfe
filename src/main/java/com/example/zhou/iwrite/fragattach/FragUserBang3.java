/*
 * Shows a ranked list of users fetched over HTTP, with the user type fixed to USER_TYPE_ZAN and a
 * radio group choosing between two sources. load_htmlContent either fetches a prebuilt daily HTML
 * page (the "all" filter) or a list endpoint. If the daily page fails, create_htmlContent asks the
 * server to build it, and on completion reload_Data pages through a list endpoint. Worker threads
 * post their results to FragTalkHandler on the main thread. The handler parses the text into maps
 * in the list shared with BangUserAdapter and stops the refresh spinner. Scrolling to the bottom
 * fetches further pages while the response's endtag allows.
 */
package com.example.zhou.iwrite.fragattach;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.zhou.iwrite.BangUserAdapter;
import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.TopUserInfoActivity;
import com.example.zhou.iwrite.VpSwipeRefreshLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FragUserBang3 extends Fragment {
    /**
     * Set false in onDestroyView so that results arriving after the view is gone are dropped by
     * the handler.
     */
    private boolean mb_isActivityRun;
    private VpSwipeRefreshLayout swipe_layout;
    private ListView lv_top_list;
    private BangUserAdapter userListAdapter;
    /**
     * The same list instance is handed to the adapter in init_UI and is only cleared and appended
     * in place, so notifyDataSetChanged is enough to refresh the view.
     */
    private ArrayList<HashMap<String, String>> userListData;
    private RadioGroup lay_filter;

    private Handler mh_Handler;
    /**
     * Whether more pages exist, taken from the last response's endtag; scroll paging is allowed
     * only while it is true.
     */
    private boolean mb_LoadResume = true;
    /**
     * One-based page number sent as page= by load_Data; every fresh load resets it to 1 and each
     * scroll-to-bottom increments it.
     */
    private int mi_loadpage;
    /**
     * Appended both to query strings and to the daily file name, so with USER_TYPE_ZAN (7) the
     * file is "BD" + date + "7.html".
     */
    private int mi_userType;
    private int mi_filterType;

    /**
     * ALL reads the generated daily HTML page; MM queries the list endpoint directly.
     */
    static final int	FILTER_TYPE_ALL	= 0x01;
    static final int	FILTER_TYPE_MM		= 0x00;

    /**
     * Every message code below must be distinct because one handler switches on all of them; MSG_*
     * come from DownLoad_Link_String, HTML_* from DownLoad_Link_Html_Msg.
     */
    static final int	MSG_LOAD_OK	= 0x1111;
    static final int	MSG_LOAD_NOK	= 0x0102;
    /**
     * Separator that ends each user record in a response body.
     */
    static final String USER_FLIT_KEY = "<br>";

    private static final int HTML_LOAD_OK   = 0x065a;
    private static final int HTML_LOAD_NOK  = 0x065c;
    private static final int HTML_LOADMM_OK = 0x0e66;
    private static final int HTML_LOADMM_NOK= 0x0e67;
    /**
     * Used for both success and failure of the generation request, so a reload follows either way.
     */
    private static final int HTML_CREATE_OVER = 0x0a42;

    static final int	USER_TYPE_SCORE		= 0x01;
    static final int	USER_TYPE_ASKNUM	= 0x02;
    static final int	USER_TYPE_ANSWERNUM	= 0x03;
    static final int	USER_TYPE_NEW		= 0x04;
    static final int	USER_TYPE_GOOD		= 0x05;
    static final int	USER_TYPE_COIN		= 0x06;
    static final int	USER_TYPE_ZAN		= 0x07;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bang, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mi_userType = USER_TYPE_ZAN;
        // With MM as the default, the first load goes to the list endpoint rather than the daily
        // page.
        mi_filterType = FILTER_TYPE_MM;
        mi_loadpage = 1;
        mb_LoadResume = true;
        mb_isActivityRun = true;
        // The handler must exist and init_UI must create userListData before load_htmlContent
        // starts a thread, because that thread posts to mh_Handler and the reply writes into the
        // list.
        mh_Handler = new FragTalkHandler(this);
        init_UI(view);
        load_htmlContent();
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so any message still queued is ignored rather than touching a
        // destroyed view.
        mb_isActivityRun = false;
        super.onDestroyView();
    }

    /**
     * Static with a weak reference so that pending messages do not keep the fragment alive.
     */
    private static class FragTalkHandler extends Handler {
        private final WeakReference<FragUserBang3> mActivity;
        public FragTalkHandler(FragUserBang3 activity) {
            mActivity = new WeakReference<>(activity);
        }
        public void handleMessage(Message msg) {
            FragUserBang3 activity = mActivity.get();
            if (activity == null || !activity.mb_isActivityRun) {
                return;
            }
            String loadStr;

            switch (msg.what) {
                case MSG_LOAD_NOK:
                    Toast.makeText(activity.getActivity(), "用户信息读取失败!", Toast.LENGTH_SHORT).show();
                    activity.endLoad();
                    break;
                case MSG_LOAD_OK:
                    loadStr = (String)msg.obj;
                    // Page 1 replaces the list; later pages from scrolling are appended.
                    if (activity.mi_loadpage == 1) {
                        activity.userListData.clear();
                    }
                    activity.showDataList(loadStr);
                    activity.endLoad();
                    break;
                case HTML_LOAD_OK:		// Html 加载成功
                    loadStr = (String)msg.obj;
                    // A daily-page load always holds the whole list, so it replaces what is shown.
                    activity.userListData.clear();
                    activity.showDataList(loadStr);
                    activity.endLoad();
                    break;
                case HTML_LOAD_NOK:		// Html 加载失败
                    // The daily page could not be fetched, so the server is asked to generate it.
                    // The spinner keeps running until the generation reply leads to reload_Data
                    // and its result ends the load.
                    activity.create_htmlContent();
                    break;
                case HTML_LOADMM_OK:		// Html 加载成功
                    loadStr = (String)msg.obj;
                    activity.userListData.clear();
                    activity.showDataList(loadStr);
                    activity.endLoad();
                    break;
                case HTML_LOADMM_NOK:		// Html 加载失败
                    Toast.makeText(activity.getActivity(), "榜单数据加载失败！", Toast.LENGTH_SHORT).show();
                    activity.endLoad();
                    break;
                case HTML_CREATE_OVER:		// Html 生成请求结束
                    // After generation the data comes from the paged list endpoint, not from a
                    // second fetch of the HTML page.
                    activity.reload_Data();
                    break;
            }
        }
    }

    /**
     * Splits the body on USER_FLIT_KEY into records and reads named values from each. For
     * "A<br>B<br>" it adds two maps, while text after the last separator is not added. An empty
     * body returns before mb_LoadResume is updated.
     */
    private void showDataList(String loadStr) {
        if (loadStr == null || loadStr.length() <= 0)
            return ;

        String endTag = CacheInfoMgr.getValueByKey(loadStr, "endtag");
        // endtag is read from the whole body, not from one record.
        if (endTag.equals("1")) {           // 最后一页
            mb_LoadResume = false;
        } else {
            mb_LoadResume = true;
        }
        int idx = loadStr.indexOf(USER_FLIT_KEY);
        // Each pass cuts off one record and looks for the next separator in the remainder.
        while (idx >= 0 && loadStr.length() > 0) {
            String talkInfo = loadStr.substring(0, idx);
            loadStr = loadStr.substring(idx+USER_FLIT_KEY.length());
            idx = loadStr.indexOf(USER_FLIT_KEY);

            HashMap<String, String> map = new HashMap<>();
            map.put("username", CacheInfoMgr.getValueByKey(talkInfo, "username"));
            map.put("userid", CacheInfoMgr.getValueByKey(talkInfo, "userid"));
            map.put("newdays", CacheInfoMgr.getValueByKey(talkInfo, "newdays"));
            map.put("coin", CacheInfoMgr.getValueByKey(talkInfo, "coin"));
            map.put("zannum", CacheInfoMgr.getValueByKey(talkInfo, "zannum"));
            map.put("grade", CacheInfoMgr.getValueByKey(talkInfo, "grade"));
            map.put("gooduser", CacheInfoMgr.getValueByKey(talkInfo, "gooduser"));
            map.put("imgurl", CacheInfoMgr.getValueByKey(talkInfo, "imgurl"));

            userListData.add(map);
        }
        if (lv_top_list != null) {
            userListAdapter.notifyDataSetChanged();
        }
    }

    private void init_UI(View v) {
        swipe_layout = v.findViewById(R.id.vpswipe_layout);
        lv_top_list = v.findViewById(R.id.lv_top_list);
        lay_filter = v.findViewById(R.id.lay_filter);

        // Switching filter reloads from page 1 using the newly chosen source.
        lay_filter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbtn_key1:
                        mi_filterType = FILTER_TYPE_MM;
                        load_htmlContent();
                        break;
                    case R.id.rbtn_key2:
                        mi_filterType = FILTER_TYPE_ALL;
                        load_htmlContent();
                        break;
                }
            }
        });

        // Pull-to-refresh repeats the current filter's first load rather than the paged load.
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                 load_htmlContent();
            }
        });
        userListData = new ArrayList<HashMap<String, String>>();
        userListAdapter = new BangUserAdapter(getActivity(), userListData);
        lv_top_list.setAdapter(userListAdapter);
        lv_top_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a position that no longer exists after the list has been cleared
                // by a reload.
                if (userListData != null && position < userListData.size() && position >= 0) {
                    HashMap<String, String> item = userListData.get(position);
                    showUserInfoActivity(item);
                }
            }
        });
        lv_top_list.setOnScrollListener(new TalkScrollLister());
    }

    private void showUserInfoActivity(HashMap<String, String> item) {
        if (item == null)
            return ;
        // A list row carries only some of the profile fields, so the counts are passed as "0". The
        // bundle is nested in the intent under the key "userid".
        Bundle extras = new Bundle();
        extras.putString("userid", item.get("userid"));
        extras.putString("username", item.get("username"));
        extras.putString("score", "0");
        extras.putString("asknum", "0");
        extras.putString("grade", item.get("grade"));
        extras.putString("answernum", "0");
        extras.putString("connum", "0");
        extras.putString("fansnum", "0");
        extras.putString("imgurl", item.get("imgurl"));
        extras.putString("fabiaonum", "0");
        Intent intent = new Intent(getActivity(), TopUserInfoActivity.class);
        intent.putExtra("userid", extras);
        getActivity().startActivity(intent);
    }

    private void load_htmlContent() {
        // Builds the daily page URL: a fixed file name for good users, otherwise "BD" + yyyy-MM-dd
        // in the device's default time zone + user type + ".html".
        if (mi_filterType == FILTER_TYPE_ALL) {		// 加载已生成的当日榜单Html
            startLoad();
            mi_loadpage = 1;
            StringBuilder sUrl = new StringBuilder(getResources().getString(R.string.talk_address));
            if (mi_userType == USER_TYPE_GOOD) {
                sUrl.append("bangdan/");
                sUrl.append(getResources().getString(R.string.good_user_list_html));
            } else {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                Date curDate = new Date(System.currentTimeMillis());
                String sdate = formatter.format(curDate);
                sUrl.append("bangdan/");
                sUrl.append("BD").append(sdate).append(mi_userType).append(".html");
            }
            DownLoad_Link_Html_Msg(sUrl.toString(), HTML_LOAD_OK, HTML_LOAD_NOK);
        } else {
            // The list endpoint returns the whole ranking for the user type in one response, which
            // the handler uses to replace the list.
            startLoad();
            mi_loadpage = 1;
            StringBuilder sUrl = new StringBuilder(getResources().getString(R.string.get_usermmlist_asp));
            sUrl.append("?").append("usertype=").append(mi_userType);
            DownLoad_Link_Html_Msg(sUrl.toString(), HTML_LOADMM_OK, HTML_LOADMM_NOK);
        }
    }

    /**
     * Asks the server to create the page that load_htmlContent could not fetch; the reply body is
     * not used, only the completion message.
     */
    private void create_htmlContent() {
        if (mi_userType == USER_TYPE_GOOD) {
            DownLoad_Link_Html_Msg(getResources().getString(R.string.create_gooduser_asp), HTML_CREATE_OVER, HTML_CREATE_OVER);
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date curDate = new Date(System.currentTimeMillis());
            String sdate = formatter.format(curDate);
            StringBuilder sUrl = new StringBuilder(getResources().getString(R.string.create_top_userlist_asp));
            sUrl.append("?").append("filename=").append("BD").append(sdate).append(mi_userType).append(".html");
            sUrl.append("&").append("usertype=").append(mi_userType);
            DownLoad_Link_Html_Msg(sUrl.toString(), HTML_CREATE_OVER, HTML_CREATE_OVER);
        }
    }

    private void startLoad() {
        if (swipe_layout != null) {
            swipe_layout.setRefreshing(true);
        }
    }
    /**
     * Starts paging again from page 1 with an empty list, then fetches the first page.
     */
    private void reload_Data() {
        mi_loadpage = 1;
        userListData.clear();
        load_Data();
    }
    private void load_Data() {
        startLoad();
        // Only the non-good-user URL carries a page number.
        if (mi_userType == USER_TYPE_GOOD) {
            DownLoad_Link_String(getResources().getString(R.string.get_gooduserlist_asp));
        } else {
            StringBuilder sUrl = new StringBuilder(getResources().getString(R.string.get_top_userlist_asp));
            sUrl.append("?").append("page="    ).append(mi_loadpage);
            sUrl.append("&").append("usertype=").append(mi_userType);
            DownLoad_Link_String(sUrl.toString());
        }
    }
    private void endLoad() {
        if (swipe_layout != null) {
            swipe_layout.setRefreshing(false);
        }
    }

    private class TalkScrollLister implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Loads the next page only when scrolling has stopped, the last row is visible, more
            // pages remain and no load is running; the spinner state serves as the busy flag. With
            // 20 rows, a last visible position of 19 gives 19 + 1 == 20, which triggers.
            if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && lv_top_list.getCount() > 0
                    && lv_top_list.getLastVisiblePosition() +1 == lv_top_list.getCount()
                    && mb_LoadResume
                    && !(swipe_layout != null && swipe_layout.isRefreshing())){
                // Incremented before load_Data so the request asks for the next page. Paging
                // always goes through load_Data, whichever source filled page 1.
                mi_loadpage ++;
                load_Data();
            }
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }

    /**
     * Runs one blocking GET on a new thread with a new client and 15-second connect and read
     * timeouts. It posts succMsg with the trimmed body on a 2xx reply, or failMsg on any other
     * status or an IOException. The caller chooses both codes so the handler knows which step
     * finished.
     */
    private void DownLoad_Link_Html_Msg(final String strUrl, final int succMsg, final int failMsg){
        new Thread(){
            public void run(){
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                clientBuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = clientBuilder.build();

                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.get();
                requestBuilder.url(strUrl);
                Request request = requestBuilder.build();

                Call call = client.newCall(request);
                try {
                    // execute blocks, which is why the request runs off the main thread.
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        String resultString = body.string().trim();
                        if (mh_Handler != null) {
                            Message msg = mh_Handler.obtainMessage();
                            msg.what = succMsg;
                            msg.obj = resultString;
                            mh_Handler.sendMessage(msg);
                        }
                    } else {
                        if (mh_Handler != null) {
                            mh_Handler.sendEmptyMessage(failMsg);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mh_Handler != null) {
                        mh_Handler.sendEmptyMessage(failMsg);
                    }
                }
            }
        }.start();
    }
    /**
     * Same request flow as DownLoad_Link_Html_Msg, but it always reports MSG_LOAD_OK or
     * MSG_LOAD_NOK, so results land in the paged branch of the handler.
     */
    private void DownLoad_Link_String(final String strUrl){
        new Thread(){
            public void run(){
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                clientBuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = clientBuilder.build();

                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.get();
                requestBuilder.url(strUrl);
                Request request = requestBuilder.build();

                Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        String resultString = body.string().trim();
                        if (mh_Handler != null) {
                            Message msg = mh_Handler.obtainMessage();
                            msg.what = MSG_LOAD_OK;
                            msg.obj = resultString;
                            mh_Handler.sendMessage(msg);
                        }
                    } else {
                        if (mh_Handler != null) {
                            mh_Handler.sendEmptyMessage(MSG_LOAD_NOK);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mh_Handler != null) {
                        mh_Handler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                }
            }
        }.start();
    }
}
