/*
 * Checks that a local user net name exists and that title and content are non-empty, then disables
 * the push button and posts the form to save_sharemerterial_asp on a worker thread. The result
 * returns to mh_ProcMessage on the main looper. A 2xx reply containing success shows a toast and
 * closes the screen. Anything else shows a failure toast and enables the push button again.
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

// Publish a writing-material share (title and text) to the share list.
public class ShareMerterialActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Codes from the worker thread. MSG_SHARE_OK alone is not enough; the body must also contain
     * success to count.
     */
    private static final int MSG_SHARE_OK = 5401;
    private static final int MSG_SHARE_NOK = 5402;

    private EditText edt_title;
    private EditText edt_content;

    private Handler mh_ProcMessage = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The cast of obj runs only when what is MSG_SHARE_OK, because the && stops early.
            // MSG_SHARE_NOK carries no obj.
            if (msg.what == MSG_SHARE_OK && ((String) msg.obj).contains("success")) {
                Toast.makeText(ShareMerterialActivity.this, "分享成功！", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(ShareMerterialActivity.this, "分享失败！", Toast.LENGTH_LONG).show();
                // Re-enabling here undoes the disable in onClick, so the user can retry.
                findViewById(R.id.btn_push).setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharemerterial);
        edt_title = (EditText) findViewById(R.id.edt_title);
        edt_content = (EditText) findViewById(R.id.edt_content);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_push).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
            return;
        }
        final String strTitle = edt_title.getText().toString().trim();
        final String strContent = edt_content.getText().toString().trim();
        // The user check comes first, so an unregistered user sees this message even with empty
        // fields.
        if (CacheInfoMgr.getLocalUserNetName(this).length() <= 0) {
            Toast.makeText(this, "需要注册用户才可以分享素材！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (strTitle.length() <= 0 || strContent.length() <= 0) {
            Toast.makeText(this, "标题和内容都不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabling the pressed button blocks a second post while this one runs.
        v.setEnabled(false);
        // Line breaks are sent as <br>, the separator that the share screens turn back into new
        // lines. userid and netname come from the local user.
        final FormBody body = new FormBody.Builder().add("title", strTitle).add("content", strContent.replace("\n", "<br>"))
                .add("userid", CacheInfoMgr.getLocalUserId(this)).add("netname", CacheInfoMgr.getLocalUserNetName(this)).build();
        final String strUrl = getResources().getString(R.string.save_sharemerterial_asp);
        new Thread() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
                try {
                    Response response = client.newCall(new Request.Builder().post(body).url(strUrl).build()).execute();
                    if (response.isSuccessful()) {
                        mh_ProcMessage.obtainMessage(MSG_SHARE_OK, response.body().string().trim()).sendToTarget();
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mh_ProcMessage.sendEmptyMessage(MSG_SHARE_NOK);
            }
        }.start();
    }
}
