/*
 * Shows a ranked list of users for one user type, fetched over HTTP on background threads and
 * shown in a ListView on the main thread. Every full load starts from load_htmlContent. In the
 * all-users mode it fetches a dated static page, and if that fails it asks a server script to
 * build the page and then falls back to paged loading. In the list mode it fetches one list from a
 * script. Worker threads report only through message codes sent to FragTalkHandler, which parses
 * the text into userListData and refreshes the adapter, so the list is only changed on the main
 * thread; scrolling to the end fetches the next page, and tapping a row opens a profile screen.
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

public class FragUserBang2 extends Fragment {

    /**
     * Message codes for the one-shot page loads; each load passes its own success and failure pair
     * to DownLoad_Link_Html_Msg, and FragTalkHandler dispatches on them.
     */
    private static final int  HTML_LOAD_OK = 0x065A ;         // 表格数据加载成功
    private static final int  HTML_LOAD_NOK = 0x065C ;        // 表格数据加载失败
    private static final int  HTML_LOADMM_OK = 0x0E66 ;       // 名单数据加载成功
    private static final int  HTML_LOADMM_NOK = 0x0E67 ;      // 名单数据加载失败
    /**
     * Used as both the success and the failure code of the page-building request, so reload_Data
     * runs whatever the outcome.
     */
    private static final int  HTML_CREATE_OVER = 0x0A42 ;     // 远程表格数据创建完成

    /**
     * Separator between user records in the downloaded text; each record is the text before one
     * occurrence of it.
     */
    static final String USER_FLIT_KEY ="<br>";

    /**
     * Codes posted by DownLoad_Link_String for the paged list requests.
     */
    static final int MSG_LOAD_OK = 0x1111;
    static final int MSG_LOAD_NOK = 0x102;

    /**
     * These values are sent to the server as the usertype parameter and appended to the dated page
     * name; only GOOD selects different addresses.
     */
    static final int  USER_TYPE_SCORE = 1 ;     // 积分榜
    static final int  USER_TYPE_ASKNUM = 2 ;     // 提问人数榜
    static final int  USER_TYPE_ANSWERNUM = 3 ;     // 回答人数榜
    static final int  USER_TYPE_NEW = 4 ;     // 新人榜
    static final int  USER_TYPE_GOOD = 5 ;     // 擅长人员
    static final int  USER_TYPE_COIN = 6 ;     // 打赏人员
    static final int  USER_TYPE_ZAN = 7 ;     // 赞扬人员

    /**
     * MM fetches a list from a script and ALL fetches the dated static page; the two radio buttons
     * switch between them.
     */
    static final int FILTER_TYPE_MM = 0;
    static final int FILTER_TYPE_ALL = 1;

    private int       mi_userType;        // 人员类型
    private int       mi_filterType;        // 过滤类型

    /**
     * Page numbers start at 1; reset to 1 on a full reload and raised by one each time the user
     * scrolls to the end.
     */
    private int       mi_loadpage  ;              // 下拉加载的页号

    /**
     * Cleared when a response carries endtag 1, which stops further page requests on scroll.
     */
    private boolean           mb_LoadResume = true ;
    /**
     * Set in onViewCreated and cleared in onDestroyView; FragTalkHandler drops every message while
     * it is false, so late replies don't touch a torn-down view.
     */
    private boolean           mb_isActivityRun ;

    private RadioGroup lay_filter;
    private ListView lv_top_list;
    /**
     * Backing list shared with the adapter; each map holds one user's fields under the keys parsed
     * in showDataList.
     */
    private ArrayList<HashMap<String,String>> userListData ;

    private BangUserAdapter userListAdapter;
    private VpSwipeRefreshLayout swipe_layout;        // 下拉刷新控件
    private Handler mh_Handler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_bang, null);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Defaults are set before init_UI and the first load because both the listeners and the
        // URL builders read them.
        mi_userType = USER_TYPE_COIN ;
        mi_filterType = FILTER_TYPE_MM ;
        mi_loadpage = 1 ;
        mb_LoadResume = true ;                      // 有更多数据需要下载
        mb_isActivityRun = true ;

        // The handler must exist before any download starts, since worker threads post their
        // results to it; it is created here on the main thread, so its messages are handled there.
        mh_Handler = new FragTalkHandler(this);

        // init_UI creates userListData and the adapter that showDataList fills, so it must run
        // before the first reply is handled.
        init_UI(view);

        load_htmlContent(); // 创建网页内容
    }

    @Override
    public void onDestroyView() {
        mb_isActivityRun = false;
        super.onDestroyView();
    }

    private class TalkScrollLister implements ListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // 判断是否滚动到底部
            if (lv_top_list.getLastVisiblePosition() + 1 == lv_top_list.getCount() ) {
                // Load the next page only when more data exists, the list has stopped scrolling,
                // and no load is running; startLoad and endLoad toggle the refreshing state, so
                // this check keeps page requests from overlapping.
                if( mb_LoadResume && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && !swipe_layout.isRefreshing() ) {
                    // The page number is raised before the request so load_Data builds the URL for
                    // the following page.
                    mi_loadpage++;        // 已经浏览到末尾了，下载下一页的数据
                    load_Data();
                }
            }
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }

    /**
     * Appends the parsed records to userListData without clearing it; callers clear first when a
     * response replaces the list. Null or empty input leaves both the list and mb_LoadResume
     * unchanged.
     */
    private void showDataList(String showMsg){
        if( showMsg != null){
            if( showMsg.length()> 0) {
                // The end flag is read from the whole response before it is split into records.
                String endtag = CacheInfoMgr.getValueByKey(showMsg, "endtag");
                if (endtag.equals("1")) {
                    mb_LoadResume = false;
                } else {
                    mb_LoadResume = true;
                }
                int key_pos = showMsg.indexOf(USER_FLIT_KEY);
                // Each pass takes the text before the next separator as one record and cuts it and
                // the separator off showMsg; e.g. "A<br>B<br>" yields records A and B, while
                // "A<br>B" yields only A because text after the last separator is never parsed.
                while (key_pos >= 0 && showMsg.length() > 0) {
                    String user_Msg = showMsg.substring(0, key_pos);
                    showMsg = showMsg.substring(key_pos + USER_FLIT_KEY.length());
                    // 重新搜索USER_FLIT_KEY KEY对应的分隔符的位置
                    key_pos = showMsg.indexOf(USER_FLIT_KEY);

                    // Every record gets all eight keys, each set to whatever getValueByKey returns
                    // for that field.
                    HashMap<String, String> userMap = new HashMap<>();
                    String tmpStr;

                    tmpStr = CacheInfoMgr.getValueByKey(user_Msg, "username");
                    userMap.put("username", tmpStr);                // 用户名
                    tmpStr = CacheInfoMgr.getValueByKey(user_Msg, "userid");
                    userMap.put("userid", tmpStr);                // id值
                    tmpStr = CacheInfoMgr.getValueByKey(user_Msg, "newdays");
                    userMap.put("newdays", tmpStr);                // 新户天数
                    tmpStr = CacheInfoMgr.getValueByKey(user_Msg, "coin");
                    userMap.put("coin", tmpStr);                // 金币数
                    tmpStr = CacheInfoMgr.getValueByKey(user_Msg, "zannum");
                    userMap.put("zannum", tmpStr);                // 赞扬次数
                    tmpStr = CacheInfoMgr.getValueByKey(user_Msg, "grade");
                    userMap.put("grade", tmpStr);                        // 用户等级
                    tmpStr = CacheInfoMgr.getValueByKey(user_Msg, "gooduser");
                    userMap.put("gooduser", tmpStr);                // 擅长领域
                    tmpStr = CacheInfoMgr.getValueByKey(user_Msg, "imgurl");
                    userMap.put("imgurl", tmpStr);                          // 头像地址

                    userListData.add(userMap);
                }

                // The adapter is notified once, after all records are added.
                if( lv_top_list != null) {
                    userListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void init_UI(View view){
        swipe_layout = view.findViewById(R.id.vpswipe_layout);
        lv_top_list = view.findViewById(R.id.lv_top_list);
        lay_filter = view.findViewById(R.id.lay_filter);

        // Changing the filter only records the new mode and restarts from load_htmlContent;
        // checked ids other than the two buttons do nothing.
        lay_filter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.rbtn_key1:
                        // 按名单加载
                        mi_filterType = FILTER_TYPE_MM;
                        load_htmlContent();
                        break;
                    case R.id.rbtn_key2:
                        // 加载全部榜单
                        mi_filterType = FILTER_TYPE_ALL;
                        load_htmlContent();
                        break;
                    default:

                        break;
                }

            }
        });

        // Pull-to-refresh uses the same entry point, so it reloads in the current filter mode.
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 刷新取数据
                load_htmlContent();
            }
        });
        userListData = new ArrayList<>();
        // The adapter gets the same list instance, so later adds and clears show up after
        // notifyDataSetChanged.
        userListAdapter = new BangUserAdapter(getActivity(), userListData);
        lv_top_list.setAdapter(userListAdapter);
        lv_top_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if( userListData != null ){
                    // Only positions inside userListData open a profile.
                    if(position < userListData.size() && position >= 0 ){
                        // 取该项的用户数据
                        HashMap<String, String> key_info = userListData.get(position);
                        showUserInfoActivity(key_info);
                    }
                }
            }
        });

        lv_top_list.setOnScrollListener(new TalkScrollLister());
    }

    /**
     * Only userid, username, grade and imgurl come from the row; the count fields are fixed to
     * "0". The whole bundle travels as one extra under the key userid.
     */
    private void showUserInfoActivity(HashMap<String,String> userMap){
        if (userMap == null)    return ;

        // 构造数据Bundle
        Bundle bundleData = new Bundle();
        bundleData.putString( "userid" ,  userMap.get("userid") );
        bundleData.putString( "username" ,  userMap.get("username") );
        bundleData.putString( "score" ,  "0" );
        bundleData.putString( "asknum" ,  "0" );
        bundleData.putString( "grade" ,  userMap.get("grade")  );
        bundleData.putString( "answernum" ,  "0" );
        bundleData.putString( "connum" ,  "0" );
        bundleData.putString( "fansnum" ,  "0" );
        bundleData.putString("imgurl", userMap.get("imgurl"));
        bundleData.putString( "fabiaonum" ,  "0" );

        // 构造Intent
        Intent userInfoActivity = new Intent(getActivity(), TopUserInfoActivity.class);
        // 把数据放进去
        userInfoActivity.putExtra("userid",bundleData);
        // 执行询问界面跳转
        getActivity().startActivity(userInfoActivity);
    }
    
    /**
     * Starts a full reload in the current filter mode; both branches turn on the refresh indicator
     * and report under mode-specific codes, whose success cases clear the list before parsing.
     */
    private void load_htmlContent() {

        if (mi_filterType == FILTER_TYPE_ALL) {

            startLoad();
            // After this page is shown, scrolling to the end asks load_Data for page 2.
            mi_loadpage = 1;						// 下载第一页的状态
            StringBuilder sb_Address = new StringBuilder(getResources().getString(R.string.talk_address));
            if (mi_userType == USER_TYPE_GOOD) {
                sb_Address.append("bangdan/");
                sb_Address.append(getResources().getString(R.string.good_user_list_html));

            } else {

                // The page name embeds today's date, so each day uses a new file; for user type 6
                // it is BD, the yyyy-MM-dd date, 6 and .html.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String formatDate = sdf.format(new Date());

                sb_Address.append("bangdan/");
                sb_Address.append("BD");
                sb_Address.append(formatDate);
                sb_Address.append(mi_userType);
                sb_Address.append(".html");
            }
            // A failure here triggers create_htmlContent rather than an error message.
            DownLoad_Link_Html_Msg(sb_Address.toString(),
                    HTML_LOAD_OK, HTML_LOAD_NOK);
        }else{
            startLoad();
            // 下载名单信息方式

            // 建立CGI命令字符串
            StringBuilder cgi_cmd = new StringBuilder(getResources().getString(R.string.get_usermmlist_asp));
            cgi_cmd.append("?usertype=");
            cgi_cmd.append(mi_userType);

            DownLoad_Link_Html_Msg(cgi_cmd.toString(),
                    HTML_LOADMM_OK, HTML_LOADMM_NOK);
        }
    }
    /*  创建排行榜网页内容 */
    private void create_htmlContent() {

        // Asks a server script to build the page that load_htmlContent failed to fetch; the
        // refresh indicator stays on, since endLoad is only called after the reply to reload_Data.
        if (mi_userType == USER_TYPE_GOOD) {

            DownLoad_Link_Html_Msg(getResources().getString(R.string.create_gooduser_asp),
                    HTML_CREATE_OVER, HTML_CREATE_OVER);
        } else {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String formatDate = sdf.format(new Date());

            // The filename is built the same way as the page path in load_htmlContent, so it names
            // the file that was missing.
            StringBuilder cgi_cmd = new StringBuilder(getResources().getString(R.string.create_top_userlist_asp));

            cgi_cmd.append("?filename=");
            cgi_cmd.append("BD");
            cgi_cmd.append(formatDate);
            cgi_cmd.append(mi_userType);
            cgi_cmd.append(".html");    // 带上HTML的扩展名

            cgi_cmd.append("&usertype=");
            cgi_cmd.append(mi_userType);

            DownLoad_Link_Html_Msg(cgi_cmd.toString(),
                    HTML_CREATE_OVER, HTML_CREATE_OVER);
        }
    }

    private void startLoad(){
        if( swipe_layout != null ){
            swipe_layout.setRefreshing(true);
        }
    }

    /**
     * Restarts paged loading at page 1 with an empty list; runs after the page-building request.
     */
    private void reload_Data(){

        mi_loadpage = 1;
        userListData.clear();
        load_Data();
    }

    private void load_Data(){
        startLoad();

        // Good users come from one address with no page parameter; other types send the page
        // number and user type.
        if (mi_userType == USER_TYPE_GOOD) {
            // 下载擅长用户的数据
            DownLoad_Link_String(getResources().getString(R.string.get_gooduserlist_asp));
        } else {
            // 建立CGI命令字符串
            StringBuilder cgi_cmd = new StringBuilder(getResources().getString(R.string.get_top_userlist_asp));
            cgi_cmd.append("?page=");
            cgi_cmd.append(mi_loadpage);

            cgi_cmd.append("&usertype=");
            cgi_cmd.append(mi_userType);

            // 按取一页的用户数据
            DownLoad_Link_String(cgi_cmd.toString());
        }
    }

    private void endLoad() {
        if (swipe_layout != null) {
            swipe_layout.setRefreshing(false);
        }
    }

    /* 下载URL对应的HTML，并返回给接口   */
    private void DownLoad_Link_Html_Msg(final String strUrl, final int LoadOkWhat,
                                        final int LoadNokWhat) {
        // The blocking execute call must run off the main thread; the result reaches the UI only
        // through mh_Handler.
        new Thread() {
            @Override
            public void run() {
                // 封装成客户端

                OkHttpClient okHttpClient;
                // A new client with 15-second connect and read timeouts is built for each request.
                okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                okHttpClient = builder.build();


                //发送请求
                final Request request = new Request.Builder().get().url(strUrl).build();
                final Call call = okHttpClient.newCall(request);

                try {
                    Response response = call.execute();

                    // Non-2xx responses and IOExceptions both report LoadNokWhat with no payload;
                    // success sends the trimmed body as message.obj.
                    if (response.isSuccessful()) {

                        String jsonStr = response.body().string().trim();

                        if (mh_Handler != null) {
                            Message message = mh_Handler.obtainMessage();
                            message.what = LoadOkWhat;
                            message.obj = jsonStr;
                            mh_Handler.sendMessage(message);
                        }
                    } else {
                        if (mh_Handler != null) {
                            mh_Handler.sendEmptyMessage(LoadNokWhat);
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    if (mh_Handler != null) {
                        mh_Handler.sendEmptyMessage(LoadNokWhat);
                    }
                }
            }
        }.start();

    }

    /* 下载URL对应的HTML，并返回给接口   */
    private void DownLoad_Link_String(final String strUrl) {
        // Same request flow as DownLoad_Link_Html_Msg, but results are always reported as
        // MSG_LOAD_OK or MSG_LOAD_NOK.
        new Thread() {
            @Override
            public void run() {
                // 封装成客户端

                OkHttpClient okHttpClient;
                okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                okHttpClient = builder.build();


                //发送请求
                final Request request = new Request.Builder().get().url(strUrl).build();
                final Call call = okHttpClient.newCall(request);

                try {
                    Response response = call.execute();

                    if (response.isSuccessful()) {

                        String jsonStr = response.body().string().trim();

                        if (mh_Handler != null) {
                            Message message = mh_Handler.obtainMessage();
                            message.what = MSG_LOAD_OK;
                            message.obj = jsonStr;
                            mh_Handler.sendMessage(message);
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
    /**
     * Handles worker results on the main thread. It holds the fragment only weakly, so a pending
     * message doesn't keep it alive, and it ignores messages once the fragment is collected or its
     * view is destroyed.
     */
    private static class FragTalkHandler extends Handler {

        private final WeakReference<FragUserBang2> mActivity;
        public FragTalkHandler(FragUserBang2 activity) {
            mActivity = new WeakReference<FragUserBang2>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            String html_Msg;
            FragUserBang2 activity = mActivity.get();
            if( activity != null){

                if( activity.mb_isActivityRun ){
                    // 更新Handler里的消息
                    switch (msg.what) {

                        case MSG_LOAD_OK:{
                            html_Msg = (String) msg.obj;
                            // Page 1 replaces the list; later pages are appended to what is shown.
                            if( activity.mi_loadpage == 1){
                                activity.userListData.clear();
                            }

                            activity.showDataList(html_Msg);
                            activity.endLoad();
                        }
                            break;

                        case MSG_LOAD_NOK:{

                            Toast.makeText(activity.getActivity(), "用户信息读取失败!", Toast.LENGTH_SHORT).show();
                            activity.endLoad();
                        }
                            break;

                        // Both one-shot loads replace the whole list.
                        case HTML_LOAD_OK:
                        case HTML_LOADMM_OK: {
                            html_Msg = (String) msg.obj;        // 取网页内容
                            activity.userListData.clear();
                            activity.showDataList(html_Msg);
                            activity.endLoad();
                        }
                        break;

                        // No endLoad here: the indicator stays on through page creation and the
                        // reload that follows.
                        case HTML_LOAD_NOK:
                            // 网页加载失败，创建网页
                            activity.create_htmlContent();
                            break;

                        case HTML_CREATE_OVER:
                            // 创建网页后，加载排行榜的最新定表
                            activity.reload_Data();
                            break;
                        // List-mode failures only show a message and stop the indicator; they
                        // don't try to create a page.
                        case HTML_LOADMM_NOK:
                            Toast.makeText(activity.getActivity(), "榜单数据加载失败！", Toast.LENGTH_SHORT).show();
                            activity.endLoad();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
