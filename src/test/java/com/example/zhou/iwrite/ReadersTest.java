/*
 * Exercises the reading and writing screens end to end against the backend store. Reading covers
 * essay and library pages with their comments, likes, favourites, author profiles and follows.
 * Writing covers submitting, saving drafts, editing and sharing texts. Each test logs in as a
 * seeded user when needed, starts one activity through start() with the extras it reads, and waits
 * for content to load. It then acts through clicks and text fields and checks both the views and
 * the rows written to the store.
 */
package com.example.zhou.iwrite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReadersTest extends BackendTestBase {

    private static Store store() {
        return BackendServer.store();
    }

    /**
     * Reads the displayed text of a TextView by its ID; used both inside waits and in assertions.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * setClass points the given intent at the activity class, so callers supply only the extras;
     * setup() runs create, start and resume.
     */
    private static <T extends Activity> T start(Class<T> cls, Intent in) {
        return Robolectric.buildActivity(cls, in.setClass(context(), cls)).setup().get();
    }

    /**
     * Builds the link from the contribute page resource plus ?id=, which is the form
     * WebContributeAcitvity reads from its LINK extra.
     */
    private static WebContributeAcitvity openEssay(String id, String title) {
        String link = context().getString(R.string.get_contribute_write_asp) + "?id=" + id;
        return start(WebContributeAcitvity.class, new Intent().putExtra("LINK", link).putExtra("TITLE", title));
    }

    /**
     * Seeds an author who has a users row, plus essay 590 by that author with 4 likes, no
     * favourites and draft 0. Its content separates lines with <br>.
     */
    private static void addRegisteredAuthorEssay() {
        store().add("users", "userid", "ZWB2001", "netname", "小雨", "grade", "5", "fansnum", "0", "connum", "0");
        store().add("essays", "id", "590", "title", "雨后", "userid", "ZWB2001", "netname", "小雨", "content", "雨停了。<br>天边有彩虹。", "zan", "4", "store", "0", "draft", "0");
    }

    @Test
    public void readAnEssayWithItsComments() {
        loginAs("ZWB1004", "阿雅");
        WebContributeAcitvity a = openEssay("501", "我的外婆");
        // The like count of 12 on btn_zan marks the end of loading; the body and comment rows are
        // then asserted without further waits.
        waitFor(() -> text(a, R.id.btn_zan).equals("12"));
        assertTrue(text(a, R.id.tv_htmlview).contains("我爱我的外婆"));
        // The shown body must not contain the username= marker.
        assertFalse(text(a, R.id.tv_htmlview).contains("username="));
        LinearLayout rows = a.findViewById(R.id.discuss_web_container);
        assertEquals(2, rows.getChildCount());
        // Each comment row reads (name) - text.
        assertEquals("（晓东）- 外婆辛苦了", ((TextView) rows.getChildAt(0)).getText().toString());
    }

    @Test
    public void readALibraryPageAndCommentOnIt() {
        loginAs("ZWB1001", "小明");
        // ContentActivity takes the page name and subtype under the write_name and write_subtype
        // resource keys. The comment title becoming visible marks the end of loading.
        ContentActivity a = start(ContentActivity.class, new Intent().putExtra(context().getString(R.string.write_name), "我的小花猫")
                .putExtra(context().getString(R.string.write_subtype), "zw3a"));
        waitFor(() -> a.findViewById(R.id.tv_comment_title).getVisibility() == View.VISIBLE);
        assertTrue(text(a, R.id.tv_htmlview).contains("圆溜溜"));
        ((EditText) a.findViewById(R.id.edt_discuss_content)).setText("好可爱的猫");
        a.findViewById(R.id.btn_discuss_push).performClick();
        LinearLayout rows = a.findViewById(R.id.discuss_web_container);
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("（小明）- 好可爱的猫", ((TextView) rows.getChildAt(0)).getText().toString());
        // The comment is stored under the page name as its pushid, together with the logged-in
        // user's ID.
        assertEquals("好可爱的猫", store().find("comments", "pushid", "我的小花猫").get("comment"));
        assertEquals("ZWB1001", store().find("comments", "pushid", "我的小花猫").get("userid"));
    }

    @Test
    public void postACommentAndSeeItListed() {
        loginAs("ZWB1004", "阿雅");
        WebContributeAcitvity a = openEssay("502", "校园里的银杏树");
        LinearLayout rows = a.findViewById(R.id.discuss_web_container);
        waitFor(() -> rows.getChildCount() == 1);
        // Pushing with an empty box stores nothing: the button stays enabled and the store still
        // holds only the one existing comment.
        a.findViewById(R.id.btn_discuss_push).performClick();
        assertTrue(a.findViewById(R.id.btn_discuss_push).isEnabled());
        assertEquals(1, store().where("comments", "pushid", "校园里的银杏树").size());

        ((EditText) a.findViewById(R.id.edt_discuss_content)).setText("写得真美");
        a.findViewById(R.id.btn_discuss_push).performClick();
        waitFor(() -> rows.getChildCount() == 2);
        // The new comment appears as row 0, above the older one. The store appends it as the
        // second row for that pushid, and the essay's cmtnum becomes 2.
        assertEquals("（阿雅）- 写得真美", ((TextView) rows.getChildAt(0)).getText().toString());
        Map<String, String> saved = store().where("comments", "pushid", "校园里的银杏树").get(1);
        assertEquals("ZWB1004", saved.get("userid"));
        assertEquals("2", store().find("essays", "id", "502").get("cmtnum"));

        // CommentActivity finds the same comments by the title in FILE, with an author ID in DIR,
        // and lists them newest first as well.
        CommentActivity c = start(CommentActivity.class, new Intent().putExtra("FILE", "校园里的银杏树").putExtra("DIR", "ZWB1002"));
        LinearLayout list = c.findViewById(R.id.discuss_web_container);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("（阿雅）- 写得真美", ((TextView) list.getChildAt(0)).getText().toString());
    }

    @Test
    public void likeAndFavouriteAnEssay() {
        loginAs("ZWB1004", "阿雅");
        addRegisteredAuthorEssay();
        WebContributeAcitvity a = openEssay("590", "雨后");
        waitFor(() -> text(a, R.id.btn_zan).equals("4"));
        a.findViewById(R.id.btn_zan).performClick();
        // The count goes from 4 to 5 on screen at once and the like is recorded in the local
        // database. The backend zan field changes later, hence the wait.
        assertEquals("5", text(a, R.id.btn_zan));
        assertTrue(CacheInfoMgr.Instance().isGoodArticalValidinDB(a, "雨后"));
        waitFor(() -> store().find("essays", "id", "590").get("zan").equals("5"));

        // Favouriting changes the button label and raises the essay's store count from 0 to 1.
        a.findViewById(R.id.btn_store).performClick();
        assertEquals("已收藏", text(a, R.id.btn_store));
        waitFor(() -> store().find("essays", "id", "590").get("store").equals("1"));
    }

    @Test
    public void openTheAuthorsProfileAndFollow() {
        loginAs("ZWB1004", "阿雅");
        addRegisteredAuthorEssay();
        WebContributeAcitvity a = openEssay("590", "雨后");
        waitFor(() -> text(a, R.id.tv_htmlview).contains("彩虹"));
        a.findViewById(R.id.btn_author).performClick();
        // The author button starts the profile with a bundle under the extra userid carrying the
        // author's ID.
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals("ZWB2001", in.getBundleExtra("userid").getString("userid"));

        TopUserInfoActivity p = start(TopUserInfoActivity.class, in);
        waitFor(() -> text(p, R.id.tv_netname).equals("小雨"));
        // Following adds one fans row with this user as fanid, shows one fan and flips the button
        // label. The second click removes the row and the count returns to 0.
        p.findViewById(R.id.btn_follow).performClick();
        waitFor(() -> text(p, R.id.tv_userinfo).contains("粉丝：1"));
        assertEquals(1, store().where("fans", "fanid", "ZWB1004").size());
        assertEquals("取消关注", text(p, R.id.btn_follow));

        p.findViewById(R.id.btn_follow).performClick();
        waitFor(() -> text(p, R.id.tv_userinfo).contains("粉丝：0"));
        assertTrue(store().where("fans", "fanid", "ZWB1004").isEmpty());
    }

    @Test
    public void profileFromARankingRow() {
        loginAs("ZWB1001", "小明");
        Bundle b = new Bundle();
        b.putString("userid", "ZWB1002");
        b.putString("username", "小红");
        b.putString("fansnum", "0");
        // The bundle says fansnum 0, yet the loaded screen shows one fan, so the shown counts come
        // from backend data rather than from the bundle. The signature text serves as the load
        // signal.
        TopUserInfoActivity p = start(TopUserInfoActivity.class, new Intent().putExtra("userid", b));
        waitFor(() -> text(p, R.id.tv_sign).equals("每天一篇"));
        assertTrue(text(p, R.id.tv_userinfo).contains("粉丝：1"));
    }

    @Test
    public void submitAnEssayAndFindItAmongTheUsersContributions() {
        loginAs("ZWB1003", "晓东");
        ContributeActivity c = start(ContributeActivity.class, new Intent());
        // With both fields empty, the push only shows the toast and the activity stays open.
        c.findViewById(R.id.btn_push).performClick();
        assertEquals("标题和正文都不能为空！", ShadowToast.getTextOfLatestToast());
        ((EditText) c.findViewById(R.id.edt_title)).setText("第一场雪");
        ((EditText) c.findViewById(R.id.edt_content)).setText("下雪了。\n我们堆了雪人。");
        c.findViewById(R.id.btn_push).performClick();
        // The activity finishes after a successful push. The user's newest essay is the last of
        // their rows, and it is stored with draft 0.
        waitFor(c::isFinishing);
        List<Map<String, String>> mine = store().where("essays", "userid", "ZWB1003");
        Map<String, String> e = mine.get(mine.size() - 1);
        assertEquals("第一场雪", e.get("title"));
        assertEquals("0", e.get("draft"));

        // Reopening by the stored id checks that the submitted text can be read back.
        WebContributeAcitvity a = openEssay(e.get("id"), "第一场雪");
        waitFor(() -> text(a, R.id.tv_htmlview).contains("我们堆了雪人"));
    }

    @Test
    public void submitToAClubAndSaveADraft() {
        loginAs("ZWB1003", "晓东");
        // The STID extra is stored as the essay's stid. Using btn_save instead of btn_push stores
        // draft 1.
        ContributeActivity c = start(ContributeActivity.class, new Intent().putExtra("STID", "7"));
        ((EditText) c.findViewById(R.id.edt_title)).setText("社团日记");
        ((EditText) c.findViewById(R.id.edt_content)).setText("今天社团活动。");
        c.findViewById(R.id.btn_save).performClick();
        waitFor(c::isFinishing);
        Map<String, String> e = store().find("essays", "title", "社团日记");
        assertEquals("7", e.get("stid"));
        assertEquals("1", e.get("draft"));
    }

    @Test
    public void editADraftAndResubmit() {
        loginAs("ZWB1002", "小红");
        String link = context().getString(R.string.ip_address) + "get_contribute_write_asp?id=505";
        ModifyContributeActivity m = start(ModifyContributeActivity.class, new Intent().putExtra("LINK", link).putExtra("TITLE", "春游"));
        EditText content = m.findViewById(R.id.edt_content);
        // The editor is filled from stored essay 505. Pushing after the edit sets draft to 0 and
        // stores each newline as <br>, so the two typed lines are joined by <br>.
        waitFor(() -> content.getText().toString().startsWith("今天我们去公园春游。\n"));
        content.setText("今天我们去公园春游。\n玩得很开心。");
        m.findViewById(R.id.btn_push).performClick();
        waitFor(m::isFinishing);
        Map<String, String> e = store().find("essays", "id", "505");
        assertEquals("0", e.get("draft"));
        assertEquals("今天我们去公园春游。<br>玩得很开心。", e.get("content"));
    }

    @Test
    public void shareAWritingMaterial() {
        loginAs("ZWB1001", "小明");
        ShareMerterialActivity s = start(ShareMerterialActivity.class, new Intent());
        ((EditText) s.findViewById(R.id.edt_title)).setText("写秋天的好句");
        ((EditText) s.findViewById(R.id.edt_content)).setText("春暖花开、万物复苏\n秋高气爽");
        s.findViewById(R.id.btn_push).performClick();
        waitFor(s::isFinishing);
        Map<String, String> row = store().find("shares", "title", "写秋天的好句");
        assertEquals("小明", row.get("netname"));
        // The file link is derived from the row id, so a share with id N gets share/N.html.
        // ShareContentActivity takes that link as its subtype extra and shows the content with its
        // newline kept.
        assertEquals("share/" + row.get("id") + ".html", row.get("filelink"));
        ShareContentActivity c = start(ShareContentActivity.class, new Intent().putExtra(context().getString(R.string.write_subtype), row.get("filelink")));
        waitFor(() -> text(c, R.id.tv_content).endsWith("春暖花开、万物复苏\n秋高气爽"));
    }

    @Test
    public void readAServerRenderedPage() {
        // WebContentActivity loads a server-rendered page from the showwrite resource with
        // ?id=504. As on the essay page, the shown text must not contain username=.
        String link = context().getString(R.string.get_showwrite_asp) + "?id=504";
        WebContentActivity w = start(WebContentActivity.class, new Intent().putExtra("LINK", link).putExtra("TITLE", "我的小狗"));
        waitFor(() -> text(w, R.id.tv_htmlview).contains("名叫豆豆"));
        assertFalse(text(w, R.id.tv_htmlview).contains("username="));
    }
}
