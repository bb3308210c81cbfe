/*
 * Fetches a list of groups from a fixed server address, shows it in a pull-to-refresh list and
 * opens a group's info screen when a row is tapped. onViewCreated builds the handler, sets up the
 * list and starts the first load. Pull-to-refresh repeats that load. A worker thread downloads the
 * text and posts it to ShetuanNewListHandler, which parses it into mlst_LoadData on the UI thread
 * and stops the refresh spinner on success or failure.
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
import com.example.zhou.iwrite.GroupAdapter;
import com.example.zhou.iwrite.ShetuanInfoActivity;
import com.example.zhou.iwrite.VpSwipeRefreshLayout;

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

public class FragShetuanNewList extends Fragment
{
    private VpSwipeRefreshLayout swipe_layout;
    private ListView lv_shetuan;
    private GroupAdapter groupListAdapter;
    private boolean mb_isActivityRun;
    /**
     * Shared with GroupAdapter and refilled in place, so the adapter always sees the current rows.
     */
    private ArrayList<HashMap<String, String>> mlst_LoadData;
    private Handler mh_Handler;

    static final String USER_FLIT_KEY = "<br>" ;
    /**
     * Private codes that tell a success from a failure of the single list request.
     */
    private static final int MSG_LOAD_OK = 2151;
    private static final int MSG_LOAD_NOK = 2152;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_shetuan,null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The handler must exist before load_ShetuanList, because the download thread sends its
        // result through mh_Handler.
        mb_isActivityRun = true;
        mh_Handler = new ShetuanNewListHandler(this);
        init_UI(view);
        load_ShetuanList();
    }

    @Override
    public void onDestroyView()
    {
        mb_isActivityRun = false;
        super.onDestroyView();
    }

    private void init_UI(View mainView)
    {
        swipe_layout = (VpSwipeRefreshLayout)mainView.findViewById(R.id.vpswipe_layout);
        // A swipe reloads the full list. The handler stops the spinner when the result arrives.
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                load_ShetuanList();
            }
        });

        lv_shetuan = (ListView)mainView.findViewById(R.id.lv_shetuan);
        mlst_LoadData = new ArrayList<>();
        groupListAdapter = new GroupAdapter(getContext(), mlst_LoadData);

        lv_shetuan.setAdapter(groupListAdapter);
        lv_shetuan.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Ignores positions outside the current data, such as a tap during a refill.
                if ((mlst_LoadData == null) || (position >=  mlst_LoadData.size())|| (position < 0))
                {
                    return;
                }
                HashMap<String ,String> curUserInfoData = mlst_LoadData.get(position);
                showShetuanInfoActivity(curUserInfoData);
            }
        });
    }

    private void showDataList(String iMsgData)
    {
        // An empty or null response returns before clearing, so the previously shown groups stay
        // on screen.
        if ((iMsgData == null) || (iMsgData.length() <= 0))
        {
            return;
        }
        mlst_LoadData.clear();

        // Records are the pieces before each separator: "x<br>y<br>z" gives two rows, x and y, and
        // any text after the last separator is ignored.
        int iPos = iMsgData.indexOf(USER_FLIT_KEY);
        while((iPos >= 0) && (iMsgData.length() > 0))
        {
            String iValueInfo = iMsgData.substring(0,iPos);
            iMsgData = iMsgData.substring(iPos + USER_FLIT_KEY.length());

            HashMap<String,String> mhmap_LoadData = new HashMap<String, String>();
            mhmap_LoadData.put("groupname", CacheInfoMgr.getValueByKey(iValueInfo,"groupname"));
            mhmap_LoadData.put("groupid",CacheInfoMgr.getValueByKey(iValueInfo,"groupid"));
            String iValue = CacheInfoMgr.getValueByKey(iValueInfo,"usernum");
            // The member count is stored with a fixed label prefix. userlimit below is stored raw
            // because it is passed on in the Intent.
            mhmap_LoadData.put("usernum", "热度：" + iValue);
            iValue = CacheInfoMgr.getValueByKey(iValueInfo,"userlimit");
            mhmap_LoadData.put("userlimit", iValue);
            mhmap_LoadData.put("groupdesc", CacheInfoMgr.getValueByKey(iValueInfo,"groupdesc"));
            mhmap_LoadData.put("username", CacheInfoMgr.getValueByKey(iValueInfo,"username"));
            mhmap_LoadData.put("imgurl", CacheInfoMgr.getValueByKey(iValueInfo,"imgurl"));
            mhmap_LoadData.put("qqgroup",CacheInfoMgr.getValueByKey(iValueInfo,"qqgroup"));
            mlst_LoadData.add(mhmap_LoadData);
            iPos = iMsgData.indexOf(USER_FLIT_KEY);
        }
        if (lv_shetuan != null)
        {
            groupListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Passes the tapped row's username, groupid and userlimit to ShetuanInfoActivity. A null row
     * opens nothing.
     */
    private void showShetuanInfoActivity(HashMap<String,String> iCurData)
    {
        if (iCurData == null)
        {
            return;
        }
        String iGroupid = iCurData.get("groupid");
        String iUsername = iCurData.get("username");
        String iUserLimit = iCurData.get("userlimit");

        Intent shetuanInfoIntent = new Intent(getActivity() , ShetuanInfoActivity.class);
        shetuanInfoIntent.putExtra("username",iUsername);
        shetuanInfoIntent.putExtra("groupid",iGroupid);
        shetuanInfoIntent.putExtra("userlimit",iUserLimit);
        startActivity(shetuanInfoIntent);
    }

    private static class ShetuanNewListHandler extends Handler
    {
        private final WeakReference<FragShetuanNewList> mActivity;
        public ShetuanNewListHandler(FragShetuanNewList activity)
        {
            mActivity = new WeakReference<FragShetuanNewList>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            FragShetuanNewList theFragmentView = mActivity.get();
            // Drops results once the view is destroyed or the fragment is gone, so no UI is
            // touched after teardown.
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
                    Toast.makeText(theFragmentView.getContext(), "社团信息读取失败!", Toast.LENGTH_SHORT).show();
                    theFragmentView.endLoad();
                    break;
            }
        }
    }

    private void startLoad()
    {
        if (swipe_layout != null)
        {
            swipe_layout.setRefreshing(true);
        }
    }

    private void endLoad()
    {
        if (swipe_layout != null)
        {
            swipe_layout.setRefreshing(false);
        }
    }

    private void load_ShetuanList()
    {
        // The spinner is shown before the request starts. Either handler case turns it off again.
        startLoad();
        String iLocalUrl = getResources().getString(R.string.get_shetuannewlist_asp);
        DownLoad_Link_String(iLocalUrl,MSG_LOAD_OK,MSG_LOAD_NOK);
    }

    /**
     * Performs a blocking GET on a new thread with 15-second connect and read timeouts. The
     * trimmed body goes out under iMsgOK. A non-2xx response or an IOException sends iMsgErr
     * instead.
     */
    private void DownLoad_Link_String(final String iFileUrl,final int iMsgOK,final int iMsgErr) {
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
                    } else
                    {
                        if (mh_Handler != null)
                        {
                            mh_Handler.sendEmptyMessage(iMsgErr);
                        }
                    }
                } catch (IOException e)
                {
                    // The handler null check matters here too, since this path runs on the worker
                    // thread.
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
