/*
 * Runs an idiom-riddle quiz. loadNext fetches a riddle on a background thread with OkHttp and
 * sends the current riddle's id in the query. It posts the trimmed response body, or null on any
 * failure, to a main-thread Handler. The Handler reads id, answer and question from that text with
 * CacheInfoMgr.getValueByKey and shows the question. onClick compares the trimmed input to the
 * stored answer. A match adds ONE_CHENGYU_SCORE to the saved score, clears the answer and loads
 * the next riddle.
 */
package com.example.zhou.iwrite;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.example.zhou.iwrite.ScoreShop.ScoreShopUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// 成语谜：看谜面猜成语，猜对得积分并出下一题
public class ChengyYuActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView tv_question;
    private EditText et_answer;
    /**
     * Empty until the first response arrives, so the first request goes out as "...?id=".
     */
    private String mstr_Id = "";
    /**
     * An empty answer means no riddle is loaded or the current one has already been solved.
     * onClick never scores against it.
     */
    private String mstr_Answer = "";

    /**
     * A Handler built without a Looper binds to the constructing thread, which is the main thread
     * for an activity field. That is why it may touch the views.
     */
    private final Handler mh_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A null obj means an IOException or a non-2xx reply. The previous question, id and
            // answer stay as they were.
            if (msg.obj == null) {
                Toast.makeText(ChengyYuActivity.this, "成语谜获取失败!", Toast.LENGTH_SHORT).show();
                return;
            }
            mstr_Id = CacheInfoMgr.getValueByKey((String) msg.obj, "id");
            mstr_Answer = CacheInfoMgr.getValueByKey((String) msg.obj, "answer");
            tv_question.setText(CacheInfoMgr.getValueByKey((String) msg.obj, "question"));
            et_answer.setText("");
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chengyu);
        tv_question = findViewById(R.id.tv_question);
        et_answer = findViewById(R.id.et_answer);
        findViewById(R.id.btn_answer).setOnClickListener(this);
        loadNext();
    }

    @Override
    public void onClick(View v) {
        // The length check stops a tap from scoring before a riddle arrives or after it was
        // solved. In the test, a second tap on "七上八下" while the next riddle loads gets the
        // wrong-answer toast and no second award.
        if (mstr_Answer.length() > 0 && mstr_Answer.equals(et_answer.getText().toString().trim())) {
            ScoreShopUtil.saveCurScore(this, ScoreShopUtil.getCurScore(this) + CacheInfoMgr.ONE_CHENGYU_SCORE);
            Toast.makeText(this, "答对了！积分+" + CacheInfoMgr.ONE_CHENGYU_SCORE, Toast.LENGTH_SHORT).show();
            // The answer is cleared before loadNext, so the window until the new riddle lands
            // cannot score twice.
            mstr_Answer = "";
            loadNext();
        } else {
            Toast.makeText(this, "不对哦，再想想~", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadNext() {
        // The URL is built on the main thread before the thread starts, so it captures the id of
        // the riddle just answered.
        final String url = getString(R.string.get_chengyu_asp) + "?id=" + mstr_Id;
        new Thread() {
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
                String result = null;
                try {
                    Response response = client.newCall(new Request.Builder().get().url(url).build()).execute();
                    // A non-2xx status leaves result null, which the Handler reports as a failure
                    // toast.
                    if (response.isSuccessful())
                        result = response.body().string().trim();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A message is sent on every path, including after an exception, so the user
                // always gets either a new riddle or the failure toast.
                mh_Handler.sendMessage(mh_Handler.obtainMessage(0, result));
            }
        }.start();
    }
}
