/*
 * Shows rich-text instructions for creating a shetuan, then decides whether the current user may
 * apply, and posts an application when the user confirms. Each network call runs on its own
 * background thread through OkHttp. Results come back as message codes to a static Handler on the
 * main thread, which updates the views. The order is fixed: loadContent, then either HTML code
 * leads to showContent and loadShetuanPriv, whose reply reaches verifyShetuanPriv. The apply
 * button opens a confirm dialog, then doFeedContent runs, and its FEED codes either show a
 * thank-you dialog or re-enable the button.
 */
package com.example.zhou.iwrite.fragattach;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 *
 *  社团创建页面
 *
 */

public class FragShetuanCreate extends Fragment implements View.OnClickListener {

    private TextView tv_content;
    private Button   btn_createshetuan;
    private Button   btn_qqgroup;

    /**
     * Message codes come in OK/NOK pairs. A pair is handed to DownLoad_Link_Html_Msg so the
     * handler can tell which request answered. The values only need to be distinct from each
     * other.
     */
    private static final int MSG_LOAD_OK = 3016;
    private static final int MSG_LOAD_NOK = 3017;
    private static final int HTML_LOAD_OK = 3021;
    private static final int HTML_LOAD_NOK = 3022;
    private static final int FEED_LOAD_OK = 3023;
    private static final int FEED_LOAD_NOK = 3024;

    private Handler mh_Handler;
    /**
     * Set true in onViewCreated and false in onDestroyView. The handler drops every message while
     * it is false, so late replies never touch views that are gone.
     */
    private boolean mb_isActivityRun;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing a null parent means layout params from the container are not applied to the
        // inflated root.
        return inflater.inflate(R.layout.frag_shetuandesc, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be true before any request starts, or the handler would discard the replies.
        mb_isActivityRun = true;

        // Created before loadContent starts a thread. The worker threads send to this handler and
        // check it for null first.
        mh_Handler = new ShetuanCreateHandler(this);
        initUI(view);
        loadContent();
    }

    private void initUI(View v){
        tv_content = v.findViewById(R.id.tv_content);
        btn_createshetuan = v.findViewById(R.id.btn_createshetuan);
        btn_qqgroup = v.findViewById(R.id.btn_qqgroup);

        btn_createshetuan.setOnClickListener(this);
        btn_qqgroup.setOnClickListener(this);
    }

    /**
     * Runs only after the description request finishes, whichever way it ended, so the two
     * downloads never overlap. For a saved user ID abc the URL is the resource address followed by
     * ?username=abc.
     */
    private void loadShetuanPriv(){
        //加载社团创建权限

        String addr = getResources().getString(R.string.getuser_native_count);
        String param_username = "username=" + getCurrentUserID();
        String url = addr + "?" + param_username;

        DownLoad_Link_Html_Msg(url, MSG_LOAD_OK, MSG_LOAD_NOK);
    }

    /**
     * A numeric count at or above the server threshold enables the button with a blue label. For
     * example, count 30 with threshold 20 gives "原创30篇，申请建团". Count 10 disables it with
     * "原创10篇，无法申请". Non-numeric input such as "--" disables it and leaves the label unchanged.
     */
    private void verifyShetuanPriv(String countInfo){
        if(CacheInfoMgr.isNumeric(countInfo)){
            int   count = CacheInfoMgr.parse2Int(countInfo);
            if(count >= CacheInfoMgr.Instance().getServArticalCount()){
                String btn_info = "  原创" + count + "篇，申请建团  ";
                btn_createshetuan.setText(btn_info);
                btn_createshetuan.setTextColor(Color.BLUE);
                btn_createshetuan.setEnabled(true);
            }
            else{
                String btn_info = "  原创" + count + "篇，无法申请  ";
                btn_createshetuan.setText(btn_info);
                btn_createshetuan.setEnabled(false);
            }
        }
        else
        {
            btn_createshetuan.setEnabled(false);
        }
    }

    private void loadContent(){
        String url = getResources().getString(R.string.shetuan_shuoming);
        DownLoad_Link_Html_Msg(url, HTML_LOAD_OK, HTML_LOAD_NOK);
    }

    private void showContent(String content){

        // A null or empty download falls back to this built-in HTML text. Html.fromHtml then
        // renders its br tags and nbsp spacing.
        if(content == null || content.length() <= 0){
            content = "社团创建说明：<br> 1. 社团的创建必须通过后台申请，申请时说明社团名称和理由。社团的创建由后台管理员创建才可创建，个人没有权限自行创建；<br>" +
                    "2. 社团的创建达到以下条件之一即可申请：<br>" +
                    "&nbsp;&nbsp;&nbsp;&nbsp;1）" + "原创作文数量必须200篇以上（非原创作文不计入数量）可以申请创建；<br>" +
                    "&nbsp;&nbsp;&nbsp;&nbsp;2）" + "原创作文数量大于20并且金币数量在100以上。<br>" +
                    "&nbsp;&nbsp;&nbsp;&nbsp;3）" + "原创作文数量大于50并且答优指数在100以上。<br>" +
                    "3. 社团中组员的数量和团长（群主）的原创数量有关，组员数量最大不超过500<br>" +
                    "4. 社团的热度排名和签到、发帖量有关。<br>" +
                    "5. 团长（群主）可以指定管理员，管理员和团长（群主）可以评审成员发的帖子<br>" +
                    "6. 成员只可以进入一个社团，不可以进入多个社团<br>";
        }

        tv_content.setText(Html.fromHtml(content));
    }

    @Override
    public void onDestroyView() {
        // Cleared before super, so the handler ignores anything that arrives from this point on.
        mb_isActivityRun = false;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_qqgroup) {
            // Checks by package name that the app is installed before building the join intent.
            // onClick ignores the boolean that joinQQGroup returns.
            if(CacheInfoMgr.isInstallApp(getActivity(), "com.tencent.mobileqq")){
                joinQQGroup("YOUR_QQ_GROUP_KEY");
            }
            else{
                Toast.makeText(getActivity(),
                        "您需要安装QQ客户端", Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.btn_createshetuan) {
            // Only the positive button submits. The negative button just dismisses the dialog.
            AlertDialog.Builder builder   = new AlertDialog.Builder(getActivity());
            builder.setTitle("温馨提示")
                    .setMessage("如您名下已有社团，不建议您再次申请创建社团！继续申请？")
                    .setPositiveButton("我要申请", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doFeedContent();
                        }
                    }).setNegativeButton("不申请了", null).show();
        }
    }

    /**
     * Appends key to a fixed deep-link URI and starts whatever activity handles it. Returns false
     * when startActivity throws, for example when nothing can handle the scheme.
     */
    public boolean joinQQGroup(String key) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(
                "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D"
                        + key));
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
            return false;
        }
    }


    /**
     * The dialog cannot be cancelled, so the user must press close. That press keeps the button
     * disabled after a successful application.
     */
    private void procFeedBack(){
        AlertDialog.Builder builder   = new AlertDialog.Builder(getActivity());
        builder.setTitle("温馨提示").setMessage("感谢您的申请，无需多次申请，我们将尽快处理！")
                .setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        btn_createshetuan.setEnabled(false);
                    }
                }).setCancelable(false).show();
    }

    /**
     * Reads every value on the UI thread before the worker starts. The title is the button label
     * set by verifyShetuanPriv, so it carries the count. For verName 1.2, ver is "(1.2)" and the
     * content becomes "本人申请创建社团((1.2))".
     */
    private void doFeedContent(){

        String verName         = CacheInfoMgr.getVerName(getActivity());
        String ver             = "(" + verName + ")";
        final String strFeedTitle       = btn_createshetuan.getText().toString();
        final String strFeedContent     = "本人申请创建社团(" + ver + ")";
        final String strUserName        = getCurrentUserID();

        // Disabled while the request is in flight to prevent a second submission. FEED_LOAD_NOK
        // re-enables it.
        btn_createshetuan.setEnabled(false);

        new Thread() {
            @Override
            public void run() {

                String strPostUrl   = getResources().getString(R.string.savefeed_back_asp);
                OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();

                okHttpClient.connectTimeout(15, TimeUnit.SECONDS);
                okHttpClient.readTimeout(15, TimeUnit.SECONDS);

                OkHttpClient client = okHttpClient.build();

                RequestBody requestBody = new FormBody.Builder()
                        .add("username",strUserName)
                        .add("title", strFeedTitle)
                        .add("content", strFeedContent)
                        .build();

                Call call = client.newCall(new Request.Builder().post(requestBody).url(strPostUrl).build());
                try {
                    Response response = call.execute();
                    // Success needs both an HTTP 2xx status and a trimmed body without the
                    // substring fail. A non-2xx status, a body containing fail, or an IOException
                    // all fall through to FEED_LOAD_NOK.
                    if(response.isSuccessful()){
                        String strResult = response.body().string().trim();
                        Log.i("zlq-result", strResult);
                        if(!strResult.contains("fail")){
                            // Returning here skips the failure message sent below.
                            mh_Handler.sendEmptyMessage(FEED_LOAD_OK);
                            return;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mh_Handler.sendEmptyMessage(FEED_LOAD_NOK);
            }
        }.start();
    }

    /**
     * The preference file name and key come from string resources. The method returns the empty
     * string when nothing is stored. getActivity must be non-null, so this only works while the
     * fragment is attached.
     */
    private String getCurrentUserID(){
        SharedPreferences maSharedPreferences;
        String strConfigName = getResources().getString(R.string.config_file);
        String pf_user_key = getResources().getString(R.string.user_key);

        String user_key = "";
        maSharedPreferences = getActivity().getSharedPreferences(strConfigName, Context.MODE_PRIVATE);
        user_key = maSharedPreferences.getString(pf_user_key, "");

        return user_key;
    }

    /**
     * Builds a new client per call with 15-second connect and read timeouts. On a 2xx response it
     * sends nOK with the trimmed body in msg.obj. On a non-2xx status or an IOException it sends
     * nNOK with no object.
     */
    private void DownLoad_Link_Html_Msg(final String strLinkUrl, final int nOK, final int nNOK) {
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
                        if (mh_Handler != null)
                            mh_Handler.sendEmptyMessage(nNOK);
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
     * Static and holding only a weak reference, so queued messages do not keep the fragment alive.
     * It was created on the main thread in onViewCreated, so handleMessage runs there too.
     */
    private static class ShetuanCreateHandler extends Handler {
        private final WeakReference<FragShetuanCreate> mActivity;

        public ShetuanCreateHandler(FragShetuanCreate activity) {
            mActivity = new WeakReference<FragShetuanCreate>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FragShetuanCreate theFrag = mActivity.get();

            // Drops the message if the fragment has been collected or its view was destroyed.
            if(theFrag == null || theFrag.mb_isActivityRun != true)
                return;

            switch (msg.what) {
                // Both HTML outcomes continue to loadShetuanPriv, so the count check runs even
                // when the description failed to load.
                case HTML_LOAD_OK:{
                    String  strResult = (String)msg.obj;
                    theFrag.showContent(strResult);
                    theFrag.loadShetuanPriv();
                }
                break;

                case HTML_LOAD_NOK:{
                    theFrag.showContent(null);
                    theFrag.loadShetuanPriv();
                }
                break;

                case MSG_LOAD_OK:{
                    String  strResult = (String)msg.obj;
                    theFrag.verifyShetuanPriv(strResult);
                }
                break;

                // Passing the non-numeric "--" makes verifyShetuanPriv disable the button.
                case MSG_LOAD_NOK: {
                    String strResult = "--";
                    theFrag.verifyShetuanPriv(strResult);
                }
                break;

                case FEED_LOAD_OK:
                    theFrag.procFeedBack();
                    break;

                case FEED_LOAD_NOK:
                    Toast.makeText(theFrag.getActivity(), "网络问题，申请提交失败，请再试！", Toast.LENGTH_SHORT).show();
                    // Re-enabled so the user can retry after the disable in doFeedContent.
                    theFrag.btn_createshetuan.setEnabled(true);
                    break;

                default:
                    break;
            }
        }
    }
}
