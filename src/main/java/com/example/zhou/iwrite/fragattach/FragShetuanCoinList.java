/*
 * Loads the full list of groups from one fixed resource URL and shows it in a pull-to-refresh
 * list. Tapping a row opens ShetuanInfoActivity for that group. The request runs on a background
 * thread and posts the reply to ShetuanCoinListHandler, which parses it on the main thread,
 * keeping the server's order. Each row's usernum value is shown with a coin label.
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

public class FragShetuanCoinList extends Fragment
{
    /**
     * Separator between group records in the server reply.
     */
    static final String USER_FLIT_KEY = "<br>";

    private ListView lv_shetuan;
    /**
     * Takes a SwipeRefreshLayout refresh listener below, so the same start and stop spinner calls
     * apply.
     */
    private VpSwipeRefreshLayout swipe_layout;

    private ArrayList<HashMap<String,String>> mlst_LoadData;
    private GroupAdapter groupListAdapter;

    /**
     * True between onViewCreated and onDestroyView; the handler ignores replies while false.
     */
    private boolean mb_isActivityRun;
    private Handler mh_Handler;
    /**
     * Private to this fragment's handler, which only understands these two codes.
     */
    private static final int MSG_LOAD_OK = 2351;
    private static final int MSG_LOAD_NOK = 2352;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shetuan, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The flag and handler must exist before load_ShetuanList starts the request, and init_UI
        // must set up swipe_layout before startLoad uses it.
        mb_isActivityRun = true;
        mh_Handler = new ShetuanCoinListHandler(FragShetuanCoinList.this);
        init_UI(view);
        load_ShetuanList();
    }

    @Override
    public void onDestroyView() {
        mb_isActivityRun = false;
        super.onDestroyView();
    }

    private void init_UI(View view) {
        swipe_layout = (VpSwipeRefreshLayout)view.findViewById(R.id.vpswipe_layout);

        // A refresh refetches and replaces the whole list.
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load_ShetuanList();
            }
        });

        lv_shetuan = (ListView)view.findViewById(R.id.lv_shetuan);
        // Cleared and refilled in place so the adapter, which was given this same list, sees
        // updates after notifyDataSetChanged.
        mlst_LoadData = new ArrayList<HashMap<String, String>>();
        groupListAdapter = new GroupAdapter(getContext(), mlst_LoadData);
        lv_shetuan.setAdapter(groupListAdapter);
        lv_shetuan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores positions outside the current rows.
                if(mlst_LoadData == null || position >= mlst_LoadData.size() || position < 0) {
                    return;
                }
                HashMap<String, String> map = mlst_LoadData.get(position);
                showShetuanInfoActivity(map);
            }
        });
    }

    /**
     * An empty or null reply returns before clearing, so the previous rows stay visible. Text
     * after the last separator is dropped: "g1<br>g2" yields only g1.
     */
    private void showDataList(String dataInfo) {
        if (dataInfo == null || dataInfo.length() <= 0) {
            return;
        }

        mlst_LoadData.clear();
        HashMap<String, String> map;
        int nIntervPos = dataInfo.indexOf(USER_FLIT_KEY);
        String strItem = "";
        while(nIntervPos >= 0 && dataInfo.length() > 0) {
            strItem = dataInfo.substring(0, nIntervPos);
            dataInfo = dataInfo.substring(nIntervPos+USER_FLIT_KEY.length());

            map = new HashMap<String, String>();
            map.put("groupname", CacheInfoMgr.getValueByKey(strItem, "groupname"));
            map.put("groupid", CacheInfoMgr.getValueByKey(strItem, "groupid"));
            // Stored already labelled, so the row shows the label text together with the number.
            map.put("usernum", "金币：" + CacheInfoMgr.getValueByKey(strItem, "usernum"));
            map.put("userlimit", CacheInfoMgr.getValueByKey(strItem, "userlimit"));
            map.put("groupdesc", CacheInfoMgr.getValueByKey(strItem, "groupdesc"));
            map.put("username", CacheInfoMgr.getValueByKey(strItem, "username"));
            map.put("imgurl", CacheInfoMgr.getValueByKey(strItem, "imgurl"));
            map.put("qqgroup", CacheInfoMgr.getValueByKey(strItem, "qqgroup"));

            mlst_LoadData.add(map);
            nIntervPos = dataInfo.indexOf(USER_FLIT_KEY);
        }

        if (lv_shetuan != null)
            groupListAdapter.notifyDataSetChanged();
    }

    /**
     * Passes the three values as separate string extras rather than in a bundle.
     */
    private void showShetuanInfoActivity(HashMap<String, String> map) {
        if (map == null) {
            return;
        }

        String groupId = map.get("groupid");
        String userName = map.get("username");
        String userLimit = map.get("userlimit");
        Intent intent_info = new Intent(getActivity(), ShetuanInfoActivity.class); // 第一个参数Context
        intent_info.putExtra("username", userName);
        intent_info.putExtra("groupid", groupId);
        intent_info.putExtra("userlimit", userLimit);
        startActivity(intent_info);
    }

    private void startLoad() {
        if (swipe_layout != null) {
            swipe_layout.setRefreshing(true);
        }
    }

    private void endLoad() {
        if (swipe_layout != null) {
            swipe_layout.setRefreshing(false);
        }
    }

    private void load_ShetuanList() {
        // Starts the spinner before the request; the handler stops it on either result.
        startLoad();
        //通过资源ID获取网址！！！
        String path = getResources().getString(R.string.get_shetuancoinlist_asp);
        DownLoad_Link_String(path, MSG_LOAD_OK, MSG_LOAD_NOK);
    }

    //只返回字符串
    private void DownLoad_Link_String(final String strUrl, final int htmlLoadOk, final int htmlLoadNok) {
        // Builds a new OkHttpClient per call with 15-second timeouts. A successful reply posts
        // htmlLoadOk with the trimmed body; a non-success status or an IOException posts
        // htmlLoadNok.
        new Thread(){
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                final Request request = new Request.Builder().get().url(strUrl).build();
                final Call call = client.newCall(request);
                Response response = null;
                try {
                    response = call.execute();
                    if (response.isSuccessful()) {
                        final String body = response.body().string().trim();
                        if (mh_Handler != null) {
                            Message message = mh_Handler.obtainMessage();
                            message.what = htmlLoadOk;
                            message.obj = body;
                            mh_Handler.sendMessage(message);
                        }
                    } else {
                        if (mh_Handler != null)
                            mh_Handler.sendEmptyMessage(htmlLoadNok);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mh_Handler != null)
                        mh_Handler.sendEmptyMessage(htmlLoadNok);
                }
            }
        }.start();
    }

    /**
     * Holds the fragment weakly so queued messages do not keep it alive.
     */
    private static class ShetuanCoinListHandler extends Handler
    {
        private final WeakReference<FragShetuanCoinList> mActivity;

        public ShetuanCoinListHandler(FragShetuanCoinList activity) {
            mActivity = new WeakReference<FragShetuanCoinList>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FragShetuanCoinList activity = mActivity.get();
            // Drops replies that arrive after the fragment is collected or its view is destroyed.
            if(activity == null || !activity.mb_isActivityRun)
                return;

            switch (msg.what) {
                case MSG_LOAD_OK:
                    String dataInfo = (String)msg.obj;
                    activity.showDataList(dataInfo);
                    activity.endLoad();
                    break;
                case MSG_LOAD_NOK:
                    // On failure the old rows stay and only the spinner is stopped.
                    Toast.makeText(activity.getContext(), "社团信息读取失败!", Toast.LENGTH_SHORT).show();
                    activity.endLoad();
                    break;
            }
        }
    }
}
