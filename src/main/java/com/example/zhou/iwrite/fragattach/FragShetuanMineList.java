/*
 * Lists the clubs that belong to the signed-in user and opens a club's detail screen when a row is
 * tapped. Loading starts in onViewCreated and again on every pull-to-refresh, showing the refresh
 * spinner, and sends the stored user name to the server on a worker thread. The reply arrives
 * through ShetuanMineListHandler on the UI thread, where showDataList splits it on "<br>" into one
 * map per club and refreshes the GroupAdapter that shares mlst_LoadData. Both the success path and
 * the failure path stop the spinner, and the failure path also shows a toast.
 */
package com.example.zhou.iwrite.fragattach;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

/**
 * 个人社团list实现类，列出自己的社团列表
 * */

public class FragShetuanMineList extends Fragment {
    private VpSwipeRefreshLayout swipe_layout;
    private ListView   lv_shetuan;
    private GroupAdapter groupListAdapter;        /** 社团列表管理器 */
    /**
     * The same list instance is given to the adapter in init_UI and is only cleared and refilled,
     * never replaced, so notifyDataSetChanged sees the new rows.
     */
    private ArrayList<HashMap<String, String>> mlst_LoadData;

    /**
     * Record separator in the server reply; each club's fields sit between two separators.
     */
    static final String USER_FLIT_KEY = "<br>";

    private final static int MSG_LOAD_OK = 2151;
    private final static int MSG_LOAD_NOK = 2152;
    /** 自定义消息句柄 */
    private Handler mh_Handler;
    /** Activity是否运行 */
    private boolean mb_isActivityRun;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View frag = inflater.inflate(R.layout.fragment_shetuan, null);
        return frag;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before the first load so the handler accepts replies; onDestroyView clears it.
        mb_isActivityRun = true;
        // Created on the main thread, so replies are handled on the UI thread; it must exist
        // before load_ShetuanList, because the worker only posts when mh_Handler is non-null.
        mh_Handler = new ShetuanMineListHandler(this);

        init_UI(view);
        load_ShetuanList();
    }

    @Override
    public void onDestroyView() {
        mb_isActivityRun = false;
        super.onDestroyView();
    }

    private void init_UI(View view)
    {
        swipe_layout = view.findViewById(R.id.vpswipe_layout);
        // Each pull reloads the whole list; load_ShetuanList turns the spinner on and the handler
        // turns it off.
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                load_ShetuanList();
            }
        });

        lv_shetuan = view.findViewById(R.id.lv_shetuan);
        mlst_LoadData = new ArrayList<>();
        groupListAdapter = new GroupAdapter(getContext(), mlst_LoadData);
        lv_shetuan.setAdapter(groupListAdapter);

        lv_shetuan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                /** 用户点击社团事件 */
                if(mlst_LoadData == null) return;
                // Guards against taps on positions outside the current list, for example while the
                // list is being refilled.
                if(position >= mlst_LoadData.size())  return;
                if(position < 0)     return;

                HashMap<String, String> info = mlst_LoadData.get(position);
                showShetuanInfoActivity(info);
            }
        });
    }

    private void showDataList(String info)
    {
        if(info == null || info.length() <= 0)
            return;
        // Old rows are cleared only for a non-empty reply, so an empty reply keeps the previous
        // list.
        mlst_LoadData.clear();                  /** 清空历史数据 */
        int pos = info.indexOf(USER_FLIT_KEY);
        // Only text that ends with a separator becomes a row; for example, "A<br>B<br>" gives rows
        // A and B, while "A<br>B" gives only A, because no separator follows B.
        while (pos >= 0 && info.length() > 0) {
            String temp = info.substring(0, pos);
            info = info.substring(pos + USER_FLIT_KEY.length());

            HashMap<String, String> map = new HashMap<>();
            String objName = CacheInfoMgr.getValueByKey(temp, "groupname");
            map.put("groupname", objName);
            map.put("groupid", CacheInfoMgr.getValueByKey(temp, "groupid"));
            objName = CacheInfoMgr.getValueByKey(temp, "usernum");
            // The value stored under "usernum" is already labelled for display, for example
            // "热度：12".
            String strHot = "热度：" + objName;
            map.put("usernum", strHot);
            map.put("userlimit", CacheInfoMgr.getValueByKey(temp, "userlimit"));
            map.put("groupdesc", CacheInfoMgr.getValueByKey(temp, "groupdesc"));
            map.put("username", CacheInfoMgr.getValueByKey(temp, "username"));
            map.put("imgurl", CacheInfoMgr.getValueByKey(temp, "imgurl"));
            map.put("qqgroup", CacheInfoMgr.getValueByKey(temp, "qqgroup"));

            mlst_LoadData.add(map);
            pos = info.indexOf(USER_FLIT_KEY);
        }

        // Only refreshes when the list view exists, that is, after init_UI has run.
        if(lv_shetuan != null) {
            groupListAdapter.notifyDataSetChanged();
        }
    }

    private void showShetuanInfoActivity(HashMap<String, String> mapinfo)
    {
        if(mapinfo == null)
            return;
        // Passes the owner name, club id and member limit to ShetuanInfoActivity as string extras.
        String grpid = mapinfo.get("groupid");
        String usrname = mapinfo.get("username");
        String limit = mapinfo.get("userlimit");

        Intent intent = new Intent(getActivity(), ShetuanInfoActivity.class);
        intent.putExtra("username", usrname);
        intent.putExtra("groupid", grpid);
        intent.putExtra("userlimit", limit);
        startActivity(intent);
    }

    private void startLoad()
    {
        if(swipe_layout != null)
            swipe_layout.setRefreshing(true);
    }

    private void endLoad()
    {
        if(swipe_layout != null)
            swipe_layout.setRefreshing(false);
    }

    private void load_ShetuanList()
    {
        // Spinner on; both handler branches turn it off, so every request ends with endLoad.
        startLoad();

        String url = getResources().getString(R.string.get_shetuanminelist_asp);
        // With no stored user the query is sent as "username=" with an empty value.
        url = url + "?username=" + getCurrentUserID();
        DownLoad_Link_String(url, MSG_LOAD_OK, MSG_LOAD_NOK);
    }

    private String getCurrentUserID()
    {
        String sp_file_usr = getResources().getString(R.string.config_file);    /**< 持久化文件名 */
        String key = getResources().getString(R.string.user_key);    /**< 存储用户名的key */
        SharedPreferences user = getActivity().getSharedPreferences(sp_file_usr, Context.MODE_PRIVATE);
        return user.getString(key, "");
    }

    /** 采用okhttp的方式来访问网络*/
    private void DownLoad_Link_String(final String strUrl, final int nWhatSuccess, final int nWhatFail) {
        // Same fetch pattern as the other fragment, but with 15-second connect and read timeouts;
        // a non-2xx reply and an IOException both post nWhatFail.
        new Thread(){
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);    /** 连接超时时间 */
                builder.readTimeout(15, TimeUnit.SECONDS);       /** 读取超时时间  */
                OkHttpClient okHttpClient = builder.build();

                Request request = new Request.Builder()
                        .get()
                        .url(strUrl).build();
                Call call = okHttpClient.newCall(request);
                try {
                    Response response = call.execute();
                    if(response.isSuccessful()){     /** 成功获取回包信息 */
                        // The body is read as a string and trimmed before it is posted as msg.obj.
                        String info = response.body().string().trim();
                        if(mh_Handler != null)
                        {
                            Message msg = mh_Handler.obtainMessage();
                            msg.what = nWhatSuccess;
                            msg.obj = info;
                            mh_Handler.sendMessage(msg);     /** 往UI线程发送消息 */
                        }

                    }else{
                        if(mh_Handler != null){
                            mh_Handler.sendEmptyMessage(nWhatFail);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(mh_Handler != null){
                        mh_Handler.sendEmptyMessage(nWhatFail);
                    }
                }
            }
        }.start();
    }

    /**
     * A static class holding a weak reference, so queued replies do not keep the fragment alive.
     */
    private static class ShetuanMineListHandler extends Handler
    {
        /** 弱引用 */
        private final WeakReference<FragShetuanMineList> mActivity;
        public ShetuanMineListHandler(FragShetuanMineList activity)
        {
            mActivity = new WeakReference<FragShetuanMineList>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FragShetuanMineList ma = mActivity.get();
            // Drops replies that arrive after the fragment is collected or after its view has been
            // destroyed.
            if(ma != null && ma.mb_isActivityRun) {
                switch (msg.what) {
                    case MSG_LOAD_OK: {
                        String arg = (String)msg.obj;
                        ma.showDataList(arg);
                        // Spinner stops after the rows are rebuilt, even when the reply was empty
                        // and no rows changed.
                        ma.endLoad();
                    }
                    break;
                    case MSG_LOAD_NOK: {
                        // On failure the existing rows stay, and the user only sees a short toast.
                        Toast.makeText(ma.getContext(), "社团信息读取失败!", Toast.LENGTH_SHORT).show();
                        ma.endLoad();
                    }
                    break;
                }
            }
        }
    }
}
