/*
 * First step of rebinding: the user must prove ownership of the currently bound number before
 * entering a new one. The stored number is shown masked and read-only. The send button creates a
 * code and asks the SMS service, through a background GET, to deliver it to the unmasked number.
 * The result comes back through RealNameReHandler on the main thread. When the typed code matches
 * and the stored value passes PhoneInfo.checkTel, RealNameNewActivity is opened with the same
 * value and this screen closes. REAL_NAME_KEY is the Intent extra key shared by all three screens.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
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
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RealNameReActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Used by RealNameActivity, this class and RealNameNewActivity to pass the bound number along.
     */
    public static final String REAL_NAME_KEY="realname";
    private static final int SEND_SMS_OK = 4353;   //0x1101
    private static final int SEND_SMS_NOK = 8706;  //0x2202

    /**
     * Full number from the Intent: the field shows only its masked form, but codes are sent to
     * this value.
     */
    private String mstr_theServRealName;
    private String mstr_theCheckCode;
    /**
     * Counts only HTTP-successful sends; after two, further requests are refused.
     */
    private int    mi_sendsmsCount;//最多发送2次验证码
    private boolean mb_isActivityRun;

    private View focus;
    private ImageButton ibtn_back;
    private TextView tv_tipinfo;
    private Button btn_sendsms;
    private EditText et_phonenumber;
    private EditText et_smscode;

    private Handler mh_MsgHander;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_realname);
        mb_isActivityRun  = true;
        // Created in onCreate, so results posted from worker threads run on the main thread.
        mh_MsgHander = new RealNameReHandler(this);
        mstr_theCheckCode = "";
        mi_sendsmsCount = 0;
        mstr_theServRealName = getIntent().getStringExtra(REAL_NAME_KEY);
        initUI();
        procBandModeUI();
    }

    private void initUI() {
        focus = (View) findViewById(R.id.focus);
        ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
        btn_sendsms = (Button) findViewById(R.id.btn_sendsms);
        et_phonenumber = (EditText) findViewById(R.id.et_phonenumber);
        et_smscode = (EditText) findViewById(R.id.et_smscode);
        tv_tipinfo = (TextView) findViewById(R.id.tv_tipinfo);

        ibtn_back.setOnClickListener(this);
        btn_sendsms.setOnClickListener(this);

        // Each edit re-checks the code, so the screen advances as soon as the correct code is
        // typed.
        et_smscode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { procBandPhone();  }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    private void procBandPhone() {
        String strCheckCode = et_smscode.getText().toString().trim();

        // All three conditions must hold; if the stored value is not a valid phone number, even a
        // correct code does not advance.
        if(strCheckCode.length()>0 && strCheckCode.equals(mstr_theCheckCode)
           &&PhoneInfo.checkTel(mstr_theServRealName)
        ){
            Intent it = new Intent(RealNameReActivity.this,RealNameNewActivity.class);
            it.putExtra(REAL_NAME_KEY,mstr_theServRealName);
            startActivity(it);
            // Finishing here means back from the new-number screen skips this verification step.
            finish();
        }
    }

    private void procBandModeUI() {
        tv_tipinfo.setText("需要验证已经绑定手机号：");
            // The field is disabled because the SMS target is always the stored number, never user
            // input.
            et_phonenumber.setText(PhoneInfo.meshtheRealName(mstr_theServRealName));
            et_phonenumber.setEnabled(false);

            btn_sendsms.setEnabled(true);
            btn_sendsms.setTextColor(Color.BLACK);
            et_smscode.setText("");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ibtn_back) {
            finish();
        } else if (id == R.id.btn_sendsms) {
            procSendCheckSms();
        }
    }

    private void procSendCheckSms() {
        // No format check here, unlike the new-number screen; the code goes straight to the stored
        // number. Example: with count 1 a send is allowed, and with count 2 it is refused.
        if(mi_sendsmsCount<2){
            // A new code replaces the old one, so only the latest SMS code matches.
            mstr_theCheckCode = PhoneInfo.createSmsCode();
            String strSendSmsUrl=PhoneInfo.getSendAPILink(mstr_theServRealName,mstr_theCheckCode);
            startSendSms();
            DownLoad_Link_Html_Msg(strSendSmsUrl,SEND_SMS_OK,SEND_SMS_NOK);
        }else {
            Toast.makeText(this,"请勿频繁多次请求验证码！",Toast.LENGTH_SHORT).show();
        }
    }

    private void startSendSms() {
        countDownTime();
    }

    private void endSendSms(String str_result) {
        // Counted even when the body reports failure; network errors never reach this method.
        mi_sendsmsCount++;
        if(sendSmsOk(str_result)){
            Log.i("zlq-sendsms:","短信验证码发送成功！");
        }else{
            Toast.makeText(this,"请确保号码正确且不要频繁发验证码！",Toast.LENGTH_SHORT).show();
            Log.i("zlq-sendsms:","验证码发送失败！"+str_result);
        }
    }

    private void countDownTime() {
        // Locks the send button for 60 seconds and shows the whole seconds left on each 1000 ms
        // tick; onFinish restores the button.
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
        btn_sendsms.setEnabled(false);
        btn_sendsms.setTextColor(Color.GRAY);
    }

    private boolean sendSmsOk(String SendResult){
        // The send counts as successful only if the reply contains <Code>OK</Code>; null fails.
        return SendResult != null && SendResult.contains("<Code>OK</Code>");
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so late handler messages are ignored.
        mb_isActivityRun = false;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume, focus goes to the focus view rather than the code field.
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();
    }

    /**
     * Blocking GET on a new thread with a fresh OkHttp client and 15-second connect and read
     * timeouts. On a 2xx reply the trimmed body is posted as HtmlLoadOk; otherwise, or on
     * IOException, an empty HtmlLoadFail message is posted.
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
     * Static with a WeakReference so pending messages do not hold the activity. It handles only
     * the two SMS codes and ignores others.
     */
    private static class RealNameReHandler extends Handler
    {
        private final WeakReference<RealNameReActivity> mActivity;

        public RealNameReHandler(final RealNameReActivity ac){
            mActivity = new WeakReference<>(ac);
        }

        @Override
        public void handleMessage(final Message msg) {
            final RealNameReActivity ac = mActivity.get();
            // Skips results once the activity has been collected or destroyed.
            if(ac!= null && ac.mb_isActivityRun){
                switch (msg.what){
                    case SEND_SMS_OK:
                        ac.endSendSms((String)msg.obj);
                        break;
                    case SEND_SMS_NOK:
                        Toast.makeText(ac,"网络问题，发送消息失败！",Toast.LENGTH_SHORT).show();
                        break;
                }

            }
        }
    }
}
