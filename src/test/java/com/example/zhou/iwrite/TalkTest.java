/*
 * Drives the group chat screens against the backend: reading and switching channels, sending text
 * and images, deleting, muting and unmuting users, and opening shared articles. openHall logs a
 * user in, records them in the local cache database and opens the hall for group type HALL. row()
 * finds a message by rebinding adapter positions. DnLockStateService is started by hand through
 * pollLocks wherever a test needs the mute state refreshed.
 */
package com.example.zhou.iwrite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TalkTest extends BackendTestBase {
    /**
     * Group type id of the hall that every test opens; seeded messages, locks and the lock service
     * all use it.
     */
    private static final String HALL = "1001";

    private static TalkMainActivity openHall(String uid, String netName) {
        loginAs(uid, netName);
        CacheInfoMgr.Instance().saveLocalUsertoDB(context(), uid);
        Intent it = new Intent(context(), TalkMainActivity.class).putExtra(context().getString(R.string.group_typeid_key), HALL);
        TalkMainActivity a = Robolectric.buildActivity(TalkMainActivity.class, it).setup().get();
        // Returns only after the first messages are bound, so callers can look rows up at once.
        waitFor(() -> list(a).getAdapter().getItemCount() > 0);
        return a;
    }

    private static RecyclerView list(Activity a) {
        // TalkMainActivity keeps its message list under a different view ID than the other chat
        // screen.
        return a.findViewById(a instanceof TalkMainActivity ? R.id.lv_talkmain_content : R.id.lv_talk_content);
    }

    /** The chat row showing this text (bound afresh), or null. */
    @SuppressWarnings("unchecked")
    static View row(RecyclerView rv, String text) {
        // Creates and binds a new holder for each position instead of reading child views, so a
        // row is found even if it was never laid out. It checks both the received and the sent
        // bubble and returns the first match in adapter order.
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = rv.getAdapter();
        for (int i = 0; i < a.getItemCount(); i++) {
            RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            for (int id : new int[]{R.id.tv_msg_recv, R.id.tv_msg_send})
                if (text.equals(((TextView) h.itemView.findViewById(id)).getText().toString()))
                    return h.itemView;
        }
        return null;
    }

    private static void send(Activity a, String text) {
        ((EditText) a.findViewById(R.id.et_talkmain_input)).setText(text);
        a.findViewById(R.id.btn_talkmain_send).performClick();
    }

    private static ServiceController<DnLockStateService> pollLocks() {
        // Creates the lock service for the hall and runs one start command with start id 1;
        // calling startCommand again makes it check once more.
        return Robolectric.buildService(DnLockStateService.class, new Intent().putExtra("GROUP_TYPEID", HALL)).create().startCommand(0, 1);
    }

    @Test
    public void readsAChannelAndSwitchesChannels() {
        TalkMainActivity a = openHall("ZWB1001", "小明");
        assertNotNull(row(list(a), "大家好，今天写作文了吗？"));
        assertNull(row(list(a), "一马当先"));
        // The btn_talk_dragon channel replaces the list with that channel's single message.
        a.findViewById(R.id.btn_talk_dragon).performClick();
        waitFor(() -> row(list(a), "一马当先") != null);
        assertEquals(1, list(a).getAdapter().getItemCount());
    }

    @Test
    public void sendsATextButNotAnEmptyOne() {
        TalkMainActivity a = openHall("ZWB1001", "小明");
        int before = BackendServer.store().rows("talkmsg").size();
        // A message of spaces only is not sent, so after both sends the store holds exactly one
        // more talkmsg row.
        send(a, "   ");
        send(a, "我今天写了一篇日记");
        waitFor(() -> row(list(a), "我今天写了一篇日记") != null);
        assertEquals(before + 1, BackendServer.store().rows("talkmsg").size());
    }

    @Test
    public void sendsAnImage() {
        TalkMainActivity a = openHall("ZWB1001", "小明");
        // Sending an image is a chain of results. The hall starts PushPhotoActivity for a result,
        // and that activity starts a picker for a result. The test feeds the picker a content URI
        // backed by an 8 by 8 PNG registered with the shadow content resolver, uploads it, then
        // hands RESULT_OK back to the hall.
        a.findViewById(R.id.ibtn_sendimg).performClick();
        ShadowActivity.IntentForResult push = shadowOf(a).getNextStartedActivityForResult();
        PushPhotoActivity p = Robolectric.buildActivity(PushPhotoActivity.class, push.intent).setup().get();
        p.findViewById(R.id.btn_selimg).performClick();
        Uri uri = Uri.parse("content://media/external/images/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(context().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        p.findViewById(R.id.btn_upload).performClick();
        waitFor(p::isFinishing);
        shadowOf(a).receiveResult(push.intent, Activity.RESULT_OK, null);
        List<Map<String, String>> msgs = BackendServer.store().rows("talkmsg");
        Map<String, String> img = msgs.get(msgs.size() - 1);
        // The newest message has type image, and its msg is the key of the uploaded file in the
        // store; the row bound to it shows the sent-image view.
        assertEquals("image", img.get("cnttype"));
        assertTrue(BackendServer.store().files.containsKey(img.get("msg")));
        waitFor(() -> row(list(a), img.get("msg")) != null);
        assertEquals(View.VISIBLE, row(list(a), img.get("msg")).findViewById(R.id.iv_msg_send).getVisibility());
    }

    @Test
    public void deletesOwnMessage() {
        // Seeds a hall message with id 9 sent by the user who then opens the hall.
        BackendServer.store().add("talkmsg", "messageid", "9", "groupid", HALL, "talktype", "天南海北", "senduid", "ZWB1001",
                "sendnetname", "小明", "msg", "发错了", "cnttype", "text");
        TalkMainActivity a = openHall("ZWB1001", "小明");
        row(list(a), "发错了").findViewById(R.id.btn_del_msg).performClick();
        // Confirming deletes the row from the store. The list still binds that message but hides
        // its right_msg_pop container.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> BackendServer.store().find("talkmsg", "messageid", "9") == null);
        assertEquals(View.GONE, row(list(a), "发错了").findViewById(R.id.right_msg_pop).getVisibility());
    }

    @Test
    public void aManagerMutesAUserWhoBuysTheUnlockWithPoints() {
        TalkMainActivity mgr = openHall("ZWB1003", "晓东");
        // The manager locks the greeting's sender from its row, after which the locks table holds
        // that user's ID.
        row(list(mgr), "大家好，今天写作文了吗？").findViewById(R.id.btn_lock_talk).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> BackendServer.store().find("locks", "username", "ZWB1002") != null);

        // With 150 points the muted user buys the unlock and 50 remain afterwards, so the unlock
        // costs 100.
        prefs().edit().putInt(context().getString(R.string.user_score_key), 150).commit();
        TalkMainActivity a = openHall("ZWB1002", "小红");
        // The lock service has to run before the hall shows the unlock button and the lock info
        // naming the user.
        ServiceController<DnLockStateService> locks = pollLocks();
        View unlock = a.findViewById(R.id.btn_new_msg);
        waitFor(() -> unlock.getVisibility() == View.VISIBLE);
        assertTrue(((TextView) a.findViewById(R.id.tv_lock_info)).getText().toString().contains("小红"));
        // While muted, sending opens a refusal dialog instead of posting.
        send(a, "为什么不能说话");
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(refused).getMessage().toString().contains("禁言"));

        unlock.performClick();
        waitFor(() -> BackendServer.store().rows("locks").isEmpty());
        assertEquals(50, prefs().getInt(context().getString(R.string.user_score_key), 0));
        send(a, "我又能说话了");
        waitFor(() -> row(list(a), "我又能说话了") != null);
        // Destroys the service started by pollLocks so its work ends with this test.
        locks.destroy();
    }

    @Test
    public void aManagerUnmutesAUserOnTheManagersPage() {
        // Seeds the lock directly, with dead 0, instead of going through the manager's row action.
        BackendServer.store().add("locks", "groupid", HALL, "username", "ZWB1002", "dead", "0");
        TalkMainActivity a = openHall("ZWB1002", "小红");
        ServiceController<DnLockStateService> locks = pollLocks();
        waitFor(() -> a.findViewById(R.id.btn_new_msg).getVisibility() == View.VISIBLE);

        loginAs("ZWB1003", "晓东");
        Intent it = new Intent(context(), TalkMgrActivity.class).putExtra(context().getString(R.string.group_typeid_key), HALL);
        // The manager page lists the one locked user; clicking that item removes the lock.
        ListView lv = Robolectric.buildActivity(TalkMgrActivity.class, it).setup().get().findViewById(R.id.lv_lockuser);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        shadowOf(lv).performItemClick(0);
        waitFor(() -> BackendServer.store().rows("locks").isEmpty());

        loginAs("ZWB1002", "小红");
        // A second start command, with start id 2, makes the service check again and find the lock
        // gone, which hides the unlock button.
        locks.startCommand(0, 2);
        waitFor(() -> a.findViewById(R.id.btn_new_msg).getVisibility() == View.GONE);
        send(a, "谢谢管理员");
        waitFor(() -> row(list(a), "谢谢管理员") != null);
        locks.destroy();
    }

    @Test
    public void opensAnArticleSharedToTheHall() throws Exception {
        // Posts a share message straight to the backend over HTTP. Its msg is split on |#|: the
        // text before the first separator is what the row shows. The TITLE= and LINK= parts become
        // the write_name and write_subtype extras of the ContentActivity that a click on the row
        // starts.
        new OkHttpClient().newCall(new Request.Builder().url(context().getString(R.string.save_sharemsg_main1_asp))
                .post(new FormBody.Builder().add("senduid", "ZWB1004").add("senduserimg", "").add("talktype", "天南海北")
                        .add("msg", "好文分享【点击打开】|#|TITLE=我的妈妈|#|LINK=zw3a|#|").add("talkdate", "")
                        .add("groupid", HALL).add("netname", "阿雅").build()).build()).execute().close();
        TalkMainActivity a = openHall("ZWB1001", "小明");
        row(list(a), "好文分享【点击打开】").findViewById(R.id.tv_msg_recv).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("我的妈妈", open.getStringExtra(context().getString(R.string.write_name)));
        assertEquals("zw3a", open.getStringExtra(context().getString(R.string.write_subtype)));
    }
}
