/*
 * Shows one club's main page: its avatar, name, member count against the limit, popularity,
 * description and group number, and lets the club's owner change the avatar. The host must call
 * setShetuanKeyInfo before the view is created, because onViewCreated builds the UI and
 * immediately starts the request for that club id. A worker thread fetches the reply with OkHttp
 * and posts it to ShetuanMainHandler, which runs showMainInfo on the UI thread only while the view
 * is alive. Avatar changes are gated to once per MODIFY_DAY_LIMIT days, using a day stamp kept in
 * the app's SharedPreferences file, and go through UploadShetuanPhotoActivity with request code
 * 16.
 */
package com.example.zhou.iwrite.fragattach;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.UploadShetuanPhotoActivity;
import com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview.CircleImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 社团信息主页，包括社团的基本信息：社团名、人数、热度、描述、社员群等
 * */

public class FragShetuanMainInfo extends Fragment implements View.OnClickListener{
    /**
     * Intent extra key under which the club id is handed to UploadShetuanPhotoActivity.
     */
    public final static String GRPID_KEY = "GRPID";

    /** 社团头像 */
    private CircleImageView iv_shetuanimg;

    /** 社团组长 */
    private String mstr_ShetuanUsername;
    /** 社团编号 */
    private String mstr_ShetuanId;
    /**
     * Avatar path from the last successful load, as sent by the server; initGroupPhoto falls back
     * to it when no local photo file exists.
     */
    private String mstr_shetuanImgUrl;
    /** 社团名字 */
    private TextView tv_shetuanname;
    /** 人数 */
    private TextView tv_usernum;
    /** 热度 */
    private TextView tv_good;
    /** 简介 */
    private TextView tv_description;
    /** 群号 */
    private TextView tv_qqgroup;

    /** 线程入消息队列参数 */
    private final static int MSG_LOAD_OK = 24614;
    private final static int MSG_LOAD_NOK = 24615;
    /** 自定义消息句柄 */
    private Handler mh_ProcMessage;
    /** Activity是否运行 */
    private boolean mb_isActivityRun;

    /** 最低修改图像时间间隔，以天记 */
    private final static int MODIFY_DAY_LIMIT = 10;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View frag = inflater.inflate(R.layout.fragment_shetuanmain, null);
        return frag;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before the request starts so that the handler accepts the reply; onDestroyView
        // clears it again.
        mb_isActivityRun = true;
        // The handler is created here on the main thread, so its handleMessage runs on the UI
        // thread; it must exist before loadContent, because the worker thread only posts when
        // mh_ProcMessage is non-null.
        mh_ProcMessage = new ShetuanMainHandler(this);
        initUI(view);
        loadContent();
    }

    private void initUI(View view)
    {
        iv_shetuanimg = (CircleImageView)view.findViewById(R.id.iv_shetuanimg);
        tv_shetuanname = (TextView)view.findViewById(R.id.tv_shetuanname);
        tv_usernum = (TextView)view.findViewById(R.id.tv_usernum);
        tv_good = (TextView)view.findViewById(R.id.tv_good);
        tv_description = view.findViewById(R.id.tv_description);
        tv_qqgroup = (TextView)view.findViewById(R.id.tv_qqgroup);

        CacheInfoMgr.setTextAutoSize(tv_shetuanname, 14, 18);
        CacheInfoMgr.setTextAutoSize(tv_usernum, 14, 18);
        CacheInfoMgr.setTextAutoSize(tv_good, 14, 18);
        CacheInfoMgr.setTextAutoSize(tv_qqgroup, 14, 18);

        /** 设置监听 */
        iv_shetuanimg.setOnClickListener(this);
    }

    private void loadContent()
    {
        String url = getResources().getString(R.string.get_shetuanmaininfo_asp);
        // The id comes from setShetuanKeyInfo; if that was not called first, string concatenation
        // appends the literal "null".
        url = url + "?shetuanid=" + mstr_ShetuanId;
        DownLoad_Link_String(url, MSG_LOAD_OK, MSG_LOAD_NOK);
    }

    private void showMainInfo(String info)
    {
        // An empty or null reply returns early and leaves every view as it was.
        if(info == null || info.length() <= 0)
            return;
        String shetuanname = CacheInfoMgr.getValueByKey(info, "groupname");
        String shetuandesc = CacheInfoMgr.getValueByKey(info, "groupdesc");
        String usernum = CacheInfoMgr.getValueByKey(info, "usernum");
        String userlimit = CacheInfoMgr.getValueByKey(info, "userlimit");
        String good = CacheInfoMgr.getValueByKey(info, "good");
        String qqgroup = CacheInfoMgr.getValueByKey(info, "qqgroup");
        mstr_shetuanImgUrl = CacheInfoMgr.getValueByKey(info, "imgurl");

        /** 设置头像 */
        String imgURL = CacheInfoMgr.getUserImgWholeURL_help(getResources(), mstr_shetuanImgUrl);

        // The server path is turned into a full URL first; the default user drawable shows while
        // loading and also when the load fails.
        Glide.with(getActivity()).load(imgURL).asBitmap().fitCenter()
                .placeholder(R.drawable.dd_zaker_user_pre_2x)
                .error(R.drawable.dd_zaker_user_pre_2x)
                .into(iv_shetuanimg);

        tv_shetuanname.setText(shetuanname);
        tv_description.setText("社团简介：\n" + shetuandesc);
        tv_good.setText("热度：" + good);
        // Shows the count against the limit; for example, usernum 12 and userlimit 50 give
        // "成员数：12/50".
        tv_usernum.setText("成员数：" + usernum + "/" + userlimit);
        tv_qqgroup.setText(qqgroup);
    }

    /**
     * Host-side setter for the club id used in the request and for the owner's user name, which
     * LocalUserIsMgr compares with the signed-in user.
     */
    public void setShetuanKeyInfo(String shetuanid, String shetuanusername)
    {
        mstr_ShetuanId = shetuanid;
        mstr_ShetuanUsername = shetuanusername;
    }

    private String getCurrentUserID()
    {
        // Returns the stored user name, or "" when none is stored, so callers never get null.
        String sp_file_usr = getResources().getString(R.string.config_file);    /**< 持久化文件名 */
        String key = getResources().getString(R.string.user_key);    /**< 存储用户名的key */
        SharedPreferences user = getActivity().getSharedPreferences(sp_file_usr, Context.MODE_PRIVATE);
        return user.getString(key, "");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            // Only the avatar view registers this listener, so this is the only case handled.
            case R.id.iv_shetuanimg:
                /** 管理员点击才有用 */
                if(LocalUserIsMgr())
                {
                    new com.bigkoo.alertview.AlertView.Builder()
                            .setContext(getContext())
                            .setStyle(com.bigkoo.alertview.AlertView.Style.ActionSheet)
                            .setTitle(null)
                            .setMessage("-- 头像 --")
                            .setCancelText("取消")
                            .setDestructive("修改头像")
                            .setOthers(null)
                            .setOnItemClickListener(new com.bigkoo.alertview.OnItemClickListener()
                            {
                                @Override
                                public void onItemClick(Object object, int position) {
                                    // Position 0 is the single destructive item, "修改头像"; cancel
                                    // and other positions do nothing.
                                    if(position == 0)
                                    {
                                        // canModifyImg shows the waiting-days dialog itself when
                                        // the limit has not passed.
                                        if(canModifyImg())
                                            ModifyShetuanImage();
                                    }
                                }
                            })
                            .build()
                            .show();
                }
                break;
        }
    }

    /**
     * Owner check: true only when the stored user name equals the club's owner name; a signed-out
     * user ("") does not match a non-empty owner.
     */
    private boolean LocalUserIsMgr()
    {
        String curUser = getCurrentUserID();
        if(curUser.equals(mstr_ShetuanUsername))
            return true;
        else return false;
    }

    private void ModifyShetuanImage()
    {
        if(canModifyImg()){
            Intent intent = new Intent(getContext(), UploadShetuanPhotoActivity.class);
            intent.putExtra(GRPID_KEY, mstr_ShetuanId);
            // Request code 16 must match the check in onActivityResult, or the upload result is
            // never applied.
            startActivityForResult(intent, 16);
        }
    }

    private boolean canModifyImg()
    {
        // Example: current day 105 and last change on day 100 give diff 5, which is below 10, so
        // the dialog says to wait 5 more days and false is returned.
        long curDay = CacheInfoMgr.getCurDateDay();
        long lastDay = getModifyDateDay();
        long diff = curDay - lastDay;
        if(diff < MODIFY_DAY_LIMIT) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示")
                    .setMessage("亲，" + MODIFY_DAY_LIMIT + "天只可以修改一次头像哟！您还需等待 " + (MODIFY_DAY_LIMIT - diff) + " 天")
                    .setNegativeButton("知道了", null)
                    .show();
            return false;
        }
        return true;
    }

    private long getModifyDateDay()
    {
        String sp_file_usr = getResources().getString(R.string.config_file);
        SharedPreferences user = getActivity().getSharedPreferences(sp_file_usr, Context.MODE_PRIVATE);
        long def = 0;
        // Defaults to 0 when no change has been recorded, so the first change passes whenever the
        // current day value is at least MODIFY_DAY_LIMIT.
        return user.getLong(getResources().getString(R.string.set_stimg_day), def);
    }

    private void setModifyDateDay()
    {
        String sp_file_usr = getResources().getString(R.string.config_file);
        SharedPreferences user = getActivity().getSharedPreferences(sp_file_usr, Context.MODE_PRIVATE);
        String key = getResources().getString(R.string.set_stimg_day);
        SharedPreferences.Editor editor = user.edit();
        // Stamps the current day so the next change is blocked for MODIFY_DAY_LIMIT days.
        editor.putLong(key, CacheInfoMgr.getCurDateDay());
        editor.apply();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the upload request is handled; data is null when the activity finishes without
        // setting a result intent.
        if(requestCode == 16 && data != null) {
            String result = data.getStringExtra("result");
            if(result.equals("ok")) {
                // Shows the new photo at once and then restarts the day limit, but only when the
                // uploader reports "ok".
                initGroupPhoto();
                setModifyDateDay();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Prefers the local photo file, whose name is read from preferences (default
     * "shetuanphoto.jpg") and resolved to a path by CacheInfoMgr; otherwise it reloads the server
     * avatar from the last known URL.
     */
    private void initGroupPhoto()
    {
        String sp_file_usr = getResources().getString(R.string.config_file);
        SharedPreferences user = getActivity().getSharedPreferences(sp_file_usr, Context.MODE_PRIVATE);
        String shetuanphoto = user.getString(getResources().getString(R.string.shetuan_photo_file), "shetuanphoto.jpg");
        String imgPath = CacheInfoMgr.Instance().getSystemDBFilePath(getActivity(), shetuanphoto);

        Log.i("zlq-usercenter", imgPath);
        if(CacheInfoMgr.Instance().isFileExist(imgPath)) {
            Glide.with(getActivity()).load(imgPath).asBitmap().fitCenter().into(iv_shetuanimg);
        }
        else {
            String imgURL = mstr_shetuanImgUrl;
            imgURL = CacheInfoMgr.getUserImgWholeURL_help(getResources(), imgURL);
            Glide.with(getActivity()).load(imgURL).asBitmap().fitCenter()
                    .placeholder(R.drawable.dd_zaker_user_pre_2x)
                    .error(R.drawable.dd_zaker_user_pre_2x)
                    .into(iv_shetuanimg);
        }
    }

    @Override
    public void onDestroyView() {
        // From here on the handler drops any reply that is still in flight, so no view is touched
        // after it is destroyed.
        mb_isActivityRun = false;
        super.onDestroyView();
    }

    /** 采用okhttp的方式来访问网络*/
    private void DownLoad_Link_String(final String strUrl, final int nWhatSuccess, final int nWhatFail) {
        // The blocking execute() runs on its own thread, with 20-second connect and read timeouts,
        // to keep network I/O off the main thread.
        new Thread(){
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(20, TimeUnit.SECONDS);    /** 连接超时时间 */
                builder.readTimeout(20, TimeUnit.SECONDS);       /** 读取超时时间  */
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
                        if(mh_ProcMessage != null)
                        {
                            Message msg = mh_ProcMessage.obtainMessage();
                            msg.what = nWhatSuccess;
                            msg.obj = info;
                            mh_ProcMessage.sendMessage(msg);     /** 往UI线程发送消息 */
                        }

                    }else{
                        if(mh_ProcMessage != null){
                            // Both a non-2xx response and an IOException post the failure code
                            // with no payload.
                            mh_ProcMessage.sendEmptyMessage(nWhatFail);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(mh_ProcMessage != null){
                        mh_ProcMessage.sendEmptyMessage(nWhatFail);
                    }
                }
            }
        }.start();
    }

    /**
     * A static class with a weak reference, so a pending message does not keep the fragment alive.
     */
    private static class ShetuanMainHandler extends Handler
    {
        /** 弱引用 */
        private final WeakReference<FragShetuanMainInfo> mActivity;
        public ShetuanMainHandler(FragShetuanMainInfo activity)
        {
            mActivity = new WeakReference<FragShetuanMainInfo>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FragShetuanMainInfo ma = mActivity.get();
            // Drops the message when the fragment has been collected or its view destroyed; only
            // MSG_LOAD_OK is acted on.
            if(ma != null && ma.mb_isActivityRun) {
                switch (msg.what) {
                    case MSG_LOAD_OK: {
                        String arg = (String)msg.obj;
                        ma.showMainInfo(arg);
                    }
                    break;
                }
            }
        }
    }
}
