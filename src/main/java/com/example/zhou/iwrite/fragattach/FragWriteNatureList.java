/*
 * Shows a paged list of articles fetched over HTTP and opens the tapped one in a detail screen. On
 * view creation or pull-to-refresh, it requests a prebuilt list page. If that request fails, it
 * asks the server to create today's page and then falls back to a paged list endpoint. Further
 * pages of that endpoint load when the list is scrolled to its footer. Background threads post raw
 * responses to a main-thread Handler, which parses "<br>"-separated records into the shared
 * mlst_LoadData backing the adapter. The Handler also updates the footer text and stops the
 * refresh spinner.
 */
package com.example.zhou.iwrite.fragattach;

import android.content.Context;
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
import android.widget.TextView;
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

public class FragWriteNatureList extends Fragment {
    /**
     * Message codes passed between the download threads and FragNativeHandler. The prebuilt-page
     * request uses the HTML_ pair and the paged request uses the MSG_ pair. HTML_CREATE_OVER
     * serves as both outcome codes of the create request.
     */
    private final static int HTML_CREATE_OVER = 8666;
    private final static int HTML_LOAD_OK = 8686;
    private final static int HTML_LOAD_NOK = 8648;
    private final static int MSG_LOAD_OK = 7640;
    private final static int MSG_LOAD_NOK = 7641;
    /**
     * Record separator in a response body; each record is the text before one occurrence of this
     * tag.
     */
    static final String WRITE_FLIT_KEY = "<br>";

    /**
     * Set true in onViewCreated and false in onDestroyView; the Handler drops every message while
     * it is false, so late responses never touch a destroyed view.
     */
    private boolean mb_isActivityRun;
    private View thisView;
    private View footerView;
    private ListView lv_push_article;
    private VpSwipeRefreshLayout swipe_layout;

    // 数据请求当前的页数及结果
    private int mi_curPage;
    /**
     * Whether another page may exist. It is recomputed from the "endtag" key on every parsed
     * response, and the scroll listener only requests a next page while it is true.
     */
    private boolean mb_LoadResume = true;
    /**
     * Shared with WriteListAdapter, so it is cleared or appended in place and never replaced after
     * init_UI. Each map holds the keys title, name, wordnum, grade (optional), maintype, filelink
     * and subtype.
     */
    private ArrayList<Map<String, String>> mlst_LoadData;
    private WriteListAdapter ma_loadAdapter;

    // 申明Handler变量
    private Handler msgHandler;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_writenature, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        thisView = view;
        // 初始化变量
        mi_curPage = 1;
        mb_isActivityRun = true;
        // Created on the main thread, so handleMessage runs there and may touch views even though
        // the messages are sent from worker threads.
        msgHandler = new FragNativeHandler(this);

        init_UI(view);
        // Needs init_UI first, because startLoad uses swipe_layout and the response handling uses
        // the adapter and the footer.
        load_htmlContent();
    }

    /**
     * Wires pull-to-refresh, scroll paging and item taps, adds the footer row, and binds the
     * adapter to an empty list.
     */
    private void init_UI(View pView) {
        swipe_layout = (VpSwipeRefreshLayout)pView.findViewById(R.id.swipe_layout);
        lv_push_article = (ListView)pView.findViewById(R.id.lv_push_article);

        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load_htmlContent();
            }
        });

        // 绑定监听器
        lv_push_article.setOnScrollListener(new NativeScrollLister());
        lv_push_article.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(mlst_LoadData == null)
                    return;

                // The footer row sits at position mlst_LoadData.size(), so this bounds check also
                // makes taps on the footer do nothing.
                if(position >= mlst_LoadData.size() || position < 0)
                    return;

                Map<String, String> itemMap = mlst_LoadData.get(position);
                if(itemMap == null)
                    return;

                // filelink is stored relative, so the server address resource is prefixed. The
                // resulting link is only used for the web screens below.
                String str_Link = getResources().getString(R.string.ip_address) + itemMap.get("filelink");
                String str_Subtype = "(" + itemMap.get("subtype") + ")";
                String str_Maintype = itemMap.get("maintype");
                // Example: subtype "abc" with maintype "x(abc)" opens the native ContentActivity
                // by title and subtype. The subtype "none", given to records without one, matches
                // only if maintype literally contains "(none)".
                if(str_Maintype.contains(str_Subtype)) {
                    Intent it_NewWrite = new Intent(getActivity(), ContentActivity.class);
                    it_NewWrite.putExtra(getResources().getString(R.string.write_name), itemMap.get("title"));
                    it_NewWrite.putExtra(getResources().getString(R.string.write_subtype), itemMap.get("subtype"));
                    startActivity(it_NewWrite);
                } else {
                    // Links containing either contribute script name open the contribution web
                    // screen; every other link opens the plain web content screen.
                    if(str_Link.contains(getResources().getString(R.string.get_contribute_write_asp))
                            || str_Link.contains(getResources().getString(R.string.get_contribute_write_asp9))) {
                        Intent it_webContribute = new Intent(getActivity(), WebContributeAcitvity.class);
                        it_webContribute.putExtra("LINK", str_Link);
                        it_webContribute.putExtra("TITLE", itemMap.get("title"));
                        startActivity(it_webContribute);
                    } else {
                        Intent it_webWrite = new Intent(getActivity(), WebContentActivity.class);
                        it_webWrite.putExtra("LINK", str_Link);
                        it_webWrite.putExtra("TITLE", itemMap.get("title"));
                        startActivity(it_webWrite);
                    }
                }
            }
        });

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.viewfooter, null, false);
        // The footer is added before setAdapter. It makes getCount() one larger than the data
        // size, which the scroll listener relies on.
        lv_push_article.addFooterView(footerView);

        // 初始化列表数据
        mlst_LoadData = new ArrayList<>();
        ma_loadAdapter = new WriteListAdapter(getContext(), mlst_LoadData);
        lv_push_article.setAdapter(ma_loadAdapter);
    }

    /**
     * Appends records to mlst_LoadData without clearing it; callers clear it first when page 1 is
     * being shown. Example: "A<br>B<br>C" yields records A and B; the trailing "C" has no
     * following "<br>" and is dropped.
     */
    private void showNewWriteList(String pstr_loadData) {
        if(pstr_loadData == null || pstr_loadData.length() <= 0 || mlst_LoadData == null)
            return;

        String str_Item;
        // The end tag is looked up in the whole response, not per record. A value of "1" stops
        // further paging.
        String str_EndTag = CacheInfoMgr.getValueByKey(pstr_loadData, "endtag");
        if(str_EndTag.equals("1"))
            mb_LoadResume = false;
        else
            mb_LoadResume = true;

        int n_KeyIndex = pstr_loadData.indexOf(WRITE_FLIT_KEY);
        while(n_KeyIndex >= 0 && pstr_loadData.length() > 0) {
            // Cuts the record before the separator, then drops the record and the separator from
            // the remaining text for the next indexOf.
            str_Item = pstr_loadData.substring(0, n_KeyIndex);
            pstr_loadData = pstr_loadData.substring(n_KeyIndex + WRITE_FLIT_KEY.length());

            Map<String, String> newItemMap = new HashMap<>();

            String str_Title = CacheInfoMgr.getValueByKey(str_Item, "title");
            newItemMap.put("title", str_Title);
            newItemMap.put("name", str_Title);

            String str_WordNum = CacheInfoMgr.getValueByKey(str_Item, "wordnum");
            String str_WriteType = CacheInfoMgr.getValueByKey(str_Item, "maintype");
            String str_InputData = CacheInfoMgr.getValueByKey(str_Item, "inputdate");
            // Records whose maintype equals the search-ask key are shown under the help title,
            // with wordnum labelled as replies and no grade. Other records show a word count and
            // their input date as grade.
            if(str_WriteType.trim().equals(getResources().getString(R.string.search_ask_key))) {
                str_WriteType = getResources().getString(R.string.ex_help_title);
                newItemMap.put("wordnum", "回复：" + str_WordNum);
            } else {
                newItemMap.put("wordnum", "字数：" + str_WordNum);
                newItemMap.put("grade", str_InputData);
            }
            newItemMap.put("maintype", str_WriteType);
            String str_FILELINK = CacheInfoMgr.getValueByKey(str_Item, "filelink");
            newItemMap.put("filelink", str_FILELINK);
            String str_SubType = CacheInfoMgr.getValueByKey(str_Item, "subtype");
            // A blank subtype becomes "none", so the "(subtype)" test in the click handler never
            // builds "()".
            if(str_SubType.trim().length() <= 0)
                str_SubType = "none";
            newItemMap.put("subtype", str_SubType);

            mlst_LoadData.add(newItemMap);

            n_KeyIndex = pstr_loadData.indexOf(WRITE_FLIT_KEY);
        }

        // Refreshes the list once, after all records of this response are added.
        if(lv_push_article != null) {
            ma_loadAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Always restarts at page 1 and first tries the prebuilt page. Its outcome is handled under
     * HTML_LOAD_OK or HTML_LOAD_NOK.
     */
    private void load_htmlContent() {
        startLoad();
        mi_curPage = 1;

        DownLoad_Link_Html_Msg(getResources().getString(R.string.new_ycwritelist_asp), HTML_LOAD_OK, HTML_LOAD_NOK);
    }

    /**
     * Asks the server to build a file named "YC" + yyyy-MM-dd + ".html" for the current local
     * date. The response body is ignored.
     */
    private void create_htmlContent() {
        SimpleDateFormat sdf3=new SimpleDateFormat("yyyy-MM-dd");
        String str_Date=sdf3.format(new Date());
        StringBuilder str_stringBuffer = new StringBuilder(getResources().getString(R.string.create_ycwritelist_asp));
        str_stringBuffer.append("?filename=").append("YC").append(str_Date).append(".html");

        // The same code is passed for success and failure, so the paged reload follows whether or
        // not the creation worked.
        DownLoad_Link_Html_Msg(str_stringBuffer.toString(), HTML_CREATE_OVER, HTML_CREATE_OVER);
    }

    /**
     * Requests the page in mi_curPage. Its result arrives as MSG_LOAD_OK or MSG_LOAD_NOK, and
     * setting the spinner first is what blocks repeated scroll triggers.
     */
    private void load_Content() {
        startLoad();
        StringBuilder str_stringBuffer = new StringBuilder(getResources().getString(R.string.get_ycwritelist_asp));
        str_stringBuffer.append("?page=").append(mi_curPage);

        DownLoad_Link_String(str_stringBuffer.toString());
    }

    private void reload_Content() {
        mi_curPage = 1;
        // Clears immediately, so the list is empty while the page-1 request is in flight.
        mlst_LoadData.clear();

        load_Content();
    }

    private void startLoad() {
        if(swipe_layout != null)
            swipe_layout.setRefreshing(true);
    }

    private void endLoad() {
        if(swipe_layout != null)
            swipe_layout.setRefreshing(false);
    }

    @Override
    public void onDestroyView() {
        // Set before super so any message handled afterwards is ignored. Worker threads still run
        // to completion and still post their messages.
        mb_isActivityRun = false;

        super.onDestroyView();
    }

    /**
     * Runs a blocking GET on a new thread with its own client and 15-second connect and read
     * timeouts. It posts the trimmed body with nSuccessFlag on a 2xx reply, and nFailFlag on other
     * status codes or an IOException.
     */
    private void DownLoad_Link_Html_Msg(final String strUrl, final int nSuccessFlag, final int nFailFlag) {
        new Thread() {
            public void run() {
                OkHttpClient.Builder httpBuild = new OkHttpClient.Builder();
                httpBuild.connectTimeout(15, TimeUnit.SECONDS);
                httpBuild.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient httpClient = httpBuild.build();

                final Request request = new Request.Builder().get().url(strUrl).build();
                final Call call = httpClient.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        // string() reads the whole body into memory; trim removes leading and
                        // trailing whitespace before parsing.
                        String str_loadData = response.body().string().trim();
                        if (msgHandler != null) {
                            Message newMsg = msgHandler.obtainMessage();
                            newMsg.what = nSuccessFlag;
                            newMsg.obj = str_loadData;
                            msgHandler.sendMessage(newMsg);
                        }
                    } else {
                        if (msgHandler != null) {
                            msgHandler.sendEmptyMessage(nFailFlag);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (msgHandler != null) {
                        msgHandler.sendEmptyMessage(nFailFlag);
                    }
                }
            }
        }.start();
    }

    /**
     * Same request flow as DownLoad_Link_Html_Msg, but the outcome codes are fixed to MSG_LOAD_OK
     * and MSG_LOAD_NOK for the paged list.
     */
    private void DownLoad_Link_String(final String pStrUrl) {
        new Thread() {
            public void run() {
                OkHttpClient.Builder httpBuild = new OkHttpClient.Builder();
                httpBuild.connectTimeout(15, TimeUnit.SECONDS);
                httpBuild.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient httpClient = httpBuild.build();

                final Request request = new Request.Builder().get().url(pStrUrl).build();
                final Call call = httpClient.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String str_loadData = response.body().string().trim();
                        if (msgHandler != null) {
                            Message newMsg = msgHandler.obtainMessage();
                            newMsg.what = MSG_LOAD_OK;
                            newMsg.obj = str_loadData;
                            msgHandler.sendMessage(newMsg);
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
     * Paging trigger, run on each scroll state change such as touch scroll, fling or idle, so a
     * single gesture can reach this check several times.
     */
    private class NativeScrollLister implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
            // True when the footer is the last visible row. Example: 10 records plus footer give
            // getCount() 11, and the last visible position 10 satisfies 10 + 1 == 11.
            if(lv_push_article.getLastVisiblePosition() + 1 == lv_push_article.getCount()) {
                // A request in flight keeps the spinner on, so repeated state changes cannot
                // advance mi_curPage twice for one load.
                if(swipe_layout != null && swipe_layout.isRefreshing())
                    return;
                // The next page always comes from the paged endpoint, even when the current rows
                // came from the prebuilt page.
                if(mb_LoadResume) {
                    ++mi_curPage;
                    load_Content();
                } else {
                    if(footerView != null) {
                        TextView tv_footer = (TextView)footerView.findViewById(R.id.tv_footer);
                        tv_footer.setText("》》 没有更多了 《《");
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        }
    }

    // 声明Handler
    private static class FragNativeHandler extends Handler {
        /**
         * Weak reference, so queued messages do not keep the fragment alive after it is gone.
         */
        private final WeakReference<FragWriteNatureList> mActivity;
        public FragNativeHandler(FragWriteNatureList cActivity) {
            mActivity = new WeakReference<FragWriteNatureList>(cActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            FragWriteNatureList curActivity = mActivity.get();
            // 如果主窗口不存在，将不移出消息
            if(curActivity == null || !curActivity.mb_isActivityRun)
                return;

            // 根据线程的消息码来处理消息
            switch (msg.what) {
                // The prebuilt page replaces the whole list and the footer shows "no more" at
                // once. mb_LoadResume is still set from its endtag, so a later scroll may request
                // more pages.
                case HTML_LOAD_OK:
                    String receHtmlStr = (String)msg.obj;
                    curActivity.mlst_LoadData.clear();
                    curActivity.showNewWriteList(receHtmlStr);
                    if(curActivity.footerView != null) {
                        TextView tv_footer = (TextView)curActivity.footerView.findViewById(R.id.tv_footer);
                        tv_footer.setText("》》 没有更多了 《《");
                    }
                    curActivity.endLoad();
                    break;
                // The prebuilt page could not be fetched, so creation is requested. The spinner
                // stays on until the paged load ends.
                case HTML_LOAD_NOK:
                    curActivity.create_htmlContent();
                    break;
                case HTML_CREATE_OVER:
                    curActivity.reload_Content();
                    break;
                case MSG_LOAD_OK:
                    String str_loadData = (String)msg.obj;
                    // Page 1 replaces the list; later pages append to it.
                    if(curActivity.mi_curPage == 1)
                        curActivity.mlst_LoadData.clear();
                    curActivity.showNewWriteList(str_loadData);
                    if(curActivity.footerView != null) {
                        // The footer shows "no more" when endtag was "1", or "swipe up to load
                        // more" otherwise.
                        if(!curActivity.mb_LoadResume) {
                            TextView txt_footer = (TextView) curActivity.footerView.findViewById(R.id.tv_footer);
                            txt_footer.setText("》》 没有更多了 《《");
                        } else {
                            TextView txt_footer = (TextView) curActivity.footerView.findViewById(R.id.tv_footer);
                            txt_footer.setText("》》 上滑加载更多 《《");
                        }
                    }
                    curActivity.endLoad();
                    break;
                // mi_curPage is not rolled back, so the next scroll-triggered load requests the
                // page after the failed one.
                case MSG_LOAD_NOK:
                    curActivity.endLoad();
                    Toast.makeText(curActivity.getActivity(), "数据读取失败！", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
