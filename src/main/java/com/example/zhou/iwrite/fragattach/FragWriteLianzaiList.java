/*
 * Shows a pull-to-refresh list of serialized works fetched over HTTP, one page at a time, and
 * sends each tap to a native reader, a contribution web page or a general web page. On view
 * creation and on each refresh it first requests a prebuilt static list; if that fails, it asks
 * the server to create the static page and then loads page 1 of a paged list endpoint. Background
 * threads make the requests and post results as message codes to a handler on the UI thread. The
 * handler parses the text into row maps, updates the footer and stops the spinner. Scrolling to
 * the footer advances the shared page counter and appends the next page, as long as the last
 * response did not mark the end.
 */
package com.example.zhou.iwrite.fragattach;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.ContentActivity;
import com.example.zhou.iwrite.ContributeActivity;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.RegUserActivity;
import com.example.zhou.iwrite.SearchLianzaiActivity;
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

public class FragWriteLianzaiList extends Fragment implements View.OnClickListener{

    /**
     * Result codes for the paged list request, posted only by DownLoad_Link_String.
     */
    private static final int MSG_LOAD_OK = 4093;
    private static final int MSG_LOAD_NOK = 4094;

    /**
     * Result codes for the static list request started by load_htmlContent; failure leads to
     * server-side creation of that page.
     */
    private static final int HTML_LOAD_OK = 4693;
    private static final int HTML_LOAD_NOK = 4694;

    /**
     * Posted for both success and failure of the creation request, so the paged reload runs either
     * way.
     */
    private static final int HTML_CREATE_OVER = 6691;

    /**
     * Whether another page may be fetched; showNewWriteList sets it from each response's endtag
     * value, where "1" means no more pages.
     */
    private boolean mb_LoadResume = true;
    /**
     * The 1-based page sent as ?page=; at 1 or less, showNewWriteList replaces the list instead of
     * appending to it.
     */
    private int mi_curPage;

    private View thisView;
    private View footerView;

    private ListView lv_push_article;
    private ImageButton btn_push_contribute;
    private ImageButton btn_search;
    private VpSwipeRefreshLayout swipe_layout;

    private WriteListAdapter ma_loadAdapter;
    /**
     * Shared with the adapter by reference, so it is cleared and filled in place and then
     * notifyDataSetChanged is called.
     */
    private ArrayList<Map<String, String>> mlst_LoadData;

    /**
     * Created in onViewCreated on the UI thread, so download threads post here and all list and
     * footer updates run on that thread.
     */
    private Handler msgHandler;
    /**
     * Separator between records in a response; each record is the text before one occurrence of
     * it.
     */
    final static String WRITE_FLIT_KEY="<br>";

    private static final String JQTAG = "JQTAG";
    /**
     * Intent extra keys that carry the link and title to the web activities.
     */
    private static final String LINK = "LINK";
    private static final String TITLE = "TITLE";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lianzai, null);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Contributing first needs a registered user; search has no precondition.
        if (id == R.id.btn_push_contribute)
        {
            if (canContribute())
            {
                startActivity(new Intent(getActivity(), ContributeActivity.class));
            }
        }
        else if (id == R.id.btn_search)
        {
            startActivity(new Intent(getActivity(), SearchLianzaiActivity.class));
        }
    }

    /**
     * Treats the user as registered when the config preference file holds a non-empty value under
     * the R.string.net_name key. Otherwise it shows a dialog whose negative button opens
     * registration, and returns false right away without waiting for the dialog.
     */
    private boolean canContribute()
    {
        String CONFIGFILE = getResources().getString(R.string.config_file);
        String strID = getActivity().getSharedPreferences(CONFIGFILE,Context.MODE_PRIVATE)
                .getString(getResources().getString(R.string.net_name), null);

        if (strID == null || strID.length() <= 0)
        {
            new AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示")
                    .setMessage("需要注册用户才可以发表作文！")
                    .setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(getActivity(), RegUserActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setPositiveButton("取消", null)
                    .show();
            return false;
        }

        return true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before any request starts, so the handler accepts the first reply; onDestroyView
        // clears it.
        mb_isActivityRun = true;
        thisView = view;
        mi_curPage = 1;
        msgHandler = new FragNewHandler(this);
        // init_UI must run before loading, because showNewWriteList and the handler use the list,
        // adapter and footer it creates.
        init_UI(view);

        load_htmlContent();
    }

    private void init_UI(View rootView) {
        swipe_layout = rootView.findViewById(R.id.swipe_layout);
        lv_push_article = rootView.findViewById(R.id.lv_push_article);
        btn_push_contribute = rootView.findViewById(R.id.btn_push_contribute);
        btn_search = rootView.findViewById(R.id.btn_search);

        // Raised so the floating buttons draw above the list.
        btn_push_contribute.bringToFront();
        btn_search.bringToFront();

        btn_push_contribute.setOnClickListener(this);
        btn_search.setOnClickListener(this);

        // A refresh restarts from the static list, not from the paged endpoint.
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                load_htmlContent();
            }
        });

        lv_push_article.setOnScrollListener(new HotScrollLister());

        lv_push_article.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Positions at or past the data size belong to the footer row, which has no map,
                // so taps on it are ignored.
                if(mlst_LoadData==null||position >= mlst_LoadData.size() || position<0){
                    return;
                }
                Map<String,String> mapTemp=mlst_LoadData.get(position);
                if(null==mapTemp)
                    return;
                String filelink=getResources().getString(R.string.ip_address)+mapTemp.get("filelink");
                String subtypeStr="("+mapTemp.get("subtype")+")";
                // A maintype that holds the subtype in parentheses, e.g. subtype "A" and maintype
                // "X(A)", opens the native reader keyed by title and subtype; the link is not used
                // in that case.
                if (mapTemp.get("maintype").contains(subtypeStr))
                {
                    Intent intent = new Intent(getActivity(), ContentActivity.class);
                    intent.putExtra(getResources().getString(R.string.write_name), mapTemp.get("title"));
                    intent.putExtra(getResources().getString(R.string.write_subtype), mapTemp.get("subtype"));
                    startActivity(intent);
                }
                else
                {
                    // Links containing either contribute resource path open the contribution web
                    // view and all others open the general web view; both get the server address
                    // prefixed to the stored relative link.
                    if(filelink.contains(getResources().getString(R.string.get_contribute_write_asp)) ||
                            filelink.contains(getResources().getString(R.string.get_contribute_write_asp9)))
                    {
                        Intent intent = new Intent(getActivity(), WebContributeAcitvity.class);
                        intent.putExtra(LINK, filelink);
                        intent.putExtra(TITLE, mapTemp.get("title"));
                        startActivity(intent);
                    }
                    else
                    {
                        Intent intent = new Intent(getActivity(), WebContentActivity.class);
                        intent.putExtra(LINK, filelink);
                        intent.putExtra(TITLE, mapTemp.get("title"));
                        startActivity(intent);
                    }
                }
            }
        });

        // The footer is added before setAdapter and counts in getCount, which the scroll listener
        // relies on.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.viewfooter, null, false);
        lv_push_article.addFooterView(footerView);

        mlst_LoadData = new ArrayList<>();
        ma_loadAdapter = new WriteListAdapter(getContext(), mlst_LoadData);
        lv_push_article.setAdapter(ma_loadAdapter);
    }

    private void showNewWriteList(String cache_loadNew)
    {
        // Null or empty input leaves both the list and mb_LoadResume unchanged.
        if(cache_loadNew == null || cache_loadNew.length()<=0 || mlst_LoadData==null)
            return;

        String endTag = CacheInfoMgr.getValueByKey(cache_loadNew, "endtag");
        // Any endtag other than "1" allows more pages.
        if (endTag.equals("1"))
            mb_LoadResume = false;
        else
            mb_LoadResume = true;

        // Page 1 replaces the list; later pages append to it.
        if (mi_curPage <= 1) mlst_LoadData.clear();
        // Splits on the separator: for "r1<br>r2<br>tail" it yields rows r1 and r2, while text
        // after the last separator, here tail, is never turned into a row.
        int iStartPos=cache_loadNew.indexOf(WRITE_FLIT_KEY);
        while(iStartPos>=0 && cache_loadNew.length()>0)
        {
            String strTemp = cache_loadNew.substring(0, iStartPos);
            cache_loadNew = cache_loadNew.substring(iStartPos + WRITE_FLIT_KEY.length());

            Map<String, String> mapTemp=new HashMap<String, String>();
            String strTitle=CacheInfoMgr.getValueByKey(strTemp, "title");
            mapTemp.put("title", strTitle);
            // The title is stored under both keys.
            mapTemp.put("name", strTitle);
            mapTemp.put("maintype", CacheInfoMgr.getValueByKey(strTemp, "maintype"));
            mapTemp.put("filelink", CacheInfoMgr.getValueByKey(strTemp, "filelink"));
            // wordnum is stored with its display label already prefixed.
            mapTemp.put("wordnum", "字数："+CacheInfoMgr.getValueByKey(strTemp, "wordnum"));
            mapTemp.put("subtype", CacheInfoMgr.getValueByKey(strTemp, "subtype"));
            mlst_LoadData.add(mapTemp);

            iStartPos=cache_loadNew.indexOf(WRITE_FLIT_KEY);
        }

        if(lv_push_article!=null)
            ma_loadAdapter.notifyDataSetChanged();
    }

    /**
     * Resets to page 1 so a later scroll-load asks for page 2; the static response arrives as
     * HTML_LOAD_OK.
     */
    private void load_htmlContent() {
        startLoad();
        mi_curPage = 1;
        DownLoad_Link_Html_Msg(getResources().getString(R.string.new_ln_writelist_asp), HTML_LOAD_OK, HTML_LOAD_NOK);
    }

    private void create_htmlContent() {
        // Names the page after today's local date, giving LNyyyy-MM-dd.html, and passes it to the
        // creation endpoint as filename.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
        String dateTime =df.format(new Date());

        String htmlName="LN"+dateTime+".html";
        String strUrl = getResources().getString(R.string.create_lnwritelist_asp)+"?filename="+htmlName;
        // Both outcomes use one code, since the paged reload follows either way.
        DownLoad_Link_Html_Msg(strUrl, HTML_CREATE_OVER, HTML_CREATE_OVER);
    }

    /**
     * Loads page 1 of the paged endpoint, so showNewWriteList clears the list before filling it.
     */
    private void reload_Content() {
        startLoad();
        mi_curPage = 1;
        String strUrl = getCurContentLink();

        strUrl += "?page=" + String.valueOf(mi_curPage);

        DownLoad_Link_String(strUrl);
    }

    /**
     * Uses mi_curPage as already advanced by the scroll listener.
     */
    private void load_Content() {
        startLoad();

        String strUrl = getCurContentLink() + "?page=" + String.valueOf(mi_curPage);
        DownLoad_Link_String(strUrl);
    }

    private String getCurContentLink() {
        String strUrl = getResources().getString(R.string.get_ln_writelist_asp);
        return strUrl;
    }

    private void startLoad() {
        // The spinner state also serves as the busy flag that the scroll listener checks before
        // loading more.
        if (swipe_layout != null)
            swipe_layout.setRefreshing(true);
    }

    private void endLoad() {
        if (swipe_layout != null)
            swipe_layout.setRefreshing(false);
    }

    private boolean mb_isActivityRun;
    @Override
    public void onDestroyView() {
        // Cleared before super, so messages from threads still running are dropped by the handler
        // once the view is gone.
        mb_isActivityRun=false;
        super.onDestroyView();
    }

    /**
     * Holds the fragment only weakly, so a pending message does not keep it alive; messages are
     * ignored when the fragment is collected or its view destroyed.
     */
    private static class FragNewHandler extends Handler {
        private final WeakReference<FragWriteLianzaiList> mActivity;

        public FragNewHandler(FragWriteLianzaiList activity) {
            mActivity = new WeakReference<FragWriteLianzaiList>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FragWriteLianzaiList parentAct = mActivity.get();
            if (parentAct != null && parentAct.mb_isActivityRun) {
                switch (msg.what) {
                    case MSG_LOAD_OK: {
                        parentAct.showNewWriteList((String) msg.obj);
                        // Footer text follows mb_LoadResume, which showNewWriteList has just set
                        // from this response.
                        if (parentAct.footerView != null) {
                            if (!parentAct.mb_LoadResume) {
                                TextView tv_footer = parentAct.footerView.findViewById(R.id.tv_footer);
                                tv_footer.setText("》》 没有更多了 《《");
                            } else {
                                TextView tv_footer = parentAct.footerView.findViewById(R.id.tv_footer);
                                tv_footer.setText("》》 上滑加载更多 《《");
                            }
                        }
                        parentAct.endLoad();
                        break;
                    }
                    case MSG_LOAD_NOK: {
                        parentAct.endLoad();
                        Toast.makeText(parentAct.getActivity(), "数据读取失败！", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case HTML_LOAD_OK: {
                        // The static list is shown with the no-more footer text, whatever its
                        // endtag said.
                        parentAct.showNewWriteList((String) msg.obj);
                        if (parentAct.footerView != null) {
                            TextView tv_footer = parentAct.footerView.findViewById(R.id.tv_footer);
                            tv_footer.setText("》》 没有更多了 《《");
                        }
                        parentAct.endLoad();
                        break;
                    }
                    case HTML_LOAD_NOK: {
                        // static page unavailable: have the server generate it, then load the list
                        parentAct.create_htmlContent();
                        break;
                    }
                   case HTML_CREATE_OVER: {
                       parentAct.reload_Content();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Loads the next page when a scroll state change leaves the last item, the footer, visible.
     */
    private class HotScrollLister implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
            // Skipped while any load shows the spinner, which keeps one scroll from requesting
            // pages while another request is in progress.
            if (swipe_layout != null && swipe_layout.isRefreshing())
                return;
            // getCount includes the footer, so with 10 rows the count is 11 and the check matches
            // when position 10, the footer, is last visible.
            if (lv_push_article.getLastVisiblePosition() + 1 == lv_push_article.getCount()) {
                if (mb_LoadResume) {
                    // The page is advanced before the request, and load_Content reads it from the
                    // field.
                    mi_curPage++;
                    load_Content();
                } else {
                    if (null != footerView) {
                        TextView tv_footer = footerView.findViewById(R.id.tv_footer);
                        tv_footer.setText("》》 没有更多了 《《");
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        }
    }

    /**
     * Fetches strUrl on a new thread with 15-second connect and read timeouts. It posts the
     * trimmed body with msgOK, or posts msgNOK on a non-success status or an IOException. Because
     * the caller chooses the codes, one routine serves both the static load and page creation.
     */
    private void DownLoad_Link_Html_Msg(String strUrl, final int msgOK, final int msgNOK)
    {
        Thread thread=new Thread(){
            @Override
            public void run()
            {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient okHttpClient = builder.build();
                Request request = new Request.Builder().get().url(strUrl).build();
                final Call call = okHttpClient.newCall(request);
                try
                {
                    Response response = call.execute();
                    if (response.isSuccessful())
                    {
                        // The whole body is read into a string and trimmed before posting.
                        String strLoadedMsg = response.body().string().trim();
                        // The handler is checked for null before each post because the thread may
                        // outlive setup.
                        if (msgHandler!=null)
                        {
                            Message message = msgHandler.obtainMessage();
                            message.what = msgOK;
                            message.obj = strLoadedMsg;
                            msgHandler.sendMessage(message);
                        }
                    }
                    else {
                        if (msgHandler!=null)
                            msgHandler.sendEmptyMessage(msgNOK);
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    if (msgHandler!=null)
                        msgHandler.sendEmptyMessage(msgNOK);
                }
            }
        };
        thread.start();
    }

    /**
     * Follows the same pattern as DownLoad_Link_Html_Msg, but with 20-second timeouts and the
     * fixed MSG_LOAD_OK and MSG_LOAD_NOK codes used for the paged list.
     */
    private void DownLoad_Link_String(String strUrl)
    {
        Thread thread=new Thread(){
            @Override
            public void run()
            {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(20, TimeUnit.SECONDS);
                builder.readTimeout(20, TimeUnit.SECONDS);
                OkHttpClient okHttpClient = builder.build();
                Request request = new Request.Builder().get().url(strUrl).build();
                final Call call = okHttpClient.newCall(request);
                try
                {
                    Response response = call.execute();
                    if (response.isSuccessful())
                    {
                        String strLoadedMsg = response.body().string().trim();
                        if (msgHandler!=null)
                        {
                            Message message = msgHandler.obtainMessage();
                            message.what = MSG_LOAD_OK;
                            message.obj = strLoadedMsg;
                            msgHandler.sendMessage(message);
                        }
                    }
                    else {
                        if (msgHandler!=null)
                            msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    if (msgHandler!=null)
                        msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                }
            }
        };
        thread.start();
    }
}
