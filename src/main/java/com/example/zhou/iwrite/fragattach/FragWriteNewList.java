/*
 * Shows a scrolling list of writings that is filled from the server on worker threads. It first
 * fetches a static HTML list file named for today's date. If that fetch fails, it asks the server
 * to create the file and then reads the paged list service instead. Each download thread posts a
 * message to FragNewHandler, which runs on the thread that created it. The handler parses the text
 * into list rows and updates the footer and refresh spinner. Scrolling to the bottom asks for the
 * next page while the server's "endtag" says more remain, and tapping a row opens a native or web
 * reader.
 */
package com.example.zhou.iwrite.fragattach;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.ContentActivity;
import com.example.zhou.iwrite.ContributeActivity;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.RegUserActivity;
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

public class FragWriteNewList extends Fragment implements View.OnClickListener {
    /**
     * Separator between records in a downloaded list. Text after the last separator is never
     * turned into a row.
     */
    static final String WRITE_FLIT_KEY = "<br>";
    private static final String JQTAG = "JQTAG";
    /**
     * Intent extra keys shared by both web reader activities launched from a row tap.
     */
    private static final String LINK = "LINK";
    private static final String TITLE = "TITLE";

    /**
     * what codes for FragNewHandler: the MSG_* pair answers paged list requests, HTML_LOAD_*
     * answers the daily HTML file, and HTML_CREATE_OVER is sent whether or not file creation
     * succeeded.
     */
    private static final int MSG_LOAD_OK = 4093;
    private static final int MSG_LOAD_NOK = 4094;
    private static final int HTML_LOAD_OK = 4693;
    private static final int HTML_LOAD_NOK = 4694;
    private static final int HTML_CREATE_OVER = 6691;

    private View thisView;
    private Handler msgHandler;
    private VpSwipeRefreshLayout swipe_layout;
    private ListView lv_push_article;
    private ImageButton btn_push_contribute;

    /**
     * 1-based page of the paged list service. It is reset to 1 by each full reload and incremented
     * by the scroll listener before each load_Content call.
     */
    private int mi_curPage;
    /**
     * Starts true and is set by showNewWriteList from the server's "endtag" ("1" means no more
     * pages). It gates further paging in HotScrollLister.
     */
    private boolean mb_LoadResume = true;
    private WriteListAdapter ma_loadAdapter;
    private ArrayList<Map<String, String>> mlst_LoadData;
    private View footerView;
    /**
     * True between onViewCreated and onDestroyView. The handler drops any message that arrives
     * while it is false, so late downloads do not touch a destroyed view.
     */
    private boolean mb_isActivityRun;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_writehot, null);
    }

    /**
     * Only the contribute button is routed here, and it opens the editor only for a registered
     * user.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.btn_push_contribute) {
            if (canContribute()) {
                Intent i_writecontent = new Intent(getActivity(), ContributeActivity.class);
                startActivity(i_writecontent);
            }
        }
    }

    /**
     * Returns false right away for an unregistered user; the dialog shown then is asynchronous, so
     * the caller never waits for the user's choice.
     */
    private boolean canContribute() {
        String s_config_file = getResources().getString(R.string.config_file);
        SharedPreferences sharedPref = getActivity().getSharedPreferences(s_config_file, Context.MODE_PRIVATE);
        String s_registered_net_name = sharedPref.getString(getResources().getString(R.string.net_name), null);
        // Both a missing key (null default) and an empty stored name count as unregistered.
        boolean b_ret = (s_registered_net_name != null && s_registered_net_name.length() > 0);
        if (!b_ret) {
            // The negative button leads to registration, and the positive button only dismisses
            // the dialog.
            new AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示")
                    .setMessage("需要注册用户才可以发表作文！")
                    .setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i_web_treehole = new Intent(getActivity(), RegUserActivity.class);
                            startActivity(i_web_treehole);
                        }
                    })
                    .setPositiveButton("取消", null)
                    .show();
        }
        return b_ret;
    }

    @Override
    public void onViewCreated(View cur_view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(cur_view, savedInstanceState);
        // Set before any download starts, so the first handler message is not discarded.
        mb_isActivityRun = true;

        thisView = cur_view;

        mi_curPage = 1;
        // Created here on the main thread, so handleMessage runs there and may touch views even
        // though the downloads post from worker threads.
        msgHandler = new FragNewHandler(this);

        init_UI(thisView);

        // The first load tries today's static file; the fallback chain runs through HTML_LOAD_NOK,
        // then HTML_CREATE_OVER, then reload_Content.
        load_htmlContent();
    }

    private void init_UI(View view) {
        swipe_layout = (VpSwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
        lv_push_article = (ListView) view.findViewById(R.id.lv_push_article);
        btn_push_contribute = (ImageButton) view.findViewById(R.id.btn_push_contribute);
        // Keeps the floating button drawn above the list inside the same parent.
        btn_push_contribute.bringToFront();
        btn_push_contribute.setOnClickListener(this);
        // Pull-to-refresh restarts the whole chain from today's HTML file, not from the paged
        // service.
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load_htmlContent();
            }
        });

        lv_push_article.setOnScrollListener(new HotScrollLister());
        lv_push_article.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the footer gives position == size, so this bounds check ignores it.
                if (mlst_LoadData != null && position < mlst_LoadData.size() && position >= 0) {
                    Map<String, String> map;
                    map = mlst_LoadData.get(position);
                    if (map != null) {
                        // The stored filelink is relative and is prefixed with the server address.
                        String s_filelink = getResources().getString(R.string.ip_address) + map.get("filelink");
                        String subtype = "(" + map.get("subtype") + ")";
                        // A row opens the native reader when its maintype contains its subtype in
                        // parentheses. For example, maintype "散文(游记)" with subtype "游记" matches
                        // "(游记)". Otherwise the link decides between the contribute web view and
                        // the plain web view.
                        if (map.get("maintype").toString().contains(subtype)) {
                            Intent i_writecontent = new Intent(getActivity(), ContentActivity.class);
                            i_writecontent.putExtra(getResources().getString(R.string.write_name), map.get("title"));
                            i_writecontent.putExtra(getResources().getString(R.string.write_subtype), map.get("subtype"));
                            startActivity(i_writecontent);
                        } else {
                            // Links served by either contribute list script go to
                            // WebContributeAcitvity, and all other links go to WebContentActivity.
                            if(s_filelink.contains(getResources().getString(R.string.get_contribute_write_asp))
                                    || s_filelink.contains(getResources().getString(R.string.get_contribute_write_asp9))) {
                                Intent i_webcontent = new Intent(getActivity(), WebContributeAcitvity.class);
                                i_webcontent.putExtra(LINK, s_filelink);
                                i_webcontent.putExtra(TITLE, map.get("title"));
                                startActivity(i_webcontent);
                            }
                            else {
                                Intent i_webcontent = new Intent(getActivity(), WebContentActivity.class);
                                i_webcontent.putExtra(LINK, s_filelink);
                                i_webcontent.putExtra(TITLE, map.get("title"));
                                startActivity(i_webcontent);
                            }
                        }
                    }
                }
            }
        });
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.viewfooter, null, false);
        // The footer counts toward getCount(), which the scroll listener uses to detect that the
        // bottom was reached.
        lv_push_article.addFooterView(footerView);

        // The adapter holds this same list instance, so showNewWriteList edits it in place and
        // then calls notifyDataSetChanged instead of replacing it.
        mlst_LoadData = new ArrayList<Map<String, String>>();
        ma_loadAdapter = new WriteListAdapter(getContext(), mlst_LoadData);
        lv_push_article.setAdapter(ma_loadAdapter);
    }

    /**
     * Parses one downloaded response into rows. Page 1 replaces the list and later pages append to
     * it. Null or empty input leaves the list and mb_LoadResume unchanged.
     */
    private void showNewWriteList(String s_list) {
        if (s_list == null || s_list.length() <= 0 || mlst_LoadData == null)
            return;

        // The endtag is read from the whole response before it is split, so it applies to the page
        // as a whole.
        String s_load_resume = CacheInfoMgr.getValueByKey(s_list, "endtag");
        if (s_load_resume.equals("1"))
            mb_LoadResume = false;
        else
            mb_LoadResume = true;

        // Clearing only on page 1 is what makes later pages append.
        if (mi_curPage == 1) mlst_LoadData.clear();
        String s_keyword = WRITE_FLIT_KEY;
        int key_loc = s_list.indexOf(s_keyword);

        String s_cur_write = "";
        String s_cur_time = "";
        // Each pass takes the text before the next separator as one record and keeps the rest for
        // the next pass. For "a<br>b<br>" this gives rows a and b, while "a<br>b" gives only a.
        while (key_loc >= 0 && s_list.length() > 0) {
            s_cur_write = s_list.substring(0, key_loc);
            s_cur_time = "";
            s_list = s_list.substring(key_loc+ s_keyword.length());


            Map<String, String> item = new HashMap<String, String>();

            String s_title = CacheInfoMgr.getValueByKey(s_cur_write, "title");
            item.put("title", s_title);
            // The title is stored under both "title" and "name".
            item.put("name", s_title);
            item.put("maintype", CacheInfoMgr.getValueByKey(s_cur_write, "maintype"));
            item.put("filelink", CacheInfoMgr.getValueByKey(s_cur_write, "filelink"));
            // The word count gets its display label here, so the adapter receives ready-to-show
            // text.
            item.put("wordnum", "字数：" + CacheInfoMgr.getValueByKey(s_cur_write, "wordnum"));
            s_cur_time = CacheInfoMgr.getValueByKey(s_cur_write, "subtype");
            item.put("subtype", s_cur_time);

            // 生成一条数据
            mlst_LoadData.add(item);

            // 准备下一条
            key_loc = s_list.indexOf(s_keyword);
        }

        if (lv_push_article != null) {
            ma_loadAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Full refresh: shows the spinner and resets paging. It then fetches "LN" plus today's date
     * (yyyy-MM-dd) plus ".html" from the linewrite folder. The date comes from the device's clock
     * and default time zone.
     */
    private void load_htmlContent() {
        startLoad();
        mi_curPage = 1;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());
        String s_DateTime = formatter.format(curDate);
        String s_filename = "LN";
        String s_write_url = getResources().getString(R.string.ip_address) + "linewrite/";
        s_write_url += s_filename + s_DateTime + ".html";
        DownLoad_Link_Html_Msg(s_write_url, HTML_LOAD_OK, HTML_LOAD_NOK);
    }
    /**
     * Called only after the daily file failed to load. It asks the create script for the same
     * dated filename, and either outcome leads to reload_Content.
     */
    private void create_htmlContent() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());
        String s_DateTime = formatter.format(curDate);
        String s_filename = "LN";
        String s_url = getResources().getString(R.string.create_lnwritelist_asp) + "?filename=";
        s_url += s_filename + s_DateTime + ".html";
        // Passing the same code twice makes success and failure take the same route, a reload from
        // the paged service.
        DownLoad_Link_Html_Msg(s_url, HTML_CREATE_OVER, HTML_CREATE_OVER);
    }

    /**
     * Falls back to the paged service from page 1, so the next MSG_LOAD_OK clears the list.
     */
    private void reload_Content() {
        startLoad();
        mi_curPage = 1;
        String webContent = getCurContentLink() + "?page=" + mi_curPage;
        DownLoad_Link_String(webContent);
    }

    /**
     * Fetches the current mi_curPage without resetting it. The scroll listener has already
     * advanced the page.
     */
    private void load_Content() {
        startLoad();
        String webContent = getCurContentLink() + "?page=" + mi_curPage;
        DownLoad_Link_String(webContent);
    }

    private String getCurContentLink() {
        return getResources().getString(R.string.get_ln_writelist_asp);
    }

    /**
     * Besides the visual spinner, the refreshing state is what the scroll listener checks to avoid
     * starting a second page load.
     */
    private void startLoad() {
        if (swipe_layout != null)
            swipe_layout.setRefreshing(true);
    }
    private void endLoad() {
        if (swipe_layout != null)
            swipe_layout.setRefreshing(false);
    }

    @Override
    public void onDestroyView() {
        // Cleared before the view is torn down, so messages that are still queued are ignored.
        mb_isActivityRun = false;
        super.onDestroyView();
    }

    /**
     * Fetches one paged-list URL on a new thread and reports MSG_LOAD_OK with the trimmed body, or
     * MSG_LOAD_NOK for a non-success status or an I/O error.
     */
    private void DownLoad_Link_String(final String strUrl) {
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder l_builder = new OkHttpClient.Builder();
                // These 20-second limits apply to the paged service; the HTML file downloads use
                // 15 seconds.
                l_builder.connectTimeout(20, TimeUnit.SECONDS);
                l_builder.readTimeout(20, TimeUnit.SECONDS);
                // 1.创建OKhttpClient
                OkHttpClient okHttpClient = l_builder.build();

                Request request = new Request.Builder().get().url(strUrl).build();

                Call call = okHttpClient.newCall(request);

                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String strResp = response.body().string();

                        // Trimming drops surrounding whitespace so the record split and endtag
                        // lookup see only the payload.
                        strResp = strResp.trim();
                        if (msgHandler != null) {
                            Message msg = msgHandler.obtainMessage();
                            msg.what = MSG_LOAD_OK;
                            msg.obj = strResp;
                            msgHandler.sendMessage(msg);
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
     * Same download pattern as DownLoad_Link_String, but the caller chooses the success and
     * failure codes, which lets the daily-file and create-file requests share it.
     */
    private void DownLoad_Link_Html_Msg(final String strUrl, final int i_msg_ok, final int i_msg_nok) {
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder l_builder = new OkHttpClient.Builder();
                l_builder.connectTimeout(15, TimeUnit.SECONDS);
                l_builder.readTimeout(15, TimeUnit.SECONDS);
                // 1.创建OKhttpClient
                OkHttpClient okHttpClient = l_builder.build();

                Request request = new Request.Builder().get().url(strUrl).build();

                Call call = okHttpClient.newCall(request);

                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String strResp = response.body().string();
                        strResp = strResp.trim();

                        if (msgHandler != null) {
                            Message msg = msgHandler.obtainMessage();
                            msg.what = i_msg_ok;
                            msg.obj = strResp;
                            msgHandler.sendMessage(msg);
                        }
                    } else {
                        if (msgHandler != null) {
                            msgHandler.sendEmptyMessage(i_msg_nok);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (msgHandler != null) {
                        msgHandler.sendEmptyMessage(i_msg_nok);
                    }
                }
            }
        }.start();
    }

    /**
     * The static class with a weak reference lets the handler run without keeping the fragment
     * alive, and it skips work once the fragment is gone or its view is destroyed.
     */
    private static class FragNewHandler extends Handler {
        private final WeakReference<FragWriteNewList> mActivity;

        public FragNewHandler(FragWriteNewList activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            FragWriteNewList thisAcitvity = mActivity.get();
            // Stops messages from reaching a fragment that was collected, or whose view was
            // destroyed after its download began.
            if (thisAcitvity == null || !thisAcitvity.mb_isActivityRun) {
                return;
            }

            switch (msg.what) {
                case MSG_LOAD_OK:
                    thisAcitvity.showNewWriteList((String) msg.obj);
                    if (thisAcitvity.footerView != null) {
                        // The paged service decides the footer text: "no more" when endtag was
                        // "1", otherwise a prompt to pull up for more.
                        if (!thisAcitvity.mb_LoadResume)
                            ((TextView) (thisAcitvity.footerView.findViewById(R.id.tv_footer))).setText("》》 没有更多了 《《");
                        else
                            ((TextView) (thisAcitvity.footerView.findViewById(R.id.tv_footer))).setText("》》 上滑加载更多 《《");
                    }
                    thisAcitvity.endLoad();
                    break;
                case MSG_LOAD_NOK:
                    thisAcitvity.endLoad();
                    Toast.makeText(thisAcitvity.getActivity(), "数据读取失败！", Toast.LENGTH_SHORT).show();
                    break;
                case HTML_LOAD_OK:
                    thisAcitvity.showNewWriteList((String) msg.obj);
                    // After the daily file loads, the footer always says "no more". mb_LoadResume
                    // still comes from that file's endtag, so scrolling can still request page 2
                    // when the endtag is not "1".
                    if (thisAcitvity.footerView != null)
                        ((TextView) (thisAcitvity.footerView.findViewById(R.id.tv_footer))).setText("》》 没有更多了 《《");
                    thisAcitvity.endLoad();
                    break;
                // A failed daily-file fetch does not show a toast; it starts the
                // create-then-reload fallback instead, and the spinner stays on.
                case HTML_LOAD_NOK:
                    thisAcitvity.create_htmlContent();
                    break;
                case HTML_CREATE_OVER:
                    thisAcitvity.reload_Content();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Paging trigger: runs when scrolling stops with the footer, the last adapter position, in
     * view and no load running.
     */
    private class HotScrollLister implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The isRefreshing check stops duplicate page requests while an earlier load is still
            // running.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && !(swipe_layout != null && swipe_layout.isRefreshing())
                    && lv_push_article.getLastVisiblePosition() + 1 == lv_push_article.getCount()) {
                if (mb_LoadResume) {
                    // The page advances before the request is made. A failed load therefore leaves
                    // mi_curPage advanced, and the next scroll asks for the page after it.
                    mi_curPage++;
                    load_Content();
                } else {
                    if (footerView != null)
                        ((TextView) (footerView.findViewById(R.id.tv_footer))).setText("》》 没有更多了 《《");
                }
            }
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }
}
