/*
 * Creates a club, or edits one when GRPID is given, by posting the name and description through
 * TalkCenterActivity.httpCall and reading the reply in mHandler. Result 0x11 tells the caller that
 * something changed, either after a successful save or after a new club image from
 * PushPhotoActivity. The image can be tapped only when editing, because the upload needs the club
 * id.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import okhttp3.FormBody;

// 创建小组；带 GRPID 等参数打开时修改小组（成功返回 0x11）
public class CreateGrpActivity extends AppCompatActivity implements View.OnClickListener {
    private static final int MSG_SAVE = 0x41;
    private EditText et_grpname, et_grpdesc;
    private String mstr_grpid;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Re-enabled for every reply, undoing the disable in onClick.
            findViewById(R.id.btn_save).setEnabled(true);
            // Only the exact body "success" counts. Any other text is shown to the user as the
            // server's reason, and a null obj is shown as a network failure.
            if (msg.obj != null && msg.obj.equals("success")) {
                setResult(0x11);
                finish();
            } else
                Toast.makeText(CreateGrpActivity.this, msg.obj == null ? "网络问题，保存失败！" : (String) msg.obj, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creategrp);
        Intent it = getIntent();
        mstr_grpid = it.getStringExtra("GRPID");
        et_grpname = findViewById(R.id.et_grpname);
        et_grpdesc = findViewById(R.id.et_grpdesc);
        // TITLE, GRPNAME and GRPDESC prefill the screen when editing. A missing GRPNAME or GRPDESC
        // leaves its field empty.
        if (it.getStringExtra("TITLE") != null)
            ((TextView) findViewById(R.id.tv_title)).setText(it.getStringExtra("TITLE"));
        et_grpname.setText(it.getStringExtra("GRPNAME"));
        et_grpdesc.setText(it.getStringExtra("GRPDESC"));
        ImageView iv_groupimg = findViewById(R.id.iv_groupimg);
        Glide.with(this).load(CacheInfoMgr.getUserImgWholeURL(getResources(), it.getStringExtra("IMGURL"))).asBitmap()
                .placeholder(R.drawable.dd_zaker_user_pre_2x).error(R.drawable.dd_zaker_user_pre_2x).into(iv_groupimg);
        // Only an existing club can change its image, since its id is passed to PushPhotoActivity
        // as RecvImg and sent there as groupid.
        if (mstr_grpid != null)
            iv_groupimg.setOnClickListener(this);
        findViewById(R.id.ibtn_back).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ibtn_back) {
            finish();
        } else if (id == R.id.iv_groupimg) {
            Intent it = new Intent(this, PushPhotoActivity.class);
            it.putExtra("SendUid", CacheInfoMgr.getLocalUserId(this));
            it.putExtra("RecvImg", mstr_grpid);
            it.putExtra("UpImgAsp", getString(R.string.upload_mainbigphoto_address));
            it.putExtra("SaveImgAsp", getString(R.string.save_grpphoto_asp));
            // PushPhotoActivity returns RESULT_OK once the uploaded image path has been saved.
            startActivityForResult(it, 0x12);
        } else {
            String name = et_grpname.getText().toString().trim();
            if (name.length() <= 0) {
                Toast.makeText(this, "请填写小组名称！", Toast.LENGTH_SHORT).show();
                return;
            }
            v.setEnabled(false);
            // An empty groupid is sent for a new club.
            FormBody body = new FormBody.Builder().add("groupid", mstr_grpid == null ? "" : mstr_grpid)
                    .add("username", CacheInfoMgr.getLocalUserId(this)).add("groupname", name)
                    .add("groupdesc", et_grpdesc.getText().toString().trim()).build();
            TalkCenterActivity.httpCall(getString(R.string.save_group_asp), body, mHandler, MSG_SAVE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0x12 && resultCode == RESULT_OK) {
            // The result is set at once, so the caller refreshes even if the user leaves without
            // saving the form.
            setResult(0x11);
            Toast.makeText(this, "小组头像已更新", Toast.LENGTH_SHORT).show();
        }
    }
}
