/*
 * Shows a list of posts fetched from a web address held in a string resource. load_Content starts
 * a GET request on a worker thread in DownLoad_Link_Html_Msg. The trimmed reply comes back to the
 * main thread through ShetuanWriteHandler. On success, showDataList cuts the reply into records at
 * "<br>" and rebuilds userListData, the same list object ShetuanWriteAdapter displays.
 * Pull-to-refresh runs the same load again. Tapping a row opens ContentActivity for that post, and
 * the contribute button first checks for a saved user name. mb_isActivityRun is the state shared
 * with the handler, so replies that arrive after onDestroyView are dropped.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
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
import com.example.zhou.iwrite.ShetuanWriteAdapter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FragShetuanWriteList extends Fragment implements View.OnClickListener {
    /**
     * True from onViewCreated until onDestroyView; ShetuanWriteHandler ignores every message while
     * it is false, so a slow reply never touches views that are gone.
     */
    private boolean mb_isActivityRun;
    private SwipeRefreshLayout vpswipe_layout;
    private ListView lv_thelist;
    private ArrayList<HashMap<String, String>> userListData;
    private ShetuanWriteAdapter userListAdapter;
    /**
     * Built on the main thread in onViewCreated, so its messages, and the list updates they
     * trigger, run on the main thread even though the download runs elsewhere.
     */
    private Handler mh_Handler;

    private ImageButton btn_push_contribute;
    /**
     * Separator between records in the downloaded text; showDataList splits on it and moves past
     * its 4 characters after each record.
     */
    static final String USER_FLIT_KEY = "<br>";
    /**
     * Codes passed to DownLoad_Link_Html_Msg and matched in ShetuanWriteHandler; they must differ
     * from each other for the switch to tell success from failure.
     */
    static final int MSG_LOAD_OK = 0x6480;
    static final int MSG_LOAD_NOK = 0x6282;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shetuanmsglist, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mb_isActivityRun = true;
        // Must exist before load_Content starts the worker thread, because the thread reads
        // mh_Handler and drops its result when it is null.
        mh_Handler = new ShetuanWriteHandler(this);

        initUI(view);
        load_Content();
    }

    private void load_Content(){
        String the_Url=getResources().getString(R.string.get_shetuanwrite_html);
        // The request starts before the spinner turns on. This is harmless because the reply is
        // queued to the main thread and cannot be handled until this method has returned.
        DownLoad_Link_Html_Msg(the_Url, MSG_LOAD_OK, MSG_LOAD_NOK);
        startLoad();
    }

    private void showDataList(String strDatas){
        String tmpLine;
        // Each successful load replaces all rows rather than appending, so a pull-to-refresh never
        // duplicates entries.
        userListData.clear();
        // Each record is the text before the next separator. For example, "A<br>B<br>C" yields
        // records A and B, and the trailing C is not added because no separator follows it.
        int itemIndex=strDatas.indexOf(USER_FLIT_KEY);
        while(itemIndex>=0){
            if(strDatas.length()<=0) break;
            tmpLine=strDatas.substring(0, itemIndex);
            strDatas=strDatas.substring(itemIndex+USER_FLIT_KEY.length());

            // One map per record, filled with nine fields read by CacheInfoMgr.getValueByKey;
            // these key names are the ones the row click handler reads back ("wlink", "wtitle").
            HashMap<String, String> itemData=new HashMap<>();
            itemData.put("username", CacheInfoMgr.getValueByKey(tmpLine, "username"));
            itemData.put("groupid", CacheInfoMgr.getValueByKey(tmpLine, "groupid"));
            itemData.put("wlink", CacheInfoMgr.getValueByKey(tmpLine, "wlink"));
            itemData.put("wtitle", CacheInfoMgr.getValueByKey(tmpLine, "wtitle"));
            itemData.put("msgid", CacheInfoMgr.getValueByKey(tmpLine, "msgid"));
            itemData.put("shetuanname", CacheInfoMgr.getValueByKey(tmpLine, "shetuanname"));
            itemData.put("userlimit", CacheInfoMgr.getValueByKey(tmpLine, "userlimit"));
            itemData.put("imgurl", CacheInfoMgr.getValueByKey(tmpLine, "imgurl"));
            itemData.put("msgdate", CacheInfoMgr.getValueByKey(tmpLine, "msgdate"));

            userListData.add(itemData);
            itemIndex=strDatas.indexOf(USER_FLIT_KEY);
        }

        // The adapter holds userListData itself, so clearing and adding above only reach the
        // screen once it is notified here.
        if(lv_thelist!=null){
            userListAdapter.notifyDataSetChanged();
        }
    }

    private void startLoad(){
        if(vpswipe_layout!=null) vpswipe_layout.setRefreshing(true);
    }

    private void endLoad(){
        if(vpswipe_layout!=null) vpswipe_layout.setRefreshing(false);
    }

    @Override
    public void onClick(View v) {
        int theId=v.getId();
        // Only the contribute button registers this fragment as its click listener.
        if(theId==R.id.btn_push_contribute){
            if(canContribute()){
                Intent intent=new Intent(getActivity(), ContributeActivity.class);
                startActivity(intent);
            }
        }

    }

    /**
     * Returns true only when the preferences file named by R.string.config_file holds a non-empty
     * value under the R.string.net_name key. Otherwise it shows a dialog and returns false at
     * once, without waiting for the user's choice.
     */
    private boolean canContribute(){
        boolean bok=false;

        String config_file=getResources().getString(R.string.config_file);
        SharedPreferences preferences=getActivity().getSharedPreferences(config_file, Context.MODE_PRIVATE);
        String username=preferences.getString(getResources().getString(R.string.net_name), null);
        if(username!=null && username.length()>0){
            bok=true;
        }
        else{
            new AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示")
                    .setMessage("需要注册用户才可以发表作文！")
                    .setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent=new Intent(getActivity(), RegUserActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setPositiveButton("取消", null)
                    .show();
        }

        return bok;
    }

    private void initUI(View mainView){
        btn_push_contribute=(ImageButton) mainView.findViewById(R.id.btn_push_contribute);
        btn_push_contribute.setOnClickListener(this);
        // The button is hidden when the view is built, so its click path is reachable only once it
        // is made visible.
        btn_push_contribute.setVisibility(View.INVISIBLE);

        vpswipe_layout=(SwipeRefreshLayout) mainView.findViewById(R.id.vpswipe_layout);

        lv_thelist=(ListView) mainView.findViewById(R.id.lv_thelist);

        vpswipe_layout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    public void onRefresh() {
                        load_Content();
                    }
                }
        );

        userListData=new ArrayList<>();
        // The adapter receives the same list object that showDataList clears and refills, so the
        // two must stay the same instance.
        userListAdapter=new ShetuanWriteAdapter(getContext(), userListData);
        lv_thelist.setAdapter(userListAdapter);
        lv_thelist.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The position is checked against the current list size, so a tap that
                        // lands while the list is being rebuilt cannot read past its end.
                        if(userListData!=null && i<userListData.size() && i>=0){
                            HashMap<String, String>itemdata=userListData.get(i);
                            String wlink=itemdata.get("wlink");
                            String wtitle=itemdata.get("wtitle");

                            Intent intent=new Intent(getActivity(), ContentActivity.class);
                            // The post title and link are passed under keys taken from string
                            // resources, which ContentActivity must read with the same keys.
                            intent.putExtra(getResources().getString(R.string.write_name), wtitle);
                            intent.putExtra(getResources().getString(R.string.write_subtype), wlink);
                            startActivity(intent);
                        }
                    }
                }
        );
    }

    @Override
    public void onDestroyView() {
        mb_isActivityRun=false;
        super.onDestroyView();
    }

    /**
     * Builds a fresh OkHttpClient with 15-second connect and read timeouts for each call and runs
     * a blocking GET on a new thread. Any 2xx reply sends htmlLoadOk with the trimmed body as
     * msg.obj. Any other status, or an IOException, sends htmlLoadNok with no payload.
     */
    private void DownLoad_Link_Html_Msg(final String strUrl, final int htmlLoadOk, final int htmlLoadNok){
        Thread task=new Thread(){
            @Override
            public void run() {
                OkHttpClient.Builder   builder=new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client=builder.build();
                Request.Builder rqbuilder=new Request.Builder();
                Request request=rqbuilder.get().url(strUrl).build();

                Call call=client.newCall(request);

                try {
                    Response response=call.execute();
                    if(response.isSuccessful()){
                        String theLine=response.body().string();
                        theLine=theLine.trim();
                        if(mh_Handler!=null){
                            Message msg=mh_Handler.obtainMessage();
                            msg.what=htmlLoadOk;
                            msg.obj=theLine;
                            mh_Handler.sendMessage(msg);
                        }
                    }
                    else {
                        if(mh_Handler!=null){
                            mh_Handler.sendEmptyMessage(htmlLoadNok);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(mh_Handler!=null){
                        mh_Handler.sendEmptyMessage(htmlLoadNok);
                    }
                }
            }
        };
        task.start();
    }

    /**
     * Static, and holding the fragment only through a WeakReference, so queued messages do not
     * keep a destroyed fragment alive; if it has been collected, the message is ignored.
     */
    private static class ShetuanWriteHandler extends Handler {
        private final WeakReference<FragShetuanWriteList> mActivity;
        public ShetuanWriteHandler(FragShetuanWriteList activity){
            mActivity=new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FragShetuanWriteList fragmentInter=mActivity.get();
            if(fragmentInter!=null&&fragmentInter.mb_isActivityRun){
                switch (msg.what){
                    case MSG_LOAD_OK:
                        String dataContent = (String) msg.obj;
                        fragmentInter.showDataList(dataContent);
                        // The spinner is stopped after both success and failure, so each
                        // load_Content leaves the refresh indicator off once its reply arrives.
                        fragmentInter.endLoad();
                        break;
                    case MSG_LOAD_NOK:
                        Toast.makeText(fragmentInter.getActivity(), "信息获取失败!", Toast.LENGTH_SHORT).show();
                        fragmentInter.endLoad();
                        break;
                }
            }
        }
    }
}
