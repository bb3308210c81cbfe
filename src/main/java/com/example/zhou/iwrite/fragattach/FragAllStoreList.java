/*
 * A fragment that shows a paged list of stored articles fetched over HTTP and opens a chosen entry
 * in one of three screens. Each download runs on a new background thread with OkHttp and reports
 * back through a static Handler that holds a weak reference and drops messages once the view is
 * destroyed. The first view load and scroll-to-bottom paging request the store list page by page.
 * Pull-to-refresh first tries a dated HTML file; if that fails, it asks the server to create the
 * file and then reloads page 1. Every successful body goes through showNewWriteList, which parses
 * <br>-separated records into the list backing the adapter.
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
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.ContentActivity;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.VpSwipeRefreshLayout;
import com.example.zhou.iwrite.WebContentActivity;
import com.example.zhou.iwrite.WebContributeAcitvity;
import com.example.zhou.iwrite.WriteListAdapter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FragAllStoreList extends Fragment {

    private VpSwipeRefreshLayout swipe_layout;
    private ListView lv_push_article;
    private WriteListAdapter ma_loadAdapter ;
    private ArrayList<Map<String, String>> mlst_LoadData ;
    /**
     * Holds the 1-based page for the next list request; the refresh paths reset it to 1 and the
     * scroll listener increments it.
     */
    private int mi_curPage;
    /**
     * Cleared when a response carries endtag "1", which stops scroll paging until a later response
     * sets it again.
     */
    private boolean mb_LoadResume = true;
    /**
     * Separates records in response bodies.
     */
    static final String WRITE_FLIT_KEY = "<br>";

    /**
     * MSG_* codes belong to paged list loads and HTML_* codes to the refresh file path.
     * HTML_CREATE_OVER is sent for both success and failure of the create request.
     */
    private static final int MSG_LOAD_OK = 5326;
    private static final int MSG_LOAD_NOK = 5324;
    private static final int HTML_LOAD_OK = 5323;
    private static final int HTML_LOAD_NOK = 5321;
    private static final int HTML_CREATE_OVER = 5551;

    /**
     * Extra keys put on both web-activity intents in showWrite.
     */
    private static final String LINK = "LINK";
    private static final String TITLE = "TITLE";

    /**
     * Set in onViewCreated and cleared in onDestroyView; while it is false the handler drops every
     * message, so late network replies do not reach a destroyed view.
     */
    private boolean mb_isActivityRun;
    private Handler msgHandler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_writenature, null) ;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The flag and the handler are set up before load_Content, because the download thread
        // posts its result to msgHandler.
        mb_isActivityRun = true;
        mi_curPage=1;
        msgHandler = new FragAllStoreHandler(this);
        init_UI(view);

        load_Content();
    }

    private void init_UI(View v) {
        swipe_layout = v.findViewById( R.id.swipe_layout);
        lv_push_article   = v.findViewById(R.id.lv_push_article);
        // Pull-to-refresh takes the HTML file path rather than reload_Content; reload_Content runs
        // only after the file had to be created.
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load_htmlContent();
            }
        });

        lv_push_article.setOnScrollListener(new HotScrollLister());
        lv_push_article.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click position is checked against the list bounds before the row is read.
                if(mlst_LoadData != null && i<mlst_LoadData.size() && i>=0){
                    Map<String, String> mapWrite = mlst_LoadData.get(i);
                    if(mapWrite!=null){
                        String write_name = mapWrite.get("name");
                        String write_subtype = mapWrite.get("subtype");
                        showWrite(write_name, write_subtype);
                    }
                }
            }
        });

        // The adapter holds this same list object. showNewWriteList changes it in place and then
        // calls notifyDataSetChanged, so the field is never reassigned after this point.
        mlst_LoadData = new ArrayList<Map<String, String>>();
        ma_loadAdapter = new  WriteListAdapter(getContext(), mlst_LoadData);
        lv_push_article.setAdapter( ma_loadAdapter );
    }


    private void showWrite(String write_name,String write_subtype){
        // Routing depends on substrings of the subtype. Either contribute resource string opens
        // WebContributeAcitvity, the showwrite string opens WebContentActivity, and anything else
        // opens ContentActivity with extras named by resources. The checks run in this order when
        // a subtype holds more than one of these strings.
        if(write_subtype.contains(getResources().getString(R.string.get_contribute_write_asp))
                || write_subtype.contains(getResources().getString(R.string.get_contribute_write_asp9))){
            //投稿
            Intent intent= new Intent(getActivity(), WebContributeAcitvity.class);
            intent.putExtra(LINK, write_subtype);
            intent.putExtra(TITLE, write_name);
            startActivity(intent);

        }
        else if(write_subtype.contains(getResources().getString(R.string.get_showwrite_asp))){
            //在asp服务器中显示
            Intent intent= new Intent(getActivity(), WebContentActivity.class);
            intent.putExtra(LINK, write_subtype);
            intent.putExtra(TITLE, write_name);
            startActivity(intent);
        }
        else{
            //手机跳转显示
            Intent intent= new Intent(getActivity(), ContentActivity.class);
            intent.putExtra ( getResources().getString(R.string.write_name), write_name);
            intent.putExtra ( getResources().getString(R.string.write_subtype), write_subtype);
            startActivity(intent);
        }
    }

    private void showNewWriteList(String allWriteList){
        if(allWriteList != null && allWriteList.length()>0){
            if(mlst_LoadData==null)
                return;
            // endtag "1" marks the last page; any other value allows further paging.
            String loadResume =  CacheInfoMgr.getValueByKey(allWriteList,"endtag");
            if(loadResume.equals("1")){
                mb_LoadResume = false;
            }
            else{
                mb_LoadResume = true;
            }

            // Page 1 replaces the list; later pages append to it.
            if (mi_curPage == 1) mlst_LoadData.clear();

            int idx = allWriteList.indexOf(WRITE_FLIT_KEY);
            String subWriteList;
            // Each pass takes the text before the next <br> as one record. Text after the last
            // separator is not parsed, so a record needs a trailing <br> to be listed.
            while(idx >=0 && allWriteList.length()>0){
                subWriteList = allWriteList.substring(0, idx);
                allWriteList = allWriteList.substring(idx+WRITE_FLIT_KEY.length());

                String name = CacheInfoMgr.getValueByKey(subWriteList, "article");
                // The storetime field fills the wordnum column and is shown as the 收藏 count; an
                // empty value becomes "1".
                String wordnum = CacheInfoMgr.getValueByKey(subWriteList, "storetime");
                if(wordnum.length() == 0)
                    wordnum = "1";

                // The article field holds a title and a subtype joined by the last "+". For
                // example, "A+B+x" gives title "A+B" and subtype "x". A record without "+" is
                // skipped.
                int idex = name.lastIndexOf("+");
                if(idex != -1){
                    String SmallName = name.substring(0, idex);
                    String SmallSubtype = name.substring(idex + 1);
                    Map<String, String> mapWrite = new HashMap<String, String>();
                    mapWrite.put("title", SmallName);
                    mapWrite.put("subtype", SmallSubtype);
                    mapWrite.put("name", SmallName);
                    String snum = "收藏："+wordnum;
                    mapWrite.put("wordnum", snum);
                    mapWrite.put("grade", "");
                    mapWrite.put("maintype", "");
                    mapWrite.put("filelink", "");
                    mlst_LoadData.add(mapWrite);
                }
                idx = allWriteList.indexOf(WRITE_FLIT_KEY);
            }

            if(lv_push_article != null)
                ma_loadAdapter.notifyDataSetChanged();
        }
    }

    private void load_htmlContent(){
        startLoad();
        // The page is reset to 1 so that the HTML response replaces the list in showNewWriteList.
        mi_curPage = 1;

        SimpleDateFormat sDateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
        // The name is STORE, then the current local date as yyyy-MM-dd, then .html, so the
        // requested file changes each day. create_htmlContent builds the name the same way, so the
        // file it asks for matches the one fetched here.
        String filename = "STORE"+sDateFormat.format(new Date())+".html";

        String countAddress =getResources().getString(R.string.ip_zlqhelp_address)+"store/"+filename;
        DownLoad_Link_Html_Msg(countAddress, HTML_LOAD_OK, HTML_LOAD_NOK);
    }

    private void create_htmlContent(){
        SimpleDateFormat sDateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
        String filename = "STORE"+sDateFormat.format(new Date())+".html";

        String countAddress =getResources().getString(R.string.create_storelist_asp)+"?filename="+filename;
        // Both outcomes post HTML_CREATE_OVER, so the handler reloads from the paged list whether
        // or not creation succeeded.
        DownLoad_Link_Html_Msg(countAddress, HTML_CREATE_OVER, HTML_CREATE_OVER);
    }

    private void reload_Content(){
        //下拉刷新数据
        startLoad();
        mi_curPage = 1;
        String address = getCurContentLink();
        // For page 1 this gives the get_storelist_asp address followed by ?page=1.
        address += "?page="+mi_curPage;

        DownLoad_Link_String(address);
    }

    private void load_Content(){
        //加载当前页数据
        startLoad();
        String address = getCurContentLink();
        address += "?page="+mi_curPage;

        DownLoad_Link_String(address);
    }

    private String getCurContentLink(){
        String link =getResources().getString(R.string.get_storelist_asp);

        return link;
    }

    /**
     * The refreshing state also serves as a busy flag: the scroll listener starts no new page
     * while it is true.
     */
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

    @Override
    public void onDestroyView() {
        mb_isActivityRun = false;
        super.onDestroyView();
    }

    private static class FragAllStoreHandler extends Handler {

        private final WeakReference<FragAllStoreList> mActivity;
        public FragAllStoreHandler(FragAllStoreList activity) {
            mActivity = new WeakReference<FragAllStoreList>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            final FragAllStoreList activity = mActivity.get();
            if (activity != null && activity.mb_isActivityRun) {
                // The handler was created in onViewCreated with the no-argument Handler
                // constructor, so these cases run on the thread that created it, the main thread.
                switch (msg.what) {
                    case MSG_LOAD_OK: {
                        String retstring = (String) msg.obj;
                        activity.showNewWriteList(retstring);
                        activity.endLoad();
                        break;
                    }
                    case MSG_LOAD_NOK:{
                        activity.endLoad();
                        Toast.makeText(activity.getActivity(), "数据读取失败！", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // If the dated file is missing or fails to load, the server is asked to create
                    // it. The spinner stays on through the create and reload steps and is ended by
                    // MSG_LOAD_OK or MSG_LOAD_NOK.
                    case HTML_LOAD_NOK:{
                        activity.create_htmlContent();
                        break;
                    }
                    // The HTML body is parsed in the same format as a paged response; mi_curPage
                    // is 1 here, so it replaces the list.
                    case HTML_LOAD_OK:{
                        String retstring = (String) msg.obj;
                        activity.showNewWriteList(retstring);
                        activity.endLoad();
                        break;
                    }
                    case HTML_CREATE_OVER:{
                        activity.reload_Content();
                        break;
                    }
                }
            }
        }
    }

    private class HotScrollLister implements AbsListView.OnScrollListener{
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
            //滚动到底部时加载下一页
            if(lv_push_article.getLastVisiblePosition() + 1 == lv_push_article.getCount() && mb_LoadResume
                    && !swipe_layout.isRefreshing()){
                mi_curPage++;
                load_Content();
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        }
    }

    /**
     * Sends a GET with 15-second connect and read timeouts. The trimmed body is sent as the obj of
     * okMsg. A response code outside 200–299 or an IOException sends an empty nokMsg instead.
     */
    private void DownLoad_Link_Html_Msg(final String strUrl, final int okMsg, final int nokMsg){
        new Thread(){
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout( 15,  TimeUnit.SECONDS);
                OkHttpClient mOkHttpClient = builder.build();

                final Request request = new Request.Builder()
                        .get()
                        .url( strUrl )
                        .build();
                Call call = mOkHttpClient.newCall(request);
                //同步调用会阻塞主进程，这里在子线程执行
                try {
                    Response response = call.execute();//Http请求必须放在子程序中
                    if (response.isSuccessful()) {
                        String retstring = (response.body().string()).trim();
                        // msgHandler is read from the background thread; if its fragment has gone,
                        // the handler still receives the message and then discards it.
                        if(msgHandler != null){
                            Message msgresult = msgHandler.obtainMessage();
                            msgresult.what = okMsg;
                            msgresult.obj = retstring;
                            msgHandler.sendMessage(msgresult);
                        }
                    } else {
                        if(msgHandler != null)
                            msgHandler.sendEmptyMessage(nokMsg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(msgHandler != null)msgHandler.sendEmptyMessage(nokMsg);
                }
            }
        }.start();
    }

    /**
     * Follows the same pattern as DownLoad_Link_Html_Msg, but with 20-second timeouts and fixed
     * MSG_LOAD_OK and MSG_LOAD_NOK codes.
     */
    private void DownLoad_Link_String(final String strAddress){
        new Thread(){
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(20, TimeUnit.SECONDS);
                builder.readTimeout( 20,  TimeUnit.SECONDS);
                OkHttpClient mOkHttpClient = builder.build();

                final Request request = new Request.Builder()
                        .get()
                        .url( strAddress )
                        .build();
                Call call = mOkHttpClient.newCall(request);
                //同步调用会阻塞主进程，这里在子线程执行
                try {
                    Response response = call.execute();//Http请求必须放在子程序中
                    if (response.isSuccessful()) {
                        String retstring = response.body().string().trim();
                        if(msgHandler != null){
                            Message msgresult = msgHandler.obtainMessage();
                            msgresult.what = MSG_LOAD_OK;
                            msgresult.obj = retstring;
                            msgHandler.sendMessage(msgresult);
                        }
                    } else {
                        if(msgHandler != null)msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(msgHandler != null)msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                }
            }
        }.start();
    }

}
