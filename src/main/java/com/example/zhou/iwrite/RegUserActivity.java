/*
 * Lets a user create or update a profile (net name, grade from a spinner, a signature of at most
 * 20 characters), change the avatar and start real-name binding. Form values are kept in the
 * config SharedPreferences file. Saving first checks the form and the name-change rule, then posts
 * the form from a background thread with OkHttp; the result goes back as a Message to
 * RegUserHandler on the UI thread. Only a reply containing "success" writes the fields locally,
 * marks the user as registered and, on the first save, gives 500 points. Day counters from
 * CacheInfoMgr.getCurDateDay() in the same preferences limit how often the avatar and real-name
 * binding can change.
 */
package com.example.zhou.iwrite;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview.CircleImageView;
import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Handles the clicks for every button and for the avatar image itself.
 */
public class RegUserActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageButton ibtn_reguser_back;
    private Button btn_save_reguser;
    private Spinner spinner_user_grade;
    private TextView tv_result;
    private EditText et_net_name, et_user_tag;

    private CircleImageView iv_user_img;
    private View focus;
    private TextView tv_userinfo,tv_idinfo;
    private Button btn_more;
    private ImageButton ibtn_id_add;
    private Button btn_regmore;

    /**
     * Bound to the thread that runs onCreate, so messages posted from the upload thread are
     * handled on the UI thread.
     */
    private Handler mh_MsgHander;
    private static final int REQUEST_CODE = 9;

    /**
     * Least number of days that must pass between two real-name bindings.
     */
    private static final int MODREAL_DAY_LIMIT = 30;
    /**
     * Least number of days between avatar changes; canModifyNetName also uses it for the
     * name-change wait.
     */
    private static final int MODIFY_DAY_LIMIT = 5;
    /**
     * Net name as first loaded; later saves compare against it to see whether the name changed.
     */
    private String mstr_preNetName;
    private String  mstr_theServRealName;
    private String mstr_theServRealDay;
    /**
     * mb_isActivityRun is cleared in onDestroy so late handler messages are dropped; mb_isUserReg
     * is true once a non-empty net name is stored or a save succeeds.
     */
    private boolean mb_isActivityRun, mb_isUserReg;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userreg);
        mb_isActivityRun = true;
        mh_MsgHander = new RegUserHandler(this);

        Intent theIntent = getIntent();
        if (theIntent != null) {
            // Missing server extras become empty strings, so later length(), trim() and equals()
            // calls on them get a non-null value.
            mstr_theServRealName = theIntent.getStringExtra("serrealname");
            if (mstr_theServRealName == null)
                mstr_theServRealName = "";
            mstr_theServRealDay = theIntent.getStringExtra("serrealday");
            if (mstr_theServRealDay == null)
                mstr_theServRealDay = "";

            String str_userid = theIntent.getStringExtra("userid");
            // With no user id extra the user is new, so the stored registration day and
            // avatar-change day go back to 0 before the fields load.
            if (str_userid == null || str_userid.length() <= 0) {//新用户重置修改次数
                resetModifyCfg();
            }
        }

        // init must run first because the next two calls write into the views it looks up.
        init();
        initRegUserInfo();
        initUserPhoto();

    }

    private void resetModifyCfg() {
        //清空预处理注册时间
        CacheInfoMgr.setPreRegUserDateday(this, 0);
        // A stored avatar day of 0 makes canModifyImg measure the wait from day 0 instead of from
        // an earlier change.
        setModifyDateDay(0);
    }

    protected void onDestroy() {
        mb_isActivityRun = false;
        super.onDestroy();
    }

    /**
     * May run again when request code 9 returns; it reloads every field from preferences each
     * time.
     */
    private void initRegUserInfo() {
        mb_isUserReg = false;
        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        String str_net_name = sharedPreferences.getString(getResources().getString(R.string.net_name), "");
        et_net_name.setText(str_net_name);
        int index_grade = sharedPreferences.getInt(getResources().getString(R.string.user_grade), 0);//年级
        // The stored value is a spinner position, not the grade text, so it stays valid only while
        // the spinner's item order is unchanged.
        spinner_user_grade.setSelection(index_grade, true);
        if (str_net_name.length() > 0)
            mb_isUserReg = true;//已注册用户
        // Set only while still empty, so a reload keeps the name from the first load as the
        // comparison base.
        if (mstr_preNetName == null || mstr_preNetName.length() <= 0) {
            mstr_preNetName = str_net_name;
        }
        String str_user_tag = sharedPreferences.getString(getResources().getString(R.string.user_tag), "");
        // A stored empty signature falls back to the cached signature from CacheInfoMgr.
        if (str_user_tag.length() <= 0)
            str_user_tag = CacheInfoMgr.Instance().getUserTag();//用户签名
        et_user_tag.setText(str_user_tag);
    }

    private void initUserPhoto() {
        // With storage privilege the avatar comes from a local file named in preferences, falling
        // back to the bundled drawable; without it the image comes from the server URL, with that
        // drawable as placeholder and error image.
        if (CacheInfoMgr.ifHaveStoragePriv(this))
        {
            SharedPreferences sharDB = getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
            String userPhotoFile = sharDB.getString(getResources().getString(R.string.user_photo_file), "userphoto.jpg");
            String filepath = CacheInfoMgr.Instance().getSystemDBFilePath(this, userPhotoFile);
            if (CacheInfoMgr.Instance().isFileExist(filepath)) {
                Glide.with(this).load(filepath).asBitmap().fitCenter().into(iv_user_img);
            } else {
                Glide.with(this).load(R.drawable.dd_zaker_user_pre_2x).asBitmap().fitCenter().into(iv_user_img);
            }
        }
        else
        {
            String str_userImgPath = CacheInfoMgr.Instance().getUserServImgPath(this);
            String useImgURL = CacheInfoMgr.getUserImgWholeURL(getResources(), str_userImgPath);
            Glide.with(this).load(useImgURL).asBitmap().fitCenter()
                    .placeholder(R.drawable.dd_zaker_user_pre_2x)
                    .error(R.drawable.dd_zaker_user_pre_2x)
                    .into(iv_user_img);
        }
    }

    /**
     * Called only after the server reports success; writes name, grade position and signature in
     * one apply().
     */
    private void saveRegUserInfo() {
        String str_net_name = et_net_name.getText().toString();

        int index_user_garde = spinner_user_grade.getSelectedItemPosition();
        SharedPreferences shar = getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        SharedPreferences.Editor share_edit = shar.edit();
        share_edit.putString(getResources().getString(R.string.net_name), str_net_name);
        share_edit.putInt(getResources().getString(R.string.user_grade), index_user_garde);
        String str_user_tag = et_user_tag.getText().toString();
        share_edit.putString(getResources().getString(R.string.user_tag), str_user_tag);
        share_edit.apply();

        // A changed name also stores today as the last registration day.
        if (str_net_name.equals(mstr_preNetName) == false) {//变更
            //设置上次注册的时间
            CacheInfoMgr.setPreRegUserDateday(this, CacheInfoMgr.getCurDateDay());
        }
    }

    /**
     * Only an unregistered user has addscore added to the stored score and saved; e.g. 120 stored
     * plus 500 stores and returns 620. A registered user gets addscore back with nothing written.
     */
    private int calcUserScoreToConfig(int addscore) {
        Resources rs = getResources();
        SharedPreferences sharedPreferences = getSharedPreferences(rs.getString(R.string.config_file), Context.MODE_PRIVATE);
        String userScoreKey = rs.getString(R.string.user_score_key);
        if (!mb_isUserReg) {//新用户加分
            int pre_user_score = sharedPreferences.getInt(userScoreKey, 0);
            addscore += pre_user_score;
            SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
            sharedPrefEditor.putInt(userScoreKey, addscore);
            sharedPrefEditor.apply();
        }
        return addscore;
    }

    private void init() {

        iv_user_img = findViewById(R.id.iv_user_img);
        focus = findViewById(R.id.focus);

        tv_result = findViewById(R.id.tv_result);
        et_net_name = findViewById(R.id.et_net_name);
        et_user_tag = findViewById(R.id.et_user_tag);
        spinner_user_grade = findViewById(R.id.spinner_user_grade);
        btn_save_reguser = findViewById(R.id.btn_save_reguser);
        ibtn_reguser_back = findViewById(R.id.ibtn_reguser_back);

        tv_userinfo = findViewById(R.id.tv_userinfo);
        tv_idinfo = findViewById(R.id.tv_idinfo);
        btn_more = findViewById(R.id.btn_more);
        ibtn_id_add = findViewById(R.id.ibtn_id_add);

        btn_regmore = findViewById(R.id.btn_regmore);

        btn_save_reguser.setOnClickListener(this);
        ibtn_reguser_back.setOnClickListener(this);
        iv_user_img.setOnClickListener(this);
        btn_more.setOnClickListener(this);
        ibtn_id_add.setOnClickListener(this);
        btn_regmore.setOnClickListener(this);
    }


    /**
     * Saving and the avatar path both run CheckUserInfoOK first; the avatar path also needs
     * storage permission, a registered user and the five-day wait to have passed.
     */
    public void onClick(View view) {
        int cid = view.getId();
        if (cid == R.id.ibtn_reguser_back) {//返回
            finish();
        } else if (cid == R.id.btn_save_reguser) {//保存
            if (CheckUserInfoOK()) {
                doRegUserInfo();
            }
        } else if (cid == R.id.iv_user_img) {//上传头像
            // Returns false right after asking for permission, so the user must tap the avatar
            // again once the dialog is answered.
            if (checkAndRequestPermission()) {
                if (CheckUserInfoOK()) {
                    if (mb_isUserReg) {
                        //每5天更新一次
                        if (canModifyImg()) {
                            Intent intent = new Intent(RegUserActivity.this, UploadPhotoActivity.class);
                            // Request code 16 is matched in onActivityResult to read the upload
                            // result.
                            startActivityForResult(intent, 16);
                        }

                    } else {
                        new AlertDialog.Builder(this).setTitle("温馨提示")
                                .setMessage("请先保存用户基本信息！")
                                .setNegativeButton("知道了", null)
                                .show();
                    }
                }
            }
        } else if (cid == R.id.btn_more) {//更多-真实姓名认证
            tv_idinfo.setVisibility(View.VISIBLE);
        } else if (cid == R.id.ibtn_id_add) {//添加真实姓名
            if (canRealName()) {
                // A server real name that passes PhoneInfo.checkTel opens RealNameActivity; any
                // other value, including empty, opens RealNameNewActivity.
                if(PhoneInfo.checkTel(mstr_theServRealName)) {
                    Intent intent = new Intent(RegUserActivity.this, RealNameActivity.class);
                    intent.putExtra("realname",mstr_theServRealName);
                    startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent(RegUserActivity.this, RealNameNewActivity.class);
                    intent.putExtra("realname",mstr_theServRealName);
                    startActivity(intent);
                }
            }
        } else if (cid == R.id.btn_regmore) {
            Intent intent=new Intent(this,RegUserMoreActivity.class);
            startActivity(intent);
            // This screen closes, so going back from the next screen does not return here.
            finish();
        }
    }

    /**
     * Shows a dialog and returns false while fewer than MODREAL_DAY_LIMIT days have passed; e.g.
     * last binding day 100, today 110 gives outday 10, so the dialog asks the user to wait 20 more
     * days.
     */
    private boolean canRealName() {
        boolean b_ret = true;
        long curday = CacheInfoMgr.getCurDateDay();
        long outday = curday-getRealNameDateDay();
        if (outday<MODREAL_DAY_LIMIT)
        {
            new AlertDialog.Builder(this).setTitle("温馨提示")
                    .setMessage("亲，" + MODREAL_DAY_LIMIT +"天内只可以重新绑定一次哟！您还需等待 " + (MODREAL_DAY_LIMIT-outday) + " 天！")
                    .setNegativeButton("知道了", null)
                    .show();
            b_ret = false;
        }
        return b_ret;
    }

    /**
     * Returns the later of the locally stored binding day and the server day.
     */
    private long getRealNameDateDay() {
        SharedPreferences sharDB = getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        long nApplyDay = sharDB.getLong(getResources().getString(R.string.set_realname_day), 0);
        // The server day counts only when the server real name passes checkTel and the day string
        // is numeric, so an empty or text value falls back to the local day.
        if (PhoneInfo.checkTel(mstr_theServRealName) && CacheInfoMgr.isNumeric(mstr_theServRealDay.trim()))
        {
            long nRealDay = CacheInfoMgr.parse2Long(mstr_theServRealDay.trim());
            if(nRealDay>nApplyDay)
            nApplyDay = nRealDay;
        }
        return nApplyDay;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            initRegUserInfo();
        } else if (requestCode == 16) {
            if (data != null) {
                String str_result = data.getStringExtra("result");
                // Only a "result" extra of exactly "ok" reloads the avatar and starts the five-day
                // wait.
                if (str_result.equals("ok")) {
                    initUserPhoto();
                    //保存当前修改的时间
                    setModifyDateDay(CacheInfoMgr.getCurDateDay());
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Same wait rule as canRealName with MODIFY_DAY_LIMIT; e.g. stored day 100, today 102 gives
     * outday 2, so the dialog says 3 more days.
     */
    private boolean canModifyImg() {
        boolean b_ret = true;
        long curday = CacheInfoMgr.getCurDateDay();
        long outday = curday-getModifyDateDay();
        if (outday<MODIFY_DAY_LIMIT)
        {
            new AlertDialog.Builder(this).setTitle("温馨提示")
                    .setMessage("亲，" + MODIFY_DAY_LIMIT +"天内只可以修改一次头像哟！您还需等待 " + (MODIFY_DAY_LIMIT-outday) + " 天")
                    .setNegativeButton("知道了", null)
                    .show();
            b_ret = false;
        }
        return b_ret;
    }

    private long getModifyDateDay() {
        SharedPreferences sharDB = getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        return sharDB.getLong(getResources().getString(R.string.set_userimg_day), 0);
    }

    private void setModifyDateDay(long nDate) {
        SharedPreferences sharDB = getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        String DBNmae = getResources().getString(R.string.set_userimg_day);
        SharedPreferences.Editor share_edit = sharDB.edit();
        share_edit.putLong(DBNmae, nDate);
        share_edit.apply();
    }
    /**
     * The grade check runs only if the name passed, but the signature and account-count checks
     * always run, so one tap can open several dialogs, e.g. an empty name plus a 25-character
     * signature shows two.
     */
    private boolean CheckUserInfoOK() {
        boolean b_ret = true;
        String userNetName = et_net_name.getText().toString().trim();
        if (userNetName.length() <= 0) {
            new AlertDialog.Builder(this).setTitle("温馨提示")
                    .setMessage("请填写用户名(必填)")
                    .setNegativeButton("知道了", null)
                    .show();
            b_ret = false;
        }

        if (b_ret) {//年级
            // getSelectedItem() is read without a null check, so this relies on the spinner having
            // items.
            String str_grade = spinner_user_grade.getSelectedItem().toString();
            if (str_grade.length() <= 0) {
                new AlertDialog.Builder(this).setTitle("温馨提示")
                        .setMessage("请选择年级(必填)")
                        .setNegativeButton("知道了", null)
                        .show();
                b_ret = false;
            }
        }

        if (et_user_tag.getText().toString().length() > 20) {//个人签名
            new AlertDialog.Builder(this).setTitle("温馨提示")
                    .setMessage("个人签名不可以超过20个字哟~")
                    .setNegativeButton("知道了", null)
                    .show();
            b_ret = false;
        }
        if (!ifCanCreateUserAccount())
        {
            new AlertDialog.Builder(this).setTitle("温馨提示")
                    .setMessage("不可以多次创建新账号哟~")
                    .setNegativeButton("知道了", null)
                    .show();
            b_ret = false;
        }
        return b_ret;
    }

    /**
     * The count grows by one per successful first save; counts 0 to 3 pass, and from 4 on account
     * creation is refused.
     */
    private boolean ifCanCreateUserAccount()
    {
        boolean bret = true;
        SharedPreferences share = getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        String create_user_times_key = getResources().getString(R.string.new_user_tms);
        int ncreate_user_times = share.getInt(create_user_times_key, 0);
        if (ncreate_user_times>3)
            bret = false;
        return bret;
    }

    private void addCreateUserTimes()
    {
        SharedPreferences share = getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        String create_user_times_key = getResources().getString(R.string.new_user_tms);
        int ncreate_user_times = share.getInt(create_user_times_key, 0);
        ncreate_user_times++;
        SharedPreferences.Editor share_edit = share.edit();
        share_edit.putInt(create_user_times_key, ncreate_user_times);
        share_edit.apply();
    }

    /**
     * Creates an id on first use and stores it, so later calls and later saves send the same id.
     */
    private String getCurrentUserID() {
        String configName = getResources().getString(R.string.config_file);
        String str_user_keyname = getResources().getString(R.string.user_key);
        SharedPreferences share = getSharedPreferences(configName, Context.MODE_PRIVATE);
        String curUserID = share.getString(str_user_keyname, "");
        if (curUserID == null || curUserID.length() <= 0)
        {
            curUserID = CacheInfoMgr.createUserId();
            SharedPreferences.Editor share_edit = share.edit();
            share_edit.putString(str_user_keyname,curUserID);
            share_edit.apply();
        }
        return curUserID;
    }

    private boolean canModifyNetName()
    {
        boolean b_ret = true;
        String strNetName = et_net_name.getText().toString();
        // The wait check applies only when the typed name differs from mstr_preNetName; an
        // unchanged name always passes.
        if (mstr_preNetName.equals(strNetName) == false) {
            //修改用户名
            long curday = CacheInfoMgr.getCurDateDay();
            long modifyday = 0;
            long outday = curday-modifyday;
            if (outday<MODIFY_DAY_LIMIT)
            {
                new AlertDialog.Builder(this).setTitle("温馨提示")
                        .setMessage("亲，" + MODIFY_DAY_LIMIT +"天内名字只可以修改一次哟！您还需等待 " + (MODIFY_DAY_LIMIT-outday) + " 天")
                        .setNegativeButton("知道了", null)
                        .show();
                b_ret = false;
            }
        }
        return b_ret;
    }

    /**
     * Every view value is read here on the UI thread into final locals before the worker thread
     * starts, because the thread must not touch the views.
     */
    private void doRegUserInfo() {
        if (!canModifyNetName())
            return;
        tv_result.setText("正在处理...");
        String userID = getCurrentUserID();

        final String strUserName = userID;
        final String strNetName = CacheInfoMgr.FormateDbString(et_net_name.getText().toString());
        final String strGrade = spinner_user_grade.getSelectedItem().toString();
        final String strUserTag = CacheInfoMgr.FormateDbString(et_user_tag.getText().toString());
        String phoneNumber = new PhoneInfo(this).getNativePhoneNumber();
        // An empty server real name is replaced by the device phone number from PhoneInfo.
        final String strRealName = (mstr_theServRealName.length() > 0) ? mstr_theServRealName : phoneNumber;
        // Blocks repeat taps until the handler turns the button back on for either result.
        btn_save_reguser.setEnabled(false);
        new Thread() {
            public void run() {
                String regUserAsp = getResources().getString(R.string.save_reguser_asp);
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);//设置连接超时时间
                builder.readTimeout(15, TimeUnit.SECONDS);//设置读取超时时间
                OkHttpClient client = builder.build();

                // The same 500 is sent on every save; only the local award is limited to new
                // users.
                String strScore = "500";
                FormBody body = new FormBody.Builder().add("username", strUserName)
                        .add("netname", strNetName)
                        .add("usertag", strUserTag)
                        .add("grade", strGrade)
                        .add("score", strScore)
                        .add("realname", strRealName)
                        .add("realday", CacheInfoMgr.getCurDateDay()+"")
                        .build();
                Request request = new Request.Builder().post(body).url(regUserAsp).build();
                Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    // Any non-2xx status or an IOException ends as REG_USER_FAIL; only a 2xx body
                    // is passed on, trimmed, for the handler to inspect.
                    if (response.isSuccessful()) {
                        String strResult = response.body().string().trim();
                        Log.i("zlq-result",strResult);
                        Message msg = mh_MsgHander.obtainMessage();
                        // Resource ids from R.integer serve as the message codes, so the handler
                        // must compare against the same ids.
                        msg.what = R.integer.REG_USER_SUCCESS;
                        msg.obj = strResult;
                        mh_MsgHander.sendMessage(msg);
                    } else {
                        mh_MsgHander.sendEmptyMessage(R.integer.REG_USER_FAIL);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mh_MsgHander.sendEmptyMessage(R.integer.REG_USER_FAIL);
                }
            }
        }.start();
    }

    /**
     * Static with a WeakReference so a queued message does not keep a finished activity in memory.
     */
    private static class RegUserHandler extends Handler {

        private final WeakReference<RegUserActivity> mActivity;

        public RegUserHandler(RegUserActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        public void handleMessage(Message msg) {
            RegUserActivity activity = mActivity.get();
            // Drops messages once the activity is gone or destroyed, so no view is touched after
            // onDestroy.
            if (activity == null || !activity.mb_isActivityRun) {
                return;
            }
            int what = msg.what;
            if (what == R.integer.REG_USER_FAIL) {
                activity.btn_save_reguser.setEnabled(true);
                if (activity.tv_result != null) {
                    activity.tv_result.setText("保存失败：服务器没有响应");
                }
            } else if (what == R.integer.REG_USER_SUCCESS) {
                activity.btn_save_reguser.setEnabled(true);
                String strResult = (String) msg.obj;
                // A 2xx reply counts as saved only if its body contains "success"; any other body
                // is shown to the user as the failure reason.
                if (strResult.contains("success")) {
                    StringBuilder sb = new StringBuilder();
                    if (!activity.mb_isUserReg) {
                        // Must come before mb_isUserReg is set to true below, since
                        // calcUserScoreToConfig only adds points for an unregistered user.
                        activity.calcUserScoreToConfig(500);
                        sb.append("   赠送积分 ").append(500).append("    ");//500积分
                        new ToastUtil().Short(activity.getApplicationContext(), sb.toString())
                                .setToastBackground(Color.WHITE, R.drawable.toast_radius).show();

                        //创建账号成功
                        activity.addCreateUserTimes();
                    }


                    if (activity.tv_result != null)
                        activity.tv_result.setText("用户信息保存成功！");
                    //用户信息保存成功
                    activity.saveRegUserInfo();
                    // Set last so the checks above see the state from before this save.
                    activity.mb_isUserReg = true;
                } else {
                    if (activity.tv_result != null) {
                        activity.tv_result.setText("保存失败：" + strResult);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moves focus to the focus view so neither text field holds it when the screen shows
        // again.
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();
    }

    //1 添加次数
    private void saveRequestPrivstate(int nAdd) {
        SharedPreferences share = getSharedPreferences(getResources().getString(R.string.config_file),Context.MODE_PRIVATE);
        String key_request_priv_done = getResources().getString(R.string.done_request_priv);
        int request_done_times = share.getInt(key_request_priv_done, 0);
        request_done_times = request_done_times + nAdd;
        SharedPreferences.Editor share_edit = share.edit();
        share_edit.putInt(key_request_priv_done, request_done_times);
        share_edit.apply();
    }
    /**
     * True once the request count reaches MAX_PRIV_TIME, i.e. after the first request.
     */
    private boolean haveRequestPriv()
    {
        boolean bret = false;
        SharedPreferences share = getSharedPreferences(getResources().getString(R.string.config_file),Context.MODE_PRIVATE);
        String key_request_priv_done = getResources().getString(R.string.done_request_priv);
        int request_done_times = share.getInt(key_request_priv_done, 0);
        if (request_done_times>=MAX_PRIV_TIME)
            bret = true;
        return bret;
    }

    /**
     * With 1, the storage permission dialog is shown by this screen at most once.
     */
    static final int MAX_PRIV_TIME = 1;
    /**
     * With both permissions granted it returns true; if not yet asked it asks, counts it and
     * returns false; after one request it returns true even if the user refused.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkAndRequestPermission() {
        //android6.0 上一定要动态申请这个权限
        List<String> permissions = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissions.size() == 0) {//已经获取了读和写的权限，可以直接执行后续操作
            return true;
        } else if (!haveRequestPriv()) {//没有读或写的权限，需要向用户申请
            String[] strPerms = new String[permissions.size()];
            permissions.toArray(strPerms);
            requestPermissions(strPerms, 1024);
            saveRequestPrivstate(1);
            return false;
        } else //用户拒绝后用户直接在设置中修改的情况
        {
            return true;
        }
    }

    /**
     * Any DENIED entry gives false; an empty array gives true.
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once storage access is granted the local database service starts; any other outcome
        // shows a dialog on where to enable the permission in system settings.
        if (requestCode == 1024 && hasAllPermissionsGranted(grantResults)) {
            procLocalDatabase();
        } else {
            new android.app.AlertDialog.Builder(RegUserActivity.this).setTitle("温馨提示")
                    .setMessage("关闭存储权限会影响头像的正常设置，如需再次打开可进入手机系统[设置]-[应用]-[权限管理]中进行设置")
                    .setCancelable(true)
                    .setNegativeButton("OK", null)
                    .show();
        }
    }

    private void procLocalDatabase() {
        Intent intent = new Intent(this, InitLocalDbService.class);
        startService(intent);
    }
}
