/*
 * Shows a group chat and keeps it current by polling. load_Content asks for messages after
 * mi_MaxMsgID, showMsgList appends them, and each MSG_LOAD reply schedules the next poll 4.5
 * seconds later. Sending posts the text, and a "success" reply triggers an immediate load.
 * mb_isLoading and mb_needReload keep a single load in flight and repeat once any load requested
 * meanwhile. Levels "4" and "3" give manager rights, which enable a per-message link for removing
 * the sender.
 */
package com.example.zhou.iwrite;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

// 小组（或社团）群聊：按 GRPID 加载和轮询消息（同 TalkMainActivity），群主/管理员（USERLEVEL 4/3）可把成员移出小组
public class TalkGroupActivity extends AppCompatActivity implements View.OnClickListener {
    private static final int MSG_LOAD = 0x71;
    private static final int MSG_SEND = 0x72;
    private final ArrayList<HashMap<String, String>> msgListData = new ArrayList<>();
    private TalkGroupAdapter talkAdapter;
    private RecyclerView lv_talk_content;
    private EditText et_talk_input;
    private String mstr_GroupId, mstr_LocalUid;
    private boolean mb_isMgr, mb_isLoading, mb_needReload;
    private int mi_MaxMsgID;
    /**
     * Kept as a single instance so removeCallbacks can cancel the pending poll.
     */
    private final Runnable pollRunnable = this::load_Content;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // mb_isLoading is cleared first so that load_Content can run again. A failed fetch
            // (null obj) still schedules the next poll, so polling keeps going after network
            // errors.
            if (msg.what == MSG_LOAD) {
                mb_isLoading = false;
                if (msg.obj != null)
                    showMsgList((String) msg.obj);
                // If a load was requested while this one was in flight, for example just after a
                // send, it runs now instead of waiting. Otherwise the next poll comes after
                // 1000*4+500 = 4500 ms.
                if (mb_needReload)
                    load_Content();
                else
                    postDelayed(pollRunnable, 1000 * 4 + 500L);
            } else if (msg.obj != null && msg.obj.equals("success")) {
                load_Content();
            } else {
                Toast.makeText(TalkGroupActivity.this, "聊天内容发送失败！", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talkgroup);
        mstr_GroupId = getIntent().getStringExtra(TalkGroupAdapter.GRPID_KEY);
        String level = getIntent().getStringExtra(TalkGroupAdapter.USERLEVEL_KEY);
        // Only the level strings "4" and "3" count as manager; a missing extra gives false.
        mb_isMgr = "4".equals(level) || "3".equals(level);
        mstr_LocalUid = CacheInfoMgr.getLocalUserId(this);
        et_talk_input = findViewById(R.id.et_talk_input);
        findViewById(R.id.btn_talk_send).setOnClickListener(this);
        findViewById(R.id.ibtn_back).setOnClickListener(this);
        lv_talk_content = findViewById(R.id.lv_talk_content);
        lv_talk_content.setLayoutManager(new LinearLayoutManager(this));
        talkAdapter = new TalkGroupAdapter(this, msgListData);
        talkAdapter.setBigGroupMgr(mb_isMgr);
        lv_talk_content.setAdapter(talkAdapter);
        load_Content();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending poll and any queued replies so no further load is scheduled from them.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void load_Content() {
        // Cancels the timed poll first, so an early load after a send does not leave a second poll
        // queued.
        mHandler.removeCallbacks(pollRunnable);
        // Records that a reload was wanted while busy, for the MSG_LOAD branch to act on. When not
        // busy, this resets the flag to false.
        mb_needReload = mb_isLoading;
        // isFinishing stops the polling cycle once finish() has been called.
        if (mb_isLoading || isFinishing())
            return;
        mb_isLoading = true;
        // mi_MaxMsgID starts at 0 and is raised from each reply, so later polls send the highest
        // id seen so far.
        TalkCenterActivity.httpCall(getString(R.string.get_grpmsg_asp) + "?groupid=" + mstr_GroupId + "&userid1=" + mstr_LocalUid
                + "&newid=" + mi_MaxMsgID, null, mHandler, MSG_LOAD);
    }

    private void showMsgList(String result) {
        // The id is read from the whole reply, not from a record. A non-numeric value keeps the
        // previous id.
        String maxId = CacheInfoMgr.getValueByKey(result, "maxmsgid");
        if (CacheInfoMgr.isNumeric(maxId))
            mi_MaxMsgID = Integer.parseInt(maxId);
        // Every record in this batch is inserted at this same index, so each one lands before the
        // earlier ones. Records r1, r2, r3 end up as r3, r2, r1 after the existing messages.
        int nCurMaxCount = msgListData.size();
        String cntEnd = getString(R.string.share_cntend);
        for (HashMap<String, String> rec : TalkCenterActivity.parseRecords(result, "senduid", "senduserimg", "messageid", "cnttype", "sendnetname", "msg", "talkdate")) {
            HashMap<String, String> map = new HashMap<>();
            String uid = rec.get("senduid"), msg = rec.get("msg"), type = rec.get("cnttype");
            boolean isLink = type.equals(TalkGroupAdapter.CNT_TYPE_LINK);
            map.put(TalkGroupAdapter.KEY_RECV_NETNAME, rec.get("sendnetname"));
            // Messages whose sender is the local user are shown as sent, and all others as
            // received.
            map.put(TalkGroupAdapter.KEY_MSG_TYPE, uid.equals(mstr_LocalUid) ? TalkGroupAdapter.MSG_TYPE_SEND : TalkGroupAdapter.MSG_TYPE_REVC);
            map.put(TalkGroupAdapter.KEY_IMG_URL, rec.get("senduserimg"));
            map.put(TalkGroupAdapter.KEY_MSG_UID, uid);
            map.put(TalkGroupAdapter.KEY_MSG_ID, rec.get("messageid"));
            map.put(TalkGroupAdapter.KEY_DEL_LINK, getString(R.string.del_grpmsg_asp));
            map.put(TalkGroupAdapter.KEY_CNT_TYPE, type);
            // Every row carries a removal link, but the adapter is told it may be used only when
            // the viewer is a manager.
            map.put(TalkGroupAdapter.KEY_CAN_LOCK_TALK, mb_isMgr ? TalkGroupAdapter.CAN_LOCK_TALK : TalkGroupAdapter.CAN_NOT_LOCK_TALK);
            map.put(TalkGroupAdapter.KEY_LOCK_LINK, getString(R.string.save_rejectuser_asp) + "?groupid=" + mstr_GroupId + "&username=" + uid);
            // For link messages, the title and link are taken out with getValueByKeySplit on the
            // share_cntend marker. Plain messages get empty values.
            map.put(TalkGroupAdapter.KEY_WRITE_TITLE, isLink ? CacheInfoMgr.getValueByKeySplit(msg, "TITLE", cntEnd) : "");
            map.put(TalkGroupAdapter.KEY_WRITE_LINK, isLink ? CacheInfoMgr.getValueByKeySplit(msg, "LINK", cntEnd) : "");
            // A link message shows only the text before the first marker. Any other message shows
            // its full text.
            map.put(TalkGroupAdapter.KEY_MSG_CNT, isLink && msg.contains(cntEnd) ? msg.substring(0, msg.indexOf(cntEnd)) : msg);
            map.put(TalkGroupAdapter.KEY_MSG_TIME, rec.get("talkdate"));
            map.put(TalkGroupAdapter.KEY_POP_INFOTYPE, TalkGroupAdapter.TYPE_POP_UINFO);
            map.put(TalkGroupAdapter.KEY_CAN_DEL_MSG, TalkGroupAdapter.CAN_DEL_MSG);
            msgListData.add(nCurMaxCount, map);
        }
        // Refreshes and scrolls to the newest row only when this batch added rows, so empty polls
        // leave the view where it is.
        if (msgListData.size() > nCurMaxCount) {
            talkAdapter.notifyDataSetChanged();
            lv_talk_content.scrollToPosition(msgListData.size() - 1);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ibtn_back) {
            finish();
            return;
        }
        String strMsg = et_talk_input.getText().toString().trim();
        if (strMsg.length() <= 0)
            return;
        // Rejected text stays in the input box and nothing is sent.
        if (!CacheInfoMgr.isTalkMsgValid(strMsg)) {
            Toast.makeText(this, "不可发敏感或者骂人的信息！", Toast.LENGTH_SHORT).show();
            return;
        }
        // The input is cleared before the request. If the send fails, only a toast remains and the
        // text is gone.
        et_talk_input.setText("");
        FormBody body = new FormBody.Builder().add("senduid", mstr_LocalUid)
                .add("senduserimg", CacheInfoMgr.Instance().getUserServImgPath(this))
                .add("msg", CacheInfoMgr.tryFormatMsg(strMsg.substring(0, Math.min(strMsg.length(), 1000)), this))
                .add("groupid", mstr_GroupId).add("netname", CacheInfoMgr.getLocalUserNetName(this)).build();
        // The reply comes back as MSG_SEND. On success the handler calls load_Content, which
        // defers the load through mb_needReload if a poll is already in flight.
        TalkCenterActivity.httpCall(getString(R.string.save_grpmsg_asp), body, mHandler, MSG_SEND);
    }
}
