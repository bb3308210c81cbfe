package com.example.zhou.iwrite;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.zhou.iwrite.ScoreShop.ScoreShopUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.Map;

import backend.BackendServer;

import static com.example.zhou.iwrite.CollectionsTest.scrollToEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserCentreTest extends BackendTestBase {

    /**
     * Gives null when the store has no such user; the registration test relies on that before it
     * saves.
     */
    private static Map<String, String> user(String uid) {
        return BackendServer.store().find("users", "userid", uid);
    }

    /**
     * The adapter's count includes footer views, so they are subtracted to count data rows only:
     * with 20 essays and one footer the adapter reports 21 and this gives 20.
     */
    private static int rows(ListView lv) {
        return lv.getAdapter().getCount() - lv.getFooterViewsCount();
    }

    /** Taps an item of the action sheet (AlertView), then the positive button of the confirm dialog. */
    private static void sheetThenConfirm(int item) {
        // The confirm dialog only exists after the item is clicked, so it is fetched as the latest
        // dialog afterwards; every test here passes item 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void registerNicknameAndGrade() {
        // Logged in without a nickname; the assertion below shows that no users row exists yet.
        loginAs("ZWBnew1", null);
        RegUserActivity a = Robolectric.buildActivity(RegUserActivity.class).setup().get();
        // Saving while the nickname is still empty must only show a dialog and write nothing to
        // the store.
        a.findViewById(R.id.btn_save_reguser).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(user("ZWBnew1"));
        ((EditText) a.findViewById(R.id.et_net_name)).setText("小新");
        ((Spinner) a.findViewById(R.id.spinner_user_grade)).setSelection(2);
        // Second save with a nickname and spinner position 2, which the store is expected to
        // record as the grade text 五年级.
        a.findViewById(R.id.btn_save_reguser).performClick();
        waitFor(() -> user("ZWBnew1") != null);
        assertEquals("小新", user("ZWBnew1").get("netname"));
        assertEquals("五年级", user("ZWBnew1").get("grade"));
        waitFor(() -> ((TextView) a.findViewById(R.id.tv_result)).getText().toString().equals("用户信息保存成功！"));
        // Registration is expected to leave 500 points in the locally saved score.
        assertEquals(500, ScoreShopUtil.getCurScore(a));
    }

    @Test
    public void uploadAvatar() throws Exception {
        loginAs("ZWB1001", "小明");
        UploadPhotoActivity a = Robolectric.buildActivity(UploadPhotoActivity.class).setup().get();
        ShadowActivity sa = shadowOf(a);
        // Picking an image starts an activity for result; the test answers it with a content URI,
        // after which the activity is expected to start a crop for result.
        a.findViewById(R.id.btn_selimg).performClick();
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = sa.getNextStartedActivityForResult().intent;
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // No crop activity runs under Robolectric, so the test writes a 20×20 JPEG to the crop's
        // EXTRA_OUTPUT path itself before reporting RESULT_OK.
        try (FileOutputStream fos = new FileOutputStream(out.getPath())) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, fos);
        }
        sa.receiveResult(crop, Activity.RESULT_OK, null);
        a.findViewById(R.id.btn_upload).performClick();
        waitFor(a::isFinishing);
        assertEquals("ok", sa.getResultIntent().getStringExtra("result"));
        String img = user("ZWB1001").get("imgurl");
        // The saved imgurl must be non-empty and differ from head/ZWB1001.jpg, and some stored
        // file's key must end with it.
        assertFalse(img.isEmpty() || img.equals("head/ZWB1001.jpg"));
        assertTrue(BackendServer.store().files.keySet().stream().anyMatch(k -> k.endsWith(img)));
    }

    @Test
    public void bindPhoneWithSmsCode() {
        loginAs("ZWB1003", "晓东");
        RealNameNewActivity a = Robolectric.buildActivity(RealNameNewActivity.class, new Intent().putExtra("realname", "")).setup().get();
        ((EditText) a.findViewById(R.id.et_phonenumber)).setText("13800138000");
        // Sending creates an sms row that holds the code for this phone; the test waits for that
        // row before typing a code.
        a.findViewById(R.id.btn_sendsms).performClick();
        waitFor(() -> BackendServer.store().find("sms", "phone", "13800138000") != null);
        ((EditText) a.findViewById(R.id.et_smscode)).setText("000000");
        // No button is pressed after typing, yet after 000000 the activity must still be open and
        // the phone still empty.
        assertFalse(a.isFinishing());
        assertEquals("", user("ZWB1003").get("phone"));
        ((EditText) a.findViewById(R.id.et_smscode)).setText(BackendServer.store().find("sms", "phone", "13800138000").get("code"));
        // Typing the code read back from the sms row is, by itself, expected to finish the
        // activity and store the phone.
        waitFor(a::isFinishing);
        assertEquals("13800138000", user("ZWB1003").get("phone"));
    }

    @Test
    public void followsAndFansAndUnfollow() {
        loginAs("ZWB1002", "小红");
        // The same Intent serves both lists; only its title extra changes, and that title selects
        // fans or follows.
        Intent it = new Intent().putExtra(context().getString(R.string.key_title), context().getString(R.string.user_fans_title));
        ConFansListActivity fans = Robolectric.buildActivity(ConFansListActivity.class, it).setup().get();
        ListView lvFans = fans.findViewById(R.id.lv_fans_list);
        // ZWB1002 is expected to have one fan and, below, to follow two users.
        waitFor(() -> rows(lvFans) == 1);

        it.putExtra(context().getString(R.string.key_title), context().getString(R.string.user_scare_title));
        ConFansListActivity a = Robolectric.buildActivity(ConFansListActivity.class, it).setup().get();
        ListView lv = a.findViewById(R.id.lv_fans_list);
        waitFor(() -> rows(lv) == 2);
        // Opens the sheet for the second followed user; item 1 then confirms the unfollow, after
        // which one fans row with fanid ZWB1002 must remain, with userid ZWB1001.
        lv.performItemClick(null, 1, 1);
        sheetThenConfirm(1);
        waitFor(() -> BackendServer.store().where("fans", "fanid", "ZWB1002").size() == 1);
        assertEquals("ZWB1001", BackendServer.store().where("fans", "fanid", "ZWB1002").get(0).get("userid"));
        // The follow list must also drop to one row after the unfollow.
        waitFor(() -> rows(lv) == 1);
    }

    @Test
    public void listMyContributionsAndDeleteOne() {
        loginAs("ZWB9001", "测试");
        String id = BackendServer.store().newId();
        // One published essay plus one draft: the list must show only the published one, and after
        // it is deleted the draft is the user's only essay left.
        BackendServer.store().add("essays", "id", id, "title", "我的一篇", "userid", "ZWB9001", "type", "原创", "zan", "2", "cmtnum", "1", "draft", "0");
        BackendServer.store().add("essays", "id", BackendServer.store().newId(), "title", "草稿", "userid", "ZWB9001", "type", "原创", "draft", "1");
        // The list URL is get_mypush_asp with the user id appended.
        Intent it = new Intent().putExtra("TITLE", context().getString(R.string.my_push_text))
                .putExtra("LINK", context().getString(R.string.get_mypush_asp) + "ZWB9001");
        PushListActivity a = Robolectric.buildActivity(PushListActivity.class, it).setup().get();
        ListView lv = a.findViewById(R.id.lv_push_list);
        waitFor(() -> rows(lv) == 1);
        lv.performItemClick(null, 0, 0);
        sheetThenConfirm(1);
        waitFor(() -> BackendServer.store().find("essays", "id", id) == null);
        waitFor(() -> rows(lv) == 0);
        assertEquals(1, BackendServer.store().where("essays", "userid", "ZWB9001").size());
    }

    @Test
    public void deletingOnTheSecondPageListsEachEssayOnce() {
        loginAs("ZWB9001", "测试");
        // 21 essays: one page of 20 rows, plus one row that only loads after scrolling to the end.
        for (int i = 0; i < 21; i++)
            BackendServer.store().add("essays", "id", "p" + i, "title", "第" + i + "篇", "userid", "ZWB9001", "type", "原创", "draft", "0");
        Intent it = new Intent().putExtra("TITLE", context().getString(R.string.my_push_text))
                .putExtra("LINK", context().getString(R.string.get_mypush_asp) + "ZWB9001");
        PushListActivity a = Robolectric.buildActivity(PushListActivity.class, it).setup().get();
        ListView lv = a.findViewById(R.id.lv_push_list);
        waitFor(() -> rows(lv) == 20);
        scrollToEnd(lv);
        waitFor(() -> rows(lv) == 21);
        // Deletes the last row, the one from the second page; afterwards the store holds 20 essays
        // and the list must show exactly 20 rows, each essay once.
        lv.performItemClick(null, 20, 20);
        sheetThenConfirm(1);
        waitFor(() -> BackendServer.store().where("essays", "userid", "ZWB9001").size() == 20);
        waitFor(() -> rows(lv) == 20);
    }

    @Test
    public void buyChatPrivilegeWithPoints() {
        loginAs("ZWB1001", "小明");
        // Starting at 25000 points, the priv5 purchase must cost 20000 and leave 5000.
        ScoreShopUtil.saveCurScore(context(), 25000);
        UserScoreActivity a = Robolectric.buildActivity(UserScoreActivity.class).setup().get();
        a.findViewById(R.id.btn_priv5).performClick();
        assertEquals(5000, ScoreShopUtil.getCurScore(a));
        assertTrue(ScoreShopUtil.IshaveAuthority(a) && ScoreShopUtil.canSendImage(a));
        // 5000 points are not enough for priv30: the score stays the same, a dialog shows, and the
        // period saved under auth_period is still 5.
        a.findViewById(R.id.btn_priv30).performClick();
        assertEquals(5000, ScoreShopUtil.getCurScore(a));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(5, (long) ScoreShopUtil.getAuthority(a).get(a.getString(R.string.auth_period)));
    }

    @Test
    public void userTabClearsDotAndOpensFans() {
        loginAs("ZWB1001", "小明");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fans count is set after the activity is built; opening the user tab must copy 3 into
        // the preferences under user_fans_count.
        CacheInfoMgr.Instance().setFansCount(3);
        main.findViewById(R.id.btn_nav_user).performClick();
        assertEquals(3, prefs().getInt(context().getString(R.string.user_fans_count), 0));
        main.findViewById(R.id.btn_fans).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Other activities may be started first, so started intents are skipped until the one for
        // ConFansListActivity; the loop expects that intent to be among them.
        while (!ConFansListActivity.class.getName().equals(next.getComponent().getClassName()))
            next = shadowOf(main).getNextStartedActivity();
        assertEquals("我的粉丝", next.getStringExtra(context().getString(R.string.key_title)));
    }
}
