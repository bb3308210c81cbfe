/*
 * Shows the pending membership applications for one group, whose ID arrives as the "groupid"
 * intent extra, and lets the user approve all of them at once. Loading the list and bulk approval
 * both go through DownLoad_Link_Html_Msg, which runs an HTTP GET on a new thread and posts either
 * the trimmed response or a failure code to ShetuanPreUserHandler on the main thread. A successful
 * load is parsed by showDataList into userListData, the same list object ShetuanPreUserAdapter
 * displays. A successful bulk approval triggers a fresh load. onCreate calls initUI before
 * load_Content because the list, adapter and swipe layout used by loading are created there.
 */
package com.example.zhou.iwrite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 功能描述：查看社团申请用户列表界面，可以审批社团用户
 */
public class ShetuanPreUserActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Separator between records in the server response; a record is only parsed if this marker
     * follows it.
     */
    final static String USER_FLIT_KEY = "<br>"; // 用户记录之间的分隔符

    /**
     * Created in onCreate before any request starts, so worker threads can post results through
     * it.
     */
    private Handler mh_Handler; // 用于主线程接受子线程消息
    final static int MSG_LOAD_OK = 5171; // 加载成功
    final static int MSG_LOAD_NOK = 4146; // 加载失败
    final static int MSG_APPROVE_OK = 9299; // 审批完成
    final static int MSG_APPROVE_NOK = 9266; // 审批失败
    /**
     * Cleared in onDestroy; the handler ignores every message once this is false, so late
     * responses do not touch a finished page.
     */
    private boolean mb_isActivityRun; // 标识页面是否正在运行

    /**
     * Taken from the "groupid" extra; when it is null or empty, load_Content sends no request.
     */
    private String mstr_ShetuanId; // 社团ID
    /**
     * The adapter holds this same list instance, so the page refreshes by refilling it and calling
     * notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> userListData; // 用户列表数据
    private ShetuanPreUserAdapter userListAdapter; // 用户列表数据适配器
    /**
     * Non-null only while the dialog from startProc is showing; endProc dismisses it and resets it
     * to null.
     */
    private ProgressDialog m_waitDialog;

    private ImageButton ibtn_back;
    private Button btn_approveall;
    private SwipeRefreshLayout vpswipe_layout;
    private ListView lv_thelist;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stpreuserlist);
        // Read before initUI so the adapter can be given the group ID.
        mstr_ShetuanId = getIntent().getStringExtra("groupid");
        mh_Handler = new ShetuanPreUserHandler(this);
        mb_isActivityRun = true; // 标志页面正在运行
        initUI();
        load_Content();
    }
    private void load_Content() {
        // 加载内容
        if(mstr_ShetuanId == null || mstr_ShetuanId.length() <= 0){// 无效传入值，直接返回
            return;
        }else{
            String shetuan_prelist = getResources().getString(R.string.get_shetuanprelist_asp);
            // 动画图标启动
            startLoad();
            // For example, a group ID of "12" produces the resource URL followed by "?groupid=12";
            // the ID is appended as is, without URL encoding.
            DownLoad_Link_Html_Msg(shetuan_prelist + "?groupid="+mstr_ShetuanId,
                    MSG_LOAD_OK,MSG_LOAD_NOK);
        }
    }
    /**
     * Splits on the separator: "A<br>B<br>" yields records A and B, while "A<br>B" yields only A
     * because B has no trailing separator. Each record's fields are extracted with
     * CacheInfoMgr.getValueByKey, using the adapter's key names so the adapter can read them back.
     */
    private void showDataList(String ps_datalist){ // 显示原始数据
        // Cleared first so a reload replaces the rows instead of appending duplicates.
        userListData.clear(); // 清空UserList
        String strCurrentUserID = getCurrentUserID();
        int index = ps_datalist.indexOf(USER_FLIT_KEY);
        while(index >= 0 && ps_datalist.length() > 0){
            // 取需要的字符串
            String lstr_current = ps_datalist.substring(0,index);
            // 保留剩下的数据
            ps_datalist = ps_datalist.substring(index + USER_FLIT_KEY.length());
            // 给相应的HashMap赋值
            HashMap<String,String> lmap_user = new HashMap<>();
            // 放入需要的用户信息
            String lstr_username = CacheInfoMgr.getValueByKey(lstr_current,ShetuanPreUserAdapter.KEY_USER_NAME);
            lmap_user.put(ShetuanPreUserAdapter.KEY_USER_NAME,lstr_username);
            lmap_user.put(ShetuanPreUserAdapter.KEY_GROUP_ID,CacheInfoMgr.getValueByKey(lstr_current,ShetuanPreUserAdapter.KEY_GROUP_ID));
            lmap_user.put(ShetuanPreUserAdapter.KEY_NET_NAME,CacheInfoMgr.getValueByKey(lstr_current,ShetuanPreUserAdapter.KEY_NET_NAME));
            lmap_user.put(ShetuanPreUserAdapter.KEY_USER_LEVEL,CacheInfoMgr.getValueByKey(lstr_current,ShetuanPreUserAdapter.KEY_USER_LEVEL));
            lmap_user.put(ShetuanPreUserAdapter.KEY_USER_IMG,CacheInfoMgr.getValueByKey(lstr_current,ShetuanPreUserAdapter.KEY_USER_IMG));
            // 将用户信息保存到UserList中
            userListData.add(lmap_user);
            // 查询下一个用户
            index = ps_datalist.indexOf(USER_FLIT_KEY);
        }
        // lv_thelist is set in initUI together with the adapter, so a non-null list view means the
        // adapter also exists.
        if(lv_thelist != null){ // 通知更新ListView
            userListAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Shows the pull-to-refresh spinner during a load; endLoad hides it after either the success
     * or the failure message.
     */
    private void startLoad(){
        if(vpswipe_layout!=null){
            vpswipe_layout.setRefreshing(true);
        }
    }
    private void endLoad(){
        if(vpswipe_layout!=null){
            vpswipe_layout.setRefreshing(false);
        }
    }
    /**
     * Shows a non-cancelable modal dialog during bulk approval, so the user cannot act while the
     * request runs; the handler closes it through endProc on both outcomes.
     */
    private void startProc() {
        m_waitDialog = new ProgressDialog(ShetuanPreUserActivity.this);
        m_waitDialog.setIcon(R.mipmap.ic_launcher_round);
        m_waitDialog.setTitle("温馨提示");
        m_waitDialog.setMessage("小帮拼命处理中.....");
        m_waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_waitDialog.setCancelable(false);
        m_waitDialog.show();
    }
    private void endProc(){
        if(m_waitDialog != null){
            m_waitDialog.dismiss();
            m_waitDialog = null;
        }
    }
    /**
     * Looks up the views, registers the listeners, and creates the list and adapter that
     * showDataList and the handler rely on later.
     */
    private void initUI() {
        btn_approveall = (Button)findViewById(R.id.btn_approveall);
        ibtn_back = (ImageButton)findViewById(R.id.ibtn_back);
        vpswipe_layout = (SwipeRefreshLayout) findViewById(R.id.vpswipe_layout);
        lv_thelist = (ListView)findViewById(R.id.lv_thelist);
        // 设置监听器
        ibtn_back.setOnClickListener(this);
        btn_approveall.setOnClickListener(this);

        // A pull gesture repeats the same request as the first load, and the result replaces the
        // current rows.
        vpswipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 重新加载
                load_Content();
            }
        });

        // 设置ListView
        userListData = new ArrayList<>();
        userListAdapter = new ShetuanPreUserAdapter(this,userListData);
        userListAdapter.setGroupid(mstr_ShetuanId); // 设置社团ID
        lv_thelist.setAdapter(userListAdapter);
        lv_thelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores positions outside the data list, for example taps on rows that are no
                // longer in it.
                if(userListData == null || position >= userListData.size() || position < 0){
                    return;
                }
                HashMap<String, String> lpHashMap = userListData.get(position);
                showUserInfoActivity(lpHashMap);
            }
        });
    }
    /**
     * Opens the profile page of the tapped applicant unless the applicant is the current user.
     */
    private void showUserInfoActivity(HashMap<String, String> lpHashMap) {
        if(lpHashMap == null){
            return;
        }
        String strCurrentUserID = getCurrentUserID();
        String strUserName = lpHashMap.get(ShetuanPreUserAdapter.KEY_USER_NAME);
        // The username field is compared with the ID stored in SharedPreferences; if they match, a
        // dialog is shown instead of opening a profile.
        if(strUserName.equals(strCurrentUserID)){ // 不能启动当前用户界面
            AlertDialog.Builder customizeDialog = new AlertDialog.Builder(ShetuanPreUserActivity.this);
            customizeDialog
                    .setTitle("温馨提示")
                    .setMessage("本人的信息可以在【我的】页面查看")
                    .setNegativeButton("知道了",null)
                    .show();
        }else{ // 准备启动UserInfo页面
            // 准备传送参数
            Bundle bundle_username = new Bundle();
            bundle_username.putString("userid",lpHashMap.get(ShetuanPreUserAdapter.KEY_USER_NAME));
            bundle_username.putString("imgurl",lpHashMap.get(ShetuanPreUserAdapter.KEY_USER_IMG));

            // 设置跳转到 TopUserInfoActivity
            Intent intent_userinfo = new Intent(ShetuanPreUserActivity.this,TopUserInfoActivity.class);
            // The username and avatar URL are sent together in one Bundle stored under the
            // "userid" extra key, not as separate extras.
            intent_userinfo.putExtra("userid",bundle_username);
            startActivity(intent_userinfo);
        }
    }

    @Override
    protected void onDestroy() {
        mb_isActivityRun = false;
        super.onDestroy();
    }
    /**
     * Runs on the main thread and turns worker-thread results into UI updates, for both the load
     * requests and the approval requests.
     */
    private static class ShetuanPreUserHandler extends Handler {
        // 静态Handler，通过弱引用持有Activity，避免泄露Activity上下文
        private final WeakReference<ShetuanPreUserActivity> mActivity;
        public ShetuanPreUserHandler(ShetuanPreUserActivity activity) {
            mActivity = new WeakReference<ShetuanPreUserActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            ShetuanPreUserActivity activity = mActivity.get();
            // Skips the message if the activity has been collected or destroyed.
            if(activity != null && activity.mb_isActivityRun) {
                switch (msg.what){
                    case MSG_LOAD_OK:
                        String lstr_data = (String)msg.obj;
                        activity.showDataList(lstr_data);
                        activity.endLoad();
                        break;
                    case MSG_LOAD_NOK:
                        Toast.makeText(activity,"用户信息获取失败!",Toast.LENGTH_SHORT).show();
                        activity.endLoad();
                        break;
                    case MSG_APPROVE_OK:
                        // After bulk approval the list is downloaded again so the rows show the
                        // new statuses; the reload hides its own spinner when it finishes.
                        activity.load_Content(); // 重新下载
                        activity.endProc();
                        break;
                    case MSG_APPROVE_NOK:
                        activity.endProc();
                        Toast.makeText(activity,"审批处理失败！",Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }
    /**
     * Returns an empty string when no user ID has been saved in the preferences file.
     */
    private String getCurrentUserID() {
        // 获取当前用户的ID
        String strCurrentUserID = "";
        String configfile = getResources().getString(R.string.config_file);
        String userkey = getResources().getString(R.string.user_key);
        // 获取用户ID
        SharedPreferences userconfig = getSharedPreferences(configfile, MODE_PRIVATE);
        strCurrentUserID = userconfig.getString(userkey,"");
        return strCurrentUserID;
    }
    /**
     * Builds a new client with 15-second connect and read timeouts for each call. p_OkWhat is sent
     * with the trimmed body when the HTTP status is successful; p_NokWhat is sent for any other
     * status and for an IOException. Both message codes are chosen by the caller.
     */
    private void DownLoad_Link_Html_Msg(final String lstr_link,
                                        final int p_OkWhat,final int p_NokWhat){
        // 从服务器下载链接消息
        new Thread(){
            public void run(){
                OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
                okHttpClientBuilder.connectTimeout(15, TimeUnit.SECONDS);
                okHttpClientBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient lokhttpClient = okHttpClientBuilder.build();
                // 构造请求
                Request.Builder builder = new Request.Builder();
                Request request = builder.get().url(lstr_link).build();
                Call call = lokhttpClient.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String lstr_ret = response.body().string(); // 返回的String
                        // Trimming removes surrounding whitespace, so it cannot end up inside the
                        // first or last parsed record.
                        lstr_ret = lstr_ret.trim();
                        // 将消息传递给主线程
                        if(mh_Handler != null){
                            Message msg = mh_Handler.obtainMessage();
                            msg.what = p_OkWhat;
                            msg.obj = lstr_ret;
                            mh_Handler.sendMessage(msg); // 将msg存入UI主线程的消息队列中
                            return;
                        }
                    }
                    if(mh_Handler != null){
                        mh_Handler.sendEmptyMessage(p_NokWhat);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(mh_Handler != null){
                        mh_Handler.sendEmptyMessage(p_NokWhat);
                    }
                }
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ibtn_back:
                this.finish();
                break;
            case R.id.btn_approveall:
                approve_All();
                break;
        }
    }

    /**
     * Reads the group ID again from the intent, and returns before showing the dialog if it is
     * missing, so the dialog only appears when a request is actually sent.
     */
    private void approve_All() { // 全部通过审批
        Intent intent = getIntent();
        if(intent == null){ // 无法获取intent
            return;
        }
        String groupid = intent.getStringExtra("groupid");
        if(groupid == null || groupid.length() <= 0){ // 无法获取相应的groupid
            return;
        }
        String strLink = getResources().getString(R.string.save_acceptstuserall_asp);
        startProc(); // 启动处理动画
        DownLoad_Link_Html_Msg(strLink+"?groupid="+groupid,MSG_APPROVE_OK,MSG_APPROVE_NOK);
    }
}
