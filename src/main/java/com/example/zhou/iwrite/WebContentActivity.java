/*
 * Shows a remote article as plain text. onCreate labels the page from the TITLE extra and starts a
 * worker thread that fetches the LINK URL with OkHttp. The thread hands the trimmed body, or a
 * failure code, to a Handler on the main looper. That Handler is the only code that touches
 * tv_htmlview, so all view updates stay on the UI thread.
 */
package com.example.zhou.iwrite;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// An article page the server renders (LINK), shown as text under its TITLE.
public class WebContentActivity extends AppCompatActivity {

    /**
     * Private `what` codes that tell mh_ProcMessage whether msg.obj carries a loaded body (OK) or
     * nothing (NOK).
     */
    private static final int MSG_LOAD_OK = 4701;
    private static final int MSG_LOAD_NOK = 4702;

    /**
     * Set in onCreate before the worker thread starts, so the Handler always finds it assigned.
     */
    private TextView tv_htmlview;

    /**
     * Bound to the main looper, so the worker thread can post here and the TextView is only
     * changed on the UI thread.
     */
    private Handler mh_ProcMessage = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_LOAD_OK) {
                String strText = (String) msg.obj;
                // Drops a leading "username=…;" part through the first ';'. For example,
                // "username=x;Hello" becomes "Hello". Other bodies pass through unchanged.
                if (strText.startsWith("username="))
                    strText = strText.substring(strText.indexOf(";") + 1);
                // Indents each paragraph by four spaces. The first line gets the prefix directly,
                // and each "<br>" becomes a newline plus the same indent, so "A<br>B" shows as "
                // A\n    B".
                tv_htmlview.setText("    " + strText.trim().replace("<br>", "\n    "));
            } else
                tv_htmlview.setText("作文获取失败，请稍后再试...");
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webcontent);
        ((TextView) findViewById(R.id.tv_TitleInfo)).setText(getIntent().getStringExtra("TITLE"));
        tv_htmlview = (TextView) findViewById(R.id.tv_htmlview);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final String strLink = getIntent().getStringExtra("LINK");
        new Thread() {
            @Override
            public void run() {
                // Both connect and read give up after 15 s each, which then surfaces as an
                // IOException.
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
                try {
                    Response response = client.newCall(new Request.Builder().get().url(strLink).build()).execute();
                    if (response.isSuccessful()) {
                        // Sends the trimmed body to the UI thread and returns early, so the
                        // failure message below is not sent as well.
                        mh_ProcMessage.obtainMessage(MSG_LOAD_OK, response.body().string().trim()).sendToTarget();
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached on a non-2xx response or an IOException; the Handler then shows the
                // fixed failure text.
                mh_ProcMessage.sendEmptyMessage(MSG_LOAD_NOK);
            }
        }.start();
    }
}
