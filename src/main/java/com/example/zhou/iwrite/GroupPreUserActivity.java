/*
 * Shows the users who have applied to join a group and lets the group owner approve all of them at
 * once, taking the group id and the owner's name from the launching intent. Each download runs on
 * its own worker thread and posts a message to a Handler, so parsing and view updates happen on
 * the main thread. A successful list download is split into per-user maps that the adapter shows,
 * with the current user moved to the top. Approving sends one request and then reloads the list,
 * whatever the outcome; a WebView overlay shows a loading page while the list downloads.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GroupPreUserActivity extends AppCompatActivity implements View.OnClickListener
{
    // --SEND_MSG_CODE--
    static final int MSG_LOAD_NOK = 0x7372;          // 加载信息失败
    static final int MSG_LOAD_OK = 0x7373;           // 加载信息

    /**
     * Approval results are handled the same way for success and failure: the list is reloaded and
     * the button is re-enabled.
     */
    static final int MSG_APPROVE_OK     =  0x7375;
    static final int MSG_APPROVE_NOK    =  0x7376;

    // --信息分隔标识--
    static final String USER_FLIT_KEY = "<br>";
    // --控件--
    private ImageButton ibtn_back = null;
    private Button btn_refresh = null;
    private Button btn_approveall = null ;
    private ListView lv_top_list = null;

    // --界面控件--
    private View  footerView = null ;      // ListView的脚面View

    /**
     * The adapter also needs the group id, which load_Content passes to it before each download.
     */
    private GrpPreUserAdapter userListAdapter = null ;
    /**
     * Backs the adapter directly, so it must be changed in place (clear/add) and never replaced,
     * followed by notifyDataSetChanged.
     */
    private ArrayList< HashMap<String, String> > userListData = null ;

    // --加载
    private FrameLayout webViewContainer = null;        // WebView容器
    /**
     * Null if WebView creation failed; startLoad and endLoad check for that before touching it.
     */
    private WebView wv_showInfo = null ;

    /**
     * Cleared in onDestroy so that messages arriving after the activity is gone are dropped by the
     * handler.
     */
    private boolean mb_isActivityRun = true;

    /**
     * Shared with the worker threads, which post results to it; it must exist before any download
     * starts.
     */
    private Handler mh_Handler = null ;

    /**
     * The handler is created before init_UI and load_Content because load_Content starts a
     * download that posts to it.
     */
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grouppreuser);

        mb_isActivityRun = true ;
        // --初始化
        mh_Handler = new GrpUserHandler(this) ;
        init_UI();

        load_Content() ;
    }

    // -- 界面初始化
    private void init_UI()
    {
        ibtn_back = (ImageButton) findViewById(R.id.ibtn_back) ;
        btn_refresh = (Button) findViewById(R.id.btn_refresh) ;
        lv_top_list = (ListView) findViewById(R.id.lv_top_list) ;
        webViewContainer    = (FrameLayout) findViewById(R.id.load_web_container) ;
        btn_approveall      = (Button) findViewById(R.id.btn_approveall) ;

        // --响应事件
        ibtn_back.setOnClickListener(this) ;
        btn_refresh.setOnClickListener(this) ;
        btn_approveall.setOnClickListener(this) ;

        // --显示HTML缓冲界面
        createHTMLView() ;

        // --显示列表
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer text is replaced with an end-of-list notice after each successful load.
        footerView = layoutInflater.inflate(R.layout.viewfooter, null, false);
        lv_top_list.addFooterView(footerView);

        //添加并且显示
        userListData = new ArrayList< HashMap<String, String> >();
        // The adapter is attached after addFooterView, so the footer appears below the rows.
        userListAdapter = new GrpPreUserAdapter(this, userListData);
        lv_top_list.setAdapter(userListAdapter);

        // 点击显示用户详细信息
        lv_top_list.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer also fires item clicks, at position userListData.size(); for example,
                // with 3 users, position 3 is the footer and is ignored here.
                if (userListData == null || position >= userListData.size() || position < 0 )
                    return;

                HashMap<String, String> item = userListData.get(position);
                showUserInfoActivity(item);
            }
        });
    }

    // 显示用户详细信息
    private void showUserInfoActivity( HashMap<String, String> p_Item )
    {
        if ( p_Item == null )
            return ;
        // 传递参数
        Bundle bundle = new Bundle() ;
        // Copies only the displayed fields; keys missing from the map are stored as null.
        bundle.putString("userid", p_Item.get("userid"));
        bundle.putString("username", p_Item.get("username"));
        bundle.putString("score", p_Item.get("score"));
        bundle.putString("asknum", p_Item.get("asknum"));
        bundle.putString("grade", p_Item.get("grade"));
        bundle.putString("answernum", p_Item.get("answernum"));
        bundle.putString("connum", p_Item.get("connum"));
        bundle.putString("fansnum", p_Item.get("fansnum"));
        bundle.putString("imgurl", p_Item.get("imgurl"));
        bundle.putString("fabiaonum", p_Item.get("fabiaonum"));

        // 跳转
        Intent intent = new Intent(this,TopUserInfoActivity.class);
        // The whole bundle is passed as a single extra whose key is "userid".
        intent.putExtra("userid", bundle);
        startActivity(intent);
    }

    @Override
    protected void onDestroy()
    {
        // Set before super.onDestroy so the handler already sees the activity as stopped.
        mb_isActivityRun = false ;
        super.onDestroy();
    }

    // --响应按钮
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.ibtn_back)
            this.finish();
        else if (id == R.id.btn_refresh)
            load_Content();
        else if (id == R.id.btn_approveall)
            approve_All() ;
    }

    // 同意全部申请
    private void approve_All()
    {
        // 获取当前编辑的GroupID号
        Intent intent = getIntent() ;
        // Without a group id it returns before the button is disabled, so the button stays usable.
        if ( intent == null )
            return ;
        String v_groupid = intent.getStringExtra("groupid");
        if ( v_groupid == null || v_groupid.length() <= 0 )
            return;

        // The group id is appended to the URL without encoding.
        String url = getResources().getString(R.string.save_acceptuserall_asp) + "?groupid=" + v_groupid ;
        DownLoad_Link_Html_Msg( url, MSG_APPROVE_OK, MSG_APPROVE_NOK);

        // 处理期间禁用按钮
        btn_approveall.setText("处理中...");
        // Re-enabled by the handler once either approve message arrives.
        btn_approveall.setEnabled(false);
    }

    // --加载信息
    private void load_Content()
    {
        // 获取当前编辑的GroupID号
        Intent intent = getIntent() ;
        if ( intent == null )
            return ;
        String v_groupid = intent.getStringExtra("groupid");
        if ( v_groupid == null || v_groupid.length() <= 0 )
            return;
        // If the intent has no group id, it returns before this point, so neither the download nor
        // the loading overlay starts.
        userListAdapter.setGroupid(v_groupid);

        // 加载申请用户列表
        String url = getResources().getString(R.string.get_grppreuserlist_asp) + "?groupid=" + v_groupid ;
        // Runs in the background; the result comes back later as MSG_LOAD_OK or MSG_LOAD_NOK.
        DownLoad_Link_Html_Msg( url, MSG_LOAD_OK, MSG_LOAD_NOK);

        // The overlay is shown right after the thread is started, and endLoad hides it when either
        // load message is handled.
        startLoad() ;
    }

    // --刷新显示
    private void showDataList(String srcInfo)
    {
        // Rebuilds userListData from the server text, one record per piece that ends in "<br>".
        if ( srcInfo == null || userListData == null )
            return ;
        // 获取自己的用户ID
        Intent intent = getIntent() ;
        if ( intent == null )
            return ;
        // This name is compared with each record's userid, and a match is inserted at index 0 so
        // the user's own entry comes first.
        String v_username = intent.getStringExtra("username");
        if ( v_username == null || v_username.length() <= 0 )
            return ;
        HashMap<String, String> userData = null;
        // Cleared here as well as in the handler, so every call replaces the list instead of
        // adding to it.
        userListData.clear();

        int index = -1 ;
        // Only text that ends in a separator is parsed: for "A<br>B<br>", curInfo is "A" and then
        // "B", and srcInfo becomes empty; for "A<br>B", the trailing "B" is dropped.
        index = srcInfo.indexOf(USER_FLIT_KEY);
        while ( index >= 0 && srcInfo.length() > 0 )
        {
            // --取信息
            String curInfo = srcInfo.substring(0, index) ;
            // Drops the record and its separator so that the next indexOf finds the following
            // record.
            srcInfo = srcInfo.substring(index + USER_FLIT_KEY.length()) ;

            // 解析单个用户信息
            userData = new HashMap<String, String>() ;
            userData.put("username", CacheInfoMgr.getValueByKey(curInfo, "username")) ;
            String userid = CacheInfoMgr.getValueByKey(curInfo, "userid");
            userData.put("userid", userid);
            userData.put("score", CacheInfoMgr.getValueByKey(curInfo, "score")) ;
            userData.put("asknum", CacheInfoMgr.getValueByKey(curInfo, "asknum")) ;
            userData.put("answernum", CacheInfoMgr.getValueByKey(curInfo, "answernum")) ;
            userData.put("fansnum", CacheInfoMgr.getValueByKey(curInfo, "fansnum")) ;
            userData.put("connum", CacheInfoMgr.getValueByKey(curInfo, "connum")) ;
            userData.put("fabiaonum", CacheInfoMgr.getValueByKey(curInfo, "fabiaonum")) ;

            userData.put("grade", CacheInfoMgr.getValueByKey(curInfo, "grade")) ;
            // Besides the parsed fields, every row gets fixed values for gooduser and USERTYPE and
            // zeroed local counters.
            userData.put("gooduser","1" ) ;
            String imgurl = CacheInfoMgr.getValueByKey(curInfo, "imgurl") ;
            userData.put("imgurl", imgurl) ;
            userData.put("USERTYPE", "TYPE_LIST") ;
            userData.put("localanswernum", "0") ;
            userData.put("localasknum", "0") ;

            // 把自己排在第一位
            if ( userid.equals(v_username ) )
                userListData.add(0, userData);
            else
                userListData.add(userData);

            // --获取下一个索引
            index = srcInfo.indexOf(USER_FLIT_KEY);
        }

        // Refreshes the adapter only after all records are added, so the list redraws once per
        // load.
        if ( lv_top_list != null )
            userListAdapter.notifyDataSetChanged();
    }

    /**
     * Loads a bundled asset page into the WebView and makes its container visible over the list.
     */
    private void startLoad()
    {
        if ( wv_showInfo != null )
        {
            wv_showInfo.loadUrl("file:///android_asset/loading.html");
            webViewContainer.setVisibility(View.VISIBLE) ;
        }
    }

    /**
     * Hides the overlay; it needs both the WebView and its container.
     */
    private void endLoad()
    {
        if ( wv_showInfo != null && webViewContainer != null )
        {
            webViewContainer.setVisibility(View.INVISIBLE) ;
            wv_showInfo.loadUrl("null");
        }
    }

    // --下载数据
    private void DownLoad_Link_Html_Msg(final String p_szURL, final int p_HtmlLoadOK, final  int p_nHtmlLoadNOk)
    {
        // A new thread and a new OkHttpClient are made for every request; the thread only posts
        // messages and never touches views.
        new Thread()
        {
            @Override
            public void run()
            {
                // 设置超时
                OkHttpClient.Builder v_OkHttpBuilder = new OkHttpClient.Builder();
                // The connect and read timeouts are 15 seconds each, and exceeding one raises an
                // IOException, which goes to the failure path.
                v_OkHttpBuilder.connectTimeout(15, TimeUnit.SECONDS);
                v_OkHttpBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = v_OkHttpBuilder.build();
                Request.Builder builder = new Request.Builder()
                        .get()
                        .url(p_szURL);
                Request request = builder.build();
                Call call = client.newCall(request);

                try
                {
                    // A blocking call, which is why it runs off the main thread.
                    Response response = call.execute();
                    if (response.isSuccessful())
                    {
                        // The body is read in full and trimmed before being sent to the main
                        // thread as msg.obj.
                        String rawinfo = response.body().string().trim();
                        // A non-2xx status gives the failure code with no payload.
                        if ( mh_Handler != null )
                        {
                            Message msg = mh_Handler.obtainMessage();
                             msg.what = p_HtmlLoadOK ;
                             msg.obj = rawinfo ;
                            mh_Handler.sendMessage(msg);
                        }
                    }
                    else
                    {
                        if ( mh_Handler != null )
                            mh_Handler.sendEmptyMessage(p_nHtmlLoadNOk);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // Network errors and timeouts report the same failure code as an unsuccessful
                    // HTTP status.
                    if ( mh_Handler != null )
                        mh_Handler.sendEmptyMessage(p_nHtmlLoadNOk);
                }
            }
        }.start();
    }

    // 创建用于显示HTML信息的WebView
    private void createHTMLView()
    {
        try
        {
            // Created in code and added to the container, so the container owns the WebView's
            // layout.
            wv_showInfo = new WebView(GroupPreUserActivity.this);
            webViewContainer.addView(wv_showInfo);
            // Layout params exist only after addView, so the size is set after adding the view.
            ViewGroup.LayoutParams v_layoutParam = wv_showInfo.getLayoutParams();
            v_layoutParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
            v_layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;

            wv_showInfo.setLayoutParams(v_layoutParam);
            wv_showInfo.setBackgroundColor(Color.TRANSPARENT);
            initWebViewSettings() ;
        }
        catch (Exception e)
        {
            // If creation fails, the activity runs without an overlay, with the field null and the
            // container removed from layout.
            e.printStackTrace();
            wv_showInfo = null;
            webViewContainer.setVisibility(View.GONE);
        }
    }

    // ---初始化webview设置---//
    private void initWebViewSettings()
    {
        // Must be called only after wv_showInfo is assigned, as createHTMLView does.
        WebSettings webSettings = wv_showInfo.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存

        // Mixed content mode is set only on SDK 21 and later.
        if(Build.VERSION.SDK_INT>=21){
            //1.使WebView可以与Https与Http混合使用
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        //设置支持js
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");

        //2.解决白屏
        wv_showInfo.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Any load error replaces the page with a fixed HTML message instead of a blank
                // view.
                view.loadData("<html><body><h1>Page not found, no network connection or server not found! </h1></body></html>", "text/html", "UTF-8");
            }
            // Returning false lets the WebView follow links itself instead of handing them to
            // another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //返回false时由WebView自行加载
                return false;
            }
        });
    }

    // ---------处理接收到消息的Handler----------//
    // 处理下载结果消息
    private static class GrpUserHandler extends Handler
    {
        /**
         * The weak reference lets the activity be collected even while worker threads or messages
         * still hold this handler.
         */
        private final WeakReference<GroupPreUserActivity> mActivity;

        public GrpUserHandler( GroupPreUserActivity activity )
        {
            mActivity = new WeakReference<GroupPreUserActivity>(activity) ;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Messages for a collected or destroyed activity are discarded.
            GroupPreUserActivity v_Activity = mActivity.get();
            if ( v_Activity == null || v_Activity.mb_isActivityRun == false )
                return ;

            String rawinfo = null ;
            switch ( msg.what )
            {
                case MSG_LOAD_NOK:
                    Toast.makeText( v_Activity, "用户信息获取失败!", Toast.LENGTH_SHORT).show();
                    v_Activity.endLoad();
                    break;
                // ---------- 用户申请列表下载成功 ------------//
                case MSG_LOAD_OK:
                    // For load messages, msg.obj is the trimmed response text set by the worker
                    // thread.
                    rawinfo = (String) msg.obj ;
                    // 显示信息
                    v_Activity.userListData.clear();
                    // showDataList fills the list again from the response.
                    v_Activity.showDataList(rawinfo);

                    // The footer is updated only on success, so after a failure it keeps its
                    // earlier text.
                    if ( v_Activity.footerView != null )
                    {
                        TextView tv_footview = (TextView) v_Activity.footerView.findViewById(R.id.tv_footer);
                        tv_footview.setText("》》 没有更多了 《《") ;        // 显示的文字
                    }
                    // 加载完毕
                    v_Activity.endLoad();
                    break;
                // Both outcomes refresh the list, so the screen always shows the server's current
                // applicant state.
                case MSG_APPROVE_OK:
                case MSG_APPROVE_NOK:
                    v_Activity.load_Content() ;

                    // 修改按钮文字
                    v_Activity.btn_approveall.setEnabled(true);
                    // Restores the button label from resources, replacing the in-progress text set
                    // by approve_All.
                    v_Activity.btn_approveall.setText(v_Activity.getResources().getString(R.string.agree_all_txt));
                    break;
                default: break;
            }
        }
    };

};
