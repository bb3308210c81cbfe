/*
 * Shows one group's details and lets the current user act on it. On creation the activity reads
 * the group id from the intent's "groupid" bundle and fetches group info over HTTP for that group
 * and the user id stored in shared preferences. It then fills the screen according to the returned
 * user level. Every request goes through DownLoad_Link_String, which runs an OkHttp GET on a new
 * thread and reports back by posting a success or failure code to the handler; the handler updates
 * the views on the thread that created it. Buttons dispatch through onClick to erase, modify, quit
 * or join the group, list members or pending applicants, or open the group chat; several of these
 * need values that refreshUI stores from the loaded response.
 */
package com.example.zhou.iwrite;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview.CircleImageView;
import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The activity is its own click listener for every button registered in init_UI, so onClick tells
 * them apart by view id.
 */
public class GroupModifyActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Each request passes one of these pairs to DownLoad_Link_String. The worker thread posts the
     * first code on a successful HTTP response and the second on a non-success status or an
     * IOException. The handler switches on them to decide which views to update.
     */
    private final static int CODE_ERASE_OK = 5222;
    private final static int CODE_ERASE_NOK = 5223;

    private final static int CODE_LOAD_OK = 5990;
    private final static int CODE_LOAD_NOK = 5991;

    private final static int CODE_QUIT_OK = 5249;
    private final static int CODE_QUIT_NOK = 5250;

    private final static int CODE_JOIN_OK = 5254;
    private final static int CODE_JOIN_NOK = 5255;

    /**
     * Static, and holding the activity only through a WeakReference, so messages still queued
     * after the screen closes do not keep the activity alive.
     */
    private static class BaseGrpCenterHandler extends Handler
    {
        private final WeakReference<GroupModifyActivity> mActivity;

        public BaseGrpCenterHandler(GroupModifyActivity activity)
        {
            mActivity = new WeakReference<GroupModifyActivity>(activity);
        }

        public void handleMessage(Message msg)
        {
            // Drops the message when the activity has been collected or onDestroy has cleared
            // mb_isActivityRun, so late network replies never touch the views of a finished
            // screen.
            GroupModifyActivity activity = mActivity.get();
            if(activity == null)
                return;
            if(!activity.mb_isActivityRun)
                return;

            switch(msg.what)
            {
                case CODE_ERASE_OK:
                    final ToastUtil toastUtil = new ToastUtil();
                    toastUtil.Short(activity,"    小组已经解散！    ")
                            .setToastBackground(Color.WHITE, R.drawable.toast_radius)
                            .show();
                    // Result 0x21 is the same code onActivityResult sets after a successful
                    // modify, so the caller sees one code whenever this group changed.
                    activity.setResult(0x21);
                    activity.finish();
                    break;
                case CODE_ERASE_NOK:
                    Toast.makeText(activity,"小组解散失败！",Toast.LENGTH_SHORT).show();
                    // Re-enables the five buttons doEraseGroup disabled before sending, so the
                    // user can retry.
                    activity.btn_erasegrp.setEnabled(true);
                    activity.btn_entergrp.setEnabled(true);
                    activity.btn_checkmember.setEnabled(true);
                    activity.btn_modifygrp.setEnabled(true);
                    activity.btn_member.setEnabled(true);
                    break;

                case CODE_LOAD_OK:
                    // obj carries the trimmed response body the worker thread attached.
                    String str_QueryResult = (String)msg.obj;
                    activity.refreshUI(str_QueryResult);
                    break;
                case CODE_LOAD_NOK:
                    // procModifyGroup reads tv_groupname later, so after a failed load this text
                    // is what it would pass as the group name.
                    activity.tv_groupname.setText("Sorry！小组信息获取失败！");
                    break;

                case CODE_QUIT_OK:
                    activity.tv_userlevel.setText("成功退群！");
                    // Switching the label back to the join text makes the next tap on btn_joingrp
                    // call procJoinGrp, because onClick chooses the action by comparing the label
                    // with quit_grp_txt.
                    activity.btn_joingrp.setText(activity.getResources().getString(R.string.jion_grp_txt));
                    activity.btn_entergrp.setVisibility(View.INVISIBLE);
                    activity.btn_joingrp.setEnabled(true);
                    break;
                case CODE_QUIT_NOK:
                    activity.tv_userlevel.setText("申请退群失败！请重试");
                    activity.btn_joingrp.setEnabled(true);
                    break;

                case CODE_JOIN_OK:
                    String str_Return = (String)msg.obj;
                    // A 2xx reply can still be a refusal: a body containing "fail" is shown as-is
                    // and the button re-enabled. Otherwise the button stays disabled while the
                    // application is pending.
                    if(str_Return.contains("fail"))
                    {
                        activity.tv_userlevel.setText(str_Return);
                        activity.btn_joingrp.setEnabled(true);
                    }
                    else
                    {
                        activity.tv_userlevel.setText("申请发送成功，等待通过中...");
                    }
                    break;
                case CODE_JOIN_NOK:
                    // Only transport or HTTP-status failures land here; the button is re-enabled
                    // so the request can be sent again.
                    activity.tv_userlevel.setText("申请发送失败！请重新申请");
                    activity.btn_joingrp.setEnabled(true);
                    break;
                default:
                    break;
            }  // end of switch
        } // end of handleMessage
    } // end of class

    /**
     * Set true in onCreate and false in onDestroy; the handler checks it before touching any view.
     */
    private boolean mb_isActivityRun;
    /**
     * Bundle from the intent extra "groupid". Its own "groupid" string key identifies the group
     * and its "msgtip" key controls the enter-button highlight. It may be null, and every action
     * checks that first.
     */
    private Bundle mbdl_GroupData;
    /**
     * Created in onCreate on the UI thread, so messages posted by worker threads are handled
     * there.
     */
    private Handler mh_ProcMessage;

    private Button btn_erasegrp;
    private Button btn_modifygrp;
    private Button btn_back;
    private ImageButton ibtn_back;

    private ViewGroup lay_mainoper;
    private ViewGroup lay_memoper;
    private ViewGroup lay_modify;
    private ViewGroup lay_erase;
    private ViewGroup lay_checkmember;

    private TextView tv_groupname;
    private TextView tv_groupdesc;
    private TextView tv_userlevel;
    private CircleImageView iv_groupimg;
    private TextView tv_preusernum;

    private Button btn_checkmember;
    private Button btn_member;

    private Button btn_joingrp;
    private Button btn_entergrp;

    /**
     * Both are filled only by refreshUI from the load response. Until a load succeeds they stay
     * null, and the actions that require them return silently.
     */
    private String mstr_struserlevel;
    private String mstr_mainusername;

    /**
     * Relative image path from the load response, empty until loaded. It is passed on to the
     * modify screen.
     */
    private String mstr_grpImgUrl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupmodify);

        // The handler must exist before load_Content runs, because its worker thread posts to it.
        mh_ProcMessage = new BaseGrpCenterHandler(GroupModifyActivity.this);

        mb_isActivityRun = true;

        mstr_grpImgUrl = "";

        // Read before init_UI, which looks up the bundle's "msgtip" key.
        mbdl_GroupData = this.getIntent().getBundleExtra("groupid");

        init_UI();

        load_Content();
    } // end of onCreate

    /**
     * Returns without any request when the group id or the stored user id is missing, which leaves
     * the layout's default texts. For group 12 and user u1 the URL is the get_groupinfoall_asp
     * resource followed by "?groupid=12&username=u1".
     */
    private void load_Content()
    {
        if(mbdl_GroupData == null)
            return;

        String str_Gropid = mbdl_GroupData.getString("groupid", "");
        if((str_Gropid == null) || (str_Gropid.length() <= 0))
            return;

        String UserID = getCurrentUserID();
        if((UserID == null) || (UserID.length() <= 0))
            return;

        StringBuilder SB_Url = new StringBuilder(getResources().getString(R.string.get_groupinfoall_asp));
        SB_Url.append("?");SB_Url.append("groupid=");SB_Url.append(str_Gropid);
        SB_Url.append("&");
        SB_Url.append("username=");SB_Url.append(UserID);
        DownLoad_Link_String(SB_Url.toString(), CODE_LOAD_OK, CODE_LOAD_NOK);

        // Setting this after the thread starts is still safe. The reply is handled on this same
        // thread's message queue, so it cannot run before this line and overwrite the loaded name.
        this.tv_groupname.setText("拼命加载中......");
    }

    /**
     * Reads the value under the user_key resource from the preferences file named by config_file,
     * opened with mode 0. Returns an empty string when nothing is stored.
     */
    private String getCurrentUserID()
    {
        String cfgfile = getResources().getString(R.string.config_file);
        String key = getResources().getString(R.string.user_key);

        SharedPreferences config = getSharedPreferences(cfgfile, 0);
        String UserID = config.getString(key, "");

        return UserID;
    }

    /**
     * Pulls each field from the response with CacheInfoMgr.getValueByKey. Glide shows the default
     * drawable for the group image while loading or on error. The userlevel string then picks
     * which layouts are visible.
     */
    private void refreshUI(String Jsonstring)
    {
        if((Jsonstring == null) || (Jsonstring.length() <= 0))
            return;
        String grpname = CacheInfoMgr.getValueByKey(Jsonstring,"groupname");
        String grpdesc = CacheInfoMgr.getValueByKey(Jsonstring,"groupdesc");
        mstr_struserlevel = CacheInfoMgr.getValueByKey(Jsonstring,"userlevel");
        String usercount = CacheInfoMgr.getValueByKey(Jsonstring,"usercount");
        mstr_mainusername = CacheInfoMgr.getValueByKey(Jsonstring,"username");
        mstr_grpImgUrl = CacheInfoMgr.getValueByKey(Jsonstring,"imgurl");
        String str_ImgFullURL = CacheInfoMgr.getUserImgWholeURL(getResources(), mstr_grpImgUrl);
        Glide
                .with(this)
                .load(str_ImgFullURL)
                .asBitmap()
                .fitCenter()
                .placeholder(R.drawable.dd_zaker_user_pre_2x)
                .error(R.drawable.dd_zaker_user_pre_2x)
                .into(iv_groupimg);

        String preusercount = CacheInfoMgr.getValueByKey(Jsonstring,"preusernum");
        // The pending-applicant count is shown only when it is non-empty and not "0"; a value of
        // "3" is displayed as "（3）".
        if((preusercount == null) || (preusercount.length() <= 0) || (preusercount.equals("0")))
        {
            this.tv_preusernum.setVisibility(View.INVISIBLE);
        }
        else
        {
            this.tv_preusernum.setVisibility(View.VISIBLE);
            this.tv_preusernum.setText("（" + preusercount + "）");
        }

        this.tv_groupname.setText(grpname);
        this.tv_groupdesc.setText(grpdesc);
        // Level "4" shows every main operation, hides the member operations and shows the enter
        // button. Other levels keep lay_mainoper but hide its modify, erase and pending-member
        // rows.
        if(mstr_struserlevel.equals("4"))
        {
            lay_memoper.setVisibility(View.GONE);
            lay_mainoper.setVisibility(View.VISIBLE);
            tv_userlevel.setText("我是群主（成员数：" + usercount + "）");

            this.btn_entergrp.setVisibility(View.VISIBLE);
        }
        else
        {
            lay_mainoper.setVisibility(View.VISIBLE);
            lay_modify.setVisibility(View.GONE);
            lay_erase.setVisibility(View.GONE);
            lay_checkmember.setVisibility(View.GONE);
            // "3" and "2" relabel btn_joingrp with the quit text and show the enter button. "1"
            // hides the member operations and the enter button. Any other value keeps the join
            // label and shows the member operations without the enter button.
            if(mstr_struserlevel.equals("3"))
            {
                tv_userlevel.setText("我是管理员（" + usercount + "）");
                this.btn_entergrp.setVisibility(View.VISIBLE);
                lay_memoper.setVisibility(View.VISIBLE);
                this.btn_joingrp.setText(getResources().getString(R.string.quit_grp_txt));
            }
            else if(mstr_struserlevel.equals("2"))
            {
                tv_userlevel.setText("我是组员（成员数：" + usercount + "）");
                this.btn_entergrp.setVisibility(View.VISIBLE);
                lay_memoper.setVisibility(View.VISIBLE);
                this.btn_joingrp.setText(getResources().getString(R.string.quit_grp_txt));
            }
            else if(mstr_struserlevel.equals("1"))
            {
                tv_userlevel.setText("等待群主通过（成员数：" + usercount + "）");
                this.btn_entergrp.setVisibility(View.INVISIBLE);
                lay_memoper.setVisibility(View.GONE);
            }
            else
            {
                tv_userlevel.setText("我不是成员（成员数：" + usercount + "）");
                this.btn_entergrp.setVisibility(View.INVISIBLE);
                lay_memoper.setVisibility(View.VISIBLE);
            }
        }
    }

    private void init_UI()
    {
        btn_back = findViewById(R.id.btn_back);
        ibtn_back = findViewById(R.id.ibtn_back);

        btn_modifygrp = findViewById(R.id.btn_modifygrp);
        btn_erasegrp = findViewById(R.id.btn_erasegrp);

        tv_groupname = findViewById(R.id.tv_groupname);
        tv_groupdesc = findViewById(R.id.tv_groupdesc);
        tv_userlevel = findViewById(R.id.tv_userlevel);

        btn_entergrp = findViewById(R.id.btn_entergrp);
        btn_member = findViewById(R.id.btn_member);
        btn_checkmember = findViewById(R.id.btn_checkmember);
        btn_joingrp = findViewById(R.id.btn_joingrp);

        lay_mainoper = findViewById(R.id.lay_mainoper);
        lay_memoper = findViewById(R.id.lay_memoper);
        lay_modify = findViewById(R.id.lay_modify);
        lay_erase = findViewById(R.id.lay_erase);
        lay_checkmember = findViewById(R.id.lay_checkmember);

        iv_groupimg = findViewById(R.id.iv_groupimg);
        tv_preusernum = findViewById(R.id.tv_preusernum);

        // A "msgtip" value of "SHOW" paints the enter button yellow; any other value, or no
        // bundle, leaves it unchanged.
        String ShowTip;
        if(mbdl_GroupData != null)
        {
            ShowTip = mbdl_GroupData.getString("msgtip", "HIDE");
            if((ShowTip != null) && (ShowTip.equals("SHOW")))
            {
                btn_entergrp.setBackgroundColor(Color.YELLOW);
            }
        }

        btn_erasegrp.setOnClickListener(this);
        btn_modifygrp.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        ibtn_back.setOnClickListener(this);
        btn_member.setOnClickListener(this);
        btn_checkmember.setOnClickListener(this);
        btn_joingrp.setOnClickListener(this);
        btn_entergrp.setOnClickListener(this);
    } // end of init_UI

    @Override
    protected void onDestroy()
    {
        // Cleared before super.onDestroy so any handler message arriving afterward is ignored.
        mb_isActivityRun = false;
        super.onDestroy();
    } // end of onDestroy

    @Override
    public void onClick(View LinkTarget)
    {
        int id = LinkTarget.getId();
        if(id == R.id.ibtn_back || id == R.id.btn_back)
        {
            finish();
        }
        else if(id == R.id.btn_modifygrp)
        {
            procModifyGroup();
        }
        else if(id == R.id.btn_erasegrp)
        {
            procEraseGroup();
        }
        else if(id == R.id.btn_member)
        {
            procShowMember();
        }
        else if(id == R.id.btn_checkmember)
        {
            procShowPreMember();
        }
        else if(id == R.id.btn_joingrp)
        {
            // The join button serves both actions. Its current label, set by refreshUI or by the
            // quit handler, decides which one runs.
            if(this.btn_joingrp.getText().toString().equals(getResources().getString(R.string.quit_grp_txt)))
                procQuitGrp(); // 退群
            else
                procJoinGrp(); // 入群
        }
        else if(id == R.id.btn_entergrp)
        {
            // Entering the chat needs both the group id and a loaded user level, passed as GRPID
            // and USERLEVEL. This screen finishes after starting the chat.
            if(mbdl_GroupData == null)
                return;

            String str_Gropid = mbdl_GroupData.getString("groupid", "");
            if((str_Gropid == null) || (str_Gropid.length() <= 0))
                return;

            if((mstr_struserlevel == null) || (mstr_struserlevel.length() <= 0))
                return;

            Intent grpintent = new Intent(this, TalkGroupActivity.class);
            grpintent.putExtra("GRPID", str_Gropid);
            grpintent.putExtra("USERLEVEL", this.mstr_struserlevel);
            startActivity(grpintent);
            finish(); // 进入聊天
        }
    } // end of onClick

    private void procQuitGrp()
    {
        // Only the positive button runs doQuitGrp; cancel just closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage("确定退出该小组吗？")
                .setPositiveButton("确定退出", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        doQuitGrp();
                    }
                })
                .setNegativeButton("取消",null)
                .show();

    }

    private void doQuitGrp()
    {
        if(mbdl_GroupData == null)
            return;

        String str_Gropid = mbdl_GroupData.getString("groupid", "");
        if((str_Gropid == null) || (str_Gropid.length() <= 0))
            return;

        // Requires a successful load, since mstr_mainusername is set only then. The request itself
        // sends the stored user id, not mstr_mainusername.
        if((mstr_mainusername == null) || (mstr_mainusername.length() <= 0))
            return;

        String str_UserName = getCurrentUserID();
        if((str_UserName == null) || (str_UserName.length() <= 0))
            return;

        StringBuilder SB_Url = new StringBuilder(getResources().getString(R.string.save_rejectuser_asp));
        SB_Url.append("?");SB_Url.append("groupid=");SB_Url.append(str_Gropid);
        SB_Url.append("&");SB_Url.append("username=");SB_Url.append(str_UserName);
        DownLoad_Link_String(SB_Url.toString(), CODE_QUIT_OK, CODE_QUIT_NOK);

        // Stays disabled until the handler receives CODE_QUIT_OK or CODE_QUIT_NOK, so repeated
        // taps cannot send a second request while one is in flight.
        this.btn_joingrp.setEnabled(false);
        this.tv_userlevel.setText("正在退出中......");
    }

    /**
     * Same guards and URL shape as doQuitGrp, but against save_joinuser_asp and without a
     * confirmation dialog.
     */
    private void procJoinGrp()
    {
        if(mbdl_GroupData == null)
            return;

        String str_Gropid = mbdl_GroupData.getString("groupid", "");
        if((str_Gropid == null) || (str_Gropid.length() <= 0))
            return;

        if((mstr_mainusername == null) || (mstr_mainusername.length() <= 0))
            return;

        String str_UserName = getCurrentUserID();
        if((str_UserName == null) || (str_UserName.length() <= 0))
            return;

        StringBuilder SB_Url = new StringBuilder(getResources().getString(R.string.save_joinuser_asp));
        SB_Url.append("?");SB_Url.append("groupid=");SB_Url.append(str_Gropid);
        SB_Url.append("&");SB_Url.append("username=");SB_Url.append(str_UserName);
        DownLoad_Link_String(SB_Url.toString(), CODE_JOIN_OK, CODE_JOIN_NOK);

        this.btn_joingrp.setEnabled(false);
        this.tv_userlevel.setText("正在发送申请......");
    }

    private void procShowPreMember()
    {
        if(mbdl_GroupData == null)
            return;

        String str_Gropid = mbdl_GroupData.getString("groupid", "");
        if((str_Gropid == null) || (str_Gropid.length() <= 0))
            return;

        if((mstr_mainusername == null) || (mstr_mainusername.length() <= 0))
            return;

        // Passes mstr_mainusername from the load response as "username", not the stored user id.
        Intent intent = new Intent(this, GroupPreUserActivity.class);
        intent.putExtra("groupid", str_Gropid);
        intent.putExtra("username", mstr_mainusername);
        startActivity(intent);
    } // end of procShowPreMember

    private void procShowMember()
    {
        if(mbdl_GroupData == null)
            return;

        String str_Gropid = mbdl_GroupData.getString("groupid", "");
        if((str_Gropid == null) || (str_Gropid.length() <= 0))
            return;

        if((mstr_mainusername == null) || (mstr_mainusername.length() <= 0))
            return;

        // Same guards as procShowPreMember, but opens the member list instead.
        Intent intent = new Intent(this, GroupUserActivity.class);
        intent.putExtra("groupid", str_Gropid);
        intent.putExtra("username", mstr_mainusername);
        startActivity(intent);
    }

    private void procModifyGroup()
    {
        if(mbdl_GroupData == null)
            return;

        String str_Gropid = mbdl_GroupData.getString("groupid", "");
        if((str_Gropid == null) || (str_Gropid.length() <= 0))
            return;

        // Name and description come from the text views, so they are whatever refreshUI (or the
        // failure handler) last displayed. The result returns to onActivityResult under request
        // code 0x10.
        String str_GrpName = this.tv_groupname.getText().toString();
        String str_GrpDesc = this.tv_groupdesc.getText().toString();
        Intent intent = new Intent(this,CreateGrpActivity.class);
        intent.putExtra("TITLE", getResources().getString(R.string.modify_grp_txt));
        intent.putExtra("GRPNAME", str_GrpName);
        intent.putExtra("GRPDESC", str_GrpDesc);
        intent.putExtra("GRPID", str_Gropid);
        intent.putExtra("IMGURL", this.mstr_grpImgUrl);
        startActivityForResult(intent, 0x10);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only result 0x11 for request 0x10 reloads the group info and sets this screen's result
        // to 0x21 for its own caller. Other results go to the superclass untouched.
        if((requestCode == 0x10) && (resultCode == 0x11))
        {
            this.load_Content();
            this.setResult(0x21);
        }
        super.onActivityResult(requestCode, resultCode, data);
    } //end of onActivityResult

    private void procEraseGroup()
    {
        if(mbdl_GroupData == null)
            return;

        // Declared final so the dialog's listener can capture it for doEraseGroup.
        final String strgroupid = mbdl_GroupData.getString("groupid", "");
        if((strgroupid == null) || (strgroupid.length() <= 0))
            return;

        // The erase request is sent only from the positive button; cancel leaves everything as it
        // was.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage("确定解散小组吗？解散后，所有小组信息系统将删除")
                .setNegativeButton("取消",null)
                .setPositiveButton("确定解散", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        doEraseGroup(strgroupid);
                    }
                })
                .show();
    }

    private void doEraseGroup(String strgroupid)
    {
        if((strgroupid == null) || (strgroupid.length() <= 0))
            return;

        StringBuilder SB_Url = new StringBuilder(getResources().getString(R.string.erase_talkgroup_asp));
        SB_Url.append("?groupid=");SB_Url.append(strgroupid);
        // Disables all five action buttons before sending, so no other action starts during the
        // erase. The handler's failure branch re-enables them, and its success branch finishes the
        // activity.
        this.btn_erasegrp.setEnabled(false);
        this.btn_entergrp.setEnabled(false);
        this.btn_checkmember.setEnabled(false);
        this.btn_modifygrp.setEnabled(false);
        this.btn_member.setEnabled(false);
        DownLoad_Link_String(SB_Url.toString(), CODE_ERASE_OK, CODE_ERASE_NOK);
    }

    /**
     * Each call runs one blocking GET on a new thread with its own OkHttpClient using 20-second
     * connect and read timeouts. A 2xx status posts msgOK with the body; any other status or an
     * IOException posts msgNOK. Nothing is posted if the handler is null.
     */
    private void DownLoad_Link_String(final String strUrl, final int msgOK, final int msgNOK)
    {
        new Thread()
        {
            public void run()
            {
                Call call;

                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(20, TimeUnit.SECONDS);
                builder.readTimeout(20, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();

                Request request = new Request.Builder()
                        .get()
                        .url(strUrl)
                        .build();
                call = client.newCall(request);
                Response response = null;
                try
                {
                    response = call.execute();
                    if(response.isSuccessful())
                    {
                        // Trimmed before posting; the handler receives this string as msg.obj.
                        String str_QueryResult = response.body().string().trim();
                        if(mh_ProcMessage != null)
                        {
                            Message message = mh_ProcMessage.obtainMessage();
                            message.what = msgOK;
                            message.obj = str_QueryResult;
                            mh_ProcMessage.sendMessage(message);
                        } // end of if(mh_ProcMessage != null)
                    } // end of if(response.isSuccessful())
                    else
                    {
                        if(mh_ProcMessage != null)
                        {
                            mh_ProcMessage.sendEmptyMessage(msgNOK);
                        }
                    } // end of if(response.isSuccessful()) else
                } // end of try
                catch(IOException e)
                {
                    // The failure is logged and then reported to the UI through the same NOK code
                    // used for a non-success status.
                    e.printStackTrace();
                    if(mh_ProcMessage != null)
                    {
                        mh_ProcMessage.sendEmptyMessage(msgNOK);
                    } // end of if(mh_ProcMessage != null)
                }
            } // end of run()
        }.start();
    } // end of DownLoad_Link_String


} // end of class
