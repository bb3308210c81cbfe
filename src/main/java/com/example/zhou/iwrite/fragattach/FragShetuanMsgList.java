/*
 * Loads one group's message list from a server, shows it in a pull-to-refresh list, opens a
 * message on tap and asks the server to delete a message when the adapter reports a delete click.
 * The host must call setShetuanKeyInfo, and optionally the membership and level setters, before
 * the view is created, because onViewCreated reads those fields. Each network call runs on its own
 * thread. Results come back as Messages to ShetuanMsgHandler on the UI thread, which parses the
 * text into maps held in userListData and refreshes the adapter.
 */
package com.example.zhou.iwrite.fragattach;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.ShetuanMsgAdapter;
import com.example.zhou.iwrite.ShetuanMsgSubActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FragShetuanMsgList extends Fragment
{
    private SwipeRefreshLayout vpswipe_layout;
    private ListView lv_thelist;
    private boolean mb_isActivityRun;
    private Handler mh_Handler;
    /**
     * Backing list shared with the adapter. It is cleared and refilled in place, never replaced,
     * so the adapter keeps seeing the same instance.
     */
    private ArrayList<HashMap<String, String>> userListData;
    private ShetuanMsgAdapter userListAdapter;

    private String mstr_ShetuanId;
    private String mstr_ShetuanUsername;
    private boolean mb_curUserIsMember;
    private String mstr_struserlevel;

    /**
     * The four codes only need to differ from each other, so the handler can tell a load result
     * from a delete result.
     */
    static final int MSG_LOAD_OK = 5206;
    static final int MSG_LOAD_NOK = 4663;
    static final int MSG_DEL_OK = 5254;
    static final int MSG_DEL_NOK = 4727;
    /**
     * Separator between records in the server's response text.
     */
    static final String USER_FLIT_KEY = "<br>" ;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_shetuanmsglist,null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The flag is set and the handler is built before the first load, because the download
        // thread posts its result to mh_Handler.
        mb_isActivityRun = true;
        mh_Handler = new ShetuanMsgHandler(this);
        initUI(view);
        load_Content();
    }

    private void load_Content()
    {
        // With no group id nothing is requested, so setShetuanKeyInfo must run before the view is
        // created or before a refresh.
        if ((mstr_ShetuanId == null) || (mstr_ShetuanId.length()<= 0))
        {
            return;
        }
        String urlFindUserList = getResources().getString(R.string.get_shetuanmainmsg_asp);
        // The id is appended to the query string without URL encoding.
        urlFindUserList = urlFindUserList + "?groupid=" + mstr_ShetuanId;
        DownLoad_Link_Html_Msg(urlFindUserList,MSG_LOAD_OK,MSG_LOAD_NOK);
        startLoad();
    }

    private void showDataList(String strMsgData)
    {
        // Clearing first makes each successful load replace the list instead of appending to it.
        userListData.clear();
        userListAdapter.setUserLevel(mstr_struserlevel);

        // Only text before each separator becomes a record: "a<br>b<br>c" yields records "a" and
        // "b", and the trailing "c" is dropped. A response with no separator gives an empty list.
        int iPos = strMsgData.indexOf(USER_FLIT_KEY);
        while((iPos >= 0) && (strMsgData.length() > 0))
        {
            String iValueInfo = strMsgData.substring(0,iPos);
            strMsgData = strMsgData.substring(iPos + USER_FLIT_KEY.length());

            HashMap<String,String> mhmap_LoadData = new HashMap<String, String>();
            mhmap_LoadData.put("username", CacheInfoMgr.getValueByKey(iValueInfo,"username"));
            mhmap_LoadData.put("groupid",CacheInfoMgr.getValueByKey(iValueInfo,"groupid"));
            mhmap_LoadData.put("netname",CacheInfoMgr.getValueByKey(iValueInfo,"netname"));
            String iValue = CacheInfoMgr.getValueByKey(iValueInfo,"good");
            // The reply count is stored with a fixed label prefix, ready for display as is.
            mhmap_LoadData.put("good", "回复：" + iValue);
            mhmap_LoadData.put("msgid", CacheInfoMgr.getValueByKey(iValueInfo,"msgid"));
            mhmap_LoadData.put("title", CacheInfoMgr.getValueByKey(iValueInfo,"title"));
            mhmap_LoadData.put("content", CacheInfoMgr.getValueByKey(iValueInfo,"content"));
            mhmap_LoadData.put("imgurl", CacheInfoMgr.getValueByKey(iValueInfo,"imgurl"));            
            userListData.add(mhmap_LoadData);
            iPos = strMsgData.indexOf(USER_FLIT_KEY);
        }
        if (lv_thelist != null)
        {
            userListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Static class with a weak reference, so a pending message does not keep the fragment alive.
     */
    private static class ShetuanMsgHandler extends Handler
    {
        private final WeakReference<FragShetuanMsgList> mActivity;
        public ShetuanMsgHandler(FragShetuanMsgList activity)
        {
            mActivity = new WeakReference<FragShetuanMsgList>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            FragShetuanMsgList theFragmentView = mActivity.get();
            // Results that arrive after onDestroyView, or after the fragment has been collected,
            // are discarded.
            if ((theFragmentView == null) || (theFragmentView.mb_isActivityRun != true))
            {
                return;
            }
            switch (msg.what)
            {
                case MSG_LOAD_OK:
                    theFragmentView.showDataList((String)msg.obj);
                    theFragmentView.endLoad();
                    break;
                case MSG_LOAD_NOK:
                    Toast.makeText(theFragmentView.getActivity(), "信息获取失败!", Toast.LENGTH_SHORT).show();
                    theFragmentView.endLoad();
                    break;
                case MSG_DEL_NOK:
                    Toast.makeText(theFragmentView.getActivity(), "删除帖子失败!", Toast.LENGTH_SHORT).show();
                    break;
                // A successful delete ignores the response body and reloads the whole list from
                // the server.
                case MSG_DEL_OK:
                    theFragmentView.load_Content();
                    break;
            }
        }
    }

    private void startLoad()
    {
        if (vpswipe_layout != null)
        {
            vpswipe_layout.setRefreshing(true);
        }
    }

    private void endLoad()
    {
        if (vpswipe_layout != null)
        {
            vpswipe_layout.setRefreshing(false);
        }
    }

    private void initUI(View view)
    {
        vpswipe_layout = (SwipeRefreshLayout)view.findViewById(R.id.vpswipe_layout);
        lv_thelist = (ListView)view.findViewById(R.id.lv_thelist);

        vpswipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                load_Content();
            }
        });
        userListData = new ArrayList();
        // The adapter gets the group id only here, so a later setShetuanKeyInfo call does not
        // reach it.
        userListAdapter = new ShetuanMsgAdapter(getContext(), userListData);
        userListAdapter.setGroupid(mstr_ShetuanId);
        lv_thelist.setAdapter(userListAdapter);
        lv_thelist.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Guards against stale positions, for example a tap arriving while the list is
                // being cleared.
                if ((userListData == null) || (position >=  userListData.size())|| (position < 0))
                {
                    return;
                }
                HashMap<String ,String> curUserInfoData = userListData.get(position);
                String iMsgID = curUserInfoData.get("msgid");
                String iTitle = curUserInfoData.get("title");

                Intent intentSubActivity = new Intent(getActivity(), ShetuanMsgSubActivity.class);
                intentSubActivity.putExtra("msgid",iMsgID);
                intentSubActivity.putExtra("title",iTitle);
                intentSubActivity.putExtra("groupid",mstr_ShetuanId);
                // The "level" extra carries the membership boolean, and "USERLEVEL" carries the
                // level string.
                intentSubActivity.putExtra("level",mb_curUserIsMember);
                intentSubActivity.putExtra("USERLEVEL",mstr_struserlevel);
                startActivity(intentSubActivity);
            }
        });
        userListAdapter.setOnItemDelClickListener(new ShetuanMsgAdapter.OnItemDelClickListener()
        {
            @Override
            public void onDelClick(String strMsgID)
            {
                // Null or blank ids are ignored, so no request goes out for them.
                if ((strMsgID != null) && (strMsgID.trim().length() > 0))
                {
                    String iURL = getResources().getString(R.string.save_rejectstmsg_asp);
                    String iSaveUrl = iURL + "?msgid=" + strMsgID;
                    DownLoad_Link_Html_Msg(iSaveUrl,MSG_DEL_OK,MSG_DEL_NOK);
                }
            }
        });
    }

    /**
     * Only stores the values. They take effect on the next load, and the group id reaches the
     * adapter only if this runs before initUI.
     */
    public void setShetuanKeyInfo(final String iGroupid , final String iUsername)
    {
        mstr_ShetuanId = iGroupid;
        mstr_ShetuanUsername = iUsername;
    }

    public void setIsShetuanMemOrnot(final boolean iMbCurIsMem)
    {
        //true is members, false is not members
        mb_curUserIsMember = iMbCurIsMem;
    }

    public void setShetuanMemLevel(final String iUserLevel)
    {
        mstr_struserlevel = iUserLevel;
    }

    @Override
    public void onDestroyView()
    {
        // Cleared before the view is torn down, so the handler drops any in-flight results.
        mb_isActivityRun = false;
        super.onDestroyView();
    }

    /**
     * Runs a GET on a new thread, building a new client with 15-second connect and read timeouts
     * on each call. A success posts the trimmed body under iMsgOK. A non-2xx status or an
     * IOException posts iMsgErr with no payload.
     */
    private void DownLoad_Link_Html_Msg(final String iFileUrl, final int iMsgOK, final int iMsgErr)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient oHttpClient = builder.build();

                final Call call = oHttpClient.newCall(new Request.Builder().get().url(iFileUrl).build());
                Response response = null;
                try
                {
                    response = call.execute();
                    // isSuccessful is true only for status codes 200 through 299.
                    if (response.isSuccessful())
                    {
                        ResponseBody body = response.body();
                        String strReturn = body.string();
                        strReturn = strReturn.trim();
                        if (mh_Handler != null)
                        {
                            Message msg = mh_Handler.obtainMessage();
                            msg.what = iMsgOK;
                            msg.obj = strReturn;
                            mh_Handler.sendMessage(msg);
                        }
                    }
                    else
                    {
                        if (mh_Handler != null)
                        {
                            mh_Handler.sendEmptyMessage(iMsgErr);
                        }
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    if (mh_Handler != null)
                    {
                        mh_Handler.sendEmptyMessage(iMsgErr);
                    }
                }
            }
        }.start();
    }
}
