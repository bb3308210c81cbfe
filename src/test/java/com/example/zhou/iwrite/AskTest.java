/*
 * Checks the help question-and-answer screens against the seeded BackendServer data. Each test
 * logs a user in and attaches a list fragment with CollectionsTest.host. It then waits, through
 * BackendTestBase.waitFor, for the rows the app fetches on background threads, and reads cell text
 * by row index. Posting goes through PushHelpActivity, checking both the server store and the
 * local score and preferences.
 */
package com.example.zhou.iwrite;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.example.zhou.iwrite.ScoreShop.ScoreShopUtil;
import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragAskClass;
import com.example.zhou.iwrite.fragattach.FragHelpAnswer;
import com.example.zhou.iwrite.fragattach.FragHelpAskAll;
import com.example.zhou.iwrite.fragattach.FragHelpAskMine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import androidx.appcompat.app.AppCompatActivity;
import backend.BackendServer;

import static com.example.zhou.iwrite.CollectionsTest.host;
import static com.example.zhou.iwrite.CollectionsTest.rows;
import static com.example.zhou.iwrite.CollectionsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class AskTest extends BackendTestBase {

    /**
     * All three help fragments share lv_pushask_list. Hosting first is what creates the view, so
     * getView is non-null here.
     */
    private static ListView list(androidx.fragment.app.Fragment f) {
        host(f);
        return f.getView().findViewById(R.id.lv_pushask_list);
    }

    @Test
    public void allQuestionsAreListedNewestFirstWithTheirBounty() {
        loginAs("ZWB1001", "小明");
        ListView lv = list(new FragHelpAskAll());
        // Rows arrive asynchronously, so asserting before the count reaches 3 would read an empty
        // list.
        waitFor(() -> rows(lv) == 3);
        assertEquals("“的地得”怎么区分？", text(lv, 0, R.id.tv_helptitle));
        // Row 0 is the newest question, with a bounty of 5; row 1 has 20.
        assertEquals("悬赏：5", text(lv, 0, R.id.tv_score));
        assertEquals("写景作文怎么开头好？", text(lv, 1, R.id.tv_helptitle));
        assertEquals("悬赏：20", text(lv, 1, R.id.tv_score));
        assertEquals("读后感要写多少字？", text(lv, 2, R.id.tv_helptitle));
    }

    @Test
    public void aPostedQuestionShowsUnderMineAndOneWithoutTextIsRefused() {
        loginAs("ZWB1001", "小明");
        // Stores the logged-in user locally before FragAskClass is attached.
        CacheInfoMgr.Instance().saveLocalUsertoDB(context(), "ZWB1001");
        FragAskClass tab = new FragAskClass();
        AppCompatActivity main = host(tab);
        tab.getView().findViewById(R.id.btn_ex_help_title).performClick();
        // The title button opens PushHelpActivity for a result rather than posting directly.
        assertEquals(PushHelpActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Gives the user 1200 points so the 20-point bounty below can be paid.
        prefs().edit().putInt(context().getString(R.string.user_score_key), 1200).commit();
        Activity push = Robolectric.buildActivity(PushHelpActivity.class).setup().get();
        push.findViewById(R.id.btn_pushhelp).performClick();
        // With an empty title, posting stops at the toast and nothing reaches the server.
        assertEquals("请输入求助内容！", ShadowToast.getTextOfLatestToast());
        ((EditText) push.findViewById(R.id.et_helptitle)).setText("比喻句怎么写？");
        ((EditText) push.findViewById(R.id.et_helpscore)).setText("20");
        push.findViewById(R.id.btn_pushhelp).performClick();
        waitFor(push::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(push).getResultCode());
        assertNotNull(shadowOf(push).getResultIntent());
        // The seeded three questions plus the new one make four.
        assertEquals(4, BackendServer.store().rows("questions").size());
        // Worked numbers: 1200 before posting, 1175 after, so 25 points leave the account for a
        // bounty of 20. The server copy and ScoreShopUtil's local copy must agree.
        assertEquals("1175", BackendServer.store().find("users", "userid", "ZWB1001").get("score"));
        assertEquals(1175, ScoreShopUtil.getCurScore(push));
        // Posting records today's day value, so the app knows a question was pushed today.
        assertEquals(CacheInfoMgr.getCurDateDay(), prefs().getLong(context().getString(R.string.push_help_day), 0));

        ListView lv = list(new FragHelpAskMine());
        // ZWB1001 already owns the reading-notes question, so "mine" has two rows, with the new
        // question first.
        waitFor(() -> rows(lv) == 2);
        assertEquals("比喻句怎么写？", text(lv, 0, R.id.tv_helptitle));
        assertEquals("悬赏：20", text(lv, 0, R.id.tv_score));
        assertEquals("读后感要写多少字？", text(lv, 1, R.id.tv_helptitle));
    }

    @Test
    public void aQuestionThatGotANewAnswerIsMarkedInMine() {
        loginAs("ZWB1002", "小红");
        FragHelpAskMine f = new FragHelpAskMine();
        ListView lv = list(f);
        waitFor(() -> rows(lv) == 1);
        // Before any new answer, the new-answer tip on ZWB1002's only question is hidden.
        assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_newtip).getVisibility());
        // Adds a second answer to question 1 directly in the store, outside the app.
        BackendServer.store().add("answers", "qid", "1", "userid", "ZWB1003", "netname", "晓东", "content", "先写看到的。", "date", "2024-05-04 08:00:00");
        f.refreshHelpList();
        // The answer count going from 1 to 2 shows that the re-fetch has landed before the tip is
        // checked.
        waitFor(() -> text(lv, 0, R.id.tv_answernum).equals("回答：2"));
        assertEquals(View.VISIBLE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_newtip).getVisibility());
    }

    @Test
    public void myAnswersListTheQuestionsTheUserAnswered() {
        loginAs("ZWB1001", "小明");
        // ZWB1001 already answered one question, so adding an answer to question 2 gives two rows.
        BackendServer.store().add("answers", "qid", "2", "userid", "ZWB1001", "netname", "小明", "content", "看后面的词。", "date", "2024-05-04 08:00:00");
        ListView lv = list(new FragHelpAnswer());
        waitFor(() -> rows(lv) == 2);
        assertEquals("“的地得”怎么区分？", text(lv, 0, R.id.tv_helptitle));
        assertEquals("写景作文怎么开头好？", text(lv, 1, R.id.tv_helptitle));
    }
}
