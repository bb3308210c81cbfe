/*
 * Shows the articles posted in one group as a pull-to-refresh list. setShetuanKeyInfo must be
 * called before the view is created: initUI hands the group id to the adapter, and load_Content
 * does nothing while the id is null or empty. A load starts a background thread that fetches the
 * article page with OkHttp. That thread posts either the trimmed body or a failure code to
 * ShetuanArticleHandler, which parses the body into the shared list on the main thread and stops
 * the refresh spinner. Tapping a row opens the message detail screen, and the contribute button
 * opens the posting screen once the user is found to be registered.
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
import com.example.zhou.iwrite.ContributeActivity;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.RegUserActivity;
import com.example.zhou.iwrite.ShetuanMsgAdapter;
import com.example.zhou.iwrite.ShetuanMsgSubActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FragShetuanArticleList extends Fragment implements View.OnClickListener
{
    /**
     * Holds one map per article. The same list instance is handed to the adapter, so showDataList
     * fills it in place and then notifies the adapter instead of replacing it.
     */
    private ArrayList<HashMap<String, String>> userListData;

    private ListView lv_thelist;
    private ShetuanMsgAdapter userListAdapter;

    /**
     * Marks the end of each record in the server response.
     */
    final static String USER_FLIT_KEY   = "<br>";

    /**
     * True from onViewCreated until onDestroyView. While it is false the handler drops messages,
     * so a response that arrives after the view is gone does not touch the widgets.
     */
    private boolean mb_isActivityRun 	 = false;

    private String   mstr_ShetuanId;
    private String   mstr_ShetuanUsername;

    /**
     * Set by setIsShetuanMemOrnot and passed on to the detail screen as the "level" extra.
     */
    private boolean  mb_curUserIsMember;

    private String   mstr_struserlevel;

    private ImageButton 	btn_push_contribute;

    private static  final String STID = "STID";

    private SwipeRefreshLayout vpswipe_layout;

	/**
	 * Created in onViewCreated. The download thread checks it for null before posting.
	 */
	private Handler  mh_Handler;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_shetuanmsglist,null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mb_isActivityRun = true;

        // The handler must exist before load_Content starts the download thread. It is created
        // here on the main thread, so handleMessage also runs on the main thread.
        mh_Handler = new ShetuanArticleHandler(this);

        initUI(view);

        load_Content();
    }

    private void load_Content()
    {
        if (mstr_ShetuanId == null || mstr_ShetuanId.length() <= 0 )
        {
            return;
        }

        // The group id is appended as is, without URL encoding. For example, id "12" yields the
        // resource URL followed by "?groupid=12".
        DownLoad_Link_Html_Msg(getResources().getString(R.string.get_shetuanarticle_asp)+"?groupid="+mstr_ShetuanId,
                MSG_LOAD_OK,MSG_LOAD_NOK);

        // The spinner turned on here is turned off by endLoad in the handler, on both success and
        // failure.
        startLoad();
    }

    /**
     * Clears the list and then takes records one at a time: each record is the text before the
     * next "<br>", and its fields are read by key with CacheInfoMgr.getValueByKey. Text after the
     * last separator is not added. For example, "A<br>B<br>" yields two rows, while "A<br>B"
     * yields only A.
     */
    private void showDataList(String resultData)
    {
        userListData.clear();

        //显示用户角色
        userListAdapter.setUserLevel(mstr_struserlevel);

        int idx;
        idx = resultData.indexOf(USER_FLIT_KEY);
        while(idx >= 0 && resultData.length() > 0)
        {
            String item = resultData.substring(0, idx);
            resultData = resultData.substring(idx + USER_FLIT_KEY.length());

            HashMap<String, String> hi = new HashMap<>();
            hi.put("username",CacheInfoMgr.getValueByKey(item,"username"));
            hi.put("groupid",CacheInfoMgr.getValueByKey(item,"groupid"));
            hi.put("netname",CacheInfoMgr.getValueByKey(item,"netname"));
            // The "good" value is shown behind a reply label rather than as a bare number.
            hi.put("good","回复："+CacheInfoMgr.getValueByKey(item,"good"));

            hi.put("msgid",CacheInfoMgr.getValueByKey(item,"msgid"));
            hi.put("title",CacheInfoMgr.getValueByKey(item,"title"));
            hi.put("content",CacheInfoMgr.getValueByKey(item,"content"));
            hi.put("imgurl",CacheInfoMgr.getValueByKey(item,"imgurl"));

            userListData.add(hi);

            idx = resultData.indexOf(USER_FLIT_KEY);
        }

        if (lv_thelist != null)
        {
            userListAdapter.notifyDataSetChanged();
        }
    }

    private void startLoad()
    {
        if (vpswipe_layout != null)
            vpswipe_layout.setRefreshing(true);
    }

    private void endLoad()
    {
        if (vpswipe_layout != null)
            vpswipe_layout.setRefreshing(false);
    }

    @Override
    public void onClick(View v)
    {
       int id = v.getId();
       if (id == R.id.btn_push_contribute)
       {
           if (canContribute())
           {
               Intent intent = new Intent(getActivity(), ContributeActivity.class);
               intent.putExtra(STID, mstr_ShetuanId);
               startActivity(intent);
           }
       }
    }

    /**
     * Passes only if a non-empty net_name is stored. Otherwise it offers registration in a dialog
     * and returns false without waiting. requireNonNull throws if the fragment is not attached to
     * an activity.
     */
    private boolean canContribute()
    {
        String configFileName = getResources().getString(R.string.config_file);

        SharedPreferences settings = Objects.requireNonNull(getActivity()).
                                     getSharedPreferences(configFileName, Context.MODE_PRIVATE);

        //获取自己的用户名，如果获取不到，则启动RegUser
        String loacluserNetName = settings.getString(getResources().getString(R.string.net_name), null);

        //用户未注册则无法发表作文，需要提示注册
        if (loacluserNetName == null || loacluserNetName.length() <= 0)
        {
            //判断当前是否为注册用户
            new AlertDialog.Builder(getActivity()).setTitle("温馨提示").setMessage("需要注册用户才可以发表作文！")
                    .setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            {
                                Intent intent = new Intent(getActivity(), RegUserActivity.class);
                                startActivity(intent);
                            }
                        }
                    }).setPositiveButton("取消", null).show();
            return false;
        }

        return true;
    }
    /******************************************************************************************
     *
     * 页面初始化
     *
     *****************************************************************************************/
    private void initUI(View view)
    {
        btn_push_contribute = view.findViewById(R.id.btn_push_contribute);
        btn_push_contribute.setOnClickListener(this);
        btn_push_contribute.setVisibility(View.VISIBLE);
        // Makes the button visible and draws it above the list that it overlaps.
        btn_push_contribute.bringToFront();

        vpswipe_layout = view.findViewById(R.id.vpswipe_layout);

        lv_thelist = view.findViewById(R.id.lv_thelist);

        // Each pull repeats the same download in a new thread. Earlier threads are not cancelled,
        // so the list shows whichever response the handler processes last.
        vpswipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                load_Content();
            }
        });

        userListData = new ArrayList<>();
        userListAdapter = new ShetuanMsgAdapter(getContext(), userListData);
        // The group id is read once here, so it has to be set before onViewCreated runs.
        userListAdapter.setGroupid(mstr_ShetuanId);
        lv_thelist.setAdapter(userListAdapter);

        //点击列表时，进入到具体讨论明细页面
        lv_thelist.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Ignores positions outside the current data.
                if (userListData != null && position < userListData.size() && position >= 0)
                {
                    HashMap<String, String> item = userListData.get(position);

                    String msgid = item.get("msgid");
                    String title = item.get("title");

                    Intent intent = new Intent(getActivity(), ShetuanMsgSubActivity.class);
                    intent.putExtra("msgid", msgid);
                    intent.putExtra("title", title);
                    intent.putExtra("groupid", mstr_ShetuanId);
                    // The "level" extra carries the membership flag as a boolean, and "USERLEVEL"
                    // carries the level string.
                    intent.putExtra("level", mb_curUserIsMember);
                    intent.putExtra("USERLEVEL", mstr_struserlevel);
                    startActivity(intent);
                }
            }
        });

        // Deleting is always refused with a toast, and no request is sent.
        userListAdapter.setOnItemDelClickListener(new ShetuanMsgAdapter.OnItemDelClickListener()
        {
            public void onDelClick(final String MsgId)
            {
                Toast.makeText(getActivity(), "亲，不可删除美文帖哟~", Toast.LENGTH_SHORT).show();
                return;
            }
        });
    }

    /**
     * Only stores the values and does not reload the list. They take effect when the view is
     * created, or on the next refresh.
     */
    public void setShetuanKeyInfo(String shetuanid , String username)
    {
        mstr_ShetuanId       = shetuanid;
        mstr_ShetuanUsername = username;
    }

    public void setIsShetuanMemOrnot(boolean isMember)
    {
        mb_curUserIsMember  = isMember;
    }

    public void setShetuanMemLevel(String level)
    {
        mstr_struserlevel = level;
    }

    public void onDestroyView()
    {
        mb_isActivityRun = false;
        super.onDestroyView();
    }

    /******************************************************************************************
     *
     * 从网络下载字串，依据不同类型下载后不同的处理
     *
     *****************************************************************************************/
    static final int MSG_LOAD_NOK   = 12930;
    static final int MSG_LOAD_OK  = 13440;


    /**
     * A static class holding only a WeakReference, so messages still queued do not keep the
     * fragment strongly reachable.
     */
    private static class ShetuanArticleHandler extends Handler
    {
        private final WeakReference<FragShetuanArticleList> mActivity;

        public ShetuanArticleHandler(FragShetuanArticleList activity)

        {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            FragShetuanArticleList theActicity = mActivity.get();
            // Drops the message if the fragment has been collected or its view has been destroyed.
            if (theActicity == null || !theActicity.mb_isActivityRun)
            {
                return;
            }

            switch (msg.what)
            {
                case MSG_LOAD_OK:
                {
                    // obj is the trimmed response body set by DownLoad_Link_Html_Msg.
                    String htmlLoadResult = (String) msg.obj;

                    theActicity.showDataList(htmlLoadResult);
                    theActicity.endLoad();
                }
                break;

                case FragShetuanArticleList.MSG_LOAD_NOK:
                   Toast.makeText(theActicity.getActivity(),"信息获取失败!",Toast.LENGTH_SHORT).show();

                   theActicity.endLoad();
                   break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds a new client for each call, with 15-second connect and read timeouts, and runs the
     * request synchronously on a plain thread. It then posts one of two outcomes to mh_Handler:
     * htmlLoadOk with the trimmed body as obj, or an empty htmlLoadNok message. The failure
     * message is sent both for a non-2xx status and for an IOException, which includes timeouts.
     */
    private void DownLoad_Link_Html_Msg(final String strUrl, final int htmlLoadOk, final int htmlLoadNok )
    {
        new Thread()
        {
            public void run()
            {
                final OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                final OkHttpClient client = builder.build();

                final Request request = new Request.Builder().get().url(strUrl).build();

                final Call call = client.newCall(request);
                try
                {
                    Response response = call.execute();

                    // isSuccessful is true only for status codes 200 to 299.
                    if(response.isSuccessful())
                    {
                        String value = response.body().string().trim();

                        //通过消息传递，线程间切换活动
                        if (null != mh_Handler)
                        {
                            Message msg = mh_Handler.obtainMessage();
                            msg.what = htmlLoadOk;
                            msg.obj  = value;
                            mh_Handler.sendMessage(msg);
                        }
                    } else {
                        if (null != mh_Handler)
                        {
                            mh_Handler.sendEmptyMessage(htmlLoadNok);
                        }
                    }

                } catch (final IOException e) {
                    //通过消息传递，线程间切换活动
                    e.printStackTrace();

                    if (null != mh_Handler)
                    {
                        mh_Handler.sendEmptyMessage(htmlLoadNok);
                    }
                }
            }
        }.start();
    }
}
