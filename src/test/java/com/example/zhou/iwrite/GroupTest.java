/*
 * Robolectric tests of chat groups against the seeded BackendServer store. They cover listing and
 * creating groups in TalkCenterActivity, applying and owner approval through GroupModifyActivity
 * and GroupPreUserActivity, posting and member removal in TalkGroupActivity, and disbanding.
 * openGroup opens group g1 for a user and waits until the level label shows the expected role.
 * userLevel reads the same membership from the store's groupusers table, so each test can check
 * both the screen and the server.
 */
package com.example.zhou.iwrite;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupTest extends BackendTestBase {

    private static GroupModifyActivity openGroup(String uid, String netName, String levelText) {
        loginAs(uid, netName);
        Bundle b = new Bundle();
        // The activity reads its group id and message-tip flag from a Bundle passed under the
        // "groupid" extra.
        b.putString(GroupAdapter.KEY_GRP_ID, "g1");
        b.putString(GroupAdapter.KEY_MSG_TIP, GroupAdapter.GROUP_MSGTIP_HIDE);
        GroupModifyActivity g = Robolectric.buildActivity(GroupModifyActivity.class,
                new Intent(context(), GroupModifyActivity.class).putExtra("groupid", b)).setup().get();
        // Waits with startsWith because the level label can carry more text after the role, for
        // example "申请发送成功".
        waitFor(() -> level(g).startsWith(levelText));
        return g;
    }

    private static String level(GroupModifyActivity g) {
        return ((TextView) g.findViewById(R.id.tv_userlevel)).getText().toString();
    }

    private static String userLevel(String uid) {
        for (Map<String, String> u : BackendServer.store().where("groupusers", "groupid", "g1"))
            if (uid.equals(u.get("userid")))
                return u.get("level");
        // Returns null when the user has no groupusers row in g1, as after removal.
        return null;
    }

    private static TalkGroupActivity enterChat(GroupModifyActivity g) {
        g.findViewById(R.id.btn_entergrp).performClick();
        TalkGroupActivity t = Robolectric.buildActivity(TalkGroupActivity.class, shadowOf(g).getNextStartedActivity()).setup().get();
        RecyclerView rv = t.findViewById(R.id.lv_talk_content);
        // Waits until at least one message has loaded, so row lookups in the tests find content.
        waitFor(() -> rv.getAdapter().getItemCount() > 0);
        return t;
    }

    @Test
    public void createsAGroupAndSeesItInTheCentre() {
        loginAs("ZWB1002", "小红");
        Intent it = new Intent(context(), TalkCenterActivity.class)
                .putExtra(context().getString(R.string.talk_cennter_type), context().getString(R.string.talk_type_all));
        TalkCenterActivity c = Robolectric.buildActivity(TalkCenterActivity.class, it).setup().get();
        ListView lv = c.findViewById(R.id.lv_grouplist);
        // With type "all", the centre first lists the one group from the seeded store.
        waitFor(() -> lv.getAdapter().getCount() == 1);
        c.findViewById(R.id.btn_creategrp).performClick();
        ShadowActivity.IntentForResult create = shadowOf(c).getNextStartedActivityForResult();
        CreateGrpActivity g = Robolectric.buildActivity(CreateGrpActivity.class, create.intent).setup().get();
        ((EditText) g.findViewById(R.id.et_grpname)).setText("阅读小组");
        ((EditText) g.findViewById(R.id.et_grpdesc)).setText("一起读好书");
        g.findViewById(R.id.btn_save).performClick();
        waitFor(g::isFinishing);
        // Returning the create screen's result code makes the centre reload. The new group appears
        // first with 热度：1.
        shadowOf(c).receiveResult(create.intent, shadowOf(g).getResultCode(), null);
        waitFor(() -> lv.getAdapter().getCount() == 2);
        View mine = lv.getAdapter().getView(0, null, lv);
        assertEquals("阅读小组", ((TextView) mine.findViewById(R.id.tv_groupname)).getText().toString());
        assertEquals("热度：1", ((TextView) mine.findViewById(R.id.tv_usernum)).getText().toString());
    }

    @Test
    public void anotherUserAppliesAndTheOwnerApprovesThem() {
        GroupModifyActivity g = openGroup("ZWB1002", "小红", "我不是成员");
        g.findViewById(R.id.btn_joingrp).performClick();
        waitFor(() -> level(g).startsWith("申请发送成功"));
        // An application is stored as level "1". Approval later raises it to "2".
        assertEquals("1", userLevel("ZWB1002"));

        GroupModifyActivity owner = openGroup("ZWB1001", "小明", "我是群主");
        // Two applications are pending: ZWB1002's and the seeded ZWB1004's.
        assertEquals("（2）", ((TextView) owner.findViewById(R.id.tv_preusernum)).getText().toString());
        owner.findViewById(R.id.btn_checkmember).performClick();
        GroupPreUserActivity pre = Robolectric.buildActivity(GroupPreUserActivity.class, shadowOf(owner).getNextStartedActivity()).setup().get();
        ListView lv = pre.findViewById(R.id.lv_top_list);
        // The list has a header, so the rows come from the wrapped adapter.
        ListAdapter users = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        waitFor(() -> users.getCount() == 2);
        // Row order is not assumed. The applicant is found by displayed name.
        for (int i = 0; i < users.getCount(); i++) {
            View row = users.getView(i, null, lv);
            if (((TextView) row.findViewById(R.id.tv_netname)).getText().toString().equals("小红"))
                row.findViewById(R.id.btn_accept).performClick();
        }
        waitFor(() -> "2".equals(userLevel("ZWB1002")));
        assertEquals("1", userLevel("ZWB1004"));

        // an applicant who withdrew: the server refuses, and the row can be decided again
        BackendServer.store().rows("groupusers").removeIf(u -> "ZWB1004".equals(u.get("userid")));
        // Picks the index of the row that is not 小红, which is the applicant just removed from the
        // store.
        int other = ((TextView) users.getView(0, null, lv).findViewById(R.id.tv_netname)).getText().toString().equals("小红") ? 1 : 0;
        users.getView(other, null, lv).findViewById(R.id.btn_accept).performClick();
        // Accept is disabled as soon as it is tapped. It becomes enabled again when the server's
        // refusal arrives.
        assertFalse(users.getView(other, null, lv).findViewById(R.id.btn_accept).isEnabled());
        waitFor(() -> users.getView(other, null, lv).findViewById(R.id.btn_accept).isEnabled());
    }

    @Test
    public void aMemberPostsInTheGroupChat() {
        TalkGroupActivity t = enterChat(openGroup("ZWB1003", "晓东", "我是组员"));
        ((EditText) t.findViewById(R.id.et_talk_input)).setText("我写完作文了");
        t.findViewById(R.id.btn_talk_send).performClick();
        RecyclerView rv = t.findViewById(R.id.lv_talk_content);
        waitFor(() -> TalkTest.row(rv, "我写完作文了") != null);
        // The message from the seeded store stays in the list next to the new one.
        assertNotNull(TalkTest.row(rv, "今天写了一篇日记"));
    }

    @Test
    public void theOwnerRemovesAMemberFromTheChat() {
        // Saves the owner locally before entering the chat.
        CacheInfoMgr.Instance().saveLocalUsertoDB(context(), "ZWB1001");
        TalkGroupActivity t = enterChat(openGroup("ZWB1001", "小明", "我是群主"));
        RecyclerView rv = t.findViewById(R.id.lv_talk_content);
        // The lock button on the member's message, once confirmed, removes ZWB1003 from g1.
        TalkTest.row(rv, "今天写了一篇日记").findViewById(R.id.btn_lock_talk).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> userLevel("ZWB1003") == null);
    }

    @Test
    public void theOwnerDisbandsTheGroup() {
        GroupModifyActivity owner = openGroup("ZWB1001", "小明", "我是群主");
        owner.findViewById(R.id.btn_erasegrp).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(owner::isFinishing);
        // Disbanding finishes with result code 0x21 and deletes the group row and all of its
        // groupusers rows.
        assertEquals(0x21, shadowOf(owner).getResultCode());
        assertNull(BackendServer.store().find("groups", "groupid", "g1"));
        assertTrue(BackendServer.store().where("groupusers", "groupid", "g1").isEmpty());
    }
}
