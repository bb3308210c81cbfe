/*
 * Shows a user's profile from the Bundle in the "userid" extra, then refreshes it from the server
 * and redraws. The initial follow state comes from the local FansUser table. A tap updates that
 * table and the button at once, then calls the follow or unfollow endpoint; a successful reply
 * reloads the profile. Failed requests send no message, so the screen keeps its last values.
 */
package com.example.zhou.iwrite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite.MyOpenHelper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// A user's profile (extra "userid": a Bundle of the user's fields), refreshed from the server; follow or unfollow.
public class TopUserInfoActivity extends AppCompatActivity implements View.OnClickListener {

    private static final int MSG_INFO_OK = 5201;
    private static final int MSG_FANS_OK = 5202;
    /**
     * These keys are copied from each profile reply into mUser, replacing the values the intent
     * supplied.
     */
    private static final String[] USER_KEYS = {"userid", "username", "grade", "score", "asknum", "answernum", "connum", "fansnum", "fabiaonum", "imgurl", "sign"};

    /**
     * Starts as the bundle from the intent and is overwritten key by key by each MSG_INFO_OK
     * reply.
     */
    private Bundle mUser;
    private String mstr_UserId;
    private boolean mb_isFans;
    private SQLiteDatabase mDB;
    private Button btn_follow;

    private Handler mh_ProcMessage = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Each key is looked up in the whole reply text with getValueByKey, then the views are
            // redrawn.
            if (msg.what == MSG_INFO_OK) {
                for (String key : USER_KEYS)
                    mUser.putString(key, CacheInfoMgr.getValueByKey((String) msg.obj, key));
                showUserInfo();
            } else if (msg.what == MSG_FANS_OK)
                loadUserInfo();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topuserinfo);
        mUser = getIntent().getBundleExtra("userid");
        mstr_UserId = mUser.getString("userid");
        btn_follow = (Button) findViewById(R.id.btn_follow);
        btn_follow.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        // Viewing one's own profile hides the follow button.
        if (mstr_UserId.equals(CacheInfoMgr.getLocalUserId(this)))
            btn_follow.setVisibility(View.GONE);
        // The database stays open for the follow toggles and is closed in onDestroy.
        mDB = new MyOpenHelper(this).getReadableDatabase();
        Cursor cursor = mDB.query("FansUser", null, "userid like ? ", new String[]{mstr_UserId}, null, null, null);
        // The user is treated as followed when at least one matching row exists.
        mb_isFans = cursor.moveToFirst();
        cursor.close();
        // Shows the values passed in right away, then requests fresh ones.
        showUserInfo();
        loadUserInfo();
    }

    private void showUserInfo() {
        ((TextView) findViewById(R.id.tv_netname)).setText(mUser.getString("username"));
        ((TextView) findViewById(R.id.tv_sign)).setText(mUser.getString("sign"));
        ((TextView) findViewById(R.id.tv_userinfo)).setText("年级：" + mUser.getString("grade") + "  积分：" + mUser.getString("score")
                + "\n提问：" + mUser.getString("asknum") + "  回答：" + mUser.getString("answernum") + "  发表：" + mUser.getString("fabiaonum")
                + "\n关注：" + mUser.getString("connum") + "  粉丝：" + mUser.getString("fansnum"));
        String strImg = CacheInfoMgr.getUserImgWholeURL(getResources(), mUser.getString("imgurl"));
        // An empty image URL skips Glide, so the layout's default image stays.
        if (strImg.length() > 0)
            Glide.with(this).load(strImg).into((ImageView) findViewById(R.id.iv_userimg));
        btn_follow.setText(mb_isFans ? "取消关注" : "关注");
    }

    private void loadUserInfo() {
        doGet(getResources().getString(R.string.get_userinfo_asp) + mstr_UserId, MSG_INFO_OK);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
            return;
        }
        String strMe = CacheInfoMgr.getLocalUserId(this);
        // A user without a net name cannot follow. This is checked before any local or server
        // change.
        if (CacheInfoMgr.getLocalUserNetName(this).length() <= 0) {
            Toast.makeText(this, "需要注册用户才可以关注！", Toast.LENGTH_SHORT).show();
            return;
        }
        // The endpoint is chosen from the state before the toggle: fansuser is the local user and
        // conuser is the profile being viewed.
        String strUrl = getResources().getString(mb_isFans ? R.string.del_user_fans : R.string.save_user_fans)
                + "?fansuser=" + strMe + "&conuser=" + mstr_UserId;
        // The local row and the button change before the request is sent, and they are not updated
        // from its reply.
        if (mb_isFans)
            mDB.delete("FansUser", "userid like ? ", new String[]{mstr_UserId});
        else {
            ContentValues regUser = new ContentValues();
            regUser.put("userid", mstr_UserId);
            // The score is stored as "0", and the ask and answer counts are taken from the current
            // profile values.
            regUser.put("score", "0");
            regUser.put("asknum", mUser.getString("asknum"));
            regUser.put("answernum", mUser.getString("answernum"));
            mDB.insert("FansUser", null, regUser);
        }
        mb_isFans = !mb_isFans;
        btn_follow.setText(mb_isFans ? "取消关注" : "关注");
        doGet(strUrl, MSG_FANS_OK);
    }

    /**
     * Posts nSuccess with the trimmed body only for a 2xx reply. A non-2xx status or an
     * IOException sends no message.
     */
    private void doGet(final String strUrl, final int nSuccess) {
        new Thread() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
                try {
                    Response response = client.newCall(new Request.Builder().get().url(strUrl).build()).execute();
                    if (response.isSuccessful())
                        mh_ProcMessage.obtainMessage(nSuccess, response.body().string().trim()).sendToTarget();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate.
        mDB.close();
        super.onDestroy();
    }
}
