/*
 * Loads a post and its replies from get_shetuanmsgsub_asp for the msgid extra and shows them, and
 * posts replies to save_shetuanmsgsub_asp. Both requests go through send, which runs them on a
 * worker thread and reports to mh_Handler. send passes the given success code with the trimmed
 * body, or the failure code. A reply whose body contains success clears the input and reloads, so
 * the new reply appears in the list.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// 社团帖子：帖子内容及回复，成员可回复
public class ShetuanMsgSubActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Success and failure codes are passed in pairs to send, which picks one per request.
     */
    private static final int MSG_LOAD_OK = 5301;
    private static final int MSG_LOAD_NOK = 5302;
    private static final int MSG_REPLY_OK = 5303;
    private static final int MSG_REPLY_NOK = 5304;

    private String mstr_MsgId;
    private String mstr_GroupId;
    private TextView tv_content;
    private EditText et_reply;
    private ArrayAdapter<String> replyAdapter;

    private final Handler mh_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_LOAD_OK) {
                showContent((String) msg.obj);
            } else if (msg.what == MSG_REPLY_OK && ((String) msg.obj).contains("success")) {
                et_reply.setText("");
                loadContent();
            } else {
                // MSG_LOAD_NOK gives the load message. A failed reply and a 2xx reply without
                // success both give 回复失败.
                Toast.makeText(ShetuanMsgSubActivity.this, msg.what == MSG_LOAD_NOK ? "信息获取失败!" : "回复失败!", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shetuanmsgsub);
        Intent i = getIntent();
        mstr_MsgId = i.getStringExtra("msgid");
        mstr_GroupId = i.getStringExtra("groupid");
        ((TextView) findViewById(R.id.tv_title)).setText(i.getStringExtra("title"));
        tv_content = findViewById(R.id.tv_content);
        et_reply = findViewById(R.id.et_reply);
        // The level extra decides whether the reply area is shown. It is hidden when the extra is
        // absent.
        findViewById(R.id.layout_reply).setVisibility(i.getBooleanExtra("level", false) ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_reply).setOnClickListener(this);
        replyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.lv_thelist)).setAdapter(replyAdapter);
        loadContent();
    }

    private void loadContent() {
        send(new Request.Builder().get().url(getString(R.string.get_shetuanmsgsub_asp) + "?msgid=" + mstr_MsgId).build(), MSG_LOAD_OK, MSG_LOAD_NOK);
    }

    private void showContent(String strResult) {
        // The first record is the post itself and the rest are replies, each with netname and
        // content. For example, three records give the post and two replies. Empty trailing pieces
        // are dropped by split.
        String[] items = strResult.split("<br>");
        tv_content.setText(CacheInfoMgr.getValueByKey(items[0], "netname") + "：\n" + CacheInfoMgr.getValueByKey(items[0], "content"));
        // The reply list is rebuilt on every load, so reloading after a reply does not duplicate
        // rows.
        replyAdapter.clear();
        for (int n = 1; n < items.length; n++)
            replyAdapter.add(CacheInfoMgr.getValueByKey(items[n], "netname") + "：" + CacheInfoMgr.getValueByKey(items[n], "content"));
    }

    @Override
    public void onClick(View v) {
        String content = et_reply.getText().toString().trim();
        // An empty reply sends nothing. The form carries msgid, groupid, the current user id as
        // username, and the text.
        if (content.length() > 0)
            send(new Request.Builder().url(getString(R.string.save_shetuanmsgsub_asp)).post(new FormBody.Builder()
                    .add("msgid", mstr_MsgId).add("groupid", mstr_GroupId)
                    .add("username", CacheInfoMgr.getCurrentUserID(this)).add("content", content).build()).build(), MSG_REPLY_OK, MSG_REPLY_NOK);
    }

    /**
     * A new OkHttpClient with 15-second connect and read timeouts is built per call. Only a 2xx
     * reply sends nOK; a non-2xx status or an IOException sends nNOK without an obj.
     */
    private void send(final Request request, final int nOK, final int nNOK) {
        new Thread() {
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
                try {
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        mh_Handler.sendMessage(mh_Handler.obtainMessage(nOK, response.body().string().trim()));
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mh_Handler.sendEmptyMessage(nNOK);
            }
        }.start();
    }
}
