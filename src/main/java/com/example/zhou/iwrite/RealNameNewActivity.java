/*
 * Second step of rebinding: the user enters a new phone number, confirms it with an SMS code
 * generated on the device, and the app then sends a bind request to the server. procSendCheckSms
 * validates the number, creates the code and starts a GET through DownLoad_Link_Html_Msg on a
 * worker thread. The reply comes back as a Message to RealNameNewHandler, which runs on the main
 * thread and calls endSendSms or endBandPhone. Every edit of the code field calls procBandPhone,
 * which compares the input with mstr_theCheckCode and calls doBandPhone on a match. If the entered
 * number is the device's own number, the SMS step is skipped after a confirmation dialog.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RealNameNewActivity extends AppCompatActivity implements View.OnClickListener{
    private static final int SEND_SMS_OK = 4353;   //0x1101
    private static final int SEND_SMS_NOK = 8706;  //0x2202

    private static final int BAND_REAL_OK = 6145;   //0x1801
    private static final int BAND_REAL_NOK = 6148;  //0x1804

    /**
     * Old number passed from the verification screen. It is used to pick the initial UI and to
     * reject a "new" number equal to the old one.
     */
    private String mstr_theServRealName;
    /**
     * Set in procSendCheckSms and sent as the realname parameter by doBandPhone.
     */
    private String mstr_theNewRealName;
    /**
     * Starts empty, and procBandPhone requires a non-empty input, so no typed text can match
     * before a code has been created.
     */
    private String mstr_theCheckCode;
    /**
     * Only endSendSms increments this, which happens only after an HTTP-successful reply.
     * SEND_SMS_NOK failures therefore do not use up one of the two sends.
     */
    private int    mi_sendsmsCount;//最多发送2次验证码
    /**
     * Cleared in onDestroy; the handler drops any result that arrives after that.
     */
    private boolean mb_isActivityRun;

    private View focus;
    private ImageButton ibtn_back;
    private TextView tv_tipinfo;
    private Button btn_sendsms;
    private EditText et_phonenumber;
    private EditText et_smscode;
    private Button btn_next;

    /**
     * Worker threads post their results through this handler; it is created in onCreate, so it is
     * bound to the main looper.
     */
    private Handler mh_MsgHander;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_realname);
        mb_isActivityRun  = true;
        mh_MsgHander =new RealNameNewHandler(this);
        mstr_theCheckCode = "";
        mstr_theNewRealName="";
        mi_sendsmsCount = 0;
        mstr_theServRealName = getIntent().getStringExtra(RealNameReActivity.REAL_NAME_KEY);
        initUI();
        procBandModeUI();
        CacheInfoMgr.setWindowStatusBarColor(this,R.color.white);
    }

    private void initUI() {
        focus = (View) findViewById(R.id.focus);
        ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
        btn_sendsms = (Button) findViewById(R.id.btn_sendsms);
        et_phonenumber = (EditText) findViewById(R.id.et_phonenumber);
        et_smscode = (EditText) findViewById(R.id.et_smscode);
        tv_tipinfo = (TextView) findViewById(R.id.tv_tipinfo);
        btn_next = (Button) findViewById(R.id.btn_next);

        ibtn_back.setOnClickListener(this);
        btn_sendsms.setOnClickListener(this);
        btn_next.setOnClickListener(this);

        // Binding starts as soon as the typed code equals the generated one, without pressing
        // next; each edit that yields a match sends another bind request.
        et_smscode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { procBandPhone();  }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        et_phonenumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The send button is enabled only while PhoneInfo.checkTel accepts the current
                // text. This can re-enable it during a running countdown.
                if(PhoneInfo.checkTel(et_phonenumber.getText().toString())){
                    btn_sendsms.setTextColor(Color.BLACK);
                    btn_sendsms.setEnabled(true);
                }else {
                    btn_sendsms.setTextColor(Color.GRAY);
                    btn_sendsms.setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {  }
        });
    }

    /**
     * Shared by the text watcher and the next button. The check is the same in both cases: a
     * non-empty trimmed input that equals the last generated code.
     */
    private void procBandPhone() {
        String strCheckCode = et_smscode.getText().toString().trim();

        if(strCheckCode.length()>0 && strCheckCode.equals(mstr_theCheckCode)){
            doBandPhone();
        }
    }

    private void doBandPhone() {
        // The bind request is a GET to the band_new_realname resource URL. Its query carries the
        // stored user id, the new number and the current day value from CacheInfoMgr, appended as
        // they are.
        String strLinkUrl = getResources().getString(R.string.band_new_realname);
        StringBuilder linkBuilder = new StringBuilder(strLinkUrl);
        linkBuilder.append("?username=").append(getCurrentUserID());
        linkBuilder.append("&realname=").append(mstr_theNewRealName);
        linkBuilder.append("&realday=").append(CacheInfoMgr.getCurDateDay());

        // The next button is disabled before the request starts; endBandPhone re-enables it only
        // on failure.
        startBandPhone();
        DownLoad_Link_Html_Msg(linkBuilder.toString(), BAND_REAL_OK, BAND_REAL_NOK);
    }

    private void startBandPhone() {
        btn_next.setEnabled(false);
        btn_next.setText("绑定中...");
    }

    private void endBandPhone(String bandOK){

        // Success is judged only by whether the reply body contains the substring "successfull".
        // Any other body, including the "fail" passed for BAND_REAL_NOK, takes the failure branch.
        if(bandOK.contains("successfull")){
            setRealNameDateDay();
            Toast.makeText(this,"手机号绑定成功！",Toast.LENGTH_SHORT).show();
            RealNameNewActivity.this.finish();
        }else {
            Toast.makeText(this,"手机号绑定失败，请再试绑定！",Toast.LENGTH_SHORT).show();
            btn_next.setEnabled(true);
            btn_next.setVisibility(View.VISIBLE);
            btn_next.setText("去绑定");
        }
    }

    /**
     * Saves the current day value under the set_realname_day key in the private config
     * preferences; apply() writes it asynchronously.
     */
    private void setRealNameDateDay() {
        String strFileName = getResources().getString(R.string.config_file);
        String strKeyName = getResources().getString(R.string.set_realname_day);
        SharedPreferences preferences = getSharedPreferences(strFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(strKeyName, CacheInfoMgr.getCurDateDay());
        editor.apply();
    }

    /**
     * Returns "" when no user id is stored, and that empty value is then sent as username.
     */
    private String getCurrentUserID() {
        String strFileName=getResources().getString(R.string.config_file);
        String strKeyName=getResources().getString(R.string.user_key);
        SharedPreferences preferences=getSharedPreferences(strFileName, Context.MODE_PRIVATE);
        return preferences.getString(strKeyName,"");
    }

    private void procBandModeUI() {
        tv_tipinfo.setText("请输入需要绑定的手机号：");
        // If the old value is already a valid number, the field starts empty and sending is
        // disabled until the watcher accepts a typed number. Otherwise the field is prefilled with
        // the device's own number, with "+86" removed.
        if(PhoneInfo.checkTel(mstr_theServRealName)
        ){
            et_phonenumber.setText("");
            btn_sendsms.setEnabled(false);
            btn_sendsms.setTextColor(Color.GRAY);
        }else {
            PhoneInfo phoneInfo=new PhoneInfo(this);
            String strMobilePhoneNUmber = phoneInfo.getNativePhoneNumber().replace("+86","");
            et_phonenumber.setText(strMobilePhoneNUmber);
            btn_sendsms.setEnabled(true);
            btn_sendsms.setTextColor(Color.BLACK);
        }
        et_phonenumber.setEnabled(true);
        et_smscode.setText("");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ibtn_back) {
            finish();
        } else if (id == R.id.btn_sendsms) {
            procSendCheckSms();
        } else if (id == R.id.btn_next) {
            procBandPhone();
        }
    }

    /**
     * Checks run in this order: fewer than two counted sends, differs from the old number, valid
     * format, then device number versus other number. Example: after two successful sends the
     * count is 2, so a third tap only shows the toast.
     */
    private void procSendCheckSms() {
        if(mi_sendsmsCount<2){
            String str_phonenum=et_phonenumber.getText().toString().trim();
            if(!str_phonenum.equals(mstr_theServRealName)){
                // Stored before the format check, so a rejected entry still replaces the previous
                // value.
                mstr_theNewRealName=str_phonenum;
                if(PhoneInfo.checkTel(str_phonenum)){
                    // For the device's own number no code is sent; the dialog button labelled for
                    // binding calls doBandPhone directly.
                    if(isLocalPhone(str_phonenum)){
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("温馨提示").setMessage("亲，本机号码可以直接绑定");
                        builder.setNegativeButton("去绑定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doBandPhone();
                            }
                        });
                        builder.setPositiveButton("取消",null);
                        builder.show();
                    }else{
                        // Each send replaces the stored code, so a code from an earlier SMS no
                        // longer matches.
                        mstr_theCheckCode = PhoneInfo.createSmsCode();
                        String strSendSmsUrl=PhoneInfo.getSendAPILink(str_phonenum,mstr_theCheckCode);
                        // The 60-second countdown starts before the request result is known, so
                        // the button is locked even if the send fails.
                        startSendSms();
                        DownLoad_Link_Html_Msg(strSendSmsUrl,SEND_SMS_OK,SEND_SMS_NOK);
                    }
                }else {
                    Toast.makeText(this,"请输入正确的手机号",Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(this,"绑定的新号码和老号码一样，请更换！",Toast.LENGTH_SHORT).show();
            }
        }else {
            Toast.makeText(this,"请勿频繁多次请求验证码！",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses a substring test: a device number "+86" followed by the entered digits contains the
     * entry, so the method returns true.
     */
    private boolean isLocalPhone(String str_phone) {
        PhoneInfo phoneInfo=new PhoneInfo(this);
        String strMobilePhoneNUmber = phoneInfo.getNativePhoneNumber();
        if(strMobilePhoneNUmber.contains(str_phone)){
            return true;
        }else{
            return false;
        }
    }

    private void startSendSms() {
        countDownTime();
    }

    private void endSendSms(String str_result) {
        // Incremented even when the body reports failure, because any HTTP-successful reply counts
        // as a send.
        mi_sendsmsCount++;
        if(sendSmsOk(str_result)){
            Log.i("zlq-sendsms:","短信验证码发送成功！");
        }else{
            Toast.makeText(this,"请确保号码正确且不要频繁发验证码！",Toast.LENGTH_SHORT).show();
            Log.i("zlq-sendsms:","验证码发送失败！"+str_result);
        }
    }

    private void countDownTime() {
        // Runs for 60 000 ms with 1000 ms ticks. Each tick shows the whole seconds left, so 59 500
        // ms remaining displays as 59.
        CountDownTimer timer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                btn_sendsms.setText(millisUntilFinished/1000+"秒后重发");
            }

            @Override
            public void onFinish() {
                btn_sendsms.setEnabled(true);
                btn_sendsms.setTextColor(Color.BLACK);
                btn_sendsms.setText("发送验证码");
                this.cancel();
            }
        };
        timer.start();
        // The button is disabled right after the timer starts and restored only in onFinish (or by
        // the phone-number watcher).
        btn_sendsms.setEnabled(false);
        btn_sendsms.setTextColor(Color.GRAY);
    }

    private boolean sendSmsOk(String SendResult){
        // A send counts as delivered only if the body contains the exact fragment <Code>OK</Code>;
        // null counts as failure.
        return SendResult != null && SendResult.contains("<Code>OK</Code>");
    }

    @Override
    protected void onDestroy() {
        // The flag is cleared before super.onDestroy so handler callbacks that arrive later are
        // ignored.
        mb_isActivityRun = false;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume moves focus onto the focus view, away from the two input fields.
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();
    }

    /**
     * Runs a blocking OkHttp GET on a new thread, with a fresh client and 15-second connect and
     * read timeouts. A 2xx reply posts HtmlLoadOk with the trimmed body. A non-2xx reply or an
     * IOException posts HtmlLoadFail with no body.
     */
    private void DownLoad_Link_Html_Msg(final String strSendSmsUrl, final int HtmlLoadOk,final int HtmlLoadFail){
        new Thread(){
            @Override
            public void run() {
                final OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                final OkHttpClient client = builder.build();
                final Request request = new Request.Builder().get().url(strSendSmsUrl).build();
                final Call call = client.newCall(request);
                try
                {
                    final Response response = call.execute();
                    if(response.isSuccessful()){
                        // OkHttp's string() reads the whole body into memory and closes it.
                        final String strInfo=response.body().string().trim();
                        if(mh_MsgHander !=null){
                            final Message msg = mh_MsgHander.obtainMessage();
                            msg.what  =HtmlLoadOk;
                            msg.obj   =strInfo;
                            mh_MsgHander.sendMessage(msg);
                        }
                    }else{
                        if(mh_MsgHander!=null){
                            mh_MsgHander.sendEmptyMessage(HtmlLoadFail);
                        }
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                    if(mh_MsgHander!=null){
                        mh_MsgHander.sendEmptyMessage(HtmlLoadFail);
                    }
                }
            }
        } .start();
    }

    /**
     * Static and holding only a WeakReference, so queued messages do not keep a finished activity
     * alive. Message codes not listed in the switch are ignored.
     */
    private static class RealNameNewHandler extends Handler
    {
        private final WeakReference<RealNameNewActivity> mActivity;

        public RealNameNewHandler(final RealNameNewActivity ac){
            mActivity = new WeakReference<>(ac);
        }

        @Override
        public void handleMessage(final Message msg) {
            final RealNameNewActivity ac = mActivity.get();
            // Results are dropped if the activity was collected or has passed onDestroy.
            if(ac!= null && ac.mb_isActivityRun){
                switch (msg.what){
                    case SEND_SMS_OK:
                        ac.endSendSms((String)msg.obj);
                        break;
                    case SEND_SMS_NOK:
                        Toast.makeText(ac,"网络问题，发送消息失败！",Toast.LENGTH_SHORT).show();
                        break;
                    case BAND_REAL_OK:
                        ac.endBandPhone((String)msg.obj);
                        break;
                    case BAND_REAL_NOK:
                        Toast.makeText(ac,"系统问题，绑定手机号失败！",Toast.LENGTH_SHORT).show();
                        // Passing "fail" sends the network-error case through the failure branch
                        // of endBandPhone, which restores the next button.
                        ac.endBandPhone("fail");
                        break;
                }

            }
        }
    }
}
