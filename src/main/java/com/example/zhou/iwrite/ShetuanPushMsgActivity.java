/*
 * Lets a group member submit a titled post. onClick checks the two fields, disables the push
 * button and sends a form to the save endpoint on a background thread. The thread passes the reply
 * text, or null on any failure, to mh_Handler. The handler closes the screen when the text
 * contains "success"; otherwise it shows an error and enables the button again.
 */
package com.example.zhou.iwrite;

import android.os.Bundle;
import android.os.Handler;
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

// 社团成员发帖，帖子经团长或副团长审批后显示
public class ShetuanPushMsgActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText et_title;
    private EditText et_content;

    /**
     * Created on the UI thread, so handleMessage runs there. msg.obj is the raw reply, or null.
     * Any reply without "success" counts as failure, including a non-2xx status or a network
     * error, and it enables the button that onClick disabled.
     */
    private final Handler mh_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null && ((String) msg.obj).contains("success")) {
                Toast.makeText(ShetuanPushMsgActivity.this, "发帖成功，等待团长审批", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(ShetuanPushMsgActivity.this, "发帖失败!", Toast.LENGTH_SHORT).show();
                findViewById(R.id.btn_push).setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shetuanpushmsg);
        et_title = findViewById(R.id.et_title);
        et_content = findViewById(R.id.et_content);
        findViewById(R.id.btn_push).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String title = et_title.getText().toString().trim();
        String content = et_content.getText().toString().trim();
        // Both values are trimmed first, so input that is only whitespace is rejected here and no
        // request is sent.
        if (title.length() <= 0 || content.length() <= 0) {
            Toast.makeText(this, "标题和内容不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled before the request so repeated taps cannot send duplicate posts. Only the
        // failure branch of mh_Handler enables it again.
        v.setEnabled(false);
        // groupid comes from the launching intent's string extra, and username is the current user
        // id from CacheInfoMgr.
        final Request request = new Request.Builder().url(getString(R.string.save_shetuanmsg_asp)).post(new FormBody.Builder()
                .add("groupid", getIntent().getStringExtra("groupid")).add("username", CacheInfoMgr.getCurrentUserID(this))
                .add("title", title).add("content", content).build()).build();
        new Thread() {
            public void run() {
                // A new client per post, with 15-second connect and read timeouts.
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
                String result = null;
                try {
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful())
                        result = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Sent even when result is null, so the handler always gets an answer and can
                // restore the button.
                mh_Handler.sendMessage(mh_Handler.obtainMessage(0, result));
            }
        }.start();
    }
}
