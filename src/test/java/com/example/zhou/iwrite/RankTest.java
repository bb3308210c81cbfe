/*
 * Checks the user ranking boards and the user search against the seeded backend data by comparing
 * the name column of list rows in order. allOf brings each board to its all-users view before the
 * comparison. The search test follows the intents from the talk tab to the search screen and then
 * to a profile.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragTalkClass;
import com.example.zhou.iwrite.fragattach.FragUserBang1;
import com.example.zhou.iwrite.fragattach.FragUserBang2;
import com.example.zhou.iwrite.fragattach.FragUserBang3;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

import static com.example.zhou.iwrite.CollectionsTest.host;
import static com.example.zhou.iwrite.CollectionsTest.rows;
import static com.example.zhou.iwrite.CollectionsTest.scrollToEnd;
import static com.example.zhou.iwrite.CollectionsTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RankTest extends BackendTestBase {

    /**
     * Collects the tv_username text of every row currently in the adapter, in list order.
     */
    private static List<String> names(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows(lv); i++)
            out.add(text(lv, i, R.id.tv_username));
        return out;
    }

    /** Hosts a board, waits for its roster, switches it to all users and returns the list. */
    private static ListView allOf(Fragment board) {
        host(board);
        ListView lv = board.getView().findViewById(R.id.lv_top_list);
        // The two-row list is the board's first view; after rbtn_key2 the all-users view is
        // recognised by having three or more rows.
        waitFor(() -> rows(lv) == 2);
        board.getView().findViewById(R.id.rbtn_key2).performClick();
        waitFor(() -> rows(lv) >= 3);
        return lv;
    }

    @Test
    public void eachBoardRanksTheUsersByItsOwnMeasure() {
        // The boards load from the backend after this change, so every expected order below
        // already reflects the raised zannum of 99.
        BackendServer.store().find("users", "userid", "ZWB1004").put("zannum", "99");
        assertEquals(Arrays.asList("晓东", "小明", "小红", "阿雅"), names(allOf(new FragUserBang1())));
        assertEquals(Arrays.asList("小红", "小明", "晓东"), names(allOf(new FragUserBang2())));
        assertEquals(Arrays.asList("阿雅", "小红", "小明"), names(allOf(new FragUserBang3())));
    }

    @Test
    public void theRosterAllFilterSwitchesTheList() {
        FragUserBang2 board = new FragUserBang2();
        ListView lv = allOf(board);
        assertEquals(Arrays.asList("小红", "小明", "晓东"), names(lv));
        // rbtn_key1 returns to the two-row list. The first of the three names drops out, and the
        // other two keep their relative order.
        board.getView().findViewById(R.id.rbtn_key1).performClick();
        waitFor(() -> rows(lv) == 2);
        assertEquals(Arrays.asList("小明", "晓东"), names(lv));
    }

    @Test
    public void theNextPageLoads() {
        ListView lv = allOf(new FragUserBang3());
        // The all-users view shows three rows; scrolling to the end loads the next page, which
        // adds a fourth row at index 3.
        scrollToEnd(lv);
        waitFor(() -> rows(lv) == 4);
        assertEquals("阿雅", text(lv, 3, R.id.tv_username));
    }

    @Test
    public void aUserSearchFindsUsersByPartOfTheNameAndOpensTheProfile() {
        // Robolectric records started activities instead of launching them, so the intent from
        // btn_shop is captured and used to build SearchUserActivity by hand.
        FragTalkClass tab = new FragTalkClass();
        AppCompatActivity main = host(tab);
        tab.getView().findViewById(R.id.btn_shop).performClick();
        Intent it = shadowOf(main).getNextStartedActivity();
        AppCompatActivity search = Robolectric.buildActivity(SearchUserActivity.class, it).setup().get();
        ListView lv = search.findViewById(R.id.lv_top_list);
        ((EditText) search.findViewById(R.id.et_search)).setText("小");
        // The query matches part of a name: one character finds two users, in the order asserted
        // next.
        search.findViewById(R.id.btn_search).performClick();
        waitFor(() -> rows(lv) == 2);
        assertEquals(Arrays.asList("小明", "小红"), names(lv));
        // Clicking the first result starts TopUserInfoActivity with a bundle under the extra
        // userid. The bundle carries that user's ID and score, 1200 here.
        lv.performItemClick(null, 0, 0);
        Intent profile = shadowOf(search).getNextStartedActivity();
        assertEquals(TopUserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("ZWB1001", profile.getBundleExtra("userid").getString("userid"));
        assertEquals("1200", profile.getBundleExtra("userid").getString("score"));

        ((EditText) search.findViewById(R.id.et_search)).setText("潜水艇");
        // A name that matches nobody empties the list and shows a not-found toast.
        search.findViewById(R.id.btn_search).performClick();
        waitFor(() -> rows(lv) == 0);
        assertEquals("没有找到该用户！", ShadowToast.getTextOfLatestToast());
    }
}
