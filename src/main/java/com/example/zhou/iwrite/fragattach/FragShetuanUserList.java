/*
 * Shows the member list of one group and lets the current user join, quit or cancel a pending
 * application, while the group owner can promote, demote or remove members. Every server call is a
 * GET to a URL built from string resources plus query parameters. DownLoad_Link_Html_Msg runs it
 * on a new thread and posts an OK or NOK code to ShetuanUserHandler, which runs on the main thread
 * and updates the views. A successful load goes through showDataList, which rebuilds the rows and
 * then calls procCurUserFuncShow to set the buttons from the current user's level.
 * setShetuanKeyInfo and setShetuanUserLimit must be called before the view is created, because
 * onViewCreated starts the first load and load_Content does nothing without a group id.
 */
package com.example.zhou.iwrite.fragattach;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.RegUserActivity;
import com.example.zhou.iwrite.ShetuanPreMsgActivity;
import com.example.zhou.iwrite.ShetuanPreUserActivity;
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

public class FragShetuanUserList extends Fragment implements View.OnClickListener {
    /**
     * Record separator in the list response; showDataList cuts the body at each occurrence, so
     * "a<br>b<br>" yields two records, while "a<br>b" yields only "a" because text after the last
     * separator is never parsed.
     */
    final static String USER_FLIT_KEY = "<br>";
    /**
     * Result codes passed as the OK/NOK flags to DownLoad_Link_Html_Msg and matched in
     * ShetuanUserHandler.handleMessage; each request kind has its own pair so the handler can tell
     * which call finished.
     */
    static final int MSG_LOAD_OK = 29815;
    static final int MSG_LOAD_NOK = 28791;
    private static final int CODE_QUIT_OK = 5144;
    private static final int CODE_QUIT_NOK = 5145;
    private static final int CODE_APPLY_OK = 12310;
    private static final int CODE_APPLY_NOK = 12311;
    private static final int CODE_SETMGR_OK = 8840;
    private static final int CODE_SETMGR_NOK = 8841;
    private static final int CODE_DELMGR_OK = 14728;
    private static final int CODE_DELMGR_NOK = 18825;

    /**
     * Labels for btn_userfunc and btn_mgrfunc; procUserFunClick and procMgrFuncClick compare the
     * button text against these, so the text shown also acts as the button's state.
     */
    private static final String USER_FUNC_WHOLE = "满员";
    private static final String USER_FUNC_WAIT = "";
    private static final String USER_FUNC_MAIN = "";
    private static final String USER_FUNC_NORMAL = "退出";
    private static final String USER_FUNC_NONE = "加入";
    private static final String MGR_FUNC_MAIN = "我的审批";

    /**
     * Created in onViewCreated before the first load; the download thread posts only when this is
     * non-null.
     */
    private Handler mh_Handler;

    private TextView tv_userstate;
    private Button btn_userfunc;
    private Button btn_mgrfunc;
    private ListView lv_thelist;
    private ShetuanUserAdapter userListAdapter;
    /**
     * Backing list of ShetuanUserAdapter, rebuilt in place by showDataList so the adapter keeps
     * the same instance; each map holds username, groupid, netname, level, state, qiandao, cardnum
     * and imgurl.
     */
    private ArrayList<HashMap<String, String>> userListData;
    private SwipeRefreshLayout vpswipe_layout;

    private ProgressDialog m_waitDialog;

    private String mstr_ShetuanId;
    private String mstr_ShetuanUsername;
    /**
     * Member cap compared with the row count in procCurUserFuncShow; left at 0, a non-member
     * always sees the full label with the button disabled, since no count is below 0.
     */
    private int mi_ShetuanLimt = 0;
    /**
     * True when the current user's row carries this group's id, which separates membership here
     * from a state reported for another group.
     */
    private boolean mb_curUserisShetuan;
    /**
     * Level string of the current user from the last load; reset to "0" before every parse and
     * kept at "0" when the user has no row.
     */
    private String mstr_curUserLevel;
    /**
     * Level parsed from the last tapped row (0 when not numeric); it picks which action sheet the
     * owner sees.
     */
    private int mi_UserListType;
    /**
     * Cleared in onDestroyView so that the handler drops results arriving after the views are
     * gone.
     */
    private boolean mb_isActivityRun;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View userlist_view = inflater.inflate(R.layout.fragment_shetuanuserlist, null);
        return userlist_view;
    }

    /**
     * theShetuanId goes into every request URL; theUserCode is the owner's username, used for the
     * owner check and to place the owner first in the list.
     */
    public void setShetuanKeyInfo(String theShetuanId, String theUserCode) {
        mstr_ShetuanId = theShetuanId;
        mstr_ShetuanUsername = theUserCode;
    }

    public void setShetuanUserLimit(int limtedNum) {
        mi_ShetuanLimt = limtedNum;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The flag and the handler must exist before load_Content, because the download thread may
        // post a result right away.
        mb_isActivityRun = true;
        mh_Handler = new ShetuanUserHandler(this);
        initUI(view);
        // Resets the level to "0" so procMgrFuncClick has a value to compare even before the first
        // load returns.
        initUserState();
        load_Content();
    }

    private void initUserState() {
        mstr_curUserLevel = "0";
        mb_curUserisShetuan = false;
    }

    @Override
    public void onDestroyView() {
        mb_isActivityRun = false;
        super.onDestroyView();
    }

    /**
     * Routes clicks from the state text and both buttons; the join/quit button first checks that
     * the user is registered.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btn_mgrfunc) {
            procMgrFuncClick();
        } else if (viewId == R.id.btn_userfunc) {
            if (canProcUserFunc()) {
                procUserFunClick();
            }
        } else if (viewId == R.id.tv_userstate) {
            if (tv_userstate != null) {
                String showtext = tv_userstate.getText().toString();
                if (showtext != null) {
                    // This text is set for a pending application by procCurUserFuncShow and by the
                    // CODE_APPLY_OK branch, so only then is a cancel offered.
                    if (showtext.contains("待批准")) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("温馨提示")
                                .setMessage("亲，需要取消加入社团申请吗？")
                                .setNegativeButton("取消加入", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Cancelling uses the same reject endpoint as quitting, so
                                        // it reports through the CODE_QUIT pair and the list
                                        // reloads on success.
                                        String saveaddress = getResources().getString(R.string.save_rejectstuser_asp);
                                        String asp_param = "?username=" + getCurrentUserID() + "&groupid=" + mstr_ShetuanId;
                                        String fulladdress = saveaddress + asp_param;
                                        startProc();
                                        DownLoad_Link_Html_Msg(fulladdress, CODE_QUIT_OK, CODE_QUIT_NOK);
                                    }
                                })
                                .setPositiveButton("再等等", null)
                                .show();
                    }
                }
            }
        }
    }

    /**
     * Treats the user as registered when the saved net name is non-empty; otherwise it offers a
     * dialog that opens RegUserActivity and returns false.
     */
    private boolean canProcUserFunc() {
        boolean bret = false;
        String configfile = getResources().getString(R.string.config_file);
        String netname = getActivity().getSharedPreferences(configfile, Context.MODE_PRIVATE).getString(getResources().getString(R.string.net_name), null);
        if ((netname != null) && (netname.length() > 0)) {
            bret = true;
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示")
                    .setMessage("需要注册用户才可以进行加入社团哟！")
                    .setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(getActivity(), RegUserActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setPositiveButton("取消", null)
                    .show();
        }
        return bret;
    }

    /**
     * Acts only while the button shows MGR_FUNC_MAIN, which procCurUserFuncShow sets for levels
     * "3" and "4"; level "4" gets a sheet with join and post approval, level "3" goes straight to
     * post approval.
     */
    private void procMgrFuncClick() {
        String showText = btn_mgrfunc.getText().toString();
        if (showText.equals(MGR_FUNC_MAIN)) {
            if (mstr_curUserLevel.equals("4")) {
                new AlertView.Builder()
                        .setContext(getActivity())
                        .setStyle(AlertView.Style.ActionSheet)
                        .setTitle(null)
                        .setMessage("管理员处理权限")
                        .setCancelText("取消")
                        .setDestructive("加入审批", "发帖审批")
                        .setOthers(null)
                        .setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(Object o, int indexpos) {
                                // indexpos follows the order of the destructive items: 0 opens
                                // join approval, 1 opens post approval.
                                switch (indexpos) {
                                    case 0: {
                                        Intent intent = new Intent(getActivity(), ShetuanPreUserActivity.class);
                                        intent.putExtra("groupid", mstr_ShetuanId);
                                        startActivity(intent);
                                    }
                                    break;
                                    case 1:
                                        procMsgPingshen();
                                        break;
                                }
                            }
                        })
                        .build()
                        .show();
            } else if (mstr_curUserLevel.equals("3")) {
                procMsgPingshen();
            }
        }
    }

    private void procMsgPingshen() {
        Intent intent = new Intent(getActivity(), ShetuanPreMsgActivity.class);
        intent.putExtra("groupid", mstr_ShetuanId);
        startActivity(intent);
    }

    /**
     * The button text selects the action: USER_FUNC_NONE sends a join request (CODE_APPLY pair)
     * and USER_FUNC_NORMAL sends a quit request (CODE_QUIT pair), each after a confirmation.
     */
    private void procUserFunClick() {
        String showText = btn_userfunc.getText().toString();
        if (showText.equals(USER_FUNC_NONE)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示")
                    .setMessage("确定加入该社团吗？")
                    .setNegativeButton("确定加入", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startProc();
                            String saveaddress = getResources().getString(R.string.save_joinstuser_asp);
                            String theuser = getCurrentUserID();
                            String theGroupid = mstr_ShetuanId;
                            saveaddress = saveaddress + "?username=" + theuser + "&groupid=" + theGroupid;
                            DownLoad_Link_Html_Msg(saveaddress, CODE_APPLY_OK, CODE_APPLY_NOK);
                        }
                    })
                    .setPositiveButton("取消", null)
                    .show();
        } else if (showText.equals(USER_FUNC_NORMAL)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示")
                    .setMessage("确定退出社团吗？")
                    .setNegativeButton("确定退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String saveaddress = getResources().getString(R.string.save_rejectstuser_asp);
                            String asp_param = "?username=" + getCurrentUserID() + "&groupid=" + mstr_ShetuanId;
                            String fulladdress = saveaddress + asp_param;
                            startProc();
                            DownLoad_Link_Html_Msg(fulladdress, CODE_QUIT_OK, CODE_QUIT_NOK);
                        }
                    })
                    .setPositiveButton("取消", null)
                    .show();
        }
    }

    /**
     * Blocking spinner that cannot be cancelled; the handler closes it in the CODE_APPLY and
     * CODE_QUIT branches.
     */
    private void startProc() {
        m_waitDialog = new ProgressDialog(getActivity());
        m_waitDialog.setIcon(R.mipmap.ic_launcher_round);
        m_waitDialog.setTitle("温馨提示");
        m_waitDialog.setMessage("小帮拼命处理中.....");
        m_waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_waitDialog.setCancelable(false);
        m_waitDialog.show();
    }

    /**
     * The null check lets the CODE_QUIT branches call this even after a removal started without a
     * spinner, and makes repeated calls harmless.
     */
    private void endProc() {
        if (m_waitDialog != null) {
            m_waitDialog.dismiss();
            m_waitDialog = null;
        }
    }

    /**
     * Binds the views, routes clicks to onClick, and makes a swipe trigger load_Content.
     */
    private void initUI(View view) {
        tv_userstate = (TextView) view.findViewById(R.id.tv_userstate);
        btn_mgrfunc = (Button) view.findViewById(R.id.btn_mgrfunc);
        btn_userfunc = (Button) view.findViewById(R.id.btn_userfunc);
        vpswipe_layout = (SwipeRefreshLayout) view.findViewById(R.id.vpswipe_layout);
        lv_thelist = (ListView) view.findViewById(R.id.lv_thelist);
        tv_userstate.setOnClickListener(this);
        btn_mgrfunc.setOnClickListener(this);
        btn_userfunc.setOnClickListener(this);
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
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Guards the index, since taps can arrive while the list is being rebuilt in
                // place.
                if ((userListData != null) && (i < userListData.size()) && (i >= 0)) {
                    final HashMap<String, String> mapUserInfo = userListData.get(i);
                    // Only the group owner gets management sheets; everyone else taps straight
                    // through to the profile.
                    if (isLocalUserMainUser()) {
                        final String theNetName = mapUserInfo.get("netname");
                        String userLevel = mapUserInfo.get("level");
                        // Trims before the numeric test so a level such as " 2" still parses; a
                        // non-numeric level becomes 0 and falls through to the profile.
                        userLevel = userLevel.trim();
                        if (CacheInfoMgr.isNumeric(userLevel)) {
                            mi_UserListType = CacheInfoMgr.parse2Int(userLevel);
                        } else {
                            mi_UserListType = 0;
                        }
                        // Level 2 rows offer promotion, level 3 rows offer demotion, and rows at
                        // any other level just open the profile.
                        if (mi_UserListType == 2) {
                            new AlertView.Builder()
                                    .setContext(getActivity())
                                    .setStyle(AlertView.Style.ActionSheet)
                                    .setTitle(null)
                                    .setMessage(theNetName)
                                    .setCancelText("取消")
                                    .setDestructive("查看用户", "指定副团长", "移出社团")
                                    .setOthers(null)
                                    .setOnItemClickListener(new OnItemClickListener() {
                                        @Override
                                        public void onItemClick(Object o, int indexpos) {
                                            switch (indexpos) {
                                                case 0:
                                                    showUserInfoActivity(mapUserInfo);
                                                    break;
                                                case 1:
                                                    setUserManager(mapUserInfo);
                                                    break;
                                                case 2:
                                                    earseUserFromGroup(mapUserInfo);
                                                    break;
                                            }
                                        }
                                    })
                                    .build()
                                    .show();
                        } else if (mi_UserListType == 3) {
                            new AlertView.Builder()
                                    .setContext(getActivity())
                                    .setStyle(AlertView.Style.ActionSheet)
                                    .setTitle(null)
                                    .setMessage(theNetName)
                                    .setCancelText("取消")
                                    .setDestructive("查看用户", "取消副团长", "移除出群")
                                    .setOthers(null)
                                    .setOnItemClickListener(new OnItemClickListener() {
                                        @Override
                                        public void onItemClick(Object o, int indexpos) {
                                            switch (indexpos) {
                                                case 0:
                                                    showUserInfoActivity(mapUserInfo);
                                                    break;
                                                case 1:
                                                    delUserManager(mapUserInfo);
                                                    break;
                                                case 2:
                                                    earseUserFromGroup(mapUserInfo);
                                                    break;
                                            }
                                        }
                                    })
                                    .build()
                                    .show();
                        } else {
                            showUserInfoActivity(mapUserInfo);
                        }
                    } else {
                        showUserInfoActivity(mapUserInfo);
                    }
                }
            }
        });
    }

    /**
     * Returns quietly when the group id or the row's username is missing; the request goes out
     * without a confirmation or spinner, and success reloads the list.
     */
    private void setUserManager(final HashMap<String, String> mapUserInfo) {
        if ((mstr_ShetuanId == null) || (mstr_ShetuanId.length() <= 0)) {
            return;
        }
        String theUserCode = mapUserInfo.get("username");
        if ((theUserCode == null) || (theUserCode.length() <= 0)) {
            return;
        }
        // Refuses to promote the current user.
        if (theUserCode.equals(getCurrentUserID())) {
            new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示")
                    .setMessage("不可以给自己设置副团长！")
                    .setPositiveButton("知道了", null)
                    .show();
        } else {
            StringBuilder builderStr = new StringBuilder();
            builderStr.append(getResources().getString(R.string.set_shetuanmgruser_asp));
            builderStr.append("?groupid=");
            builderStr.append(mstr_ShetuanId);
            builderStr.append("&username=");
            builderStr.append(theUserCode);
            DownLoad_Link_Html_Msg(builderStr.toString(), CODE_SETMGR_OK, CODE_SETMGR_NOK);
        }
    }

    /**
     * Shares the reject endpoint and the CODE_QUIT pair with quitting, so a successful removal
     * reloads the list like a quit does.
     */
    private void earseUserFromGroup(final HashMap<String, String> mapUserInfo) {
        if ((mstr_ShetuanId == null) || (mstr_ShetuanId.length() <= 0)) {
            return;
        }
        final String theUserCode = mapUserInfo.get("username");
        if ((theUserCode == null) || (theUserCode.length() <= 0)) {
            return;
        }
        if (theUserCode.equals(getCurrentUserID())) {
            new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示")
                    .setMessage("不可以将自己移除出社团！")
                    .setPositiveButton("知道了", null)
                    .show();
        } else {
            new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示")
                    .setMessage("确定要将当前成员移出社团吗？")
                    .setPositiveButton("移出社团", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            StringBuilder builderStr = new StringBuilder();
                            builderStr.append(getResources().getString(R.string.save_rejectstuser_asp));
                            builderStr.append("?groupid=");
                            builderStr.append(mstr_ShetuanId);
                            builderStr.append("&username=");
                            builderStr.append(theUserCode);
                            DownLoad_Link_Html_Msg(builderStr.toString(), CODE_QUIT_OK, CODE_QUIT_NOK);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    /**
     * Mirrors setUserManager against the demote endpoint, with a confirmation step; success
     * reloads the list through the CODE_DELMGR_OK branch.
     */
    private void delUserManager(final HashMap<String, String> mapUserInfo) {
        if ((mstr_ShetuanId == null) || (mstr_ShetuanId.length() <= 0)) {
            return;
        }
        final String theUserCode = mapUserInfo.get("username");
        if ((theUserCode == null) || (theUserCode.length() <= 0)) {
            return;
        }
        if (theUserCode.equals(getCurrentUserID())) {
            new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示")
                    .setMessage("不可以取消自己团长角色！")
                    .setPositiveButton("知道了", null)
                    .show();
        } else {
            new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示")
                    .setMessage("确定要取消当前成员的副团长吗？")
                    .setPositiveButton("取消副团长", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            StringBuilder builderStr = new StringBuilder();
                            builderStr.append(getResources().getString(R.string.del_shetunmgruser_asp));
                            builderStr.append("?groupid=");
                            builderStr.append(mstr_ShetuanId);
                            builderStr.append("&username=");
                            builderStr.append(theUserCode);
                            DownLoad_Link_Html_Msg(builderStr.toString(), CODE_DELMGR_OK, CODE_DELMGR_NOK);
                        }
                    })
                    .setNegativeButton("不取消", null)
                    .show();
        }
    }

    /**
     * The user's own row only shows a hint; for other users the id and image url go into a Bundle
     * that is stored under the "userid" extra, so TopUserInfoActivity receives a Bundle rather
     * than a String.
     */
    private void showUserInfoActivity(HashMap<String, String> mapUserInfo) {
        if (mapUserInfo == null) {
            return;
        }
        String theUserCode = mapUserInfo.get("username");
        if (theUserCode.equals(getCurrentUserID())) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示")
                    .setMessage("本人的信息可以在【我的】页面查看")
                    .setNegativeButton("知道了", null)
                    .show();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("userid", mapUserInfo.get("username"));
            bundle.putString("imgurl", mapUserInfo.get("imgurl"));

            Intent intent = new Intent(getActivity(), TopUserInfoActivity.class);
            intent.putExtra("userid", bundle);
            startActivity(intent);
        }
    }

    /**
     * Owner check: the current user must be known to CacheInfoMgr's local store and must equal the
     * owner username from setShetuanKeyInfo.
     */
    private boolean isLocalUserMainUser() {
        String currentuserId = getCurrentUserID();
        return (CacheInfoMgr.Instance().isLocalUserInDB(getActivity(), currentuserId) &&
                mstr_ShetuanUsername.equals(currentuserId));
    }

    /**
     * Builds the list URL from the group id and the current user; the spinner starts only after
     * the request is dispatched, and the handler stops it on either result.
     */
    private void load_Content() {
        if ((mstr_ShetuanId == null) || (mstr_ShetuanId.length() <= 0)) {
            return;
        }
        String theAdress = getResources().getString(R.string.get_shetuanuserlist_asp);
        theAdress = theAdress + ("?groupid=" + mstr_ShetuanId);
        theAdress = theAdress + ("&curusername=" + getCurrentUserID());
        DownLoad_Link_Html_Msg(theAdress, MSG_LOAD_OK, MSG_LOAD_NOK);
        startLoad();
    }

    /**
     * Parses each record into a row map, orders the rows and records the current user's level,
     * then refreshes the adapter and the buttons.
     */
    private void showDataList(String loaded_html) {
        userListData.clear();
        initUserState();
        String currentUserCode = getCurrentUserID();
        // The loop ends when no separator remains; each pass keeps the text before the separator
        // and continues with the rest.
        int endPos = loaded_html.indexOf(USER_FLIT_KEY);
        while ((endPos >= 0) && (loaded_html.length() > 0)) {
            String singleLink = loaded_html.substring(0, endPos);
            loaded_html = loaded_html.substring(endPos + USER_FLIT_KEY.length());
            HashMap<String, String> item_map = new HashMap<String, String>();
            String userinfo = CacheInfoMgr.getValueByKey(singleLink, "username");
            item_map.put("username", userinfo);
            userinfo = CacheInfoMgr.getValueByKey(singleLink, "groupid");
            item_map.put("groupid", userinfo);
            userinfo = CacheInfoMgr.getValueByKey(singleLink, "netname");
            item_map.put("netname", userinfo);
            String userLevel = CacheInfoMgr.getValueByKey(singleLink, "level");
            item_map.put("level", userLevel);
            String levelstatestr = ShetuanUserAdapter.getShetuanUserState(userLevel);
            item_map.put("state", levelstatestr);
            userinfo = CacheInfoMgr.getValueByKey(singleLink, "qiandao");
            // The check-in value is stored twice: with a display prefix under qiandao and raw
            // under cardnum.
            item_map.put("qiandao", "签到：" + userinfo);
            item_map.put("cardnum", "" + userinfo);
            userinfo = CacheInfoMgr.getValueByKey(singleLink, "imgurl");
            item_map.put("imgurl", userinfo);

            // Ordering: the owner goes to index 0; a level "3" row goes to index 1 if the head row
            // has level "4", otherwise to index 0; other rows are appended. Rows A(2), owner(4),
            // V(3) give [owner, V, A]; V, A, owner also gives [owner, V, A].
            String theUserCode = item_map.get("username");
            if (theUserCode.equals(mstr_ShetuanUsername)) {
                userListData.add(0, item_map);
            } else if (userLevel.equals("3")) {
                if (userListData.size() <= 0) {
                    userListData.add(item_map);
                } else {
                    HashMap<String, String> headUserMap = userListData.get(0);
                    if (headUserMap == null) {
                        userListData.add(item_map);
                    } else {
                        String headUserLevel = headUserMap.get("level");
                        if (headUserLevel != null) {
                            if (headUserLevel.equals("4")) {
                                userListData.add(1, item_map);
                            } else {
                                userListData.add(0, item_map);
                            }
                        } else {
                            userListData.add(item_map);
                        }
                    }
                }
            } else {
                userListData.add(item_map);
            }
            // Matching on username captures the current user's level, and the group id on that row
            // decides whether the level applies to this group.
            if (theUserCode.equals(currentUserCode)) {
                mstr_curUserLevel = userLevel;
                String theShetuanId = item_map.get("groupid");
                if (theShetuanId.equals(mstr_ShetuanId)) {
                    mb_curUserisShetuan = true;
                } else {
                    mb_curUserisShetuan = false;
                }
            }
            endPos = loaded_html.indexOf(USER_FLIT_KEY);
        }
        if (lv_thelist != null) {
            userListAdapter.notifyDataSetChanged();
        }
        procCurUserFuncShow();
    }

    /**
     * Maps the current user's level to the state text and the two buttons; a level outside "0" to
     * "4" leaves the buttons as they were and shows an empty state text.
     */
    private void procCurUserFuncShow() {
        int usernum = userListData.size();
        String curStateStr = "";
        if (mstr_curUserLevel.equals("0")) {
            curStateStr = "我是非成员";
            // Counts every parsed row against the cap: with a cap of 20, 19 rows leave join
            // enabled and 20 rows show the full label, disabled.
            if (usernum < mi_ShetuanLimt) {
                btn_userfunc.setText(USER_FUNC_NONE);
                btn_userfunc.setEnabled(true);
            } else {
                btn_userfunc.setText(USER_FUNC_WHOLE);
                btn_userfunc.setEnabled(false);
            }
            btn_mgrfunc.setText(USER_FUNC_WAIT);
            btn_mgrfunc.setEnabled(false);
        } else if (mstr_curUserLevel.equals("1")) {
            // Level "1" is a pending application; mb_curUserisShetuan tells whether it is for this
            // group, which decides whether tapping the state text offers a cancel.
            if (mb_curUserisShetuan == false) {
                curStateStr = "其他社团待批准";
            } else {
                curStateStr = "申请待批准";
            }
            btn_userfunc.setText(USER_FUNC_WAIT);
            btn_userfunc.setEnabled(false);
            btn_mgrfunc.setText(USER_FUNC_WAIT);
            btn_mgrfunc.setEnabled(false);
        } else if (mstr_curUserLevel.equals("2")) {
            if (mb_curUserisShetuan == true) {
                curStateStr = "我是普通成员";
                btn_userfunc.setEnabled(true);
                btn_userfunc.setText(USER_FUNC_NORMAL);
            } else {
                curStateStr = "我是其他社团普通成员";
                btn_userfunc.setEnabled(false);
                btn_userfunc.setText(USER_FUNC_MAIN);
            }
            btn_mgrfunc.setText(USER_FUNC_MAIN);
            btn_mgrfunc.setEnabled(false);
        } else if (mstr_curUserLevel.equals("3")) {
            if (mb_curUserisShetuan == true) {
                curStateStr = "我是副团长";
                btn_userfunc.setEnabled(true);
                btn_userfunc.setText(USER_FUNC_NORMAL);
            } else {
                curStateStr = "我是其他社团副团长";
                btn_userfunc.setEnabled(false);
                btn_userfunc.setText(USER_FUNC_MAIN);
            }
            // Levels "3" and "4" both enable the manager button; procMgrFuncClick then narrows the
            // options by level.
            btn_mgrfunc.setText(MGR_FUNC_MAIN);
            btn_mgrfunc.setEnabled(true);
        } else if (mstr_curUserLevel.equals("4")) {
            curStateStr = "我是团长";
            btn_userfunc.setEnabled(false);
            btn_userfunc.setText(USER_FUNC_MAIN);
            btn_mgrfunc.setText(MGR_FUNC_MAIN);
            btn_mgrfunc.setEnabled(true);
        }
        tv_userstate.setText(curStateStr);
    }


    /**
     * Turns on the swipe spinner for loads started by code; a swipe turns it on by itself.
     */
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

    /**
     * Reads the saved user id from the shared preferences file named by config_file, falling back
     * to an empty string when none is stored.
     */
    private String getCurrentUserID() {
        String config_file = getResources().getString(R.string.config_file);
        String user_key = getResources().getString(R.string.user_key);
        String rstname = getActivity().getSharedPreferences(config_file, Context.MODE_PRIVATE).getString(user_key, "");
        return rstname;
    }

    /**
     * Each call makes its own thread and OkHttpClient with 15-second connect and read timeouts; an
     * HTTP success posts theOKflag with the trimmed body as msg.obj, while an error status or an
     * IOException posts theNOKflag with no body.
     */
    private void DownLoad_Link_Html_Msg(final String theAddress, final int theOKflag, final int theNOKflag) {
        final String targetUrl = theAddress;
        new Thread() {
            public void run() {
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                clientBuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient myClient = clientBuilder.build();
                Request request = new Request.Builder().get().url(targetUrl).build();
                Call call = myClient.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String loaded_html = response.body().string().trim();
                        if (mh_Handler != null) {
                            Message message = mh_Handler.obtainMessage();
                            message.what = theOKflag;
                            message.obj = loaded_html;
                            mh_Handler.sendMessage(message);
                        }
                    } else {
                        if (mh_Handler != null) {
                            mh_Handler.sendEmptyMessage(theNOKflag);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mh_Handler != null) {
                        mh_Handler.sendEmptyMessage(theNOKflag);
                    }
                }
            }
        }.start();
    }

    /**
     * Static class that holds the fragment only through a WeakReference, so queued messages do not
     * keep it alive; it runs on the looper of the thread that created it in onViewCreated.
     */
    private static class ShetuanUserHandler extends Handler {
        private final WeakReference<FragShetuanUserList> mActivity;

        public ShetuanUserHandler(FragShetuanUserList activity) {
            mActivity = new WeakReference<FragShetuanUserList>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FragShetuanUserList outer = mActivity.get();
            // Drops results once the fragment is gone or its view is destroyed, since the handlers
            // below touch views.
            if ((outer == null) || (outer.mb_isActivityRun == false)) {
                return;
            }
            switch (msg.what) {
                case MSG_LOAD_OK: {
                    String loadshtml = (String) msg.obj;
                    // The list is rebuilt before the spinner stops.
                    outer.showDataList(loadshtml);
                    outer.endLoad();
                }
                break;
                case MSG_LOAD_NOK: {
                    Toast.makeText(outer.getActivity(), "用户信息获取失败!", Toast.LENGTH_SHORT).show();
                    outer.endLoad();
                }
                break;
                // A successful application updates the views directly without reloading the list.
                case CODE_APPLY_OK:
                    outer.endProc();
                    outer.btn_userfunc.setText(USER_FUNC_WAIT);
                    outer.btn_userfunc.setEnabled(false);
                    outer.tv_userstate.setText("申请待批准");
                    break;
                case CODE_APPLY_NOK:
                    outer.endProc();
                    Toast.makeText(outer.getActivity(), "申请处理失败！", Toast.LENGTH_SHORT).show();
                    break;
                // Reloads so that quitting, cancelling and removal all show the server's new list.
                case CODE_QUIT_OK:
                    outer.load_Content();
                    outer.endProc();
                    break;
                case CODE_QUIT_NOK:
                    outer.endProc();
                    Toast.makeText(outer.getActivity(), "成员移除失败！", Toast.LENGTH_SHORT).show();
                    break;
                case CODE_SETMGR_OK:
                    // After a promote or demote, reloading redraws the member's new level.
                    outer.mi_UserListType = 4;
                    outer.load_Content();
                    break;
                case CODE_SETMGR_NOK:
                    Toast.makeText(outer.getActivity(), "指定副团长失败！", Toast.LENGTH_SHORT).show();
                    break;
                case CODE_DELMGR_OK:
                    outer.mi_UserListType = 4;
                    outer.load_Content();
                    break;
                case CODE_DELMGR_NOK:
                    Toast.makeText(outer.getActivity(), "取消副团长失败！", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
