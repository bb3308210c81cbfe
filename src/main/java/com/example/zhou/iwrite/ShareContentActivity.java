/*
 * Loads one share from the ip_address base plus the file link passed in the write_subtype extra,
 * through TalkCenterActivity.httpCall, whose reply reaches mh_Handler as a String or null. The
 * handler fills in the title, author, likes and body, then shows the store button. Both the
 * button's label and its click key the favourites table by the loaded title.
 */
package com.example.zhou.iwrite;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;



// One writing-material share (ip_address + filelink), which can be kept as a favourite (StoreShare).
public class ShareContentActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView tv_title, tv_content;
    private Button btn_store;
    private String mstr_FileLink, mstr_Title;
    /**
     * Cleared in onDestroy, so a late reply does not update a closed screen.
     */
    private boolean mb_isActivityRun;

    private final Handler mh_Handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (!mb_isActivityRun)
                return;
            String strInfo = (String) msg.obj;
            // A reply without content= counts as a failure, since the body is cut from that
            // marker.
            if (strInfo == null || !strInfo.contains("content=")) {
                tv_content.setText("素材获取失败，请稍后再试...");
                return;
            }
            mstr_Title = CacheInfoMgr.getValueByKey(strInfo, "title");
            tv_title.setText(mstr_Title);
            tv_content.setText("作者：" + CacheInfoMgr.getValueByKey(strInfo, "netname") + "    赞：" + CacheInfoMgr.getValueByKey(strInfo, "zan")
                    + "\n\n" + strInfo.substring(strInfo.indexOf("content=") + 8).replace("<br>", "\n"));
            // The button becomes visible here, once mstr_Title holds the loaded title that
            // showStoreState and onClick use.
            btn_store.setVisibility(View.VISIBLE);
            showStoreState();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharecontent);
        mb_isActivityRun = true;
        tv_title = findViewById(R.id.tv_title);
        tv_content = findViewById(R.id.tv_content);
        btn_store = findViewById(R.id.btn_store);
        btn_store.setOnClickListener(this);
        mstr_FileLink = getIntent().getStringExtra(getResources().getString(R.string.write_subtype));
        final String strUrl = getResources().getString(R.string.ip_address) + mstr_FileLink;
        TalkCenterActivity.httpCall(strUrl, null, mh_Handler, 0);
    }

    private void showStoreState() {
        btn_store.setText(CacheInfoMgr.Instance().isStoreShareValidinDB(this, mstr_Title) ? "取消收藏" : "收藏");
    }

    @Override
    public void onClick(View view) {
        // Toggles the favourite: a stored title is removed, otherwise the title is added with this
        // file link. The label is then re-read from the database.
        if (CacheInfoMgr.Instance().isStoreShareValidinDB(this, mstr_Title))
            CacheInfoMgr.Instance().removeStoreSharefromDB(this, mstr_Title);
        else
            CacheInfoMgr.Instance().addStoreSharetoDB(this, mstr_Title, mstr_FileLink);
        showStoreState();
    }

    @Override
    protected void onDestroy() {
        mb_isActivityRun = false;
        super.onDestroy();
    }
}
