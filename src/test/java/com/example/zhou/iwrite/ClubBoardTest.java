/*
 * Robolectric tests of the club board screens, run against the seeded BackendServer store through
 * BackendTestBase. They cover the hot, coin and "mine" lists, search, applying to create a club,
 * the fine-essay list, the idiom quiz and the reading list. Each test opens the real activity,
 * waits with waitFor for the asynchronous loads, and compares what the adapters render. Some steps
 * edit or reroute the store first to force a server failure or an extra row.
 */
package com.example.zhou.iwrite;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.example.zhou.iwrite.ScoreShop.ScoreShopUtil;
import com.example.zhou.iwrite.fragattach.FragShetuanCoinList;
import com.example.zhou.iwrite.fragattach.FragShetuanCreate;
import com.example.zhou.iwrite.fragattach.FragShetuanHotList;
import com.example.zhou.iwrite.fragattach.FragShetuanMineList;
import com.example.zhou.iwrite.fragattach.FragShetuanNewList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ClubBoardTest extends BackendTestBase {

    /** The board as the collections tab opens it, on the given tab; returns that tab's fragment. */
    private static <T extends Fragment> T boardTab(int tab, Class<T> type) {
        // A TITLE of "社团" opens the board. Its first fragment hosts the ViewPager whose child
        // fragments are the tabs.
        ShetuanActivity a = Robolectric.buildActivity(ShetuanActivity.class,
                new Intent(context(), ShetuanActivity.class).putExtra("TITLE", "社团")).setup().get();
        Fragment board = a.getSupportFragmentManager().getFragments().get(0);
        ((ViewPager) board.getView().findViewById(R.id.viewpager_shetuan)).setCurrentItem(tab);
        // Idling the main looper lets the pager create the selected tab's fragment before the
        // child fragments are searched.
        shadowOf(getMainLooper()).idle();
        for (Fragment f : board.getChildFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        // Fails the test when the pager never created a fragment of the requested type.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Each row's name and number, as shown. */
    static List<String> rows(ListView lv, int count) {
        // Waits for the count to equal exactly the expected value, so a list with extra rows times
        // out rather than passing.
        waitFor(() -> lv.getAdapter().getCount() == count);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // A null convertView makes the adapter inflate a fresh row. Each entry joins two
            // texts, for example "晨曦文学社" and "热度：120".
            View row = lv.getAdapter().getView(i, null, lv);
            out.add(((TextView) row.findViewById(R.id.tv_groupname)).getText() + " " + ((TextView) row.findViewById(R.id.tv_usernum)).getText());
        }
        return out;
    }

    @Test
    public void hotAndCoinListsShowTheClubsInTheirOrder() {
        ListView hot = boardTab(0, FragShetuanHotList.class).getView().findViewById(R.id.lv_shetuan);
        // The hot list is ordered by 热度, from 120 to 90 to 60. The coin list below is ordered by
        // 金币, from 1500 to 800 to 300, so the same three clubs appear in different orders.
        assertEquals("[晨曦文学社 热度：120, 小荷作文社 热度：90, 星空诗社 热度：60]", rows(hot, 3).toString());
        ListView coin = boardTab(1, FragShetuanCoinList.class).getView().findViewById(R.id.lv_shetuan);
        assertEquals("[小荷作文社 金币：1500, 晨曦文学社 金币：800, 星空诗社 金币：300]", rows(coin, 3).toString());
    }

    @Test
    public void mineShowsOnlyTheClubsTheUserBelongsTo() {
        loginAs("ZWB1003", "晓东");
        // Logged in as ZWB1003, the third tab lists only st1's club and 星空诗社, not 小荷作文社.
        ListView mine = boardTab(2, FragShetuanMineList.class).getView().findViewById(R.id.lv_shetuan);
        assertEquals("[晨曦文学社 热度：120, 星空诗社 热度：60]", rows(mine, 2).toString());
    }

    @Test
    public void searchFindsAClubByPartOfItsName() {
        SearchShetuanActivity a = Robolectric.buildActivity(SearchShetuanActivity.class).setup().get();
        FragShetuanNewList newest = (FragShetuanNewList) a.getSupportFragmentManager().findFragmentById(R.id.frag_newlist);
        // The newest-clubs fragment on the search screen loads three clubs, with 星空诗社 first.
        assertEquals("星空诗社 热度：60", rows(newest.getView().findViewById(R.id.lv_shetuan), 3).get(0));

        ListView found = a.findViewById(R.id.lv_thelist);
        ((EditText) a.findViewById(R.id.et_search)).setText("文学");
        a.findViewById(R.id.btn_search).performClick();
        assertEquals("[晨曦文学社 热度：120]", rows(found, 1).toString());
        found.performItemClick(null, 0, 0);
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals(ShetuanInfoActivity.class.getName(), info.getComponent().getClassName());
        // Tapping a result starts ShetuanInfoActivity with the club id, its leader and its member
        // limit as string extras.
        assertEquals("st1 ZWB1001 50", info.getStringExtra("groupid") + " " + info.getStringExtra("username") + " " + info.getStringExtra("userlimit"));

        ((EditText) a.findViewById(R.id.et_search)).setText("不存在的社团");
        a.findViewById(R.id.btn_search).performClick();
        // An unknown name empties the result list and then shows the "没有找到该社团" toast.
        rows(found, 0);
        waitFor(() -> "没有找到该社团".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void applyingToCreateAClubNeedsEnoughOriginalEssays() {
        loginAs("ZWB1004", "阿雅");
        // With the server's article count set to 1000, the create tab shows a "无法申请" refusal and
        // disables its button. With 0, the description screen below enables it.
        CacheInfoMgr.Instance().setServArticalCount(1000);
        Button refused = boardTab(3, FragShetuanCreate.class).getView().findViewById(R.id.btn_createshetuan);
        waitFor(() -> refused.getText().toString().contains("无法申请"));
        assertFalse(refused.isEnabled());

        CacheInfoMgr.Instance().setServArticalCount(0);
        ShetuanDescActivity d = Robolectric.buildActivity(ShetuanDescActivity.class).setup().get();
        Button apply = d.findViewById(R.id.btn_createshetuan);
        waitFor(() -> apply.getText().toString().contains("篇，申请建团"));
        assertTrue(apply.isEnabled());
        BackendServer.route("savefeed_back_asp", r -> null); // the server can't take it: a 404
        apply.performClick();
        // Applying first asks for confirmation. The positive button is what sends the feedback
        // request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the 404 the button is enabled again and a network-failure toast is shown, so the
        // user can retry.
        waitFor(apply::isEnabled);
        assertEquals("网络问题，申请提交失败，请再试！", ShadowToast.getTextOfLatestToast());

        // reset restores the normal routes. The second attempt succeeds, leaves the button
        // disabled, and stores a feedback row whose content starts with "本人申请创建社团".
        BackendServer.reset();
        apply.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("感谢您的申请"));
        assertFalse(apply.isEnabled());
        waitFor(() -> BackendServer.store().find("feedback", "username", "ZWB1004") != null);
        assertTrue(BackendServer.store().find("feedback", "username", "ZWB1004").get("content").startsWith("本人申请创建社团"));
    }

    @Test
    public void fineEssaysListsTheClubsEssaysAndOpensOne() {
        // Adds one original, non-draft essay for st1 whose content holds a <br>.
        BackendServer.store().add("essays", "id", "e900", "title", "春天来了", "userid", "ZWB1004", "content", "小草绿了。<br>柳树发芽了。",
                "date", "2024-05-03", "type", "原创", "stid", "st1", "draft", "0");
        ShetuanActivity a = Robolectric.buildActivity(ShetuanActivity.class,
                new Intent(context(), ShetuanActivity.class).putExtra("TITLE", "美文")).setup().get();
        ListView lv = a.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.lv_thelist);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        assertEquals("晨曦文学社", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_netname)).getText().toString());
        lv.performItemClick(null, 0, 0);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), it.getComponent().getClassName());
        ContentActivity c = Robolectric.buildActivity(ContentActivity.class, it).setup().get();
        // The article screen renders the <br> as a newline followed by a four-space indent.
        waitFor(() -> ((TextView) c.findViewById(R.id.tv_htmlview)).getText().toString().contains("小草绿了。\n    柳树发芽了。"));
    }

    @Test
    public void theIdiomGameGivesPointsForTheRightAnswer() {
        loginAs("ZWB1004", "阿雅");
        ChengyYuActivity a = Robolectric.buildActivity(ChengyYuActivity.class).setup().get();
        TextView question = a.findViewById(R.id.tv_question);
        // The seeded backend serves "十五个吊桶打水" as the first riddle.
        waitFor(() -> question.getText().toString().equals("十五个吊桶打水"));
        ((EditText) a.findViewById(R.id.et_answer)).setText("一上一下");
        a.findViewById(R.id.btn_answer).performClick();
        assertEquals("不对哦，再想想~", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.et_answer)).setText("七上八下");
        a.findViewById(R.id.btn_answer).performClick();
        // The second tap lands while the next riddle is loading and the answer is cleared. The
        // score therefore ends at exactly one award.
        a.findViewById(R.id.btn_answer).performClick();
        waitFor(() -> question.getText().toString().equals("哑巴打手势"));
        assertEquals(CacheInfoMgr.ONE_CHENGYU_SCORE, ScoreShopUtil.getCurScore(context()));
    }

    @Test
    public void theReadingListOpensAnArticle() {
        ReadmeanListActivity a = Robolectric.buildActivity(ReadmeanListActivity.class).setup().get();
        // The reading list is the first child of the activity's content view.
        ListView lv = (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> lv.getAdapter().getCount() == BackendServer.store().rows("pages").size());
        lv.performItemClick(null, 0, 0);
        Intent it = shadowOf(a).getNextStartedActivity();
        Map<String, String> first = BackendServer.store().rows("pages").get(0);
        // The first row's click passes the page's title as TITLE and its subtype as LINK.
        assertEquals(first.get("title") + " " + first.get("subtype"), it.getStringExtra("TITLE") + " " + it.getStringExtra("LINK"));
    }
}
