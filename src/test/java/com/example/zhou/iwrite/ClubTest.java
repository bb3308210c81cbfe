/*
 * Robolectric tests of one club's screen, ShetuanInfoActivity, and its pager pages against the
 * seeded BackendServer store. The pages are main info, articles, members, the sign-in card and
 * posts. open logs a user in, opens a club and waits until its level is known. page selects a
 * pager tab and returns its fragment. tap, press and sheetItem drive list rows and dialogs. level
 * and shown read membership levels from the store and from a list's rows, so each test can check
 * both the server side and the screen. In these tests an accepted member ends at level 2, a vice
 * leader at 3, and a removed user has no row.
 */
package com.example.zhou.iwrite;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.example.zhou.iwrite.ScoreShop.ScoreShopUtil;
import com.example.zhou.iwrite.fragattach.FragShetuanArticleList;
import com.example.zhou.iwrite.fragattach.FragShetuanCardList;
import com.example.zhou.iwrite.fragattach.FragShetuanMainInfo;
import com.example.zhou.iwrite.fragattach.FragShetuanMsgList;
import com.example.zhou.iwrite.fragattach.FragShetuanUserList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.Map;

import backend.BackendServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ClubTest extends BackendTestBase {

    /** Club st1 (leader ZWB1001) as its list row opens it, once the user's level is known. */
    private static ShetuanInfoActivity open(String uid, String netName, String club, String leader) {
        loginAs(uid, netName);
        // Saves the user locally before the screen opens, since the club screen is built from the
        // logged-in user.
        CacheInfoMgr.Instance().saveLocalUsertoDB(context(), uid);
        Intent it = new Intent(context(), ShetuanInfoActivity.class).putExtra("groupid", club).putExtra("username", leader).putExtra("userlimit", "50");
        ShetuanInfoActivity a = Robolectric.buildActivity(ShetuanInfoActivity.class, it).setup().get();
        Button push = a.findViewById(R.id.btn_pushmsg);
        // When the store gives the user level 2 or more, this waits until the post button is
        // visible. Lower levels return at once without waiting.
        waitFor(() -> level(club, uid) < 2 || push.getVisibility() == View.VISIBLE);
        return a;
    }

    private static ShetuanInfoActivity open(String uid, String netName) {
        // Defaults to club st1, whose leader is ZWB1001.
        return open(uid, netName, "st1", "ZWB1001");
    }

    private static <T extends Fragment> T page(ShetuanInfoActivity a, int index, Class<T> type) {
        ((ViewPager) a.findViewById(R.id.viewpager_shetuan)).setCurrentItem(index);
        // Idling lets the pager attach the selected page before the activity's fragments are
        // searched.
        shadowOf(getMainLooper()).idle();
        // Here the pages are found in the activity's own fragment manager, not in a child manager
        // as on the board.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static ListView list(Fragment f, int count) {
        ListView lv = f.getView().findViewById(R.id.lv_thelist);
        // Waits for an exact count, so a list that has not yet loaded, or has extra rows, times
        // out.
        waitFor(() -> lv.getAdapter().getCount() == count);
        return lv;
    }

    /** Taps the row of this user (or post) in a member or post list. */
    @SuppressWarnings("unchecked")
    private static void tap(ListView lv, String key, String value) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (value.equals(((Map<String, String>) lv.getAdapter().getItem(i)).get(key))) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                return;
            }
        // Fails the test when no row in the list has that value.
        throw new AssertionError("no row " + value);
    }

    private static void press(int button) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may be either the platform or the AndroidX AlertDialog, and each type
        // has its own getButton.
        if (d instanceof android.app.AlertDialog)
            ((android.app.AlertDialog) d).getButton(button).performClick();
        else
            ((androidx.appcompat.app.AlertDialog) d).getButton(button).performClick();
        // Idling after the click runs whatever the button posted to the main looper before the
        // test continues.
        shadowOf(getMainLooper()).idle();
    }

    private static void sheetItem(int item) {
        // Picks an entry in a list-style dialog such as the member-action sheet.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** The user's level in the club, as the stand-in keeps it. */
    private static int level(String club, String uid) {
        // Reads the "level" of the first clubusers row for the user in that club. It returns 0
        // when the user has no row.
        for (Map<String, String> m : BackendServer.store().where("clubusers", "groupid", club))
            if (uid.equals(m.get("username")))
                return Integer.parseInt(m.get("level"));
        return 0;
    }

    /** The level a member list shows for the user. */
    @SuppressWarnings("unchecked")
    private static String shown(ListView lv, String uid) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (uid.equals(((Map<String, String>) lv.getAdapter().getItem(i)).get("username")))
                return ((Map<String, String>) lv.getAdapter().getItem(i)).get("level");
        return null;
    }

    @Test
    public void viewsTheClubsInfo() {
        FragShetuanMainInfo main = page(open("ZWB1002", "小红"), 0, FragShetuanMainInfo.class);
        waitFor(() -> text(main, R.id.tv_shetuanname).equals("晨曦文学社"));
        // The member limit "50" from open's extras appears as the denominator of "成员数：3/50".
        assertEquals("成员数：3/50", text(main, R.id.tv_usernum));
        assertEquals("热度：120", text(main, R.id.tv_good));
        assertEquals("社团简介：\n一起读书、一起写作文", text(main, R.id.tv_description));
    }

    @Test
    public void theLeaderChangesTheClubsPicture() throws Exception {
        ShetuanInfoActivity a = open("ZWB1001", "小明");
        // Tapping the club image opens a sheet. Its first entry starts the upload screen for a
        // result.
        page(a, 0, FragShetuanMainInfo.class).getView().findViewById(R.id.iv_shetuanimg).performClick();
        sheetItem(0);
        ShadowActivity.IntentForResult up = shadowOf(a).getNextStartedActivityForResult();
        UploadShetuanPhotoActivity u = Robolectric.buildActivity(UploadShetuanPhotoActivity.class, up.intent).setup().get();
        ShadowActivity su = shadowOf(u);
        u.findViewById(R.id.btn_selimg).performClick();
        // The picked image is a drawable resource URI returned as the gallery result.
        Uri picked = Uri.parse("android.resource://" + context().getPackageName() + "/" + R.drawable.avatar);
        su.receiveResult(su.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = su.getNextStartedActivityForResult().intent;
        // The crop request names its output file in EXTRA_OUTPUT. The test writes a 20×20 JPEG
        // there so the crop result has a file to upload.
        try (FileOutputStream fos = new FileOutputStream(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, fos);
        }
        su.receiveResult(crop, Activity.RESULT_OK, null);
        u.findViewById(R.id.btn_upload).performClick();
        waitFor(u::isFinishing);
        String img = BackendServer.store().find("clubs", "groupid", "st1").get("imgurl");
        // After upload, the club's imgurl starts with "upload/" and names a file the store holds.
        assertTrue(img.startsWith("upload/") && BackendServer.store().files.containsKey(img));
        shadowOf(a).receiveResult(up.intent, su.getResultCode(), su.getResultIntent());
        // Passing the upload result back to the club screen records a day under set_stimg_day in
        // the preferences.
        assertTrue(prefs().getLong(context().getString(R.string.set_stimg_day), 0) > 0);
    }

    @Test
    public void readsArticlesAndPostsAndRepliesToOne() {
        // Adds one original, non-draft essay to st1 so the article page has exactly one row.
        BackendServer.store().add("essays", "id", "e900", "title", "春天来了", "userid", "ZWB1004", "netname", "阿雅",
                "content", "春天来了，小草绿了。", "type", "原创", "stid", "st1", "draft", "0");
        ShetuanInfoActivity a = open("ZWB1004", "阿雅");
        assertEquals("回复：0", ((Map<?, ?>) list(page(a, 1, FragShetuanArticleList.class), 1).getAdapter().getItem(0)).get("good"));
        // The posts page is index 4 and the seeded store gives it two posts. Post m2 is opened
        // below.
        ListView posts = list(page(a, 4, FragShetuanMsgList.class), 2);
        tap(posts, "msgid", "m2");
        Intent it = shadowOf(a).getNextStartedActivity();
        // A member opens the post with the boolean "level" extra set to true.
        assertTrue(it.getBooleanExtra("level", false));
        ShetuanMsgSubActivity sub = Robolectric.buildActivity(ShetuanMsgSubActivity.class, it).setup().get();
        ListView replies = sub.findViewById(R.id.lv_thelist);
        waitFor(() -> replies.getAdapter().getCount() == 1);
        // Replies show as "netname：text". The new reply is appended at index 1 with the replier's
        // name.
        assertEquals("小明：写得真好，继续加油！", replies.getAdapter().getItem(0));
        ((EditText) sub.findViewById(R.id.et_reply)).setText("谢谢社长");
        sub.findViewById(R.id.btn_reply).performClick();
        waitFor(() -> replies.getAdapter().getCount() == 2);
        assertEquals("阿雅：谢谢社长", replies.getAdapter().getItem(1));
    }

    @Test
    public void aMemberPostsAndTheViceLeaderApprovesIt() {
        ShetuanInfoActivity a = open("ZWB1004", "阿雅");
        a.findViewById(R.id.btn_pushmsg).performClick();
        ShetuanPushMsgActivity p = Robolectric.buildActivity(ShetuanPushMsgActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ((EditText) p.findViewById(R.id.et_title)).setText("读书会");
        ((EditText) p.findViewById(R.id.et_content)).setText("周六一起读书");
        p.findViewById(R.id.btn_push).performClick();
        waitFor(p::isFinishing);

        ShetuanInfoActivity vice = open("ZWB1003", "晓东");
        FragShetuanUserList users = page(vice, 2, FragShetuanUserList.class);
        // As a vice leader, ZWB1003 sees "我的审批" on the manager button of the members page.
        waitFor(() -> text(users, R.id.btn_mgrfunc).equals("我的审批"));
        users.getView().findViewById(R.id.btn_mgrfunc).performClick();
        ShetuanPreMsgActivity pre = Robolectric.buildActivity(ShetuanPreMsgActivity.class, shadowOf(vice).getNextStartedActivity()).setup().get();
        ListView pending = pre.findViewById(R.id.lv_thelist);
        // Two posts await approval: the one just pushed and one from the seeded store.
        waitFor(() -> pending.getAdapter().getCount() == 2);
        tap(pending, "title", "读书会");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> pending.getAdapter().getCount() == 1);
        assertEquals("1", BackendServer.store().find("clubmsgs", "title", "读书会").get("state"));
        // Approving sets the post's state to "1" and raises the club's 热度 from 120 to 121.
        assertEquals("121", BackendServer.store().find("clubs", "groupid", "st1").get("good"));
    }

    @Test
    public void aMemberSignsInForTheDay() {
        FragShetuanCardList card = page(open("ZWB1004", "阿雅"), 3, FragShetuanCardList.class);
        waitFor(() -> text(card, R.id.btn_card).equals("签到"));
        assertEquals("签到天数：1天", text(card, R.id.tv_cardnum));
        card.getView().findViewById(R.id.btn_card).performClick();
        // The day count rises from 1 to 2 as soon as the button is tapped. The button text and the
        // clubsign row follow once the server replies.
        assertEquals("签到天数：2天", text(card, R.id.tv_cardnum));
        waitFor(() -> text(card, R.id.btn_card).equals("已签到"));
        waitFor(() -> BackendServer.store().where("clubsign", "date", LocalDate.now().toString()).size() == 1);
    }

    @Test
    public void theDoubleSignInSpendsPoints() {
        // 12000 points are enough for the double sign-in, which leaves 2000, so it costs 10000.
        ScoreShopUtil.saveCurScore(context(), 12000);
        FragShetuanCardList card = page(open("ZWB1001", "小明"), 3, FragShetuanCardList.class);
        waitFor(() -> text(card, R.id.btn_card).equals("签到"));
        card.getView().findViewById(R.id.btn_card).performClick();
        // Dismissing the confirm dialog signs nothing in: the stored sign-in day stays 0.
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(0, prefs().getLong(context().getString(R.string.shetaun_qiandao_day), 0));
        card.getView().findViewById(R.id.btn_card).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("签到天数：5天", text(card, R.id.tv_cardnum));
        assertEquals(2000, ScoreShopUtil.getCurScore(context()));
        waitFor(() -> BackendServer.store().find("clubsign", "date", LocalDate.now().toString()) != null);
        // The confirmed double sign-in stores card "2" for today.
        assertEquals("2", BackendServer.store().find("clubsign", "date", LocalDate.now().toString()).get("card"));
    }

    @Test
    public void aUserJoinsAndTheLeaderAcceptsOrRejects() {
        // ZWB1004 is not in st2, which is led by ZWB1002, so the members page offers "加入".
        FragShetuanUserList users = page(open("ZWB1004", "阿雅", "st2", "ZWB1002"), 2, FragShetuanUserList.class);
        waitFor(() -> text(users, R.id.btn_userfunc).equals("加入"));
        users.getView().findViewById(R.id.btn_userfunc).performClick();
        // In this dialog the negative button is the one that sends the application, which leaves
        // the user at "申请待批准".
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> text(users, R.id.tv_userstate).equals("申请待批准"));
        BackendServer.store().add("clubusers", "groupid", "st2", "username", "ZWB1003", "level", "1");
        // Two more applicants at level 1 are added directly, so three requests are pending.
        BackendServer.store().add("clubusers", "groupid", "st2", "username", "ZWB1001", "level", "1");

        FragShetuanUserList mgr = page(open("ZWB1002", "小红", "st2", "ZWB1002"), 2, FragShetuanUserList.class);
        waitFor(() -> text(mgr, R.id.tv_userstate).equals("我是团长"));
        mgr.getView().findViewById(R.id.btn_mgrfunc).performClick();
        // The first entry of the leader's sheet opens the pending-request list.
        sheetItem(0);
        ShetuanPreUserActivity pre = Robolectric.buildActivity(ShetuanPreUserActivity.class, shadowOf(mgr.getActivity()).getNextStartedActivity()).setup().get();
        ListView lv = pre.findViewById(R.id.lv_thelist);
        waitFor(() -> lv.getAdapter().getCount() == 3);
        // while the applicant has withdrawn, the server refuses and the row can be decided again
        BackendServer.store().rows("clubusers").removeIf(u -> "st2".equals(u.get("groupid")) && "ZWB1003".equals(u.get("username")));
        // Row 1 is ZWB1003, whose row was just removed. The server refuses, and the reject button
        // becomes enabled again.
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.btn_reject).performClick();
        waitFor(() -> lv.getAdapter().getView(1, null, lv).findViewById(R.id.btn_reject).isEnabled());
        // Restored so that the decisions below succeed.
        BackendServer.store().add("clubusers", "groupid", "st2", "username", "ZWB1003", "level", "1");
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_accept).performClick();
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.btn_reject).performClick();
        // Accepting row 0 makes ZWB1004 level 2. Rejecting row 1 removes ZWB1003's row, so level
        // reads 0.
        waitFor(() -> level("st2", "ZWB1004") == 2 && level("st2", "ZWB1003") == 0);
        // Approve-all accepts the remaining applicant, ZWB1001.
        pre.findViewById(R.id.btn_approveall).performClick();
        waitFor(() -> level("st2", "ZWB1001") == 2);
    }

    @Test
    public void theLeaderSetsAndRemovesAViceLeaderAndRemovesAMember() {
        FragShetuanUserList users = page(open("ZWB1001", "小明"), 2, FragShetuanUserList.class);
        ListView lv = list(users, 4);
        tap(lv, "username", "ZWB1004");
        // On a level-2 member, sheet entry 1 makes them vice leader (level 3). On a vice leader,
        // the same entry plus confirmation returns them to 2.
        sheetItem(1);
        waitFor(() -> level("st1", "ZWB1004") == 3 && "3".equals(shown(lv, "ZWB1004")));
        tap(lv, "username", "ZWB1004");
        sheetItem(1);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> level("st1", "ZWB1004") == 2 && "2".equals(shown(lv, "ZWB1004")));
        tap(lv, "username", "ZWB1004");
        // Sheet entry 2 plus confirmation removes the member, and the list shrinks from 4 rows to
        // 3.
        sheetItem(2);
        press(DialogInterface.BUTTON_POSITIVE);
        list(users, 3);
        assertEquals(0, level("st1", "ZWB1004"));
    }

    @Test
    public void aMemberQuits() {
        FragShetuanUserList users = page(open("ZWB1004", "阿雅"), 2, FragShetuanUserList.class);
        waitFor(() -> text(users, R.id.btn_userfunc).equals("退出"));
        users.getView().findViewById(R.id.btn_userfunc).performClick();
        // As with joining, the negative button confirms quitting. The user becomes "我是非成员" and
        // loses the clubusers row.
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> text(users, R.id.tv_userstate).equals("我是非成员"));
        assertEquals(0, level("st1", "ZWB1004"));
    }

    @Test
    public void theChatButtonOpensTheClubsChat() {
        ShetuanInfoActivity a = open("ZWB1004", "阿雅");
        a.findViewById(R.id.btn_talkmsg).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(TalkGroupActivity.class.getName(), it.getComponent().getClassName());
        // The chat is opened with the club id and the user's level as string extras: "st1" and "2"
        // for this member.
        assertEquals("st1 2", it.getStringExtra("GRPID") + " " + it.getStringExtra("USERLEVEL"));
    }
}
