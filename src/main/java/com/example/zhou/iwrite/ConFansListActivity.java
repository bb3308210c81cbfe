/*
 * Shows, on one screen, either the users the current user follows or the user's fans, chosen by
 * the title passed in the starting intent. Each page is fetched on a background thread and posted
 * back through ConFansListHandler. On the main thread, showDataList parses the reply into row maps
 * held in userListData, which backs the adapter. Scrolling onto the footer asks for the next page
 * until the server sends its end tag. Pull-to-refresh and a successful unfollow both restart from
 * page 1. Followed users have their question and answer counts synced into the local FansUser
 * table, while fans are checked against a file of known ids so that newcomers are marked.
 */
package com.example.zhou.iwrite;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.TopUserAdapter;
import com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite.MyOpenHelper;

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

// **********************************************************
// 功能：我的关注和粉丝
// 说明：显示我关注的人的列表和关注我的人的粉丝， 这两个列表在一个界面显示
// **********************************************************
public class ConFansListActivity extends AppCompatActivity
{
    /**
     * Codes sent from the download threads to ConFansListHandler, which switches on them. The LOAD
     * pair answers page fetches and the PROC pair answers the unfollow request.
     */
    private static final int MSG_LOAD_OK = 273;
    private static final int MSG_LOAD_NOK = 258;
    private static final int MSG_PROC_OK = 529;
    private static final int MSG_PROC_NOK = 530;

    /**
     * Sent as the usertype query parameter by load_Content: 1 asks the server for fans, 2 for the
     * users being followed.
     */
    private static final int USER_TYPE_FANS = 1;
    private static final int USER_TYPE_SCARE = 2;

    /**
     * Record separator in both the server reply and the local fans file. Each record must end with
     * it, and any text after the last separator is not turned into a row.
     */
    private static final String USER_FLIT_KEY = "<br>";

    // 列表类型（关注的人的列表或粉丝的列表），由传入的标题决定
    private String mstr_InfoType;

    /**
     * Cleared once a reply carries endtag=1. While it is false, reaching the footer only changes
     * the footer text instead of requesting another page.
     */
    private boolean mb_LoadResume = true;
    /**
     * Set in onCreate and cleared in onDestroy. The handler ignores every message while it is
     * false, so replies that arrive after the screen closes touch no views.
     */
    private boolean mb_isActivityRun;
    private Handler mh_Handler;
    /**
     * One-based page number sent to the server. It is set to 1 in init_UI, on refresh and after an
     * unfollow, and the scroll listener increments it.
     */
    private int mi_loadpage;

    // 界面元素
    private ListView lv_top_list;
    private ImageButton btn_confans_return;
    private TextView tv_fans_title;

    private VpSwipeRefreshLayout vpswipe_layout;

    /**
     * Besides showing the "load more" or "no more" text, the footer row counts toward the list's
     * getCount, which the scroll listener uses to detect the bottom.
     */
    private View footerView;

    // 用于ListView显示的数据
    private ArrayList<HashMap<String, String>> userListData;
    /**
     * Reads userListData directly, so every change to that list is followed by
     * notifyDataSetChanged.
     */
    private TopUserAdapter userListAdapter;

    // 本地缓存数据库
    private MyOpenHelper mSqlHelper;
    /**
     * Opened in onCreate, closed and set to null in onDestroy. It holds the FansUser table that is
     * used for the followed-users list and for unfollowing.
     */
    private SQLiteDatabase mStoreImgDB;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_confanslist);

        // 获取传递过来的对话框标题
        mstr_InfoType = getIntent().getStringExtra(getResources().getString(R.string.key_title));

        mb_LoadResume = true;

        // 获取本地缓存数据库的操作句柄
        mSqlHelper = new MyOpenHelper(this);
        // The same handle is used for the query, update, insert and delete calls further down.
        mStoreImgDB = mSqlHelper.getReadableDatabase();

        mb_isActivityRun = true;

        // Must exist before load_Content starts a download thread, because that thread posts its
        // result through it.
        mh_Handler = new ConFansListHandler(this);

        // Creates userListData and the adapter and sets mi_loadpage to 1, so it has to run before
        // load_Content and before any reply is parsed.
        init_UI();

        if (mstr_InfoType != null)
        {
            tv_fans_title.setText(mstr_InfoType);
        }

        // First page request. The refresh spinner starts inside load_Content and stops in endLoad
        // when the handler gets the result.
        load_Content();
    }


    // 显示从远程下载下来的数据，用多个HashMap来保存每一行数据，然后用ArrayList保存多个HashMap
    private void showDataList(String size)
    {
        // Appends rows to the existing list, so rows from earlier pages stay in place. Refresh and
        // unfollow clear the list before asking again.
        if (size == null || size.length() <= 0)
        {
            return;
        }
        // The end tag is read from the whole reply before it is split; the value "1" marks the
        // last page.
        if (CacheInfoMgr.getValueByKey(size, "endtag").equals("1"))
        {
            mb_LoadResume = false;
        }

        // Example: "r1<br>r2<br>" yields the records r1 and r2. After the second cut the remainder
        // is empty, indexOf returns -1 and the loop ends.
        int indexadr = size.indexOf(USER_FLIT_KEY);
        while (indexadr >= 0 && size.length() > 0)
        {
            String strTmp = size.substring(0, indexadr);
            size = size.substring(indexadr + USER_FLIT_KEY.length());

            HashMap<String, String> map = new HashMap<>();
            map.put("username", CacheInfoMgr.getValueByKey(strTmp, "username"));
            map.put("userid",  CacheInfoMgr.getValueByKey(strTmp, "userid"));
            map.put("score",  CacheInfoMgr.getValueByKey(strTmp, "score"));
            map.put("asknum",  CacheInfoMgr.getValueByKey(strTmp, "asknum"));
            map.put("answernum", CacheInfoMgr.getValueByKey(strTmp, "answernum"));
            map.put("fansnum", CacheInfoMgr.getValueByKey(strTmp, "fansnum"));
            map.put("connum", CacheInfoMgr.getValueByKey(strTmp, "connum"));
            map.put("fabiaonum", CacheInfoMgr.getValueByKey(strTmp, "fabiaonum"));
            map.put("grade",  CacheInfoMgr.getValueByKey(strTmp, "grade"));
            map.put("gooduser", CacheInfoMgr.getValueByKey(strTmp, "gooduser"));
            map.put("imgurl", CacheInfoMgr.getValueByKey(strTmp, "imgurl"));

            // Each followed-user row is synced with the local table before it is added, which also
            // puts localasknum and localanswernum into the map.
            if (mstr_InfoType.equals(getResources().getString(R.string.user_scare_title)))
            {
                map.put("USERTYPE", "TYPE_SCARE");
                procDataLocalfromServer(map);
            }
            else
            {
                map.put("USERTYPE", "TYPE_FANS");
            }

            userListData.add(map);

            indexadr = size.indexOf(USER_FLIT_KEY);
        }

        // The whole accumulated list is passed. Ids from earlier pages were already saved by the
        // previous call, so they are not marked as new a second time.
        if (mstr_InfoType.equals(getResources().getString(R.string.user_fans_title)))
        {
            procNewFansInfo(userListData);
        }

        // Rows were appended to the list that backs the adapter, so the adapter is told to redraw.
        if (lv_top_list != null)
        {
            userListAdapter.notifyDataSetChanged();
        }
    }

    // 处理读取下来的粉丝用户信息
    private void procNewFansInfo(ArrayList<HashMap<String, String>> fansArray)
    {
        // Compares each fan's userid with the ids stored in the fans file. Unknown fans get "[新粉]"
        // prefixed to username in the same map the list displays, and the stored id list is
        // rewritten with them at the front.
        if (fansArray == null || fansArray.size() <= 0)
        {
            return;
        }
        ArrayList<Map<String, String>> oldData = new ArrayList<>();
        loadFansInfo(oldData);

        // 用户获取新的粉丝
        ArrayList<Map<String, String>> NewFans = new ArrayList<>();
        int i, j;
        for (i = 0; i < fansArray.size(); i++)
        {
            Map<String, String> UserInst = fansArray.get(i);
            if (UserInst != null)
            {
                String userid = UserInst.get("userid");

                // Linear search over the saved ids, of which at most 1000 are written. j reaching
                // oldData.size() means no saved id matched.
                for (j = 0; j < oldData.size(); j++)
                {
                    Map<String, String> OldUserInst = oldData.get(j);
                    if (OldUserInst != null)
                    {
                        String oldid = OldUserInst.get("userid");
                        if (userid.equals(oldid))
                        {
                            break;
                        }
                    }
                }

                // Example: with saved ids {7, 9} and page ids {9, 12}, id 9 breaks out at j=1,
                // while id 12 runs j up to 2, so only 12 is new.
                if (j >= oldData.size())
                {
                    // 发现了新粉
                    UserInst.put("username", "[新粉]" + UserInst.get("username"));

                    NewFans.add(UserInst);
                }
            }
        }

        // 合并
        for (i = 0; i < NewFans.size(); i++)
        {
            // Inserting each new fan at index 0 puts the newcomers ahead of the old ids in reverse
            // order: new [A, B] over old [X] gives [B, A, X]. Because saveFansInfo keeps the first
            // 1000, the newest ids are the ones kept.
            oldData.add(0, NewFans.get(i));
        }

        saveFansInfo(oldData);
    }

    // 从本地存储文件读取已经有的粉丝
    private void loadFansInfo(ArrayList<Map<String, String>> dataArray)
    {
        // Fills dataArray with maps that hold only "userid". If the file is missing or empty the
        // list stays untouched, so every fan counts as new.
        if (dataArray == null)
        {
            return;
        }
        // 先从本地文件读取上次的粉丝信息
        String fileName = getResources().getString(R.string.fansinfo_file);
        // saveFansInfo builds the same directory and file name, so what one writes the other
        // reads.
        String configpath = CacheInfoMgr.Instance().getSystemDBPath(this, fileName);
        File LocalFile = new File(configpath, fileName);

        if (!LocalFile.exists())
        {
            return;
        }

        // 读取文件内容
        FileInputStream fileInputStream = null;
        BufferedReader bufferedReader = null;
        StringBuilder strDict = new StringBuilder();
        try
        {
            fileInputStream = new FileInputStream(LocalFile);
            //构建InputStreamReader对象
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            //构建BufferedReader对象
            bufferedReader = new BufferedReader(inputStreamReader);

            String line = bufferedReader.readLine();
            while (line != null)
            {
                // Blank lines are skipped and the remaining lines are joined without any
                // separator, so records are told apart only by USER_FLIT_KEY, not by newlines.
                if (line.trim().length() > 0)
                {
                    strDict.append(line);
                }

                line = bufferedReader.readLine();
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
                bufferedReader.close();
                fileInputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        String strdictinfo = strDict.toString();
        if (strdictinfo == null || strdictinfo.length() <= 0)
        {
            return;
        }
        // The caller's list is cleared only once the file has content to replace it.
        dataArray.clear();

        int indexadr = strdictinfo.indexOf(USER_FLIT_KEY);
        while (indexadr >= 0 && strdictinfo.length() > 0)
        {
            String strTmp = strdictinfo.substring(0, indexadr);
            strdictinfo = strdictinfo.substring(indexadr + USER_FLIT_KEY.length());

            HashMap<String, String> map = new HashMap<>();
            // The file stores nothing but ids, so each map holds only this key.
            map.put("userid", CacheInfoMgr.getValueByKey(strTmp, "userid"));

            dataArray.add(map);
            indexadr = strdictinfo.indexOf(USER_FLIT_KEY);
        }
    }

    // 保存粉丝信息到本地文件里面
    private void saveFansInfo(ArrayList<Map<String, String>> dataArray)
    {
        if (dataArray == null)
        {
            return;
        }
        // Builds one line of "userid=<id>;<br>" records, the form that loadFansInfo splits on
        // USER_FLIT_KEY and reads back with the key "userid".
        StringBuilder strsavedata = new StringBuilder();
        // 限制保存1000个用户信息
        for (int i = 0; i < dataArray.size() && i < 1000; i++)
        {
            Map<String, String> oldUserInst = dataArray.get(i);
            String UserInst = oldUserInst.get("userid");

            strsavedata.append("userid");
            strsavedata.append("=");
            strsavedata.append(UserInst);
            strsavedata.append(";");

            strsavedata.append(USER_FLIT_KEY);
        }

        String fileName = getResources().getString(R.string.fansinfo_file);
        String configpath = CacheInfoMgr.Instance().getSystemDBPath(this, fileName);
        File LocalFile = new File(configpath, fileName);

        // 写文件
        FileWriter fwriter;
        try
        {
            // Missing parent directories are created first so that createNewFile can succeed on
            // the first save. FileWriter then replaces the whole file content.
            if (!LocalFile.exists())
            {
                if (!LocalFile.getParentFile().exists())
                {
                    LocalFile.getParentFile().mkdirs();
                }
                LocalFile.createNewFile();
            }
            fwriter = new FileWriter(LocalFile);
            fwriter.write(strsavedata.toString());
            fwriter.flush();
            fwriter.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    // 从服务器下载的信息上更新本地数据库内容
    private void procDataLocalfromServer(HashMap<String, String> hashMap)
    {
        // Keeps one FansUser row per followed user and attaches the counts seen on the previous
        // load to the row map.
        if (hashMap == null)
        {
            return;
        }

        String strUserId = hashMap.get("userid");
        String strAskNum = hashMap.get("asknum");
        String strAnswerNum = hashMap.get("answernum");

        // 保存用户的提问次数和回答次数到数据库
        if (mStoreImgDB != null)
        {
            // 新的用户则插入用户信息。
            // 先查询数据库是否存在。
            boolean brec = false;
            // The userid is passed as a LIKE pattern, and the first matching row supplies the
            // stored counts.
            Cursor mCursor = mStoreImgDB.query("FansUser", null, "userid like ? ", new String[]{strUserId}, null, null, null);
            if (mCursor != null && mCursor.moveToFirst())
            {
                brec = mCursor.moveToFirst();
                String localasknum = mCursor.getString(mCursor.getColumnIndex("asknum"));
                String localanswernum = mCursor.getString(mCursor.getColumnIndex("answernum"));

                // The old counts go into the map before the table receives the new ones, so the
                // row carries both. A user with no stored row gets "0" for both.
                hashMap.put("localasknum", localasknum);
                hashMap.put("localanswernum", localanswernum);
            }
            else
            {
                hashMap.put("localasknum", "0");
                hashMap.put("localanswernum", "0");
            }

            // The cursor is closed before the write below.
            if (mCursor != null)
            {
                mCursor.close();
            }
            ContentValues regUser = new ContentValues();
            // A known user gets both counts replaced. A new user is inserted with score "0" and
            // the server's counts, which become the comparison base on the next load.
            if (brec)
            {
                regUser.put("asknum", strAskNum);
                regUser.put("answernum", strAnswerNum);

                // 更新已有用户的提问次数和回答次数
                mStoreImgDB.update("FansUser", regUser, "userid like ? ",
                        new String[]{strUserId});
            }
            else
            {
                // 插入新内容的数据库
                regUser.put("userid", strUserId);
                regUser.put("score", "0");
                regUser.put("asknum", strAskNum);
                regUser.put("answernum", strAnswerNum);

                mStoreImgDB.insert("FansUser", null, regUser);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Once this flag is false, any download result that is handled later does nothing.
        mb_isActivityRun = false;

        if(mStoreImgDB != null)
        {
            mStoreImgDB.close();
            mStoreImgDB = null;
        }

        super.onDestroy();
    }

    // 下拉刷新控件停止转动效果
    private void endLoad()
    {
        // Stops the spinner that load_Content started; it is called on both load success and load
        // failure.
        if (vpswipe_layout != null)
        {
            vpswipe_layout.setRefreshing(false);
        }
    }

    // 初始化界面元素
    private void init_UI()
    {
        // Page 1 is set here, before onCreate issues the first load_Content.
        mi_loadpage = 1;

        lv_top_list = findViewById(R.id.lv_fans_list);
        vpswipe_layout = findViewById(R.id.vpswipe_layout);

        tv_fans_title = findViewById(R.id.tv_fans_title);

        btn_confans_return = findViewById(R.id.btn_confans_return);

        // 返回按钮
        btn_confans_return.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        // 更新内容
        vpswipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Empties the list and restarts at page 1, so the reply rebuilds the rows from
                // scratch.
                userListData.clear();
                userListAdapter.notifyDataSetChanged();
                mi_loadpage = 1;
                load_Content();
            }
        });

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.viewfooter, null, false);

        // The footer is added before setAdapter, which older platform versions require.
        lv_top_list.addFooterView(footerView);

        // ListView 绑定适配器
        userListData = new ArrayList<>();
        userListAdapter = new TopUserAdapter(this, userListData);
        lv_top_list.setAdapter(userListAdapter);

        // 点击用户Item显示用户信息
        lv_top_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The footer's position equals userListData.size(), so this range check keeps it
                // from opening a user page.
                if (userListData != null && position < userListData.size() && position >= 0)
                {
                    final HashMap<String, String> mapUserInfo = userListData.get(position);
                    // Followed-user rows open an action sheet, while fan rows go straight to the
                    // profile.
                    if (mstr_InfoType.equals(getResources().getString(R.string.user_scare_title)))
                    {
                        //弹出对话框，查看TA信息，取消关注TA，
                        new AlertView.Builder().setContext(ConFansListActivity.this)
                                .setStyle(AlertView.Style.ActionSheet)
                                .setTitle(null)
                                .setMessage(mapUserInfo.get("username"))
                                .setCancelText("取消")
                                .setDestructive("查看TA信息", "取消关注TA")
                                .setOthers(null)
                                .setOnItemClickListener(new OnItemClickListener() {
                                    @Override
                                    public void onItemClick(Object o, int position)
                                    {
                                        // Position 0 is the first destructive button ("view info")
                                        // and 1 is "unfollow"; other positions are ignored.
                                        switch (position)
                                        {
                                            case 0:
                                                //查看用户信息
                                                showUserInfoActivity(mapUserInfo);
                                                break;
                                            case 1:
                                                // 取消关注TA
                                                new AlertDialog.Builder(ConFansListActivity.this)
                                                        .setTitle("温馨提示")
                                                        .setMessage("您确定要取消关注吗？")
                                                        .setPositiveButton("确定", new DialogInterface.OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i)
                                                            {
                                                                // The unfollow runs only after the user confirms in
                                                                // this second dialog.
                                                                cancelCareUser(mapUserInfo);
                                                            }
                                                        })
                                                        .setNegativeButton("关闭", null)
                                                        .show();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }).build().show();
                    }
                    else
                    {
                        showUserInfoActivity(mapUserInfo);
                    }
                }
            }
        });

        // 滚动到底部的时候，继续加载更多的内容进来
        lv_top_list.setOnScrollListener(new FanScrollLister());
    }

    // 取消关注家TA
    private void cancelCareUser(HashMap<String, String> mapUserInfo)
    {
        // The current user's id comes from shared preferences. An empty value here, or an empty
        // target id, returns before any request is made.
        String fansuser = getSharedPreferences(getResources().getString(R.string.config_file), 0)
                .getString(getResources().getString(R.string.user_key), "");
        String conuser = mapUserInfo.get("userid");

        if (fansuser.length() <= 0 || conuser.length() <= 0)
        {
            return;
        }

        String  strurl = getResources().getString(R.string.del_user_fans);

        StringBuilder StrReq = new StringBuilder();
        StrReq.append(strurl);
        StrReq.append("?fansuser=");
        StrReq.append(fansuser);
        StrReq.append("&conuser=");
        StrReq.append(conuser);

        // 把删去的信息更新到数据库
        delFansLocal(conuser);

        // The local row is deleted before the request is sent, whatever the server replies.
        // MSG_PROC_OK makes the handler reload from page 1 on success.
        DownLoad_Link_String(StrReq.toString(), MSG_PROC_OK);
    }

    // 删除本地的数据库内容
    private void delFansLocal(String conuser)
    {
        // Uses the same LIKE match as the lookup in procDataLocalfromServer.
        mStoreImgDB.delete("FansUser",
                "userid like ? ",
                new String[]{conuser});
    }

    // 加载更多的内容
    private void load_Content()
    {
        if (vpswipe_layout != null)
        {
            vpswipe_layout.setRefreshing(true);
        }

        int usertype = USER_TYPE_FANS;
        // The title passed in decides which list the server returns.
        if (mstr_InfoType.equals(getResources().getString(R.string.user_scare_title)))
        {
            usertype = USER_TYPE_SCARE;
        }

        String	strurl = getResources().getString(R.string.get_fanslist_asp);
        StringBuilder StrReq = new StringBuilder();

        StrReq.append(strurl);

        // Example: page 2 of the followed-users list requests
        // strurl?page=2&usertype=2&userid=<local id>.
        StrReq.append("?page=");
        StrReq.append(mi_loadpage);
        StrReq.append("&usertype=");
        StrReq.append(usertype);
        StrReq.append("&userid=");
        StrReq.append(CacheInfoMgr.getLocalUserId(this));

        // The one-argument overload answers with MSG_LOAD_OK or MSG_LOAD_NOK.
        DownLoad_Link_String(StrReq.toString());
    }

    // 显示用户信息
    private void showUserInfoActivity(HashMap<String, String> mapUserInfo)
    {
        if (mapUserInfo == null)
        {
            return;
        }
        Bundle bundle = new Bundle();

        bundle.putString("userid", mapUserInfo.get("userid"));
        bundle.putString("username", mapUserInfo.get("username"));
        bundle.putString("score", mapUserInfo.get("score"));
        bundle.putString("asknum", mapUserInfo.get("asknum"));
        bundle.putString("grade", mapUserInfo.get("grade"));
        bundle.putString("answernum", mapUserInfo.get("answernum"));
        bundle.putString("connum", mapUserInfo.get("connum"));
        bundle.putString("fansnum", mapUserInfo.get("fansnum"));
        bundle.putString("fabiaonum", mapUserInfo.get("fabiaonum"));
        bundle.putString("imgurl", mapUserInfo.get("imgurl"));

        // 启动加载用户信息的页面
        Intent intent_userinfo = new Intent(this, TopUserInfoActivity.class);
        // The bundle travels as an extra under the key "userid", so the receiving activity has to
        // read it by that key.
        intent_userinfo.putExtra("userid", bundle);
        startActivity(intent_userinfo);
    }

    // 下载字符串
    private void DownLoad_Link_String(final String strUrl)
    {
        // Each call starts its own thread and builds its own OkHttp client. execute blocks that
        // thread for up to 15 seconds to connect and 15 to read, and the result reaches the main
        // thread through mh_Handler.
        new Thread()
        {
            @Override
            public void run()
            {
                OkHttpClient.Builder  client_builder = new OkHttpClient.Builder();
                client_builder.connectTimeout(15, TimeUnit.SECONDS);	// 链接超时
                client_builder.readTimeout(15, TimeUnit.SECONDS);	    // 读取超时

                OkHttpClient client = client_builder.build();

                final Request request = new Request.Builder().get().url(strUrl).build();
                final Call call = client.newCall(request);
                try
                {
                    Response response = call.execute();
                    if (response.isSuccessful())
                    {
                        String  success = response.body().string();
                        // Trimmed so that surrounding whitespace does not end up in the first or
                        // last record.
                        success = success.trim();

                        if (mh_Handler != null)
                        {
                            Message message = mh_Handler.obtainMessage();
                            message.what = MSG_LOAD_OK;
                            message.obj = success;
                            mh_Handler.sendMessage(message);
                        }
                    }
                    else
                    {
                        if (mh_Handler != null)
                        {
                            // A non-2xx response produces MSG_LOAD_NOK, which shows a toast and
                            // stops the spinner.
                            mh_Handler.sendEmptyMessage(MSG_LOAD_NOK);
                        }
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    if (mh_Handler != null)
                    {
                        mh_Handler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                }
            }
        }.start();
    }

    /**
     * Variant for actions: on success it posts the given msgid with the body, a non-2xx response
     * posts MSG_PROC_NOK, and an IOException is only logged.
     */
    private void DownLoad_Link_String(final String strUrl, final int msgid)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                OkHttpClient.Builder  client_builder = new OkHttpClient.Builder();
                client_builder.connectTimeout(15, TimeUnit.SECONDS);	// 链接超时
                client_builder.readTimeout(15, TimeUnit.SECONDS);	    // 读取超时

                OkHttpClient client = client_builder.build();

                final Request request = new Request.Builder().get().url(strUrl).build();
                final Call call = client.newCall(request);
                try
                {
                    Response response = call.execute();
                    if (response.isSuccessful())
                    {
                        String  success = response.body().string();
                        success = success.trim();

                        if (mh_Handler != null)
                        {
                            Message message = mh_Handler.obtainMessage();
                            message.what = msgid;
                            message.obj = success;
                            mh_Handler.sendMessage(message);
                        }
                    }
                    else
                    {
                        if (mh_Handler != null)
                        {
                            mh_Handler.sendEmptyMessage(MSG_PROC_NOK);
                        }
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Loads the next page when scrolling stops with the footer visible.
     */
    private class FanScrollLister implements AbsListView.OnScrollListener
    {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            switch (scrollState)
            {
                //（静止非滑动状态）
                case SCROLL_STATE_IDLE:
                    // Example: 20 rows plus the footer give a count of 21. If the last visible
                    // position is 20, the footer is on screen, 20 + 1 == 21, and the next page
                    // loads.
                    if (lv_top_list.getLastVisiblePosition() + 1 == lv_top_list.getCount())
                    {
                        if (mb_LoadResume)
                        {
                            // The page is incremented before the request, so the URL built in
                            // load_Content already asks for the new page.
                            mi_loadpage++;
                            load_Content();
                        }
                        else
                        {
                            if (footerView != null)
                            {
                                TextView tv_footer = footerView.findViewById(R.id.tv_footer);
                                tv_footer.setText("》》 没有更多了 《《");
                            }
                        }
                    }
                    break;

                //（用手指滚动）
                case SCROLL_STATE_TOUCH_SCROLL:
                    break;

                //（惯性滚动）
                case SCROLL_STATE_FLING:
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
        }
    }

    /**
     * Runs on the main thread and reaches the activity only through a weak reference.
     */
    private static class ConFansListHandler extends Handler {
        // WeakReference to the outer class's instance.
        private final WeakReference<ConFansListActivity> mActivity;

        public ConFansListHandler(ConFansListActivity activity) {
            mActivity = new WeakReference<ConFansListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            ConFansListActivity ref_activity = mActivity.get();

            // Drops the message if the activity has been collected or onDestroy has already run.
            if (ref_activity == null || !ref_activity.mb_isActivityRun)
            {
                return;
            }

            switch (msg.what)
            {
                case MSG_LOAD_NOK:
                {
                    Toast.makeText(ref_activity, "用户信息读取失败!", Toast.LENGTH_SHORT).show();
                    ref_activity.endLoad();
                    break;
                }
                case MSG_LOAD_OK:
                {
                    // Parsing may clear mb_LoadResume, so the footer text is chosen afterwards.
                    ref_activity.showDataList((String) msg.obj);
                    if (ref_activity.footerView != null)
                    {
                        if (!ref_activity.mb_LoadResume)
                        {
                            TextView tv_footer = ref_activity.footerView.findViewById(R.id.tv_footer);
                            tv_footer.setText("》》 没有更多了 《《");
                        }
                        else
                        {
                            TextView tv_footer = ref_activity.footerView.findViewById(R.id.tv_footer);
                            tv_footer.setText("》》 向上滑动加载 《《");
                        }
                    }
                    ref_activity.endLoad();
                    break;
                }
                case MSG_PROC_OK:
                {
                    // After a successful unfollow the list is rebuilt from page 1 so that it
                    // matches the server.
                    ref_activity.userListData.clear();
                    ref_activity.userListAdapter.notifyDataSetChanged();
                    ref_activity.mi_loadpage = 1;

                    ref_activity.load_Content();
                    break;
                }
                case MSG_PROC_NOK:
                {
                    // Only a toast is shown; the list and the spinner are left as they are.
                    Toast.makeText(ref_activity, "失败：网络问题或者系统错误!", Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    }
}
