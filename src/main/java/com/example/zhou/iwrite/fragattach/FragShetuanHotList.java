/*
 * Lists the hottest societies from a text reply and opens a detail screen when a row is tapped.
 * The list loads when the view is created and on each pull-to-refresh. A background thread fetches
 * the reply and posts it to ShetuanListHandler on the main thread, which parses it into
 * mlst_LoadData (the same list GroupAdapter displays) and stops the refresh spinner. A failed load
 * shows a toast and keeps the previous rows, and mb_isActivityRun stops replies that arrive after
 * onDestroyView from touching the views.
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

/**
 *
 *  社团最热排行榜
 *
 */

public class FragShetuanHotList extends Fragment {

    private VpSwipeRefreshLayout swipe_layout;
    private ListView lv_shetuan;
    private GroupAdapter groupListAdapter;
    /**
     * The backing list is shared with groupListAdapter. It is cleared and refilled in place and
     * the adapter is then notified, so the adapter always reads the current rows.
     */
    private ArrayList<HashMap<String, String>> mlst_LoadData;

    private static final int MSG_LOAD_OK = 2251;
    private static final int MSG_LOAD_NOK = 2252;

    private Handler mh_Handler;
    /**
     * Record separator in the reply body; each record must end with it.
     */
    static final String USER_FLIT_KEY = "<br>";
    private boolean mb_isActivityRun;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shetuan, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.mb_isActivityRun = true;

        this.mh_Handler = new ShetuanListHandler(this);
        init_UI(view);

        load_ShetuanList();
    }

    @Override
    public void onDestroyView() {
        this.mb_isActivityRun = false;
        super.onDestroyView();
    }

    private void init_UI(View v) {
        swipe_layout = v.findViewById(R.id.vpswipe_layout);
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull-to-refresh issues a new request through load_ShetuanList.
                load_ShetuanList();
            }
        });

        lv_shetuan = v.findViewById(R.id.lv_shetuan);
        mlst_LoadData = new ArrayList<HashMap<String, String>>();
        groupListAdapter = new GroupAdapter(getContext(), mlst_LoadData);
        lv_shetuan.setAdapter(groupListAdapter);

        lv_shetuan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                // Ignores a position outside the current list, for example a tap that arrives
                // after a reload has shrunk it.
                if((mlst_LoadData != null && i < mlst_LoadData.size() && i >= 0)){
                    HashMap<String, String> map = mlst_LoadData.get(i);
                    showShetuanInfoActivity(map);
                }
            }
        });
    }

    /**
     * Splits the body at each "<br>" and turns every record before a separator into a row of
     * fields read with CacheInfoMgr.getValueByKey. For example, "A<br>B<br>C" yields rows for A
     * and B, and the trailing "C" is dropped. A null or empty body returns early and keeps the old
     * rows; a non-empty body with no separator clears the list.
     */
    private void showDataList(String strResult) {

        int end_index = 0;
        int urlLen    = 0;
        HashMap<String, String> map;

        if(strResult == null || strResult.length() <= 0)
            return;

        mlst_LoadData.clear();
        end_index = strResult.indexOf(this.USER_FLIT_KEY);
        urlLen = this.USER_FLIT_KEY.length();

        while (end_index >= 0 && strResult.length() > 0){
            String item = strResult.substring(0, end_index);
            // Skips past the separator by its length of 4, so the next search starts at the
            // following record.
            strResult = strResult.substring(end_index + urlLen);

            map = new HashMap<String, String>();
            map.put("groupname", CacheInfoMgr.getValueByKey(item, "groupname"));
            map.put("groupid", CacheInfoMgr.getValueByKey(item, "groupid"));
            // Only usernum gets a display label prefix; the other fields are stored exactly as
            // read.
            map.put("usernum", "热度：" + CacheInfoMgr.getValueByKey(item, "usernum"));
            map.put("userlimit", CacheInfoMgr.getValueByKey(item, "userlimit"));
            map.put("groupdesc", CacheInfoMgr.getValueByKey(item, "groupdesc"));
            map.put("username", CacheInfoMgr.getValueByKey(item, "username"));
            map.put("imgurl", CacheInfoMgr.getValueByKey(item, "imgurl"));
            map.put("qqgroup", CacheInfoMgr.getValueByKey(item, "qqgroup"));

            mlst_LoadData.add(map);

            end_index = strResult.indexOf(this.USER_FLIT_KEY);
        }

        // The adapter is notified once, after the whole list is rebuilt.
        if(lv_shetuan != null)
            groupListAdapter.notifyDataSetChanged();
    }

    private void showShetuanInfoActivity(HashMap<String, String> map){

        if(map == null)
            return;

        // Only these three fields are passed to the detail screen, each as an extra with the same
        // name.
        String groupId = map.get("groupid");
        String username = map.get("username");
        String userLimit = map.get("userlimit");

        Intent shetuanIntent = new Intent(getActivity(), ShetuanInfoActivity.class);
        // 将参数设置进入，增加识别标记
        shetuanIntent.putExtra("username", username);
        shetuanIntent.putExtra("groupid", groupId);
        shetuanIntent.putExtra("userlimit", userLimit);
        // 最后启动
        startActivity(shetuanIntent);
    }

    private void startLoad(){
        if(swipe_layout != null)
            swipe_layout.setRefreshing(true);
    }

    private void endLoad(){
        if(swipe_layout != null)
            swipe_layout.setRefreshing(false);
    }

    /**
     * Shows the spinner first; the handler hides it after both success and failure.
     */
    private void load_ShetuanList() {
        startLoad();
        String addr = getResources().getString(R.string.get_shetuanhotlist_asp);
        DownLoad_Link_String(addr, MSG_LOAD_OK, MSG_LOAD_NOK);
    }

    /**
     * Same pattern as the other fragment's download: a GET with 15-second timeouts. Success posts
     * nOK with the trimmed body; a non-2xx status or an IOException posts nNOK.
     */
    private void DownLoad_Link_String(final String strLinkUrl, final int nOK, final int nNOK) {
        new Thread() {
            @Override
            public void run() {

                OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();

                okHttpClient.connectTimeout(15, TimeUnit.SECONDS);
                okHttpClient.readTimeout(15, TimeUnit.SECONDS);

                OkHttpClient client = okHttpClient.build();

                Call call = client.newCall(new Request.Builder().get().url(strLinkUrl).build());

                try {
                    Response response = call.execute();
                    if(response.isSuccessful()) {
                        String strResult = response.body().string().trim();

                        if (mh_Handler != null) {
                            Message msg = mh_Handler.obtainMessage();
                            msg.what = nOK;
                            msg.obj = strResult;
                            mh_Handler.sendMessage(msg);
                        }
                    }
                    else{
                        if (mh_Handler != null){
                            mh_Handler.sendEmptyMessage(nNOK);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(mh_Handler != null)
                        mh_Handler.sendEmptyMessage(nNOK);
                }
            }
        }.start();
    }

    /**
     * Holds only a weak reference and ignores messages once the fragment is gone or its view has
     * been destroyed.
     */
    private static class ShetuanListHandler extends Handler {
        private final WeakReference<FragShetuanHotList> mActivity;

        public ShetuanListHandler(FragShetuanHotList activity) {
            mActivity = new WeakReference<FragShetuanHotList>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FragShetuanHotList theFrag = mActivity.get();

            if(theFrag == null || theFrag.mb_isActivityRun != true)
                return;

            switch (msg.what) {
                case MSG_LOAD_OK:{
                    String  strResult = (String)msg.obj;
                    theFrag.showDataList(strResult);
                    theFrag.endLoad();
                }
                break;

                case MSG_LOAD_NOK: {
                    // The failure path only shows a toast, so the rows from the last successful
                    // load stay on screen.
                    Toast.makeText(theFrag.getContext(), "社团信息读取失败!", Toast.LENGTH_SHORT).show();
                    theFrag.endLoad();
                }
                break;

                default:
                    break;
            }
        }
    }
}
