/*
 * Shows a pull-to-refresh list of hot essays fetched from the server and opens the matching reader
 * screen when a row is tapped. A load starts with a hot-list HTML file named after the current
 * date. If that download fails, the server is asked to generate the file, and the paged list is
 * then fetched from page 1. Background threads run each HTTP GET and post the trimmed body to a
 * Handler on the main thread. The Handler parses the body into maps shared with the list adapter,
 * sets the footer text and stops the refresh spinner. Scrolling to the footer requests the next
 * page until a response marks the end.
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
import com.example.zhou.iwrite.ContentCycleActivity;
import com.example.zhou.iwrite.ContentCycleHelp;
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

public class FragWriteHotList extends Fragment implements View.OnClickListener
{
    private ListView lv_push_article;
    /**
     * Page number sent as the page query parameter. Each full load resets it to 1, and the scroll
     * listener increments it before each next-page request; at page 1, showNewWriteList clears the
     * list before adding rows.
     */
    private int mi_curPage;
    /**
     * Parsed rows, one map per essay with title, name, maintype, filelink, wordnum and subtype
     * keys. This is the list passed to the adapter and handed to ContentCycleHelp on a tap.
     */
    private ArrayList<Map<String, String>> mlst_LoadData;
    private WriteListAdapter ma_loadAdapter;
    private View footerView;
    /**
     * Starts true. showNewWriteList sets it from each response's endtag, and while it is false the
     * scroll listener stops requesting pages.
     */
    private boolean mb_LoadResume = true;
    private View thisView;
    private Handler msgHandler;
    private ImageButton btn_push_contribute;
    private VpSwipeRefreshLayout swipe_layout;
    /**
     * Set true in onViewCreated and false in onDestroyView; the handler drops any message that
     * arrives while it is false.
     */
    private boolean mb_isActivityRun;
    //////////常数定义//////////////////////////////////
    static final String WRITE_FLIT_KEY = "<br>";
    /**
     * Result codes for paged list requests sent by DownLoad_Link_String.
     */
    static final private int MSG_LOAD_OK = 4040;
    static final private int MSG_LOAD_NOK = 4041;
    /**
     * Result codes for the dated hot-file download; the failure code starts server-side generation
     * instead of showing an error.
     */
    static final private int HTML_LOAD_OK = 4646;
    static final private int HTML_LOAD_NOK = 4648;
    /**
     * Used as both the success and the failure code of the generation request, so the paged reload
     * always follows it.
     */
    static final private int HTML_CREATE_OVER = 6666;

    ////////////静态成员变量////////////////////////////
    static private final String LINK = "LINK";
    static private final String TITLE = "TITLE";

    /////////override functions/////////////////////////////
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View fragView = inflater.inflate(R.layout.fragment_writehot, null);

        return fragView;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_push_contribute:
            {
                // Opens the compose screen only when a saved net name exists; otherwise
                // canContribute has already shown the register prompt.
                if (canContribute())
                {
                    ////进入发表作文界面//////
                    Intent intent = new Intent(getActivity(), ContributeActivity.class);
                    startActivity(intent);
                }
            }
            break;
            default:
                break;
        }
    }

    ///////////////自定义功能函数/////////////
    ///偿试发表作文，如果没有注册用户，需要注册后才能发作文/////
    private boolean canContribute()
    {
        // Reads the net name from the app's private preferences file, whose name comes from a
        // string resource; a missing or empty value counts as not registered.
        String config = getResources().getString(R.string.config_file);
        SharedPreferences sp = getActivity().getSharedPreferences(config, Context.MODE_PRIVATE);
        String netname = sp.getString(getResources().getString(R.string.net_name), null);
        if (netname == null || netname.length() <= 0)
        {
            // The dialog does not block, so the method returns false right away. The register
            // button starts RegUserActivity, and the other button has no listener and only
            // dismisses.
            androidx.appcompat.app.AlertDialog.Builder dlgBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity()).setTitle("温馨提示").setMessage("需要注册用户才可以发表作文！");
            dlgBuilder.setNegativeButton("去注册", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(getActivity(), RegUserActivity.class);
                    startActivity(intent);
                }
            }).setPositiveButton("取消", null).show();
        }
        else
        {
            return true;
        }

        return false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Must be true before the first request so the handler accepts its result; the page reset
        // and handler creation also come before init_UI and the first load, which use them.
        mb_isActivityRun = true;
        thisView = view;
        mi_curPage = 1;
        msgHandler = new FragHotHandler(this);
        init_UI(view);
        ////查找网络数据
        load_htmlContent();
    }

    /**
     * Runs on the looper of the thread that created it, which is the main thread in onViewCreated,
     * so list and footer updates from download results happen here. It holds the fragment through
     * a weak reference, so a queued message does not keep a destroyed fragment alive.
     */
    private static class FragHotHandler extends Handler
    {
        private final WeakReference<FragWriteHotList> mActivity;

        public FragHotHandler(FragWriteHotList activity)
        {
            this.mActivity = new WeakReference<FragWriteHotList>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg)
        {
            FragWriteHotList actThis = mActivity.get();
            if (actThis != null)
            {
                if (!actThis.mb_isActivityRun)
                {
                    ///说明对象已不存在，跳过不处理
                    return;
                }
                ////////////////////////////////////////////
                switch (msg.what)
                {
                    // The dated hot file is shown as the whole list, so the footer shows the end
                    // text here even though showNewWriteList has set mb_LoadResume from the
                    // endtag.
                    case HTML_LOAD_OK:
                    {
                        actThis.showNewWriteList((String) msg.obj);
                        if (actThis.footerView != null)
                        {
                            ((TextView) actThis.footerView.findViewById(R.id.tv_footer)).setText("》》 没有更多了 《《");
                        }
                        actThis.endLoad();
                    }
                    break;
                    case HTML_CREATE_OVER:
                    {
                        actThis.reload_Content();
                    }
                    break;
                    // endLoad is not called here, so the spinner stays on through the generation
                    // request and the reload that follows it.
                    case HTML_LOAD_NOK:
                    {
                        actThis.create_htmlContent();
                    }
                    break;
                    // The footer text follows mb_LoadResume, which showNewWriteList has just
                    // updated from this response's endtag.
                    case MSG_LOAD_OK:
                    {
                        actThis.showNewWriteList((String) msg.obj);
                        if (actThis.footerView != null)
                        {
                            if (!actThis.mb_LoadResume)
                            {
                                ((TextView) actThis.footerView.findViewById(R.id.tv_footer)).setText("》》 没有更多了 《《");
                            }
                            else
                            {
                                ((TextView) actThis.footerView.findViewById(R.id.tv_footer)).setText("》》 上滑加载更多 《《");
                            }
                        }
                        actThis.endLoad();
                    }
                    break;
                    // Only stops the spinner and shows a toast; the list keeps its rows, and
                    // mi_curPage keeps the value the scroll listener set.
                    case MSG_LOAD_NOK:
                    {
                        actThis.endLoad();
                        Toast.makeText(actThis.getActivity(), "数据读取失败！", Toast.LENGTH_SHORT).show();
                    }
                    break;
                    default:
                        break;
                }///switch
            }
        }
    }////private class FragHotHandler extends Handler
    
    ////////////自写函数//////////////////////////

    ///////初始化界面/////////////////////////
    private void init_UI(View willCreateView)
    {
        swipe_layout = willCreateView.findViewById(R.id.swipe_layout);
        lv_push_article = willCreateView.findViewById(R.id.lv_push_article);
        btn_push_contribute = willCreateView.findViewById(R.id.btn_push_contribute);
        // Raises the contribute button above the list among its siblings so it is drawn over the
        // rows.
        btn_push_contribute.bringToFront();
        btn_push_contribute.setOnClickListener(this);
        // A pull to refresh restarts from the dated hot file, the same path as the first load.
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                load_htmlContent();
            }
        });

        /////////////////添加滑动监听///////////////
        lv_push_article.setOnScrollListener(new HotScrollLister());
        /////////////////添加点击监听／／／／／／／／／
        lv_push_article.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Position is checked against the data list because the footer row also reaches
                // this listener, at a position equal to the list size, and has no data behind it.
                if (mlst_LoadData != null && position < mlst_LoadData.size() && position >= 0)
                {
                    Map<String, String> lnkItem = mlst_LoadData.get(position);
                    if (lnkItem != null)
                    {
                        // If maintype contains the subtype in parentheses, for example subtype X
                        // with maintype Y(X), the whole list and the tapped index are stored in
                        // ContentCycleHelp and ContentCycleActivity opens with CNTTYPE 1.
                        // Otherwise the row opens as a web link.
                        String strTyp = "(" + lnkItem.get("subtype") + ")";
                        String mainTyp = lnkItem.get("maintype");
                        if (mainTyp.contains(strTyp))
                        {
                            //////////////////应该跳转到内容循环界面///////////////////////
                            ContentCycleHelp.Instance().setPushListData(mlst_LoadData);
                            /////////////设置加载索引位置//////////////
                            ContentCycleHelp.Instance().setCurPushIndex(position);
                            Intent intent = new Intent(getActivity(), ContentCycleActivity.class);
                            intent.putExtra("CNTTYPE", 1);
                            startActivity(intent);
                        }
                        else
                        {
                            // filelink is relative to the server address resource. A link
                            // containing either contributed-essay script name opens in
                            // WebContributeAcitvity, and every other link opens in
                            // WebContentActivity.
                            String fileLnk = getResources().getString(R.string.ip_address) + lnkItem.get("filelink");
                            if (fileLnk.contains(getResources().getString(R.string.get_contribute_write_asp)) || fileLnk.contains(getResources().getString(R.string.get_contribute_write_asp9)))
                            {
                                ///下载发表的作文
                                Intent intent = new Intent(getActivity(), WebContributeAcitvity.class);
                                intent.putExtra(LINK, fileLnk);
                                intent.putExtra(TITLE, lnkItem.get("title"));
                                startActivity(intent);
                            }
                            else
                            {
                                ////普通的网站内容链接，跳转，到下一级页面//////////////////////
                                Intent intent = new Intent(getActivity(), WebContentActivity.class);
                                intent.putExtra(LINK, fileLnk);
                                intent.putExtra(TITLE, lnkItem.get("title"));
                                startActivity(intent);
                            }
                        }////if (mainTyp.contains(strTyp))
                    }//if (lnkItem != null)
                }//if (mlst_LoadData != null && position < mlst_LoadData.size() && position >= 0)
            }///public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        });///lv_push_article.setOnItemClickListener

        ////添加列表底部视图////////////////////////
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is added before setAdapter and is counted by getCount, which the scroll
        // listener compares against the last visible position.
        footerView = inflater.inflate(R.layout.viewfooter, null, false);
        lv_push_article.addFooterView(footerView);
        mlst_LoadData = new ArrayList<Map<String, String>>();
        ////////////////添加adapter//////////////////////////////
        ma_loadAdapter = new WriteListAdapter(this.getContext(), mlst_LoadData);
        lv_push_article.setAdapter(ma_loadAdapter);
    }///private void init_UI(View willCreateView)

    ///////////热点列表项中滚动监听器实现类////////////////
    private class HotScrollLister implements AbsListView.OnScrollListener
    {
        /**
         * Acts only when the scroll state changes, not on every scroll frame. It returns early
         * while the spinner is on, so a request in progress is not started twice and the page
         * number is not advanced twice.
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            ////正在加载中，不重复发起加载///////////
            if (swipe_layout != null && swipe_layout.isRefreshing()) return;
            int itemLastIndex = lv_push_article.getLastVisiblePosition();
            // getCount includes the footer. With 10 rows the count is 11, so a last visible
            // position of 10 gives 10 + 1 == 11, which means the footer is on screen.
            if ((itemLastIndex + 1) == lv_push_article.getCount())
            {
                if (mb_LoadResume)
                {
                    // The page is incremented before the request so load_Content asks for the next
                    // page.
                    ++mi_curPage;
                    load_Content();
                }
                else if (footerView != null)
                {
                    ////内容已经加载完毕，不需要在加载///////////
                    ((TextView) footerView.findViewById(R.id.tv_footer)).setText("》》 没有更多了 《《");
                }
            }////if ((itemLastIndex + 1) == lv_push_article.getCount())
        }////public void onScrollStateChanged(AbsListView view, int scrollState)

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            return;
        }
    }////////////热点列表项中滚动监听器实现类////////////////

    /////显示作文列表/////////////////
    private void showNewWriteList(String strWriteList)
    {
        // Ignores an empty or missing body, which leaves mb_LoadResume, the list and the page
        // number unchanged.
        if (strWriteList == null || strWriteList.length() <= 0 || mlst_LoadData == null)
        {
            return;
        }

        //// 检测加载结束标志///////////////
        String endTag = CacheInfoMgr.getValueByKey(strWriteList, "endtag");
        // An endtag of 1 in the body marks the last page; any other value allows more page
        // requests.
        if (endTag.equals("1"))
        {
            /////加载到最后一页后，终止加载///////
            mb_LoadResume = false;
        }
        else
        {
            mb_LoadResume = true;
        }

        /////////////////////////////////////////////
        if (mi_curPage == 1) mlst_LoadData.clear();

        // Page 1 has just cleared the list and later pages append to it. Each pass takes the
        // record before the next separator and keeps the rest: for a<br>b<br>c the records are a
        // and b, and the trailing c is not added because no separator follows it.
        int i_keyPos = strWriteList.indexOf(WRITE_FLIT_KEY);
        while (i_keyPos >= 0 && strWriteList.length() > 0)
        {
            ///按分隔符取出一篇作文的信息//////////
            String strArtiInfo = strWriteList.substring(0, i_keyPos);
            strWriteList = strWriteList.substring(i_keyPos + WRITE_FLIT_KEY.length());

            /////将title,filelink,subtype,maintype读出来////
            HashMap<String, String> singleDetailMap = new HashMap<String, String>();
            // Fields are pulled from the record text by key through CacheInfoMgr.getValueByKey,
            // and the title is stored under both the title and name keys.
            String strTitle = CacheInfoMgr.getValueByKey(strArtiInfo, "title");
            singleDetailMap.put("title", strTitle);
            singleDetailMap.put("name", strTitle);
            singleDetailMap.put("maintype", CacheInfoMgr.getValueByKey(strArtiInfo, "maintype"));
            singleDetailMap.put("filelink", CacheInfoMgr.getValueByKey(strArtiInfo, "filelink"));
            ////添加字数统计//////////////////
            String strWordNum = CacheInfoMgr.getValueByKey(strArtiInfo, "wordnum");
            // The word count is stored with a display prefix already attached.
            singleDetailMap.put("wordnum", "字数：" + strWordNum);
            //添加类型
            singleDetailMap.put("subtype", CacheInfoMgr.getValueByKey(strArtiInfo, "subtype"));
            ///////////////////////////////////////////////////////////
            mlst_LoadData.add(singleDetailMap);

            i_keyPos = strWriteList.indexOf(WRITE_FLIT_KEY);
        }///while (i_keyPos >= 0 && strWriteList.length() > 0)

        // The adapter is notified after every record has been added, so the list redraws once per
        // response.
        if (lv_push_article != null)
        {
            ///再次显示适配器/////
            ma_loadAdapter.notifyDataSetChanged();
        }
    }///////private void showNewWriteList(String strWriteList)

    ///////////////////////////////////////
    ///////////下载当日热点作文列表///////////////////////
    private void load_htmlContent()
    {
        // Turns the spinner on and resets to page 1, then fetches the file named HOT plus the
        // device date as yyyy-MM-dd plus .html from the hotwrite folder of the server address.
        startLoad();
        mi_curPage = 1;
        SimpleDateFormat dataFmt = new SimpleDateFormat("yyyy-MM-dd");
        Date imp_date = new Date();
        String strFileName = "HOT" + dataFmt.format(imp_date) + ".html";
        DownLoad_Link_Html_Msg(getResources().getString(R.string.ip_address) + "hotwrite/" + strFileName, HTML_LOAD_OK, HTML_LOAD_NOK);
    }

    /////////////////////////////////////////////
    ////////////请求服务器生成当日热点作文列表///////////////////////
    private void create_htmlContent()
    {
        // Builds the same file name as load_htmlContent and sends it as the filename parameter to
        // the generation script. No startLoad call is needed because the failed hot-file load left
        // the spinner on.
        SimpleDateFormat dataFmt = new SimpleDateFormat("yyyy-MM-dd");
        Date imp_date = new Date();
        String strFileName = "HOT" + dataFmt.format(imp_date) + ".html";
        DownLoad_Link_Html_Msg(getResources().getString(R.string.create_writelist_asp) + "?filename=" + strFileName, HTML_CREATE_OVER, HTML_CREATE_OVER);
    }///////private void create_htmlContent()

    /////////////////////////////////////////////
    ////////////显示最新内容///////////////////////
    private void reload_Content()
    {
        // Always restarts at page 1, so showNewWriteList replaces the current rows rather than
        // appending to them.
        startLoad();
        mi_curPage = 1;
        DownLoad_Link_String(getCurContentLink() + "?page=" + mi_curPage);
    }///////private void reload_Content()

    /////////////////////////////////////////////
    private void load_Content()
    {
        // Uses mi_curPage as the scroll listener has already advanced it; the page is not reset
        // here.
        startLoad();
        DownLoad_Link_String(getCurContentLink() + "?page=" + mi_curPage);
    }

    private String getCurContentLink()
    {
        return getResources().getString(R.string.get_new_writelist_asp);
    }////////////////////
    
    ////////////////////////////////////////////////////////
    private void startLoad()
    {
        // Besides showing the spinner, the refreshing state acts as the in-progress flag that the
        // scroll listener checks.
        if (swipe_layout != null)
        {
            swipe_layout.setRefreshing(true);
        }
    }//////private void startLoad()
    
    ////////////////////////////////////////////////////////
    private void endLoad()
    {
        if (swipe_layout != null)
        {
            swipe_layout.setRefreshing(false);
        }
    }//////private void endLoad()

    @Override
    public void onDestroyView()
    {
        // Cleared before the view goes away so results still in flight are dropped by the handler;
        // the download threads keep running until they finish.
        mb_isActivityRun = false;
        super.onDestroyView();
    }

    /**
     * Runs a blocking GET on a new thread with 15-second connect and read timeouts. It posts the
     * trimmed body with nLoadOk, or an empty message with nLoadFail on a non-success status or an
     * IOException.
     */
    private void DownLoad_Link_Html_Msg(String strUrl, int nLoadOk, int nLoadFail)
    {
        final String by_url = strUrl;
        final int i_loadOk = nLoadOk;
        final int i_loadFail = nLoadFail;
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {

                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                clientBuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientBuilder.readTimeout(15, TimeUnit.SECONDS);
                final OkHttpClient client = clientBuilder.build();
                Request request = new Request.Builder()
                        .get()
                        .url(by_url)
                        .build();

                final Call call = client.newCall(request);
                try
                {
                    Response rs = call.execute();
                    if (rs.isSuccessful())
                    {
                        String datas = rs.body().string();
                        datas = datas.trim();
                        // msgHandler is assigned in onViewCreated before any download starts, so
                        // results are normally delivered through it.
                        if (msgHandler != null)
                        {
                            Message msg = msgHandler.obtainMessage();
                            msg.what = i_loadOk;
                            msg.obj = datas;
                            msgHandler.sendMessage(msg);
                        }
                    }////if (rs.isSuccessful())
                    else
                    {
                        if (msgHandler != null)
                        {
                            msgHandler.sendEmptyMessage(i_loadFail);
                        }
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                    if (msgHandler != null)
                    {
                        msgHandler.sendEmptyMessage(i_loadFail);
                    }
                }
            }////public void run();
        };
        thread.start();
    }

    /**
     * Same flow as DownLoad_Link_Html_Msg but with 20-second timeouts and the fixed codes
     * MSG_LOAD_OK and MSG_LOAD_NOK.
     */
    private void DownLoad_Link_String(String strUrl)
    {
        final String by_url = strUrl;
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {

                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                clientBuilder.connectTimeout(20, TimeUnit.SECONDS);
                clientBuilder.readTimeout(20, TimeUnit.SECONDS);
                final OkHttpClient client = clientBuilder.build();
                Request request = new Request.Builder()
                        .get()
                        .url(by_url)
                        .build();

                final Call call = client.newCall(request);
                try
                {
                    Response rs = call.execute();
                    if (rs.isSuccessful())
                    {
                        String datas = rs.body().string();
                        // The body is trimmed before posting, so surrounding whitespace does not
                        // become part of the first or last record.
                        datas = datas.trim();
                        if (msgHandler != null)
                        {
                            Message msg = msgHandler.obtainMessage();
                            msg.what = MSG_LOAD_OK;
                            msg.obj = datas;
                            msgHandler.sendMessage(msg);
                        }
                    }////if (rs.isSuccessful())
                    else
                    {
                        if (msgHandler != null)
                        {
                            msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                        }
                    }
                } catch (IOException e)
                {
                    // A timeout or connection error takes this path and produces the same failure
                    // message as a non-success status.
                    e.printStackTrace();
                    if (msgHandler != null)
                    {
                        msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                }
            }////public void run();
        };
        thread.start();
    }



}
