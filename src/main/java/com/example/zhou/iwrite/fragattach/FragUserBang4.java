/*
 * Shows a ranked list of users for one ranking type in a pull-to-refresh list. It first tries a
 * prebuilt page for the current day and falls back to a paged server query. Loading starts from
 * onViewCreated or a pull-down refresh, and each download runs on a background thread whose result
 * returns as a Handler message. When the prebuilt page is missing, the server is asked to build it
 * and a fresh page-1 query follows. Responses are split into records and stored in userListData,
 * the list the adapter shows, and scrolling to the bottom requests the next page until the server
 * marks the end.
 */
package com.example.zhou.iwrite.fragattach;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.TopUserInfoActivity;
import com.example.zhou.iwrite.VpSwipeRefreshLayout;
import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.TopUserAdapter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FragUserBang4 extends Fragment {
    /**
     * Message codes for the paged-query result; they share one switch in the Handler with the page
     * codes below, so every code must stay distinct.
     */
    static final int MSG_LOAD_OK = 4369;
    static final int MSG_LOAD_NOK = 258;
    /**
     * Separator between user records in a response; text after the last separator is never parsed
     * as a record.
     */
    static final String USER_FLIT_KEY = "<br>";
    /**
     * Set true in onViewCreated and false in onDestroyView; the Handler drops every message while
     * it is false, so results arriving after the view is gone are ignored.
     */
    private boolean mb_isActivityRun;
    private Handler mh_Handler;
    /**
     * Page number of the paged query; while it is 1 a result replaces the list instead of being
     * appended.
     */
    private int mi_loadpage;
    private static final int HTML_LOAD_OK = 1626;
    private static final int HTML_LOAD_NOK = 1628;
    private static final int HTML_CREATE_OVER = 2626;
    /**
     * Ranking types; the chosen value is embedded in the prebuilt page name and sent as the
     * usertype parameter, and 5 switches to separate good-user addresses.
     */
    static final int USER_TYPE_SCORE = 1;
    static final int USER_TYPE_ASKNUM = 2;
    static final int USER_TYPE_ANSWERNUM = 3;
    static final int USER_TYPE_NEW = 4;
    static final int USER_TYPE_GOOD = 5;
    /**
     * True while more pages may exist; showDataList sets it from the response's endtag value, and
     * the scroll listener loads further pages only while it holds.
     */
    private boolean mb_LoadResume = true;
    /**
     * Ranking type in use; onViewCreated fixes it at USER_TYPE_ANSWERNUM.
     */
    private int mi_userType;

    private VpSwipeRefreshLayout swipe_layout;
    private ListView lv_top_list;

    /**
     * Rows shared with the adapter: each map holds one user's fields, and the list is cleared or
     * appended in place before the adapter is notified.
     */
    private ArrayList<HashMap<String, String>> userListData;
    private TopUserAdapter userListAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bang, null);
        return rootView;
    }



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset state before the first load. The handler must exist before any download starts,
        // because the download threads post to it.
        mi_userType = USER_TYPE_ANSWERNUM;
        mi_loadpage = 1;
        mb_LoadResume = true;
        mb_isActivityRun = true;
        mh_Handler = new FragTalkHandler(this);
        init_UI(view);
        load_htmlContent();
    }

    @Override
    public void onDestroyView() {
        mb_isActivityRun = false;
        super.onDestroyView();
    }

    /**
     * Built in onViewCreated, so it delivers results on the main thread; it holds the fragment
     * only weakly, so a pending message does not keep the fragment alive.
     */
    private static class FragTalkHandler extends Handler {
        private final WeakReference<FragUserBang4> mActivity;
        public FragTalkHandler(FragUserBang4 activity) {
            mActivity = new WeakReference<>(activity); }
        @Override
        public void handleMessage(Message msg) {
            FragUserBang4 activity = mActivity.get();
            if (activity != null && activity.mb_isActivityRun) {
                switch (msg.what) {
                    case MSG_LOAD_NOK:
                        Toast.makeText(activity.getActivity(), "用户信息读取失败!",
                                Toast.LENGTH_SHORT).show();
                        activity.endLoad();
                        break;
                    case MSG_LOAD_OK:
                        String receiveString = (String) msg.obj;
                        // Only page 1 replaces the list; later pages are appended below the rows
                        // already shown.
                        if (activity.mi_loadpage == 1) {
                            activity.userListData.clear(); }
                        activity.showDataList(receiveString);
                        activity.endLoad();
                        break;
                    case HTML_LOAD_OK:
                        String htmlMsg = (String) msg.obj;
                        // The prebuilt page is treated as a complete list, so it replaces whatever
                        // is shown.
                        activity.userListData.clear();
                        activity.showDataList(htmlMsg);
                        activity.endLoad();
                        break;
                    case HTML_LOAD_NOK:
                        // the static list page is missing, ask the server to build it
                        activity.create_htmlContent();
                        break;
                    // Reached whether or not the build request succeeded, since create_htmlContent
                    // posts this code for both outcomes; the list is then reloaded through the
                    // paged query.
                    case HTML_CREATE_OVER:
                        activity.reload_Data();
                        break;
                    default:
                        break;
                } }
        }
    }

    /**
     * Parses one response. It reads endtag from the whole text, then cuts the text at each
     * separator and turns each piece into a row map. For example "A<br>B<br>" yields rows A and B,
     * while "A<br>B" yields only A. Null or empty input leaves both the list and the end flag
     * untouched.
     */
    private void showDataList(String receiveStr) {
        if (receiveStr == null || receiveStr.length() <= 0) {
            return; }

        String inputMsgFlt = "endtag";
        String retValue = CacheInfoMgr.getValueByKey(receiveStr, inputMsgFlt);
        // An endtag of 1 marks the last page, which stops further loading on scroll.
        if (retValue.equals("1")) {
            mb_LoadResume = false;
        } else {
            mb_LoadResume = true;
        }

        String strHashValue, inputMsgStr;
        int slipLocation = receiveStr.indexOf(USER_FLIT_KEY);
        while (slipLocation >= 0 && receiveStr.length() > 0) {
            // Take the record before the separator and keep the remainder for the next pass.
            inputMsgStr = receiveStr.substring(0, slipLocation);
            receiveStr = receiveStr.substring(slipLocation +
                    USER_FLIT_KEY.length());

            HashMap<String, String> contentData = new HashMap<>();

            // Each field is looked up by the same key in the record text and stored under that
            // key, which the detail screen later reads.
            inputMsgFlt = "username";
            strHashValue = CacheInfoMgr.getValueByKey(inputMsgStr, inputMsgFlt);
            contentData.put("username", strHashValue);

            inputMsgFlt = "userid";
            strHashValue = CacheInfoMgr.getValueByKey(inputMsgStr, inputMsgFlt);
            contentData.put("userid", strHashValue);

            inputMsgFlt = "score";
            strHashValue = CacheInfoMgr.getValueByKey(inputMsgStr, inputMsgFlt);
            contentData.put("score", strHashValue);

            inputMsgFlt = "coin";
            strHashValue = CacheInfoMgr.getValueByKey(inputMsgStr, inputMsgFlt);
            contentData.put("coin", strHashValue);

            inputMsgFlt = "asknum";
            strHashValue = CacheInfoMgr.getValueByKey(inputMsgStr, inputMsgFlt);
            contentData.put("asknum", strHashValue);

            inputMsgFlt = "answernum";
            strHashValue = CacheInfoMgr.getValueByKey(inputMsgStr, inputMsgFlt);
            contentData.put("answernum", strHashValue);

            inputMsgFlt = "fansnum";
            strHashValue = CacheInfoMgr.getValueByKey(inputMsgStr, inputMsgFlt);
            contentData.put("fansnum", strHashValue);

            inputMsgFlt = "connum";
            strHashValue = CacheInfoMgr.getValueByKey(inputMsgStr, inputMsgFlt);
            contentData.put("connum", strHashValue);

            inputMsgFlt = "fabiaonum";
            strHashValue = CacheInfoMgr.getValueByKey(inputMsgStr, inputMsgFlt);
            contentData.put("fabiaonum", strHashValue);

            inputMsgFlt = "grade";
            strHashValue = CacheInfoMgr.getValueByKey(inputMsgStr, inputMsgFlt);
            contentData.put("grade", strHashValue);

            inputMsgFlt = "gooduser";
            strHashValue = CacheInfoMgr.getValueByKey(inputMsgStr, inputMsgFlt);
            contentData.put("gooduser", strHashValue);

            inputMsgFlt = "imgurl";
            strHashValue = CacheInfoMgr.getValueByKey(inputMsgStr, inputMsgFlt);
            contentData.put("imgurl", strHashValue);

            // Fixed markers added to every parsed row; the two local counts always start at "0".
            contentData.put("USERTYPE", "TYPE_LIST");
            contentData.put("localanswernum", "0");
            contentData.put("localasknum", "0");

            userListData.add(contentData);

            slipLocation = receiveStr.indexOf(USER_FLIT_KEY);
        }

        // Notify once after all rows are added rather than per row.
        if (lv_top_list != null) {
            userListAdapter.notifyDataSetChanged(); }
    }

    private void init_UI(View rootView) {
        swipe_layout = (VpSwipeRefreshLayout) rootView.findViewById(R.id.vpswipe_layout);
        lv_top_list = (ListView) rootView.findViewById(R.id.lv_top_list);

        // A pull-down reloads from the prebuilt page, which resets to page 1 and replaces the
        // list.
        swipe_layout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        load_htmlContent();
                    }
                });

        userListData = new ArrayList<>();
        userListAdapter = new TopUserAdapter(getActivity(), userListData);
        lv_top_list.setAdapter(userListAdapter);


        lv_top_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignore taps whose position is outside the current rows.
                if (userListData == null ||
                        position >= userListData.size() || position < 0) {
                    return; }

                HashMap<String, String> hashMap = userListData.get(position);
                showUserInfoActivity(hashMap);
            }
        });

        lv_top_list.setOnScrollListener(new TalkScrollLister());
    }

    /**
     * Copies the row's user fields into a Bundle and opens TopUserInfoActivity. The whole bundle
     * travels under the extra named "userid", so the receiver must read a bundle under that name.
     * Coin and gooduser are not passed.
     */
    private void showUserInfoActivity(HashMap<String, String> hashMap) {
        if (hashMap == null) {
            return; }
        Bundle bundle = new Bundle();
        bundle.putString("userid", hashMap.get("userid"));
        bundle.putString("username", hashMap.get("username"));
        bundle.putString("score", hashMap.get("score"));
        bundle.putString("asknum", hashMap.get("asknum"));
        bundle.putString("grade", hashMap.get("grade"));
        bundle.putString("answernum", hashMap.get("answernum"));
        bundle.putString("connum", hashMap.get("connum"));
        bundle.putString("fansnum", hashMap.get("fansnum"));
        bundle.putString("imgurl", hashMap.get("imgurl"));
        bundle.putString("fabiaonum", hashMap.get("fabiaonum"));

        Intent intent = new Intent(getActivity(), TopUserInfoActivity.class);
        intent.putExtra("userid", bundle);
        getActivity().startActivity(intent);
    }

    /**
     * Requests the day's prebuilt ranking page: talk_address plus "bangdan/BD", the current date
     * as yyyy-MM-dd, the type number and ".html", so the answer-count ranking ends in "3.html".
     * The good-user type uses a fixed page name instead. The outcome returns as HTML_LOAD_OK or
     * HTML_LOAD_NOK.
     */
    private void load_htmlContent() {
        startLoad();
        // With the page reset here, the next scroll load asks the paged query for page 2.
        mi_loadpage = 1;
        String strAddr = getResources().getString(R.string.talk_address);
        StringBuilder builder = new StringBuilder(strAddr);
        if (mi_userType == USER_TYPE_GOOD) {
            builder.append("bangdan/");
            builder.append(getResources().getString(R.string.good_user_list_html));
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String strDate = simpleDateFormat.format(new Date());
            builder.append("bangdan/");
            builder.append("BD");
            builder.append(strDate);
            builder.append(mi_userType);
            builder.append(".html");
        }

        DownLoad_Link_Html_Msg(builder.toString(), HTML_LOAD_OK, HTML_LOAD_NOK);
    }

    /**
     * Asks a server script to build the missing page, passing the same BD file name that
     * load_htmlContent requested plus the type; success and failure both post HTML_CREATE_OVER.
     */
    private void create_htmlContent() {
        if (mi_userType == USER_TYPE_GOOD) {
            String createPath = getResources().getString(R.string.create_gooduser_asp);
            DownLoad_Link_Html_Msg(createPath, HTML_CREATE_OVER, HTML_CREATE_OVER);
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String strDate = simpleDateFormat.format(new Date());
            String createPath = getResources().getString(R.string.create_top_userlist_asp);
            StringBuilder builder = new StringBuilder(createPath);
            builder.append("?filename=");
            builder.append("BD");
            builder.append(strDate);
            builder.append(mi_userType);
            builder.append(".html");
            builder.append("&usertype=");
            builder.append(mi_userType);
            DownLoad_Link_Html_Msg(builder.toString(), HTML_CREATE_OVER, HTML_CREATE_OVER);
        }
    }

    private void startLoad() {
        if (swipe_layout != null) {
            swipe_layout.setRefreshing(true); }
    }

    /**
     * Falls back to the paged query, starting again from page 1 with an emptied list.
     */
    private void reload_Data() {
        mi_loadpage = 1;
        userListData.clear();
        load_Data();
    }

    /**
     * Fetches one page of users. The good-user type uses a fixed address with no page number;
     * other types append page and usertype, so page 2 of type 3 gives "?page=2&usertype=3". The
     * result returns as MSG_LOAD_OK or MSG_LOAD_NOK.
     */
    private void load_Data() {
        startLoad();
        String strAddr;
        if (mi_userType == USER_TYPE_GOOD) {
            strAddr = getResources().getString(R.string.get_gooduserlist_asp);
        } else {
            strAddr = getResources().getString(R.string.get_top_userlist_asp);
            StringBuilder builder = new StringBuilder(strAddr);
            builder.append("?page=");
            builder.append(mi_loadpage);
            builder.append("&usertype=");
            builder.append(mi_userType);
            strAddr = builder.toString();
        }

        DownLoad_Link_String(strAddr);
    }

    /**
     * Stops the refresh spinner; the scroll listener refuses to load while the layout is
     * refreshing, so every load path must end here.
     */
    private void endLoad() {
        if (swipe_layout != null) {
            swipe_layout.setRefreshing(false);
        }
    }

    /**
     * Runs one GET on a new thread with 15-second connect and read timeouts. It posts the trimmed
     * body with the caller's success code, or an empty message with the failure code on an
     * unsuccessful status or an I/O error. Because callers pick the codes, create_htmlContent can
     * use one code for both outcomes.
     */
    private void DownLoad_Link_Html_Msg(final String strUrl,
                                        final int htmlLoadOk, final int htmlLoadNok) {
        Thread downloadThread = new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient okHttpClient = builder.build();

                Request.Builder reqBuilder = new Request.Builder();
                reqBuilder.get();
                reqBuilder.url(strUrl);
                Request request = reqBuilder.build();

                Call call = okHttpClient.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String strInfo = response.body().string().trim();
                        if (mh_Handler != null) {
                            Message ipMsg = mh_Handler.obtainMessage();
                            ipMsg.what = htmlLoadOk;
                            ipMsg.obj = strInfo;
                            mh_Handler.sendMessage(ipMsg);
                        }
                    } else {
                        if (mh_Handler != null) {
                            mh_Handler.sendEmptyMessage(htmlLoadNok); }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mh_Handler != null) {
                        mh_Handler.sendEmptyMessage(htmlLoadNok); }
                }
            }
        };
        downloadThread.start();
    }

    /**
     * Same request and timeouts as DownLoad_Link_Html_Msg, but with the fixed MSG_LOAD_OK and
     * MSG_LOAD_NOK codes that the Handler's paged-query cases expect.
     */
    private void DownLoad_Link_String(final String strUrl) {
        Thread downloadThread = new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient okHttpClient = builder.build();

                Request.Builder reqBuilder = new Request.Builder();
                reqBuilder.get();
                reqBuilder.url(strUrl);
                Request request = reqBuilder.build();

                Call call = okHttpClient.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String strInfo = response.body().string().trim();
                        if (mh_Handler != null) {
                            Message ipMsg = mh_Handler.obtainMessage();
                            ipMsg.what = MSG_LOAD_OK;
                            ipMsg.obj = strInfo;
                            mh_Handler.sendMessage(ipMsg);
                        }
                    } else {
                        if (mh_Handler != null) {
                            mh_Handler.sendEmptyMessage(MSG_LOAD_NOK); }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mh_Handler != null) {
                        mh_Handler.sendEmptyMessage(MSG_LOAD_NOK); }
                }
            }
        };
        downloadThread.start();
    }

    /**
     * Loads the next page when scrolling stops with the last row on screen.
     */
    private class TalkScrollLister implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The last row is visible when its position plus one equals the item count, for
            // example position 19 of 20 rows.
            if (lv_top_list.getLastVisiblePosition() + 1 == lv_top_list.getCount()) {
                // Requires more pages, an idle scroll and no load in progress; the refreshing
                // check keeps a second page request from starting while one is running.
                if (mb_LoadResume && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && !swipe_layout.isRefreshing()) {
                    mi_loadpage++;
                    load_Data();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }

}
