/*
 * Reuses ContributeActivity to edit and resubmit an existing essay.
 */
package com.example.zhou.iwrite;

import android.os.Bundle;

import androidx.annotation.Nullable;

import okhttp3.Request;

// One's draft (LINK = its page, TITLE), opened for editing and submitted again.
public class ModifyContributeActivity extends ContributeActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // super.onCreate must run first so edt_title and edt_content exist. The id taken from LINK
        // is then sent with the form, and the MSG_LOAD_OK reply fills the body.
        super.onCreate(savedInstanceState);
        String strLink = getIntent().getStringExtra("LINK");
        mstr_PushId = CacheInfoMgr.getURLValueByKey(strLink, "id");
        edt_title.setText(getIntent().getStringExtra("TITLE"));
        doRequest(new Request.Builder().get().url(strLink).build(), MSG_LOAD_OK);
    }
}
