/*
 * Posts a help request to the server on a background thread: title, content, offered score and the
 * fixed posting fee. The reply comes back to the main thread through a static Handler that holds
 * the activity weakly. The submit button stays disabled from the tap until a reply or network
 * failure arrives, so only one request runs at a time. On an "ok" result the local score drops by
 * the offered score plus the fee, the posting day is stored in preferences, and the activity
 * finishes with RESULT_OK.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.zhou.iwrite.ScoreShop.ScoreShopUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// 发布求助：标题、内容和悬赏积分，发布另扣 PUSH_ANSWER_SCORE 积分
public class PushHelpActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Message codes the worker thread sends to PushHelpHandler: success carries the trimmed
     * response body as obj, failure carries nothing.
     */
    private static final int MSG_PUSH_OK = 5101;
    private static final int MSG_PUSH_NOK = 5102;
    private EditText et_helptitle, et_helpcontent, et_helpscore;
    private Button btn_pushhelp;
    private Handler mh_Handler;
    /**
     * Kept in a field rather than a local because procPushResult deducts this same amount after
     * the reply arrives.
     */
    private int mi_HelpScore;   // 发布时提交的悬赏积分

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pushhelp);
        // Created before any click can start a request, since the worker thread posts to it.
        mh_Handler = new PushHelpHandler(this);
        et_helptitle = findViewById(R.id.et_helptitle);
        et_helpcontent = findViewById(R.id.et_helpcontent);
        et_helpscore = findViewById(R.id.et_helpscore);
        btn_pushhelp = findViewById(R.id.btn_pushhelp);
        btn_pushhelp.setOnClickListener(this);
        findViewById(R.id.ibtn_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_scoretip)).setText("发布求助另扣" + CacheInfoMgr.PUSH_ANSWER_SCORE + "积分");
    }

    @Override
    public void onClick(View v) {
        // Only the back button and the submit button are registered here, so any other id is
        // treated as submit.
        if (v.getId() == R.id.ibtn_back) {
            finish();
            return;
        }
        String title = et_helptitle.getText().toString().trim();
        if (title.length() <= 0) {
            Toast.makeText(this, "请输入求助内容！", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled before the thread starts to block repeated submits; re-enabled in
        // procPushResult or in the handler's failure branch.
        btn_pushhelp.setEnabled(false);
        mi_HelpScore = CacheInfoMgr.parse2Int(et_helpscore.getText().toString().trim());
        final FormBody body = new FormBody.Builder()
                .add("username", CacheInfoMgr.getLocalUserId(this))
                .add("netname", CacheInfoMgr.getLocalUserNetName(this))
                .add("title", title)
                .add("content", et_helpcontent.getText().toString().trim())
                .add("score", "" + mi_HelpScore)
                .add("pushscore", "" + CacheInfoMgr.PUSH_ANSWER_SCORE).build();
        final String strUrl = getResources().getString(R.string.save_pushhelp_asp);
        // Network I/O runs off the main thread; body and strUrl are final so the anonymous thread
        // can capture them.
        new Thread() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
                try {
                    Response response = client.newCall(new Request.Builder().post(body).url(strUrl).build()).execute();
                    // A non-success status or an IOException falls through to the MSG_PUSH_NOK
                    // send below.
                    if (response.isSuccessful()) {
                        mh_Handler.obtainMessage(MSG_PUSH_OK, response.body().string().trim()).sendToTarget();
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mh_Handler.sendEmptyMessage(MSG_PUSH_NOK);
            }
        }.start();
    }

    private void procPushResult(String result) {
        btn_pushhelp.setEnabled(true);
        // Any result value other than "ok" is shown as an insufficient-score failure, and the
        // button is already re-enabled for another try.
        if (!CacheInfoMgr.getValueByKey(result, "result").equals("ok")) {
            Toast.makeText(this, "积分不足，求助发布失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        // Stores today's day number under the push_help_day key in the config preferences file.
        getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE).edit()
                .putLong(getResources().getString(R.string.push_help_day), CacheInfoMgr.getCurDateDay()).apply();
        // The local balance mirrors the charge, e.g. a balance of 100 with 20 offered becomes 80
        // minus PUSH_ANSWER_SCORE.
        ScoreShopUtil.saveCurScore(this, ScoreShopUtil.getCurScore(this) - mi_HelpScore - CacheInfoMgr.PUSH_ANSWER_SCORE);
        Toast.makeText(this, "求助发布成功！", Toast.LENGTH_SHORT).show();
        // RESULT_OK tells the calling screen that a request was posted.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Static, so it holds no implicit reference to the activity; the WeakReference lets a closed
     * activity be collected while a request is still running.
     */
    private static class PushHelpHandler extends Handler {
        private final WeakReference<PushHelpActivity> mActivity;

        PushHelpHandler(PushHelpActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PushHelpActivity activity = mActivity.get();
            // Replies that arrive after the activity is gone or finishing are dropped.
            if (activity == null || activity.isFinishing())
                return;
            if (msg.what == MSG_PUSH_OK) {
                activity.procPushResult((String) msg.obj);
            } else {
                activity.btn_pushhelp.setEnabled(true);
                Toast.makeText(activity, "网络异常，求助发布失败！", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
