/*
 * Shows a ranking list of users that can be paged by scrolling. Loads take one of two routes,
 * chosen by the radio group: FILTER_TYPE_MM asks a server script for the list, and FILTER_TYPE_ALL
 * fetches a ready-made page. When the page fetch fails, create_htmlContent asks the server to
 * build the page, then reload_Data fetches page 1 through load_Data. Worker threads post every
 * result to FragTalkHandler on the main thread, which clears or appends rows in userListData and
 * stops the spinner. Scrolling idle at the last row requests the next page until a response
 * carries endtag 1.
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

public class FragUserBang1 extends Fragment {
    /**
     * Filter modes chosen by the radio group; FILTER_TYPE_MM is the default set in onViewCreated.
     */
    static final int FILTER_TYPE_MM=0;
    static final int FILTER_TYPE_ALL=1;

    private boolean mb_isActivityRun;
    private Handler mh_Handler;
    private ListView lv_top_list;
    private ArrayList<HashMap<String, String>> userListData;
    private BangUserAdapter userListAdapter;
    private VpSwipeRefreshLayout swipe_layout;
    private RadioGroup lay_filter;

    private int mi_filterType;
    /**
     * Page number sent to the paged list script; reset to 1 for a fresh list and raised by one for
     * each scroll-triggered load.
     */
    private int mi_loadpage;
    /**
     * Chooses which ranking is requested; only onViewCreated assigns it, to USER_TYPE_GOOD, and it
     * selects between fixed and per-type URLs in the load methods.
     */
    private int mi_userType;
    /**
     * Codes for the static-page route. All seven message codes in this class are distinct, so one
     * switch in FragTalkHandler can route every reply.
     */
    private static final int HTML_LOAD_OK=1626;
    private static final int HTML_LOAD_NOK=1628;
    private static final int HTML_CREATE_OVER=2626;
    private static final int HTML_LOADMM_OK=3686;
    private static final int HTML_LOADMM_NOK=3687;

    static final int USER_TYPE_SCORE=1;
    static final int USER_TYPE_ASKNUM=2;
    static final int USER_TYPE_ANSWERNUM=3;
    static final int USER_TYPE_NEW=4;
    static final int USER_TYPE_GOOD=5;
    static final int USER_TYPE_COIN=6;
    static final int USER_TYPE_ZAN=7;
    /**
     * Cleared when a response carries endtag 1 and set again otherwise; the scroll listener only
     * requests another page while it is true.
     */
    private boolean mb_LoadResume=true;
    static final String USER_FLIT_KEY="<br>";

    static final int MSG_LOAD_OK=0x1111;
    static final int MSG_LOAD_NOK=0x0102;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bang, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mi_userType=USER_TYPE_GOOD;
        mi_filterType=FILTER_TYPE_MM;
        mi_loadpage=1;
        mb_LoadResume=true;
        mb_isActivityRun=true;
        // Created on the main thread before init_UI and load_htmlContent, because the download
        // threads read mh_Handler and silently drop results when it is null.
        mh_Handler=new FragTalkHandler(this);

        init_UI(view);
        load_htmlContent();
    }

    @Override
    public void onDestroyView() {
        mb_isActivityRun=false;
        super.onDestroyView();
    }

    /**
     * Appends rows and never clears; callers decide whether to clear first, which is how later
     * pages stack below page 1. A null or empty reply changes nothing, not even mb_LoadResume.
     */
    private void showDataList(String datalist){
        if(datalist==null||datalist.length()<=0) return;
        String userLine;
        // The end marker is read from the whole reply before it is split. A value of "1" stops
        // further paging, and any other value, including a missing one, lets the next scroll load
        // again.
        String loadEndTag=CacheInfoMgr.getValueByKey(datalist,"endtag");
        if(loadEndTag.equals("1")){
            mb_LoadResume=false;
        }
        else {
            mb_LoadResume=true;
        }
        // Records are the text before each "<br>". For example, "X<br>Y<br>" adds two rows, and
        // any text after the last separator is not added.
        int asp=datalist.indexOf(USER_FLIT_KEY);
        while(asp>=0){
            if(datalist.length()<=0) break;
            userLine=datalist.substring(0, asp);
            datalist=datalist.substring(asp+USER_FLIT_KEY.length());
            HashMap<String, String> itemData=new HashMap<>();
            itemData.put("username", CacheInfoMgr.getValueByKey(userLine,"username"));
            itemData.put("userid", CacheInfoMgr.getValueByKey(userLine, "userid"));
            itemData.put("newdays", CacheInfoMgr.getValueByKey(userLine,"newdays"));
            itemData.put("coin", CacheInfoMgr.getValueByKey(userLine,"coin"));
            itemData.put("zannum", CacheInfoMgr.getValueByKey(userLine,"zannum"));
            itemData.put("grade", CacheInfoMgr.getValueByKey(userLine,"grade"));
            itemData.put("gooduser", CacheInfoMgr.getValueByKey(userLine,"gooduser"));
            itemData.put("imgurl", CacheInfoMgr.getValueByKey(userLine,"imgurl"));

            userListData.add(itemData);
            asp=datalist.indexOf(USER_FLIT_KEY);
        }
        // The adapter was given userListData itself, so it only redraws the new rows once it is
        // notified.
        if(lv_top_list!=null){
            userListAdapter.notifyDataSetChanged();
        }
    }

    private void init_UI(View mainView){
        swipe_layout=(VpSwipeRefreshLayout) mainView.findViewById(R.id.vpswipe_layout);
        lv_top_list=(ListView) mainView.findViewById(R.id.lv_top_list);
        lay_filter=(RadioGroup) mainView.findViewById(R.id.lay_filter);

        lay_filter.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Switching filter reloads at once; each radio button maps to one of the
                        // two filter modes.
                        switch (checkedId){
                            case R.id.rbtn_key1:
                                mi_filterType=FILTER_TYPE_MM;
                                load_htmlContent();
                                break;
                            case R.id.rbtn_key2:
                                mi_filterType=FILTER_TYPE_ALL;
                                load_htmlContent();
                                break;
                        }
                    }
                }
        );

        swipe_layout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    public void onRefresh() {
                        load_htmlContent();
                    }
                }
        );

        userListData=new ArrayList<>();
        userListAdapter=new BangUserAdapter(getActivity(), userListData);
        lv_top_list.setAdapter(userListAdapter);
        lv_top_list.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Bounds check on the tapped position, so a tap that lands while the list
                        // is being cleared and refilled cannot read past its end.
                        if(userListData!=null && i<userListData.size() && i>=0){
                            HashMap<String, String> itemData=userListData.get(i);
                            showUserInfoActivity(itemData);
                        }
                    }
                }
        );
        lv_top_list.setOnScrollListener(new TalkScrollLister());
    }

    /**
     * Packs the row's id, name, grade and image address into a Bundle. Counters this list does not
     * carry are sent as "0", and the Bundle travels as a single extra under the key "userid".
     */
    private void showUserInfoActivity(HashMap<String, String> itemData){
        if(itemData==null){
            return;
        }

        Bundle bdata=new Bundle();
        bdata.putString("userid", itemData.get("userid"));
        bdata.putString("username", itemData.get("username"));
        bdata.putString("score", "0");
        bdata.putString("asknum", "0");
        bdata.putString("grade", itemData.get("grade"));
        bdata.putString("answernum", "0");
        bdata.putString("connum", "0");
        bdata.putString("fansnum", "0");
        bdata.putString("imgurl", itemData.get("imgurl"));
        bdata.putString("fabiaonum", "0");

        Intent intent=new Intent(getActivity(), TopUserInfoActivity.class);
        intent.putExtra("userid", bdata);
        getActivity().startActivity(intent);
    }

    /**
     * FILTER_TYPE_ALL fetches a static page: a fixed page for USER_TYPE_GOOD, or otherwise a daily
     * page named "BD", then today's yyyy-MM-dd date, then the user type number, then ".html". Its
     * failure leads to page creation. FILTER_TYPE_MM calls the list script with the user type, and
     * its failure only shows a toast.
     */
    private void load_htmlContent(){
        if(mi_filterType==FILTER_TYPE_ALL){
            startLoad();
            // Only the static-page route resets the page count here; the script route leaves
            // mi_loadpage as it was.
            mi_loadpage=1;
            StringBuilder sb=new StringBuilder(getResources().getString(R.string.talk_address));
            if(mi_userType==USER_TYPE_GOOD){
                sb.append("bangdan/");
                sb.append(getResources().getString(R.string.good_user_list_html));
            }
            else {
                SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
                String strDate=sdf.format(new Date());
                sb.append("bangdan/");
                sb.append("BD").append(strDate).append(mi_userType).append(".html");
            }
            String linkTitle=sb.toString();
            DownLoad_Link_Html_Msg(linkTitle, HTML_LOAD_OK, HTML_LOAD_NOK);
        }else {
            startLoad();
            String postUrl=getResources().getString(R.string.get_usermmlist_asp)+"?usertype="+mi_userType;
            DownLoad_Link_Html_Msg(postUrl, HTML_LOADMM_OK, HTML_LOADMM_NOK);
        }
    }

    /**
     * Asks the server to build the page that load_htmlContent could not fetch. For types other
     * than USER_TYPE_GOOD, the file name sent matches the daily name built there. Success and
     * failure share HTML_CREATE_OVER, so the reload runs whatever the outcome.
     */
    private void create_htmlContent(){
        if(mi_userType==USER_TYPE_GOOD){
            String postUrl=getResources().getString(R.string.create_gooduser_asp);
            DownLoad_Link_Html_Msg(postUrl, HTML_CREATE_OVER, HTML_CREATE_OVER);
        }else {
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
            String strDate=sdf.format(new Date());
            String postUrl=getResources().getString(R.string.create_top_userlist_asp)+"?filename="+"BD"+strDate+mi_userType+".html"+"&usertype="+mi_userType;
            DownLoad_Link_Html_Msg(postUrl, HTML_CREATE_OVER, HTML_CREATE_OVER);
        }
    }

    private void startLoad(){
        if(swipe_layout!=null) swipe_layout.setRefreshing(true);
    }

    /**
     * Starts the paged route from scratch: page 1 and an empty list, so the handler's page-1 clear
     * and this clear agree.
     */
    private void reload_Data(){
        mi_loadpage=1;
        userListData.clear();
        load_Data();
    }

    /**
     * The USER_TYPE_GOOD list URL carries no page number; other types send both the current page
     * and the user type.
     */
    private void load_Data(){
        startLoad();
        String postUrl;
        if(mi_userType==USER_TYPE_GOOD){
            postUrl=getResources().getString(R.string.get_gooduserlist_asp);
        }
        else{
            postUrl=getResources().getString(R.string.get_top_userlist_asp)+"?page="+mi_loadpage+"&usertype="+mi_userType;
        }
        DownLoad_Link_String(postUrl);
    }

    private void endLoad(){
        if(swipe_layout!=null) swipe_layout.setRefreshing(false);
    }

    /**
     * Runs a blocking GET on a new thread with a fresh client and 15-second connect and read
     * timeouts. A 2xx reply posts htmlLoadOk with the trimmed body as msg.obj; any other status,
     * or an IOException, posts htmlLoadNok with no payload.
     */
    private void DownLoad_Link_Html_Msg(final String strUrl, final int htmlLoadOk, final int htmlLoadNok){
        Thread task=new Thread(){
            @Override
            public void run() {
                OkHttpClient.Builder builder=new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client=builder.build();
                Request.Builder rqbuilder=new Request.Builder();
                Request request=rqbuilder.get().url(strUrl).build();
                Call call=client.newCall(request);

                try {
                    Response response=call.execute();
                    if(response.isSuccessful()){
                        String theLine=response.body().string();
                        theLine=theLine.trim();
                        if(mh_Handler!=null){
                            Message msg=mh_Handler.obtainMessage();
                            msg.what=htmlLoadOk;
                            msg.obj=theLine;
                            mh_Handler.sendMessage(msg);
                        }
                    }
                    else {
                        if(mh_Handler!=null){
                            mh_Handler.sendEmptyMessage(htmlLoadNok);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(mh_Handler!=null){
                        mh_Handler.sendEmptyMessage(htmlLoadNok);
                    }
                }
            }
        };
        task.start();
    }

    /**
     * Same request pattern as DownLoad_Link_Html_Msg, but the reply codes are fixed to MSG_LOAD_OK
     * and MSG_LOAD_NOK, which sends every result into the paging branch of the handler.
     */
    private void DownLoad_Link_String(final String strUrl){
        Thread task=new Thread(){
            @Override
            public void run() {
                OkHttpClient.Builder builder=new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client=builder.build();
                Request.Builder rqBuilder=new Request.Builder();
                Request request=rqBuilder.get().url(strUrl).build();
                Call call=client.newCall(request);

                try {
                    Response response=call.execute();
                    if(response.isSuccessful()){
                        String dataResult=response.body().string();
                        dataResult=dataResult.trim();

                        if(mh_Handler!=null){
                            Message msg=mh_Handler.obtainMessage();
                            msg.what=MSG_LOAD_OK;
                            msg.obj=dataResult;
                            mh_Handler.sendMessage(msg);
                        }
                    }
                    else{
                        if(mh_Handler!=null){
                            mh_Handler.sendEmptyMessage(MSG_LOAD_NOK);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(mh_Handler!=null){
                        mh_Handler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                }
            }
        };
        task.start();
    }

    /**
     * Static, and holding the fragment through a WeakReference, so pending messages do not keep a
     * destroyed fragment alive. Messages are dropped once the fragment is collected or its view is
     * destroyed.
     */
    private static class FragTalkHandler extends Handler {
        private final WeakReference<FragUserBang1> mActivity;
        public FragTalkHandler(FragUserBang1 theActivity){
            mActivity=new WeakReference<FragUserBang1>(theActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            FragUserBang1 theActivity=mActivity.get();
            if(theActivity==null||!theActivity.mb_isActivityRun){
                return;
            }

            switch (msg.what){
                /**排行榜名单**/
                case HTML_LOAD_OK:
                case HTML_LOADMM_OK:
                    String theUserList=(String) msg.obj;
                    // A full-list reply replaces all rows, whichever of the two routes fetched it.
                    theActivity.userListData.clear();
                    theActivity.showDataList(theUserList);
                    theActivity.endLoad();
                    break;
                case HTML_LOAD_NOK:
                    // A failed static-page fetch is not reported; it starts page creation, and
                    // that in turn leads to reload_Data.
                    theActivity.create_htmlContent();
                    break;
                case HTML_LOADMM_NOK:
                    Toast.makeText(theActivity.getActivity(), "榜单数据加载失败！", Toast.LENGTH_SHORT).show();
                    break;
                case HTML_CREATE_OVER:
                    theActivity.reload_Data();
                    break;

                /**加载下一页**/
                case MSG_LOAD_OK:
                    String dataContent = (String) msg.obj;
                    // Only page 1 replaces the rows. Later pages append, so after pages 1 and 2
                    // the list holds both sets in order.
                    if(theActivity.mi_loadpage==1) {
                        theActivity.userListData.clear();
                    }
                    theActivity.showDataList(dataContent);
                    theActivity.endLoad();
                    break;
                case MSG_LOAD_NOK:
                    Toast.makeText(theActivity.getActivity(), "用户信息读取失败!", Toast.LENGTH_SHORT).show();
                    theActivity.endLoad();
                    break;
            }
        }
    }

    /**
     * Inner, non-static class, so it reads the fragment's list view, paging flag and page counter
     * directly.
     */
    private class TalkScrollLister implements AbsListView.OnScrollListener{
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            int lastVisibleItem=lv_top_list.getLastVisiblePosition();
            // Fires when scrolling stops with the last row on screen. For example, with 20 rows
            // the last visible position 19 gives 19 + 1 == 20, so the next page is requested.
            if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleItem+1==lv_top_list.getCount()){
                if(mb_LoadResume){
                    mi_loadpage++;
                    load_Data();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }
}
