/*
 * Intro screen of the phone-binding flow: it reads the currently bound number from its launching
 * Intent under RealNameReActivity.REAL_NAME_KEY. The back button just closes it. The next button
 * opens RealNameReActivity, passes that same value on unchanged, and closes this screen.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class RealNameActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Stays null when the launching Intent has no such extra; it is forwarded exactly as received.
     */
    private String mstr_theServRealName;

    private ImageButton ibtn_back;
    private Button btn_next;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_realnametip);
        // Read before initUI so the value is already set when the next button can be clicked.
        mstr_theServRealName = getIntent().getStringExtra(RealNameReActivity.REAL_NAME_KEY);
        initUI();
        CacheInfoMgr.setWindowStatusBarColor(this,R.color.white);
    }

    private void initUI() {
        ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
        btn_next  = (Button) findViewById(R.id.btn_next);

        ibtn_back.setOnClickListener(this);
        btn_next.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ibtn_back) {
            finish();
        } else if (id == R.id.btn_next) {
            Intent it = new Intent(RealNameActivity.this,RealNameReActivity.class);
            it.putExtra(RealNameReActivity.REAL_NAME_KEY, mstr_theServRealName);
            RealNameActivity.this.startActivity(it);
            // Finishing after the launch removes this screen from the back stack, so pressing back
            // on the verification screen does not return here.
            RealNameActivity.this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
