/*
 * Shows a group's members sorted by check-in count, and lets the current user check in once per
 * day. setShetuanKeyInfo must supply the group id first; without it load_Content fetches nothing.
 * Requests run on a background thread and post their results to ShetuanCardHandler on the main
 * thread. The handler either parses the member list through showDataList or records today's
 * check-in. The membership state rebuilt on each parse, together with the check-in day saved in
 * SharedPreferences, decides the count text and whether the button is enabled.
 */
package com.example.zhou.iwrite.fragattach;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.ScoreShop.ScoreShopUtil;
import com.example.zhou.iwrite.ShetuanUserAdapter;
import com.example.zhou.iwrite.TopUserInfoActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FragShetuanCardList extends Fragment implements View.OnClickListener
{
    /**
     * Its text doubles as state: procQiandao acts only while the text equals USER_FUNC_CARD.
     */
    private Button btn_card;

    /**
     * Separator between records in the server reply; each record's fields are pulled out with
     * CacheInfoMgr.getValueByKey.
     */
    static final String USER_FLIT_KEY = "<br>";
    private final static String USER_FUNC_CARD = "签到";
    private final static String USER_HAVE_CARD = "已签到";

    /**
     * Result codes for the check-in request, distinct from MSG_LOAD_OK/MSG_LOAD_NOK so one handler
     * can tell both replies apart.
     */
    private final static int CODE_CARD_OK = 5176;
    private final static int CODE_CARD_NOK = 5177;

    /**
     * At or above this score the user is offered a double check-in that costs exactly this many
     * points.
     */
    private final static int MORE_CARD_SCORE = 10000;

    private TextView tv_cardnum;
    private ListView lv_thelist;
    private SwipeRefreshLayout vpswipe_layout;

    private boolean mb_curUserisShetuan;  //当前用户是否是社团成员
    private String mstr_QiandaoNum;   //当前用户签到天数.

    /**
     * The same list instance is cleared and refilled in place, so the adapter built on it only
     * needs notifyDataSetChanged.
     */
    private ArrayList<HashMap<String,String>> userListData;
    private ShetuanUserAdapter userListAdapter;

    private String mstr_ShetuanId;
    private String mstr_ShetuanUsername;

    /**
     * True between onViewCreated and onDestroyView; the handler drops messages while false, so
     * late network replies never touch a destroyed view.
     */
    private boolean mb_isActivityRun;
    private Handler mh_Handler;
    static final int MSG_LOAD_OK = 29719;
    static final int MSG_LOAD_NOK = 28743;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout params are not applied to the root
        // view.
        return inflater.inflate(R.layout.fragment_shetuancardlist, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: the flag and handler must exist before load_Content starts a thread that
        // posts to them, and initUI must run first so startLoad finds the swipe layout.
        mb_isActivityRun = true;
        mh_Handler = new ShetuanCardHandler(FragShetuanCardList.this);
        initUI(view);
        initUserState();
        load_Content();
    }

    private void initUserState() {
        mb_curUserisShetuan = false;
        mstr_QiandaoNum = "";
    }

    /**
     * The id is needed before onViewCreated, because load_Content returns without fetching while
     * it is null or empty. It is also matched against each row's groupid and sent in the check-in
     * URL.
     */
    public void setShetuanKeyInfo(String mstr_ShetuanId, String mstr_ShetuanUsername) {
        this.mstr_ShetuanId = mstr_ShetuanId;
        this.mstr_ShetuanUsername = mstr_ShetuanUsername;
    }

    private void initUI(View view) {
        btn_card = (Button)view.findViewById(R.id.btn_card);
        tv_cardnum = (TextView)view.findViewById(R.id.tv_cardnum);
        CacheInfoMgr.setTextAutoSize(tv_cardnum, 14, 18);
        lv_thelist = (ListView)view.findViewById(R.id.lv_thelist);

        vpswipe_layout = (SwipeRefreshLayout)view.findViewById(R.id.vpswipe_layout);

        btn_card.setOnClickListener(this);

        // Pull-to-refresh reloads the whole list; the spinner stops when the handler gets
        // MSG_LOAD_OK or MSG_LOAD_NOK.
        vpswipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load_Content();
            }
        });

        userListData = new ArrayList<HashMap<String, String>>();
        userListAdapter = new ShetuanUserAdapter(getContext(), userListData);
        lv_thelist.setAdapter(userListAdapter);
        lv_thelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a position outside the current rows.
                if (userListData == null || position >= userListData.size() || position < 0) {
                    return;
                }
                HashMap<String, String> map = userListData.get(position);
                showUserInfoActivity(map);
            }
        });
    }

    private void showUserInfoActivity(HashMap<String, String> map) {
        if(map == null)
            return;

        // Tapping one's own row shows a hint instead of opening a profile.
        if (map.get("username").equals(CacheInfoMgr.getCurrentUserID(getActivity()))) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示")
                    .setMessage("本人的信息可以在【我的】页面查看")
                    .setNegativeButton("知道了", null)
                    .show();
        }
        else {
            // The bundle is nested under the "userid" extra, so the receiving activity has to read
            // it as a bundle extra, not as a string.
            Bundle bundle = new Bundle();
            bundle.putString("userid", map.get("username"));
            bundle.putString("imgurl", map.get("imgurl"));
            Intent intent_info = new Intent(getActivity(), TopUserInfoActivity.class); // 第一个参数Context
            intent_info.putExtra("userid", bundle);
            startActivity(intent_info);
        }
    }

    /**
     * Parses "rec<br>rec<br>..." and rebuilds the rows and the current user's state from scratch.
     * Text after the last separator is dropped: for example, "a<br>b<br>c" yields rows a and b
     * only.
     */
    private void showDataList(String dataInfo) {
        userListData.clear();
        // Holds each row's parsed check-in count, kept index-aligned with userListData so sorting
        // never reparses strings.
        ArrayList<Integer> lst_Temp = new ArrayList<>();
        lst_Temp.clear();
        initUserState();

        HashMap<String, String> map;
        int nIntervPos = dataInfo.indexOf(USER_FLIT_KEY);
        String strItem = "";
        String curUserID = CacheInfoMgr.getCurrentUserID(getActivity());
        String userName = "";
        String groupId = "";
        String cardnum = "";
        // Each pass cuts off one record plus its separator, then searches the remainder for the
        // next separator.
        while(nIntervPos >= 0 && dataInfo.length() > 0) {
            strItem = dataInfo.substring(0, nIntervPos);
            dataInfo = dataInfo.substring(nIntervPos+USER_FLIT_KEY.length());

            map = new HashMap<String, String>();
            userName = CacheInfoMgr.getValueByKey(strItem, "username");
            map.put("username", userName);
            groupId = CacheInfoMgr.getValueByKey(strItem, "groupid");
            map.put("groupid", groupId);
            map.put("netname", CacheInfoMgr.getValueByKey(strItem, "netname"));

            String level = CacheInfoMgr.getValueByKey(strItem, "level");
            map.put("level", level);
            map.put("state", ShetuanUserAdapter.getShetuanUserState(level));

            cardnum = CacheInfoMgr.getValueByKey(strItem, "qiandao");
            // "qiandao" carries the labelled display text; "cardnum" keeps the raw count used for
            // sorting and for the user's own total.
            map.put("qiandao", "签到："+cardnum);
            map.put("cardnum", cardnum);
            map.put("imgurl", CacheInfoMgr.getValueByKey(strItem, "imgurl"));

            addSortListData(lst_Temp, map);

            // Only the current user's row sets membership, and only when its groupid matches this
            // group. A match in another group clears it, which leaves the button disabled.
            if (userName.equals(curUserID)) {
                if (groupId.equals(mstr_ShetuanId)) {
                    mb_curUserisShetuan = true;
                    mstr_QiandaoNum = cardnum;
                } else {
                    mb_curUserisShetuan = false;
                    mstr_QiandaoNum = "";
                }
            }

            nIntervPos = dataInfo.indexOf(USER_FLIT_KEY);
        }

        if (lv_thelist != null)
            userListAdapter.notifyDataSetChanged();

        // Must run after the parse, since it reads the mstr_QiandaoNum just rebuilt.
        procCurUserFuncShow();
    }

    // 按签到天数降序插入
    private void addSortListData(ArrayList<Integer> lst_Temp, HashMap<String, String> map) {
        if (userListData == null || map == null || lst_Temp == null) {
            return;
        }

        // A new row goes before the first entry with a strictly smaller count, so ties keep
        // arrival order. With counts 9,5,5, a new 7 lands at index 1 and a new 5 at the end.
        int num_current = CacheInfoMgr.parse2Int(map.get("cardnum"));
        if (userListData.size() > 0) {
            int num = 0;
            // Defaults to the end when no existing count is smaller.
            int index_sav = lst_Temp.size();
            for (num = 0; num < lst_Temp.size(); num++) {
                if (num_current > lst_Temp.get(num)) {
                    index_sav = num;
                    break;
                }
            }

            // Both lists grow together, so index_sav is at most the size; equal to the size means
            // append.
            if (index_sav < userListData.size()) {
                userListData.add(index_sav, map);
                lst_Temp.add(index_sav, num_current);
            } else {
                userListData.add(map);
                lst_Temp.add(num_current);
            }
        } else {
            userListData.add(map);
            lst_Temp.add(num_current);
        }
    }

    /**
     * The count and button appear only when the current user was found as a member; otherwise both
     * are blanked and the button is disabled.
     */
    private void procCurUserFuncShow() {
        if(mstr_QiandaoNum != null && mstr_QiandaoNum.length() > 0) {
            String strTime = "签到天数：" + mstr_QiandaoNum + "天";
            tv_cardnum.setText(strTime);

            procBtnCardShow();
        } else {
            tv_cardnum.setText("");
            btn_card.setText("");
            btn_card.setEnabled(false);
        }
    }

    private void procBtnCardShow() {
        // Compares the saved check-in day with today's day value; the saved value is 0 when
        // nothing was ever stored.
        if(CacheInfoMgr.getCurDateDay() == getQiandaoDateDay()) {
            btn_card.setText(USER_HAVE_CARD);
            btn_card.setTextColor(Color.CYAN);
            btn_card.setEnabled(false);
        } else {
            btn_card.setText(USER_FUNC_CARD);
            btn_card.setTextColor(Color.BLUE);
            btn_card.setEnabled(true);
        }
    }

    /**
     * Returns the day saved by setQiandaoDateDay, or 0 if none was saved.
     */
    private long getQiandaoDateDay() {
        String config_file = getResources().getString(R.string.config_file);
        SharedPreferences pref_setting = getActivity().getSharedPreferences(config_file, getActivity().MODE_PRIVATE);
        String keyQiandaoDate = getResources().getString(R.string.shetaun_qiandao_day);
        long dayCur = pref_setting.getLong(keyQiandaoDate, 0);
        return dayCur;
    }

    /**
     * Called only on CODE_CARD_OK, so the day is recorded after the server accepts the check-in;
     * apply writes in the background.
     */
    private void setQiandaoDateDay() {
        String config_file = getResources().getString(R.string.config_file);
        SharedPreferences pref_setting = getActivity().getSharedPreferences(config_file, getActivity().MODE_PRIVATE);
        String keyumber = getResources().getString(R.string.shetaun_qiandao_day);
        SharedPreferences.Editor pref_edit = pref_setting.edit();
        pref_edit.putLong(keyumber, CacheInfoMgr.getCurDateDay());
        pref_edit.apply();
    }

    /**
     * Without a group id it returns before startLoad, so no spinner is left running.
     */
    private void load_Content() {
        if(mstr_ShetuanId == null || mstr_ShetuanId.length() <= 0)
            return;

        String path = getResources().getString(R.string.get_shetuancardlist_asp);
        String url = path + "?groupid=" + mstr_ShetuanId;
        url = url + "&curusername=" + CacheInfoMgr.getCurrentUserID(getActivity());
        DownLoad_Link_Html_Msg(url, MSG_LOAD_OK, MSG_LOAD_NOK);
        // Safe to start the spinner after launching the thread: the handler runs on this main
        // thread, so endLoad cannot run before this method returns.
        startLoad();
    }

    private void startLoad() {
        if (vpswipe_layout != null) {
            vpswipe_layout.setRefreshing(true);
        }
    }

    private void endLoad() {
        if (vpswipe_layout != null) {
            vpswipe_layout.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_card)
        {
            procQiandao();
        }
    }

    /**
     * With a score of 12000, choosing the double option saves 2000 locally and then requests 2
     * check-ins. Below 10000 a single check-in is sent without asking.
     */
    private void procQiandao() {
        String CurBtnText = btn_card.getText().toString();
        if (CurBtnText.equals(USER_FUNC_CARD)) {

            int currentScore = ScoreShopUtil.getCurScore(getActivity());
            if (currentScore >= MORE_CARD_SCORE) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("温馨提示")
                        .setMessage("亲，消耗 " +  MORE_CARD_SCORE + " 积分可一次性签到2次哟~")
                        .setPositiveButton("用积分签2次", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ScoreShopUtil.saveCurScore(getActivity(), currentScore - MORE_CARD_SCORE);
                                doQiandao(2);
                            }
                        })
                        .setNegativeButton("不用积分签1次", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doQiandao(1);
                            }
                        }).show();
            }
            else
            {
                doQiandao(1);
            }
        }
    }

    /**
     * The count on screen is raised at once without waiting for the server: "7" with num 2 becomes
     * "9".
     */
    private void doQiandao(int num) {
        String path = getResources().getString(R.string.save_shetuanqiandao_asp);
        String url = path + "?groupid=" + mstr_ShetuanId;
        url = url + "&card=" + num;
        url = url + "&curusername=" + CacheInfoMgr.getCurrentUserID(getActivity());
        DownLoad_Link_Html_Msg(url, CODE_CARD_OK, CODE_CARD_NOK);

        //立即更新UI！！！
        if (CacheInfoMgr.isNumeric(mstr_QiandaoNum)) {
            int qiandaoCount = CacheInfoMgr.parse2Int(mstr_QiandaoNum);
            qiandaoCount += num;
            mstr_QiandaoNum = qiandaoCount + "";
            procCurUserFuncShow();
        }
        // Needed after procCurUserFuncShow: the saved day is not yet today, so procBtnCardShow
        // would re-enable the button. This keeps it off until the reply arrives.
        btn_card.setEnabled(false);
    }

    @Override
    public void onDestroyView() {
        // Cleared before the view goes away so pending handler messages are ignored.
        mb_isActivityRun = false;
        super.onDestroyView();
    }

    //加载网页Html
    private void DownLoad_Link_Html_Msg(final String strUrl, final int htmlLoadOk, final int htmlLoadNok) {
        // Builds a new OkHttpClient per call with 15-second connect and read timeouts. A
        // successful reply posts htmlLoadOk with the trimmed body as obj; a non-success status or
        // an IOException posts htmlLoadNok.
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
     * Static and weakly referencing the fragment, so queued messages do not keep the fragment
     * alive.
     */
    private static class ShetuanCardHandler extends Handler
    {
        private final WeakReference<FragShetuanCardList> mActivity;

        public ShetuanCardHandler(FragShetuanCardList activity) {
            mActivity = new WeakReference<FragShetuanCardList>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FragShetuanCardList activity = mActivity.get();
            if(activity == null || !activity.mb_isActivityRun)
                return;

            switch (msg.what) {
                case MSG_LOAD_OK:
                    String dataInfo = (String)msg.obj;
                    activity.showDataList(dataInfo);
                    activity.endLoad();
                    break;
                case MSG_LOAD_NOK:
                    Toast.makeText(activity.getActivity(), "用户信息获取失败!", Toast.LENGTH_SHORT).show();
                    activity.endLoad();
                    break;
                // Saving today first makes procCurUserFuncShow switch the button to
                // USER_HAVE_CARD.
                case CODE_CARD_OK:
                    activity.setQiandaoDateDay();
                    activity.procCurUserFuncShow();
                    break;
                // A failed check-in reloads the list so the count shown comes back from the
                // server, replacing the early increment.
                case CODE_CARD_NOK:
                    activity.load_Content();
                    break;
            }
        }
    }
}
