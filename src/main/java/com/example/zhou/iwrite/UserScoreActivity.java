/*
 * Shows the local score, star signs for the answer score and the remaining chat-privilege days,
 * and lets the user buy one of three privilege periods. A purchase deducts the price and stores
 * the period with today as its start. It also stores today plus the bought days as the
 * image-sending limit and redraws the info. A message background chosen in the grid is saved only
 * while the privilege is held.
 */
package com.example.zhou.iwrite;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.zhou.iwrite.ScoreShop.ScoreShopUtil;

import java.util.HashMap;

// 积分商城：用积分兑换聊天特权（消息背景、发图片）
public class UserScoreActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * BTN_PRIV and PRIV_DAYS are parallel arrays: the button at index i buys the period at index
     * i.
     */
    private static final int[] BTN_PRIV = {R.id.btn_priv5, R.id.btn_priv30, R.id.btn_priv60};
    private static final int[] PRIV_DAYS = {ScoreShopUtil.PRIV_DAYS_FIVE, ScoreShopUtil.PRIV_DAYS_THIRTY, ScoreShopUtil.PRIV_DAYS_SIXTY};

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userscore);
        findViewById(R.id.ibtn_back).setOnClickListener(this);
        for (int id : BTN_PRIV)
            findViewById(id).setOnClickListener(this);
        GridView gv_msgbg = findViewById(R.id.gv_msgbg);
        // Each grid cell binds the CHAT_TO_KEY value of a background map to its image view.
        gv_msgbg.setAdapter(new SimpleAdapter(this, ScoreShopUtil.createMsgBackGroundList(), R.layout.item_msgbg,
                new String[]{ScoreShopUtil.CHAT_TO_KEY}, new int[]{R.id.iv_msgbg}));
        gv_msgbg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (ScoreShopUtil.IshaveAuthority(UserScoreActivity.this)) {
                    // The tapped position is saved as the background index, in the order
                    // createMsgBackGroundList returns them.
                    ScoreShopUtil.saveMsgBackGroundInfo(UserScoreActivity.this, position);
                    Toast.makeText(UserScoreActivity.this, "消息背景设置成功！", Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(UserScoreActivity.this, "请先用积分兑换聊天特权！", Toast.LENGTH_SHORT).show();
            }
        });
        showScoreInfo();
    }

    private void showScoreInfo() {
        ((TextView) findViewById(R.id.tv_score)).setText("我的积分：" + ScoreShopUtil.getCurScore(this));
        ScoreShopUtil.refreshStarSignUI(this, (LinearLayout) findViewById(R.id.layout_stars), CacheInfoMgr.Instance().getAnswerScore());
        HashMap<String, Long> auth = ScoreShopUtil.getAuthority(this);
        // Remaining days = period minus days since the start. Example: a 30-day period started on
        // day 100 and viewed on day 112 shows 18.
        long left = auth.get(getString(R.string.auth_period)) - (CacheInfoMgr.getCurDateDay() - auth.get(getString(R.string.auth_new_day)));
        ((TextView) findViewById(R.id.tv_privinfo)).setText(ScoreShopUtil.IshaveAuthority(this) ? "聊天特权还有 " + left + " 天" : "还没有聊天特权");
    }

    private void buyPriv(int days) {
        int need = ScoreShopUtil.getPrivNeedScore(days);
        int score = ScoreShopUtil.getCurScore(this);
        // The price check comes before anything is written, so a short balance changes nothing.
        if (score < need) {
            new AlertDialog.Builder(this).setTitle("温馨提示")
                    .setMessage("积分不足，兑换需要 " + need + " 积分！")
                    .setNegativeButton("知道了", null).show();
            return;
        }
        long today = CacheInfoMgr.getCurDateDay();
        HashMap<String, Long> auth = new HashMap<>();
        // The map holds only the new period and today as its start day; remaining days from an
        // earlier purchase are not added here.
        auth.put(getString(R.string.auth_period), (long) days);
        auth.put(getString(R.string.auth_new_day), today);
        ScoreShopUtil.saveCurScore(this, score - need);
        ScoreShopUtil.saveAuthority(this, auth);
        // Image sending is limited by an absolute day number: today plus the bought days.
        ScoreShopUtil.saveSendImgAuthDays(this, today + days);
        // Redraws score and privilege text so the purchase shows at once.
        showScoreInfo();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ibtn_back) {
            finish();
            return;
        }
        // Each click matches at most one button id, so at most one purchase runs per click.
        for (int i = 0; i < BTN_PRIV.length; i++)
            if (v.getId() == BTN_PRIV[i])
                buyPriv(PRIV_DAYS[i]);
    }
}
