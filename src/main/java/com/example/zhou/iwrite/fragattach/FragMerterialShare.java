/*
 * Shows the three newest shared items, fetched over HTTP, plus material and type buttons.
 * onViewCreated sets a running flag, wires the views, creates the handler, then calls
 * reload_Content. reload_Content blanks the three rows and has DownLoad_Link_Html_Msg fetch on a
 * background thread, which posts a result code and the body to the handler. On the main thread,
 * the handler parses the body into rows with showShareList and stops the refresh spinner. The
 * handler does nothing once onDestroyView clears the flag or the fragment is collected. Each row
 * keeps its link and user id in view tags, which doButtonClicks reads to open the content or the
 * author page.
 */
package com.example.zhou.iwrite.fragattach;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.ShareContentActivity;
import com.example.zhou.iwrite.ShareListActivity;
import com.example.zhou.iwrite.ShareMerterialActivity;
import com.example.zhou.iwrite.TopUserInfoActivity;
import com.example.zhou.iwrite.UnitHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FragMerterialShare extends Fragment implements View.OnClickListener {

    /**
     * Message codes: each download call names the pair it wants sent back, and
     * FragMerterialHandler dispatches on them.
     */
    private static final int HTML_LOAD_NOK                  = 4641;
    private static final int HTML_LOAD_OK                   = 4640;
    private static final int MSG_LOAD_NOK                   = 4044;
    private static final int MSG_LOAD_OK                    = 4046;

    /**
     * Passed as both the success and the failure code of the create request, so a reload always
     * follows it whatever the server returns.
     */
    private static final int HTML_CREATE_OVER               = 6610;

    /**
     * Separator between records in the response body; only text before a separator counts as a
     * record.
     */
    static final String WRITE_FLIT_KEY         = "<br>";
    /**
     * Parallel tables: index i of each belongs to row i, and startLoad and showShareList index all
     * three with one counter, so they must stay the same length.
     */
    private static final int[] TV_TITLE_ID  = {R.id.tv_sharetitle1, R.id.tv_sharetitle2, R.id.tv_sharetitle3};
    private static final int[] TV_USER_ID  = {R.id.tv_user1, R.id.tv_user2, R.id.tv_user3};
    private static final int[] TV_TYPE_ID  = {R.id.tv_type1, R.id.tv_type2, R.id.tv_type3};

    /**
     * The 20 type button ids; each must exist in fragment_merterialshare, because init_View
     * dereferences findViewById without a null check.
     */
    private static final int[] BTN_TYPE_ID = {
            R.id.btn_type1, R.id.btn_type2, R.id.btn_type3, R.id.btn_type4, R.id.btn_type5, R.id.btn_type6
            , R.id.btn_type7, R.id.btn_type8, R.id.btn_type9, R.id.btn_type10, R.id.btn_type11, R.id.btn_type12
            , R.id.btn_type13, R.id.btn_type14, R.id.btn_type15, R.id.btn_type16, R.id.btn_type17, R.id.btn_type18
            , R.id.btn_type19, R.id.btn_type20
    };

    private static final int[] BTN_SUCAI_ID = {
            R.id.btn_sucai1, R.id.btn_sucai2, R.id.btn_sucai3, R.id.btn_sucai4, R.id.btn_sucai5, R.id.btn_sucai6
            , R.id.btn_sucai7, R.id.btn_sucai8,R.id.btn_sucai9, R.id.btn_sucai10, R.id.btn_sucai11, R.id.btn_sucai12
            , R.id.btn_sucai13, R.id.btn_sucai14,R.id.btn_sucai15, R.id.btn_sucai16
    };

    /**
     * Set true in onViewCreated and false in onDestroyView; the handler checks it so a response
     * that arrives late does not touch a destroyed view.
     */
    private boolean mb_isActivityRun;
    /**
     * Held so startLoad and showShareList can find the row views after onViewCreated returns.
     */
    private View thisView;
    /**
     * Read by the download thread, which drops its result while this is still null.
     */
    private Handler msgHandler;

    private Button btn_sharemore;
    private Button btn_refresh;
    private SwipeRefreshLayout vpswipe_layout;

    public FragMerterialShare(){

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View thisView = inflater.inflate(R.layout.fragment_merterialshare, null);
        return thisView;
    }

    @Override
    public void onDestroyView() {
        mb_isActivityRun = false;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View thisView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(thisView, savedInstanceState);
        mb_isActivityRun = true;
        this.thisView = thisView;
        init_View(thisView);
        // The handler must exist before reload_Content starts the download; otherwise the result
        // would be dropped and the spinner would never stop.
        msgHandler = new FragMerterialHandler(this);
        reload_Content();
    }

    // 异步加载数据的处理器(不要做内存泄露)
    private static class FragMerterialHandler extends Handler {
        private final WeakReference<FragMerterialShare> mActivity;
        public FragMerterialHandler(FragMerterialShare activity){
            mActivity = new WeakReference<FragMerterialShare>(activity);
        }
        @Override
        public void handleMessage(Message msg){
            FragMerterialShare merterialShare = mActivity.get();
            // A message for a collected or destroyed fragment is discarded without any UI work.
            if(merterialShare != null && merterialShare.mb_isActivityRun){
                switch (msg.what) {
                    // Falls through into the MSG_LOAD_OK block, so both codes show the list.
                    case HTML_LOAD_OK:{}
                    case MSG_LOAD_OK:{
                        // obj holds the trimmed response body set by DownLoad_Link_Html_Msg.
                        String shareList = (String)msg.obj;
                        merterialShare.showShareList(shareList);
                        merterialShare.endLoad();
                    }
                    break;
                    case HTML_CREATE_OVER:{
                        merterialShare.reload_Content();
                    }
                    break;
                    case MSG_LOAD_NOK:{
                        merterialShare.endLoad();
                        Toast.makeText(merterialShare.getActivity(), "数据读取失败！", Toast.LENGTH_SHORT).show();
                    }
                    break;
                    case HTML_LOAD_NOK:{
                        // Asks the server to create the dated page; that request answers with
                        // HTML_CREATE_OVER, which leads back to reload_Content.
                        merterialShare.create_htmlContent();
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Clears each row's text and tags, so a click before new data arrives carries a null tag:
     * showUserInfo then returns at once, and showShareContent passes a null link.
     */
    private void startLoad(){
        for(int i = 0; i < TV_TITLE_ID.length; i++){
            ((TextView)thisView.findViewById(TV_TITLE_ID[i])).setText("正在加载中...");
            thisView.findViewById(TV_TITLE_ID[i]).setTag(null);
            ((TextView)thisView.findViewById(TV_USER_ID[i])).setText("");
            thisView.findViewById(TV_USER_ID[i]).setTag(null);
            ((TextView)thisView.findViewById(TV_TYPE_ID[i])).setText("");
        }
        if(vpswipe_layout != null)
            vpswipe_layout.setRefreshing(true);
    }

    private void endLoad(){
        if(vpswipe_layout != null)
            vpswipe_layout.setRefreshing(false);
    }

    /**
     * Fills at most three rows, taking one record per separator. For example,
     * "A<br>B<br>C<br>D<br>" fills rows with A, B and C and stops at the count of 3. "A<br>B"
     * fills only A, since B has no trailing separator. Rows left unfilled keep the loading text
     * from startLoad.
     */
    private void showShareList(String shareList){
        if(shareList != null && shareList.length() > 0){
            int flagPos = shareList.indexOf(WRITE_FLIT_KEY);
            int shareCnt = 0;
            while( (flagPos >= 0) &&  shareList.length() > 0 && shareCnt < TV_TITLE_ID.length ){
                //获取第一个
                String shareItem = shareList.substring(0, flagPos); // 不包含末尾
                // Drops the consumed record and its separator, so the next indexOf finds the
                // following record.
                shareList = shareList.substring(flagPos + WRITE_FLIT_KEY.length());

                String contentTitle = CacheInfoMgr.getValueByKey(shareItem, "title");
                TextView child = thisView.findViewById(TV_TITLE_ID[shareCnt]);
                child.setText(contentTitle);

                String filelink = CacheInfoMgr.getValueByKey(shareItem, "filelink");
                // The file link is kept as the title's tag; doButtonClicks case 2 passes it to
                // showShareContent.
                thisView.findViewById(TV_TITLE_ID[shareCnt]).setTag(filelink);

                String zancnt = CacheInfoMgr.getValueByKey(shareItem, "zan");
                TextView childb = thisView.findViewById(TV_TYPE_ID[shareCnt]);
                childb.setText("赞：" + zancnt);

                String username = CacheInfoMgr.getValueByKey(shareItem, "netname");
                TextView childc = thisView.findViewById(TV_USER_ID[shareCnt]);
                childc.setText(username);

                String userid = CacheInfoMgr.getValueByKey(shareItem, "username");
                // The user id, not the display name, is kept as the tag; case 0 hands it to
                // showUserInfo.
                thisView.findViewById(TV_USER_ID[shareCnt]).setTag(userid);

                flagPos = shareList.indexOf(WRITE_FLIT_KEY);
                shareCnt ++;
            }
        }
    }

    /**
     * Builds the create URL from the resource base plus "?filename=SHARE", today's date in
     * yyyy-MM-dd form, and ".html". The date uses the device's default time zone.
     */
    private void create_htmlContent(){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        //获取当前时间
        Date curDate = new Date(System.currentTimeMillis());
        String dateStr = formatter.format(curDate);

        String urlstr = getResources().getString(R.string.create_sharetitlelist_asp);
        StringBuilder stringBuilder = new StringBuilder(urlstr);
        stringBuilder.append("?filename=").append("SHARE").append(dateStr).append(".html");

        String hlink_address = stringBuilder.toString();
        DownLoad_Link_Html_Msg(hlink_address, HTML_CREATE_OVER, HTML_CREATE_OVER);
    }

    private void reload_Content(){
        startLoad();
        String urlstr = getResources().getString(R.string.get_sharetitlelist_asp);

        // Success shows the list; failure stops the spinner and shows a toast.
        DownLoad_Link_Html_Msg(urlstr, MSG_LOAD_OK, MSG_LOAD_NOK);
    }

    private void init_View(View thisView){
        btn_sharemore= (Button)thisView.findViewById(R.id.btn_sharemore);
        btn_refresh = (Button)thisView.findViewById(R.id.btn_refresh);
        vpswipe_layout = thisView.findViewById(R.id.vpswipe_layout);

        for(int i = 0; i < TV_TITLE_ID.length; i++){
            TextView child = (TextView)thisView.findViewById(TV_TITLE_ID[i]);
            // Title text auto-sizes between 14 and 20.
            CacheInfoMgr.setTextAutoSize(child, 14, 20);
            thisView.findViewById(TV_TITLE_ID[i]).setOnClickListener(this);
            thisView.findViewById(TV_USER_ID[i]).setOnClickListener(this);
        }

        for(int i = 0; i < BTN_SUCAI_ID.length; i ++){
            thisView.findViewById(BTN_SUCAI_ID[i]).setOnClickListener(this);
        }

        for(int i = 0; i < BTN_TYPE_ID.length; i++){
            thisView.findViewById(BTN_TYPE_ID[i]).setOnClickListener(this);
        }

        btn_sharemore.setOnClickListener(this);
        btn_refresh.setOnClickListener(this);

        // A pull gesture calls reload_Content, which clears the rows and sets the spinner on again
        // until the handler calls endLoad.
        vpswipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload_Content();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_sharemore) {
            Intent intent = new Intent(getContext(), ShareListActivity.class);
            startActivity(intent);
        } else if (id == R.id.btn_refresh) {
            // This button starts ShareMerterialActivity; the list on this screen is reloaded only
            // by the swipe gesture.
            Intent intent = new Intent(getActivity(), ShareMerterialActivity.class);
            startActivity(intent);
        } else {
            doButtonClicks(v);
        }
    }

    /**
     * Checks the four tables in order, and the first match decides the type. Because btntype
     * starts at 0, which also means a user row, only the find flag marks a real match.
     */
    private void doButtonClicks(View v){
        boolean find = false;
        int btntype = 0; // 1--btn_sucai1 3--btn_type, 2--sharetitle, 0--shareuser
        for(int i = 0; i < BTN_SUCAI_ID.length && !find; i++){
            if(BTN_SUCAI_ID[i] == v.getId()){
                find = true;
                btntype = 1;
            }
        }

        for(int i = 0; i < BTN_TYPE_ID.length && !find; i++){
            if(BTN_TYPE_ID[i] == v.getId()){
                find = true;
                btntype = 3;
            }
        }

        for(int i = 0; i < TV_TITLE_ID.length && !find; i++){
            if(TV_TITLE_ID[i] == v.getId()){
                find = true;
                btntype = 2;
            }
        }

        for(int i = 0; i < TV_USER_ID.length && !find; i++){
            if(TV_USER_ID[i] == v.getId()){
                find = true;
                btntype = 0;
            }
        }


        if(find){
            switch (btntype){
                case 0:{
                    // The tag may be null before the rows load; showUserInfo handles that by
                    // returning.
                    final String userName = (String)v.getTag();
                    showUserInfo(userName);
                }
                break;
                case 1:{
                    final String str = ((Button)v).getText().toString();
                    UnitHelper.showWriteList(getActivity(), str, "素材", "", "");
                }
                break;
                case 2:{
                    // The file link tag is sent as the extra that ShareContentActivity reads.
                    final String str = (String)v.getTag();
                    showShareContent(str);
                }
                break;
                case 3:{
                    final String str = ((Button)v).getText().toString();
                    UnitHelper.showWriteList(getActivity(), str, "", "", "");
                }
                break;
                default:
                    break;
            }
        }
    }

    private void showShareContent(String link){
        Intent intent = new Intent(getContext(), ShareContentActivity.class);
        intent.putExtra(getResources().getString(R.string.write_subtype), link);
        startActivity(intent);
    }

    /**
     * Does nothing for a null or empty id. An id without "ZWB" only gets a toast, and so does the
     * local user's own id. Any other id opens TopUserInfoActivity with a bundle, nested under the
     * extra "userid", in which every field but userid is empty.
     */
    private void showUserInfo(String userid){
        if(userid == null || userid.length() <= 0 )
            return;
        if(!userid.contains("ZWB")){
            Toast.makeText(getContext(), "本站录入，无作者信息", Toast.LENGTH_SHORT).show();
        }else{
            String localUserid = getLocalUserId();
            if(userid.equals(localUserid)){
                Toast.makeText(getContext(), "本人信息建议到 我的 用户中心去查看", Toast.LENGTH_SHORT).show();
            }else {
                Bundle bundle = new Bundle();
                bundle.putString("userid", userid);
                bundle.putString("username", "");
                bundle.putString("score", "");
                bundle.putString("asknum", "");
                bundle.putString("grade", "");
                bundle.putString("answernum", "");
                bundle.putString("connum", "");
                bundle.putString("fansnum", "");
                bundle.putString("imgurl", "");
                Intent it = new Intent(getContext(), TopUserInfoActivity.class);
                it.putExtra("userid", bundle);
                startActivity(it);
            }
        }
    }

    /**
     * Returns "" when no user is saved, and "" never equals an id that contains "ZWB".
     */
    private String getLocalUserId(){
        String configFile = getResources().getString(R.string.config_file);
        SharedPreferences sp = getContext().getSharedPreferences(configFile, Context.MODE_PRIVATE);
        String userid = sp.getString(getResources().getString(R.string.user_key), "");
        return userid;
    }

    /**
     * Each call starts a new thread with its own client, using 15-second connect and read timeouts
     * and a blocking execute. A 2xx response posts MSGOK with the trimmed body. A non-2xx response
     * or an IOException posts MSGNOK. Nothing cancels the thread, so a result can arrive after the
     * view is gone, and the handler's running-flag check is what discards it.
     */
    private void DownLoad_Link_Html_Msg(String strUrl, final int MSGOK, final int MSGNOK){
        final String Url = strUrl;
        new Thread(){
            public void run(){
                OkHttpClient.Builder builder = new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                Request request = new Request.Builder().get().url(Url).build();
                Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String resultStr = response.body().string().trim();
                        // 向主控线程发送结果通知
                        if(msgHandler != null) {
                            Message m = msgHandler.obtainMessage();
                            m.what = MSGOK;
                            m.obj = resultStr;
                            msgHandler.sendMessage(m);
                        }
                    } else {
                        // 向主控线程发送结果通知
                        if (msgHandler != null) {
                            msgHandler.sendEmptyMessage(MSGNOK);
                        }
                    }
                }catch (IOException e){
                    e.printStackTrace();
                    // 向主控线程发送结果通知
                    if (msgHandler != null) {
                        msgHandler.sendEmptyMessage(MSGNOK);
                    }
                }
            }
        }.start();
    }
}
