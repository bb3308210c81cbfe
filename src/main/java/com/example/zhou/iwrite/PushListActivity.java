/*
 * Shows a paged list of writings fetched from the server link passed in the launching intent, lets
 * the user open or delete entries, and marks items that gained comments since the last visit.
 * onCreate builds the list and the WebView loading overlay, then load_Content starts a background
 * OkHttp request. The response body comes back through PushListHandler to the main thread. There
 * showNewWriteList parses the <br>-separated records into mlst_LoadData, which the SimpleAdapter
 * reads directly. Scrolling to the footer raises mi_curPage and appends the next page, while
 * refresh and successful deletes reload from page 1, which clears the list first. For the user's
 * own list, procCommentInfo compares comment counts with a local history file and rewrites that
 * file after every load.
 */
package com.example.zhou.iwrite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Implements View.OnClickListener so the return and refresh buttons share the single onClick
 * switch.
 */
public class PushListActivity
        extends AppCompatActivity
        implements View.OnClickListener
{
    private Button btn_pushlist_refresh;
    private Button btn_pushlist_return;

    /**
     * Created in code and placed inside push_load_container to show the loading page; null when
     * creation failed, which turns startLoad and endLoad into no-ops.
     */
    private WebView wv_showInfo; //显示网页信息
    private FrameLayout push_load_container;

    /**
     * Shows the TITLE extra; its text is also tested in the item click handler to choose between
     * own-writing, draft and contribution behaviour.
     */
    private TextView tv_titleinfo;
    private ListView lv_push_list;
    /**
     * Footer row whose tv_footer text tells whether more pages exist; it counts as the last list
     * position, so scrolling it into view triggers paging.
     */
    private View footerView;

    private SimpleAdapter ma_loadAdapter;
    /**
     * Backing list handed to the SimpleAdapter; it must be changed in place (clear/add) and
     * followed by notifyDataSetChanged, because replacing the object would leave the adapter on
     * the old list.
     */
    private ArrayList<HashMap<String,String>> mlst_LoadData;

    /**
     * Created on the main thread in onCreate, so results posted here from worker threads run on
     * the UI thread.
     */
    private Handler msgHandler; //消息处理器
    /**
     * Load codes are used for page fetches and delete codes for both kinds of deletion; the
     * handler switch picks its behaviour by these values.
     */
    private static final int MSG_LOAD_OK = 4546; //写作列表读取成功
    private static final int MSG_LOAD_NOK = 4547; //写作列表读取失败

    private static final int MSG_DEL_OK = 4576; //删除投稿成功
    private static final int MSG_DEL_NOK = 4577; //删除投稿失败


    /**
     * Intent extra keys read in onCreate and also used when launching ModifyContributeActivity and
     * WebContributeAcitvity.
     */
    private static final String TITLE = "TITLE";
    private static final String LINK = "LINK";

    /**
     * Separator that ends each record, both in the server response and in the local comment
     * history file; text after the last separator is never parsed.
     */
    static final String WRITE_FLIT_KEY = "<br>"; //记录分隔符

    /**
     * List URL from the LINK extra; it must already contain '?' because paging appends '&page=N',
     * and its username parameter decides whether comment tracking runs.
     */
    private String mstr_BaseLink;

    /**
     * 1-based page number; for example base 'list?u=a' at page 3 is fetched as 'list?u=a&page=3'.
     * Page 1 results replace the list, later pages are appended.
     */
    private int mi_curPage; //滚动页数
    /**
     * Becomes false once a response carries endtag 1; scrolling to the footer then shows the
     * no-more text instead of loading.
     */
    private boolean mb_LoadResume = true; //继续加载
    private boolean mb_isScrolling = false; //是否在滚动
    /**
     * Cleared in onDestroy so results arriving afterwards are ignored by the handler.
     */
    private boolean mb_isActivityRun; //窗口是不是正在运行


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pushlist);

        mb_isScrolling = false;
        mi_curPage = 1;


        mb_isActivityRun = true;
        // The handler must exist before any download starts, since the worker thread posts its
        // result to it.
        msgHandler = new PushListHandler(this);

        // Must run before load_Content: the response is written into the adapter list and footer
        // created here.
        init_UI();

        Intent intent = getIntent();
        String strTitle = intent.getStringExtra(TITLE);
        mstr_BaseLink = intent.getStringExtra(LINK);

        tv_titleinfo.setText(strTitle);

        // Does nothing when LINK is missing, empty or has no '?', leaving the list empty.
        load_Content();
    }


    /**
     * Parses one page of server text into rows and appends them to mlst_LoadData. Each row keeps
     * raw title, maintype, filelink, goodnum, cmtcount and subtype values plus a cmtnum display
     * label. For example cmtcount 3 and goodnum 5 give a label with 3 comments and 5 likes in
     * brackets. Rows are only appended; clearing for page 1 is done by the handler before this
     * call.
     */
    private void showNewWriteList(String strInfo)
    {

        if ((strInfo == null) ||
            (strInfo.length() <= 0)||
            (mlst_LoadData == null))
        {
            return;
        }

        // endtag is read from the whole response, not from a single record; the value 1 means the
        // server has no further pages.
        String strCurrentData = CacheInfoMgr.getValueByKey(strInfo, "endtag");

        if (strCurrentData.equals("1"))
        {
            mb_LoadResume = false;
        }
        else
        {
            mb_LoadResume = true;
        }

        // Splitting example: 'a<br>b<br>' yields records a and b, while 'a<br>b' yields only a,
        // because the trailing fragment has no separator after it.
        int npos = strInfo.indexOf(WRITE_FLIT_KEY);

        while ((npos >= 0) && (strInfo.length() > 0))
        {
            strCurrentData = strInfo.substring(0, npos);

            // Drops the consumed record and its separator so the next indexOf finds the following
            // one.
            strInfo = strInfo.substring(npos + WRITE_FLIT_KEY.length());

            HashMap<String,String> mpCurItem = new HashMap<>();


            String strTitle = CacheInfoMgr.getValueByKey(strCurrentData,"title");
            String strConType = CacheInfoMgr.getValueByKey(strCurrentData, "maintype");
            String strFileLink = CacheInfoMgr.getValueByKey(strCurrentData, "filelink");

            String strGoodNum = CacheInfoMgr.getValueByKey(strCurrentData, "goodnum");

            mpCurItem.put("title", strTitle);
            mpCurItem.put("maintype", strConType);
            mpCurItem.put("filelink", strFileLink);

            mpCurItem.put("goodnum", strGoodNum);

            // cmtcount keeps the raw number for comparison in procCommentInfo, while cmtnum holds
            // the text the adapter shows.
            String strCmtCount = CacheInfoMgr.getValueByKey(strCurrentData, "cmtnum");
            strGoodNum = "（获赞：" + strGoodNum + "）";
            String strCmtNum = "评论：" + strCmtCount + strGoodNum;
            mpCurItem.put("cmtnum", strCmtNum);
            mpCurItem.put("cmtcount", strCmtCount);

            String strSubType = CacheInfoMgr.getValueByKey(strCurrentData, "subtype");
            // A blank subtype becomes 'none', so the item click test then looks for '(none)'
            // inside maintype.
            if (strSubType.trim().length() <= 0)
            {
                strSubType = "none";
            }
            mpCurItem.put("subtype", strSubType);

            mlst_LoadData.add(mpCurItem);

            npos = strInfo.indexOf(WRITE_FLIT_KEY);
        }

        // Runs over the whole accumulated list, not only the new page, so rows from earlier pages
        // are compared again against the freshly saved history.
        procCommentInfo(mlst_LoadData);

        // The adapter is created together with the list in init_UI, so it exists whenever the list
        // view does.
        if (lv_push_list != null)
        {
            ma_loadAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Marks rows whose comment count grew past the count stored in the history file, then rewrites
     * that file. It acts only when the username parameter of the list link equals the stored user
     * ID, so other users' lists never touch the file. Example: history holds 2 comments for a
     * title and the server now reports 5, so the label gains a 'new: 3' part. With no history
     * entry the old count is 0, so any positive count is shown as entirely new.
     */
    private void procCommentInfo(ArrayList<HashMap<String,String>> lstData)
    {
        if ((lstData == null)||(lstData.size() <= 0)||
                (mstr_BaseLink == null)||(mstr_BaseLink.length() <= 0))
        {
            return;
        }

        String strUserID;

        // Taken from the list link and compared below with the ID saved in preferences.
        strUserID = CacheInfoMgr.getURLValueByKey(mstr_BaseLink, "username");

        String curUserID = getCurrentUserID();

        if (!strUserID.equals(curUserID))
        {//只处理自己的作文
            return;
        }

        ArrayList<Map<String, String>> lstCmtInfo = new ArrayList<>();

        // If the file is missing or empty the list stays empty, and every count is compared
        // against 0.
        loadCommentInfo(lstCmtInfo); //读取历史信息


        int i, j;

        for (i=0; i<lstData.size(); i++)
        {
            Map<String, String> mpItem = lstData.get(i);

            if (mpItem == null)
            {
                continue;
            }

            String curTitle = mpItem.get("title");
            String curCmtStr = mpItem.get("cmtcount");
            String curGndStr = mpItem.get("goodnum");

            // A missing like count is shown as 0 in the rebuilt label.
            if ((curGndStr == null)||(curGndStr.length() <= 0))
            {
                curGndStr = "0";
            }

            curGndStr = "（获赞：" + curGndStr + "）";

            // Non-numeric counts are treated as 0, so such a row can never be marked as having new
            // comments.
            if (!CacheInfoMgr.isNumeric(curCmtStr))
            {
                curCmtStr = "0";
            }

            int nCurCmtCount = CacheInfoMgr.parse2Int(curCmtStr);
            int nOldCmtCount = 0;

            String hisCmtStr;

            // Linear search; the first history entry with the same title wins, so duplicate titles
            // share one stored count.
            for (j=0; j<lstCmtInfo.size(); j++)
            {
                Map<String, String> mpHisItem = lstCmtInfo.get(j);

                if (mpHisItem == null)
                {
                    continue;
                }

                String strHisTitle = mpHisItem.get("title");

                if (curTitle.equals(strHisTitle))
                {//找到相同标题的记录
                    hisCmtStr = mpHisItem.get("cmtcount");

                    if (!CacheInfoMgr.isNumeric(hisCmtStr))
                    {
                        hisCmtStr = "0";
                    }

                    nOldCmtCount = CacheInfoMgr.parse2Int(hisCmtStr);

                    break;
                }//找到相同标题的记录
            }

            // Only increases are marked; an equal or smaller count leaves the label built in
            // showNewWriteList unchanged.
            if (nOldCmtCount < nCurCmtCount)
            {//有新增的评论
                mpItem.put("cmtcount", curCmtStr);

                curCmtStr = "评论：" + curCmtStr + "（新增：" +
                             (nCurCmtCount - nOldCmtCount) + "条）" + curGndStr;

                mpItem.put("cmtnum", curCmtStr);
            }//有新增的评论
        }

        // The saved list starts with every loaded row carrying its current cmtcount. The next
        // comparison therefore runs against these counts, and a 'new' mark appears only on the
        // first load after the increase.
        ArrayList<HashMap<String,String>> lstSave = new ArrayList<>(lstData);
        // History rows for titles not loaded yet, for example titles on later pages, are kept so
        // their counts survive until those pages are viewed.
        for (j=0; j<lstCmtInfo.size(); j++)
        {//保留未加载作文的历史记录
            Map<String, String> mpHisItem = lstCmtInfo.get(j);
            if ((mpHisItem != null) && !containsTitle(lstData, mpHisItem.get("title")))
            {
                lstSave.add(new HashMap<>(mpHisItem));
            }
        }

        saveCommentInfo(lstSave); //保存作文评论信息

    }


    /**
     * Returns true when any non-null row has a non-null title equal to strTitle; a null strTitle
     * never matches.
     */
    private static boolean containsTitle(ArrayList<HashMap<String,String>> lstData, String strTitle)
    {
        for (HashMap<String,String> mpLine : lstData)
        {
            if ((mpLine != null) && (mpLine.get("title") != null) && mpLine.get("title").equals(strTitle))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills lstCmtInfo with title and cmtcount pairs read back from the history file written by
     * saveCommentInfo. The file name comes from the commentinfo_file resource and its directory
     * from CacheInfoMgr. A missing file or an empty read returns without touching the list;
     * otherwise the list is cleared before filling.
     */
    private void loadCommentInfo(ArrayList<Map<String, String>> lstCmtInfo)
    {
        if (lstCmtInfo == null)
        {
            return ;
        }

        String strFileName = getResources().getString(R.string.commentinfo_file);
        String strFilePath = CacheInfoMgr.Instance().getSystemDBPath(this,strFileName);

        File saveFile = new File(strFilePath, strFileName);

        if (!saveFile.exists())
        {
            return ;
        }
        StringBuilder builder = new StringBuilder();
        FileInputStream fis = null;
        BufferedReader reader = null;
        try
        {
            fis = new FileInputStream(saveFile);
            reader = new BufferedReader(new InputStreamReader(fis));

            String curItem = reader.readLine();
            while (curItem != null)
            {
                // Non-blank lines are joined without line breaks; the writer puts all records on
                // one line, so joining restores the separator-split text.
                if (curItem.trim().length() > 0)
                {
                    builder.append(curItem);
                }

                curItem = reader.readLine();
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                reader.close();
                fis.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        String strInfo = builder.toString();
        if ((strInfo == null)||(strInfo.length() <= 0))
        {
            return ;
        }


        lstCmtInfo.clear();

        String strCurItem;
        Map<String, String> mpCurItem;

        int npos = strInfo.indexOf(WRITE_FLIT_KEY);

        while ((npos >= 0) && (strInfo.length() > 0))
        {
            strCurItem = strInfo.substring(0, npos);

            strInfo = strInfo.substring(npos + WRITE_FLIT_KEY.length());

            mpCurItem = new HashMap<>();

            // Each record has the form title=X;cmtcount=N; as written by saveCommentInfo, and only
            // these two keys are kept.
            mpCurItem.put("title", CacheInfoMgr.getValueByKey(strCurItem, "title"));
            mpCurItem.put("cmtcount", CacheInfoMgr.getValueByKey(strCurItem, "cmtcount"));

            lstCmtInfo.add(mpCurItem);

            npos = strInfo.indexOf(WRITE_FLIT_KEY);
        }//拆分Item项
    }

    /**
     * Writes each row as title=X;cmtcount=N; followed by the record separator, all on one line,
     * and replaces the whole file. Example: two rows give
     * 'title=A;cmtcount=2;<br>title=B;cmtcount=0;<br>'. Missing parent directories and the file
     * itself are created first; write errors are only printed.
     */
    private void saveCommentInfo(ArrayList<HashMap<String,String>> lstData)
    {
        if (lstData == null)
        {
            return;
        }

        StringBuilder builder = new StringBuilder();

        HashMap<String,String> mpLine;
        String strTitle;
        String strCmtCount;

        int i;

        for (i=0; i<lstData.size(); i++)
        {
            mpLine = lstData.get(i);

            strTitle = mpLine.get("title");
            strCmtCount = mpLine.get("cmtcount");

            builder.append("title").append("=").append(strTitle).append(";");
            builder.append("cmtcount").append("=").append(strCmtCount).append(";");

            builder.append(WRITE_FLIT_KEY);
        }

        String strFileName = getResources().getString(R.string.commentinfo_file);
        String strFilePath = CacheInfoMgr.Instance().getSystemDBPath(this,strFileName);

        File saveFile = new File(strFilePath, strFileName);

        FileWriter fwStream;
        try
        {
            if (!saveFile.exists())
            {
                File pFile = saveFile.getParentFile();
                if (!pFile.exists())
                {
                    pFile.mkdirs();
                }

                saveFile.createNewFile();
            }

            // FileWriter without the append flag truncates, so the file holds just this list
            // afterwards.
            fwStream = new FileWriter(saveFile);
            fwStream.write(builder.toString());
            fwStream.flush();
            fwStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Reloads from page 1; the handler clears the list when a page-1 result arrives, so the rows
     * are replaced rather than appended. Uses the same link checks as load_Content.
     */
    private void reload_Content()
    {
        if ((mstr_BaseLink == null)||(mstr_BaseLink.length() <= 0))
        {
            return;
        }

        // The page parameter is joined with '&', so a link without a query part is not loaded.
        if (!mstr_BaseLink.contains("?"))
        {
            return;
        }

        startLoad();
        mi_curPage = 1;

        DownLoad_Link_String(mstr_BaseLink + "&page=" + mi_curPage, MSG_LOAD_OK, MSG_LOAD_NOK);

    }
    /**
     * Fetches the current mi_curPage; callers set the page number before calling, as the scroll
     * listener does.
     */
    private void load_Content()
    {
        if ((mstr_BaseLink == null)||(mstr_BaseLink.length() <= 0))
        {
            return;
        }

        if (!mstr_BaseLink.contains("?"))
        {
            return;
        }

        startLoad();

        DownLoad_Link_String(mstr_BaseLink + "&page=" + mi_curPage, MSG_LOAD_OK, MSG_LOAD_NOK);

    }

    /**
     * Reads the saved user ID from the app's private preferences file; returns an empty string
     * when none is stored.
     */
    private String getCurrentUserID()
    {
        String sharedName =getResources().getString(R.string.config_file);
        String userkey = getResources().getString(R.string.user_key);
        SharedPreferences sp = getSharedPreferences(sharedName, Context.MODE_PRIVATE);
        return sp.getString(userkey, "");
    }

    /**
     * Finds the views, wires the listeners, adds the footer, binds the adapter to mlst_LoadData
     * and creates the loading WebView. It must run before any load, since showNewWriteList and the
     * handler use the list and the footer.
     */
    private void init_UI()
    {
        mi_curPage = 1;
        mb_LoadResume = true;

        btn_pushlist_return = (Button) findViewById(R.id.btn_pushlist_return);
        btn_pushlist_refresh = (Button) findViewById(R.id.btn_pushlist_refresh);

        push_load_container = (FrameLayout) findViewById(R.id.load_push_webcontainer);

        lv_push_list = (ListView)findViewById(R.id.lv_push_list);

        tv_titleinfo = (TextView) findViewById(R.id.tv_titleinfo);


        // Only recolours the button while it is pressed; returning false lets the click still
        // reach onClick.
        btn_pushlist_refresh.setOnTouchListener(new Button.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        btn_pushlist_refresh.setTextColor(Color.BLUE);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        btn_pushlist_refresh.setTextColor(Color.BLACK);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                return false;
            }
        });

        btn_pushlist_return.setOnClickListener(this);
        btn_pushlist_refresh.setOnClickListener(this);


        lv_push_list.setOnScrollListener(new CmtListScrollLister());
        lv_push_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Positions at or past the data size belong to the footer, which has no data item,
                // so they are ignored.
                if ((mlst_LoadData == null)||(position >= mlst_LoadData.size())||(position < 0))
                {
                    return;
                }

                Map mpItem = (Map) lv_push_list.getItemAtPosition(position);
                if (mpItem == null)
                {
                    return;
                }

                // The stored filelink is relative; it is prefixed with the ip_address resource
                // before being handed to other screens.
                String strFileLink = getResources().getString(R.string.ip_address)
                        + (String)mpItem.get("filelink");

                String curTitle = tv_titleinfo.getText().toString().trim();
                String subType = "(" + (String)mpItem.get("subtype") + ")";

                // The action depends on two things: whether maintype contains the subtype in
                // brackets (subtype X means looking for '(X)'), and which resource text appears in
                // the page title. Matching items open ContentActivity by title and subtype; other
                // items open the full link in a web screen or, for drafts, in the edit screen.
                if (((String)mpItem.get("maintype")).contains(subType))
                {
                    if (curTitle.contains(getResources().getString(R.string.my_push_text)))
                    {//自己的作文
                        new AlertView.Builder()
                                .setContext(PushListActivity.this)
                                .setStyle(AlertView.Style.ActionSheet)
                                .setTitle(null)
                                .setMessage((String)mpItem.get("title"))
                                .setCancelText("取消")
                                .setDestructive("阅读作文", "删除作文")
                                .setOthers(null)
                                .setOnItemClickListener(new OnItemClickListener()
                                {
                                    @Override
                                    public void onItemClick(Object o, int position)
                                    {
                                        // Positions 0 and 1 are the first and second destructive
                                        // entries, read and delete; any other position does
                                        // nothing.
                                        switch (position)
                                        {
                                            case 0:
                                            {
                                                Intent intent = new Intent(PushListActivity.this, ContentActivity.class);
                                                intent.putExtra(
                                                        getResources().getString(R.string.write_name),
                                                        (String)mpItem.get("title"));
                                                intent.putExtra(
                                                        getResources().getString(R.string.write_subtype),
                                                        (String)mpItem.get("subtype"));

                                                startActivity(intent);
                                                break;
                                            }
                                            case 1:
                                            {
                                                // Deletion runs only after a second confirmation;
                                                // the outcome comes back as MSG_DEL_OK or
                                                // MSG_DEL_NOK.
                                                new AlertDialog.Builder(PushListActivity.this).setTitle("温馨提示")
                                                        .setMessage("亲，请问您确定要删除当前作文吗？")
                                                        .setNegativeButton("不删除",null)
                                                        .setPositiveButton("确定删除",new DialogInterface.OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which)
                                                            {
                                                                procDelContribute(mpItem);
                                                            }
                                                        }).show();
                                                break;
                                            }
                                            default:
                                            {
                                                break;
                                            }
                                        }
                                    }
                                })
                                .build()
                                .show();
                    }
                    else
                    {//非自己的作文
                        Intent intent = new Intent(PushListActivity.this, ContentActivity.class);
                        intent.putExtra(
                                getResources().getString(R.string.write_name),
                                (String)mpItem.get("title"));

                        intent.putExtra(
                                getResources().getString(R.string.write_subtype),
                                (String)mpItem.get("subtype"));

                        startActivity(intent);
                    }
                }
                else if (curTitle.contains(getResources().getString(R.string.new_ver_text)))
                {//初稿列表
                    // Draft list: open goes to ModifyContributeActivity with the full link and
                    // title, and delete uses the draft endpoint.
                    new AlertView.Builder()
                            .setContext(PushListActivity.this)
                            .setStyle(AlertView.Style.ActionSheet)
                            .setTitle(null)
                            .setMessage((String)mpItem.get("title"))
                            .setCancelText("取消")
                            .setDestructive("打开初稿", "删除初稿")
                            .setOthers(null)
                            .setOnItemClickListener(new OnItemClickListener()
                            {
                                @Override
                                public void onItemClick(Object o, int position)
                                {
                                    switch (position)
                                    {
                                        case 0:
                                        {
                                            Intent intent = new Intent(PushListActivity.this, ModifyContributeActivity.class);
                                            intent.putExtra(LINK, strFileLink);
                                            intent.putExtra(TITLE, (String)mpItem.get("title"));
                                            startActivity(intent);
                                            break;
                                        }
                                        case 1:
                                        {
                                            new AlertDialog.Builder(PushListActivity.this).setTitle("温馨提示")
                                                    .setMessage("亲，请问您确定要删除当前初稿吗？")
                                                    .setNegativeButton("不删除",null)
                                                    .setPositiveButton("确定删除",new DialogInterface.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                            procDelChugao(mpItem);
                                                        }
                                                    }).show();
                                            break;
                                        }
                                        default:
                                        {
                                            break;
                                        }
                                    }
                                }
                            })
                            .build()
                            .show();
                }
                else if (curTitle.contains(getResources().getString(R.string.my_push_text)))
                {
                    // Own contributions that fail the subtype test: read opens the full link in
                    // WebContributeAcitvity, and delete uses the contribution endpoint.
                    new AlertView.Builder()
                            .setContext(PushListActivity.this)
                            .setStyle(AlertView.Style.ActionSheet)
                            .setTitle(null)
                            .setMessage((String)mpItem.get("title"))
                            .setCancelText("取消")
                            .setDestructive("阅读作文", "删除作文")
                            .setOthers(null)
                            .setOnItemClickListener(new OnItemClickListener()
                            {
                                @Override
                                public void onItemClick(Object o, int position)
                                {
                                    switch (position)
                                    {
                                        case 0:
                                        {
                                            Intent intent = new Intent(PushListActivity.this, WebContributeAcitvity.class);
                                            intent.putExtra(LINK, strFileLink);
                                            intent.putExtra(TITLE, (String)mpItem.get("title"));
                                            startActivity(intent);
                                            break;
                                        }
                                        case 1:
                                        {
                                            new AlertDialog.Builder(PushListActivity.this).setTitle("温馨提示")
                                                    .setMessage("亲，请问您确定要删除当前作文吗？")
                                                    .setNegativeButton("不删除",null)
                                                    .setPositiveButton("确定删除",new DialogInterface.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                            procDelContribute(mpItem);
                                                        }
                                                    }).show();
                                            break;
                                        }
                                        default:
                                        {
                                            break;
                                        }
                                    }
                                }
                            })
                            .build()
                            .show();
                }
                else
                {//投稿列表
                    // Other lists only allow reading, with no delete option.
                    Intent intent = new Intent(PushListActivity.this, WebContributeAcitvity.class);
                    intent.putExtra(LINK, strFileLink);
                    intent.putExtra(TITLE, (String)mpItem.get("title"));
                    startActivity(intent);
                }
            }
        });


        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.viewfooter, null, false);

        // Added before setAdapter, which older Android releases require for footer views.
        lv_push_list.addFooterView(footerView);


        mlst_LoadData = new ArrayList<>();

        // Maps four row keys to the row layout's text views; filelink is shown in tv_subtype and
        // the cmtnum label in tv_wordnum.
        ma_loadAdapter = new SimpleAdapter(this, mlst_LoadData, R.layout.datalist_view,
                new String[]{"title","maintype","filelink", "cmtnum"},
                new int[]{R.id.tv_Name,R.id.tv_maintyppe,R.id.tv_subtype, R.id.tv_wordnum});

        lv_push_list.setAdapter(ma_loadAdapter);

        // Done last because it needs push_load_container, which is found above.
        createHTMLView();

    }

    /**
     * Takes the id parameter from the item's filelink and sends a GET to the contribution delete
     * endpoint with that id appended; with no id nothing is sent. Any successful HTTP response is
     * reported as MSG_DEL_OK, which reloads the list, since the body is not inspected.
     */
    private void procDelContribute(Map<String,String> mpItem)
    {
        String strFileLink = mpItem.get("filelink");
        String strContriID = CacheInfoMgr.getURLValueByKey(strFileLink, "id");
        if ((strContriID == null)||(strContriID.length() <= 0))
        {
            return;
        }

        String strUrl = getResources().getString(R.string.del_contribute_self_asp);
        strUrl = strUrl + strContriID;
        DownLoad_Link_String(strUrl, MSG_DEL_OK, MSG_DEL_NOK);

    }

    /**
     * Works like procDelContribute but uses the draft delete endpoint; both share the delete
     * message codes.
     */
    private void procDelChugao(Map<String,String> mpItem)
    {
        String strFileLink = mpItem.get("filelink");
        String strContriID = CacheInfoMgr.getURLValueByKey(strFileLink, "id");
        if ((strContriID == null)||(strContriID.length() <= 0))
        {
            return;
        }

        String strUrl = getResources().getString(R.string.del_chugao_self_asp);
        strUrl = strUrl + strContriID;
        DownLoad_Link_String(strUrl, MSG_DEL_OK, MSG_DEL_NOK);

    }

    @Override
    protected void onDestroy()
    {
        // Cleared before super so a download finishing later is dropped by PushListHandler instead
        // of updating this activity.
        mb_isActivityRun = false;
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_pushlist_return:
            {
                finish(); //关闭窗口
                break;
            }
            case R.id.btn_pushlist_refresh:
            {
                reload_Content();
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Paging listener; only the idle scroll state matters, and the onScroll callback is left
     * empty.
     */
    private class CmtListScrollLister implements AbsListView.OnScrollListener
    {
        /**
         * Callback method to be invoked while the list view or grid view is being scrolled.
         * Loads the next page when scrolling stops at the last item.
         *
         * @param view             The view whose scroll state is being reported
         * @param scrollState      The current scroll state.
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            if(scrollState != SCROLL_STATE_IDLE)
            {
                mb_isScrolling = true;
                return;
            }

            mb_isScrolling = false;

            // getCount includes the footer, so this holds when the footer is the last visible row;
            // for example 20 rows plus the footer give a count of 21 and a last visible position
            // of 20.
            if((lv_push_list.getLastVisiblePosition() + 1) == lv_push_list.getCount())
            {
                if(mb_LoadResume)
                {
                    // The page is raised before load_Content, which reads mi_curPage to build the
                    // URL.
                    mi_curPage+=1;

                    load_Content();
                }
                else
                {
                    if (footerView != null)
                    {
                        TextView tv_Load = (TextView) footerView.findViewById(R.id.tv_footer);
                        tv_Load.setText("》》 没有更多了 《《");
                    }
                }
            }
        }

        /**
         * Callback method to be invoked when the list or grid has been scrolled.
         *
         * @param view             The view whose scroll state is being reported
         * @param firstVisibleItem The index of the first visible cell (ignore if visibleItemCount == 0)
         * @param visibleItemCount The number of visible cells
         * @param totalItemCount   The number of items in the list adaptor
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
        }
    }

    /**
     * Shows the bundled loading.html page in the overlay while a request runs; does nothing if the
     * WebView could not be created.
     */
    private void startLoad()
    {
        if ((wv_showInfo != null)&&(push_load_container != null))
        {
            wv_showInfo.loadUrl("file:///android_asset/loading.html");
            push_load_container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the overlay after a load result; the handler calls it on both success and failure.
     */
    private void endLoad()
    {
        if ((wv_showInfo != null)&&(push_load_container != null))
        {
            push_load_container.setVisibility(View.INVISIBLE);
            wv_showInfo.loadUrl("null");
        }
    }

    /**
     * Performs a GET on a new worker thread with its own OkHttpClient and posts the result to
     * msgHandler. A successful response sends okMsg with the trimmed body as obj; an unsuccessful
     * status or an IOException sends nokMsg. The method returns at once, and the caller learns the
     * outcome only through the handler.
     */
    private void DownLoad_Link_String(final String strUrl, final int okMsg, final int nokMsg)
    {
        final Thread downloadThread =new Thread()
        {
            @Override
            public void run()
            {
                //定义OkHttpClient
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                // 15-second connect and read timeouts; a timeout surfaces as an IOException and
                // becomes nokMsg.
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient mhtCurHttpClient = builder.build();

                //实例化一个okhttp的请求信息
                Request request=new Request.Builder().get().url(strUrl).build();

                //通过okhttp的请求信息创建请求对象
                Call call = mhtCurHttpClient.newCall(request);

                //执行请求操作
                try
                {
                    // execute blocks until the response arrives, which is why this runs off the
                    // main thread.
                    Response response=call.execute(); //返回请求结果
                    if (response.isSuccessful()) //请求执行成功
                    {
                        //读取返回的数据信息
                        String curData = response.body().string().trim();

                        if (msgHandler != null)
                        {
                            Message message = msgHandler.obtainMessage();
                            message.what = okMsg;
                            message.obj = curData;

                            msgHandler.sendMessage(message);
                        }
                    }
                    else //请求执行失败
                    {
                        if (msgHandler != null)
                        {
                            msgHandler.sendEmptyMessage(nokMsg);
                        }
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    if (msgHandler != null)
                    {
                        msgHandler.sendEmptyMessage(nokMsg);
                    }
                }
            }
        };

        downloadThread.start();
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a finished activity reachable.
     * Results are applied on the thread that created the handler, the main thread.
     */
    private static class PushListHandler extends Handler
    {
        private final WeakReference<PushListActivity> mActivity;

        public PushListHandler(PushListActivity activity)
        {
            mActivity = new WeakReference<PushListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            PushListActivity curActivity = mActivity.get();
            // Messages arriving after onDestroy, or after the activity has been collected, are
            // dropped.
            if((curActivity == null) || (!curActivity.mb_isActivityRun))
            {
                return;
            }

            switch (msg.what)
            {
                case MSG_LOAD_OK:
                {
                    String strInfo = (String)msg.obj;

                    // Page 1 means a first load or a reload, so old rows are cleared before the
                    // new ones are appended.
                    if (curActivity.mi_curPage == 1)
                    {
                        curActivity.mlst_LoadData.clear();
                    }

                    curActivity.showNewWriteList(strInfo);

                    // The footer reflects endtag: the no-more text once the last page has been
                    // reached, otherwise a hint to pull up for more.
                    if (curActivity.footerView != null)
                    {
                        if (!curActivity.mb_LoadResume)
                        {
                            TextView tv_Load = (TextView) curActivity.footerView.findViewById(R.id.tv_footer);
                            tv_Load.setText("》》 没有更多了 《《");
                        }
                        else
                        {
                            TextView tv_Load = (TextView) curActivity.footerView.findViewById(R.id.tv_footer);
                            tv_Load.setText("》》 上滑加载更多 《《");
                        }
                    }

                    curActivity.endLoad();
                    curActivity.mb_isScrolling = false;
                    break;
                }
                case MSG_LOAD_NOK:
                {
                    // Hides the overlay and shows a short read-failure toast; the existing rows
                    // stay in the list.
                    curActivity.endLoad();
                    curActivity.mb_isScrolling = false;

                    Toast.makeText(curActivity, "数据读取失败！", Toast.LENGTH_SHORT).show();
                    break;
                }
                case MSG_DEL_OK:
                {
                    // A successful delete reloads from page 1, so the list is rebuilt from the
                    // server's current data.
                    curActivity.reload_Content();
                    break;
                }
                case MSG_DEL_NOK:
                {
                    Toast.makeText(curActivity, "作文删除失败！", Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * Creates the WebView in code inside push_load_container, sized to fill it and with a
     * transparent background. If creation or setup throws, the WebView is dropped and the
     * container hidden, so the list still works without a loading overlay.
     */
    private void createHTMLView()
    {
        try
        {
            wv_showInfo = new WebView(this);
            push_load_container.addView(wv_showInfo);

            ViewGroup.LayoutParams params = wv_showInfo.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wv_showInfo.setLayoutParams(params);
            wv_showInfo.setBackgroundColor(0);

            initWebViewSettings();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            wv_showInfo = null;
            push_load_container.setVisibility(View.GONE);
        }
    }

    /**
     * Settings for the loading page: JavaScript on, no caching, UTF-8 text encoding, and a wide
     * viewport scaled to fit the screen.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewSettings()
    {
        WebSettings settings = wv_showInfo.getSettings();

        settings.setUseWideViewPort(true); //适应屏幕
        settings.setLoadWithOverviewMode(true); //缩放至屏幕的大小
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存，只从网络获取数据.

        //支持js
        settings.setJavaScriptEnabled(true);

        // setMixedContentMode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= 21)
        {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); //加载网页混合内容
        }

        // 设置起始默认编码的方式为UTF-8
        settings.setDefaultTextEncodingName("UTF-8");
    }

}
