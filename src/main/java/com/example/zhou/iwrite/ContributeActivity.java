/*
 * Collects a title and body and posts them as a form to the contribute address, either as a
 * submission or, with the save button, as a draft. onClick validates the input and disables both
 * buttons, and doRequest runs the call on a worker thread. mh_ProcMessage then, on the UI thread,
 * either closes the screen on success or re-enables the buttons. The protected fields and
 * doRequest let a subclass preload an existing essay through MSG_LOAD_OK and set mstr_PushId.
 */
package com.example.zhou.iwrite;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// Write an essay and submit it, or keep it as a draft; with extra STID it is posted to that club.
public class ContributeActivity extends AppCompatActivity implements View.OnClickListener {

    private static final int MSG_PUSH_OK = 5301;
    private static final int MSG_PUSH_NOK = 5302;
    /**
     * Package-visible so a subclass can ask doRequest to load text. A failed load sends no message
     * at all.
     */
    static final int MSG_LOAD_OK = 5303;

    /**
     * Id sent with the form; it is empty for a new essay.
     */
    protected String mstr_PushId = "";
    protected EditText edt_title;
    protected EditText edt_content;

    private Handler mh_ProcMessage = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_LOAD_OK) {
                String strText = (String) msg.obj;
                // Keeps what follows the first ";" and turns "<br>" back into line breaks, so
                // "7;a<br>b" becomes the two lines "a" and "b". With no ";", indexOf gives -1 and
                // the whole text is kept.
                edt_content.setText(strText.substring(strText.indexOf(";") + 1).replace("<br>", "\n"));
            } else if (msg.what == MSG_PUSH_OK && ((String) msg.obj).contains("success")) {
                Toast.makeText(ContributeActivity.this, "提交成功！", Toast.LENGTH_SHORT).show();
                // Records in the config preferences that this user has submitted at least once.
                getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE).edit()
                        .putInt(getResources().getString(R.string.have_push_write), 1).apply();
                finish();
            } else {
                Toast.makeText(ContributeActivity.this, "提交失败：服务器或者网络问题", Toast.LENGTH_LONG).show();
                findViewById(R.id.btn_push).setEnabled(true);
                findViewById(R.id.btn_save).setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contribute);
        edt_title = (EditText) findViewById(R.id.edt_title);
        edt_content = (EditText) findViewById(R.id.edt_content);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_push).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
            return;
        }
        String strTitle = edt_title.getText().toString().trim();
        String strContent = edt_content.getText().toString().trim();
        // Both fields are checked after trimming, so whitespace alone counts as empty.
        if (strTitle.length() <= 0 || strContent.length() <= 0) {
            Toast.makeText(this, "标题和正文都不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }
        // A missing STID is sent as an empty stid.
        String strStId = getIntent().getStringExtra("STID");
        findViewById(R.id.btn_push).setEnabled(false);
        findViewById(R.id.btn_save).setEnabled(false);
        // Line breaks are sent as "<br>", the form that the load branch undoes.
        FormBody body = new FormBody.Builder().add("id", mstr_PushId).add("title", strTitle)
                .add("content", strContent.replace("\n", "<br>")).add("userid", CacheInfoMgr.getLocalUserId(this))
                .add("netname", CacheInfoMgr.getLocalUserNetName(this)).add("stid", strStId == null ? "" : strStId)
                .add("draft", v.getId() == R.id.btn_save ? "1" : "0").build();
        doRequest(new Request.Builder().post(body).url(getResources().getString(R.string.save_contribute_asp)).build(), MSG_PUSH_OK);
    }

    /**
     * Runs the request on a new thread with 15 second timeouts. Only a 2xx reply posts nSuccess
     * with the trimmed body.
     */
    protected void doRequest(final Request request, final int nSuccess) {
        new Thread() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
                try {
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        mh_ProcMessage.obtainMessage(nSuccess, response.body().string().trim()).sendToTarget();
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only a failed submit is reported; a failed load leaves the content field as it
                // was.
                if (nSuccess == MSG_PUSH_OK)
                    mh_ProcMessage.sendEmptyMessage(MSG_PUSH_NOK);
            }
        }.start();
    }
}
