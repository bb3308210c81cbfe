/*
 * Tests the essay library screens: grade and unit browsing, the swiping reader, paid writing tips,
 * the journal, local and serial searches, and saved shares. The helpers host a fragment in a bare
 * activity, wait for a typed child fragment with a view, open the bundled essay database and run a
 * search through a screen's own key box. Each test drives taps on real views, follows the captured
 * intents into the next activity, and waits on view text or row counts because loading finishes
 * later. Row counts leave out footer views, as in CollectionsTest.
 */
package com.example.zhou.iwrite;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.example.zhou.iwrite.ScoreShop.ScoreShopUtil;
import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragArticleClass;
import com.example.zhou.iwrite.fragattach.FragDanyuanInfo;
import com.example.zhou.iwrite.fragattach.FragTuijianWrite;
import com.example.zhou.iwrite.fragattach.FragWriteLianzaiList;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LibraryTest extends BackendTestBase {

    private static AppCompatActivity host(Fragment f) {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return a;
    }

    /**
     * Waits until the parent's child manager holds a fragment of the given type whose view exists;
     * the null check keeps the first match if several qualify.
     */
    private static <T> T child(Fragment parent, Class<T> type) {
        Object[] found = new Object[1];
        waitFor(() -> {
            for (Fragment f : parent.getChildFragmentManager().getFragments())
                if (found[0] == null && type.isInstance(f) && f.getView() != null)
                    found[0] = f;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    private static void openEssayDb() {
        // Both storage permissions are granted and the database name set before InitLocalDbService
        // runs, so the essay database is ready.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CacheInfoMgr.Instance().setDBFileName(context().getString(R.string.db_name));
        Robolectric.buildService(InitLocalDbService.class).create().startCommand(0, 1);
    }

    private static int rows(ListView lv) {
        return lv.getAdapter().getCount() - lv.getFooterViewsCount();
    }

    private static String title(ListView lv, int row) {
        return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(R.id.tv_Name)).getText().toString();
    }

    /**
     * Types the key, taps search and waits until the tip no longer reads 搜索中..., returning the
     * result text such as 找到 2 篇作文.
     */
    private static String search(SearchActivity a, String key) {
        ((EditText) a.findViewById(R.id.et_key)).setText(key);
        a.findViewById(R.id.btn_search).performClick();
        TextView tip = a.findViewById(R.id.tv_tipinfo);
        waitFor(() -> !tip.getText().toString().equals("搜索中..."));
        return tip.getText().toString();
    }

    @Test
    public void aPickedGradesUnitListsItsEssaysAndTheReaderSwipesToTheNext() {
        openEssayDb();
        // The saved grade is set before the home fragment is built, so the unit pager starts with
        // that grade's single unit.
        prefs().edit().putString(context().getString(R.string.selgrade_key), "九年级下册").commit();
        FragArticleClass home = new FragArticleClass();
        AppCompatActivity a = host(home);
        FragTuijianWrite page = child(home, FragTuijianWrite.class);
        ViewPager units = page.getView().findViewById(R.id.viewpager_danyuan);
        assertEquals(1, units.getAdapter().getCount());
        page.getView().findViewById(R.id.btn_selgrade).performClick();
        ViewGroup content = a.findViewById(android.R.id.content);
        // The grade picker is added as the last child of the content view, so its button is found
        // there; choosing it changes the pager to 3 units.
        content.getChildAt(content.getChildCount() - 1).findViewById(R.id.btn_grand41).performClick();
        assertEquals(3, units.getAdapter().getCount());
        // child returns the first unit fragment with a view, which is the first unit of the new
        // grade.
        FragDanyuanInfo unit = child(page, FragDanyuanInfo.class);
        assertEquals("第一单元 写人", ((TextView) unit.getView().findViewById(R.id.tv_title)).getText().toString());
        unit.getView().findViewById(R.id.btn_studyjiqiao).performClick();
        // The tips button starts an activity whose grade extra is the tip code J4-0-1, which the
        // points test opens below.
        assertEquals("J4-0-1", shadowOf(a).getNextStartedActivity().getStringExtra(context().getString(R.string.key_grade)));
        unit.getView().findViewById(R.id.tv_title).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        // Tapping the unit title searches by the unit name.
        assertEquals("第一单元", it.getStringExtra(context().getString(R.string.search_type)));

        WriteListActivity list = Robolectric.buildActivity(WriteListActivity.class, it).setup().get();
        ListView lv = list.findViewById(R.id.lv_writelist);
        waitFor(() -> rows(lv) == 2);
        assertEquals("（原创）妈妈的手", title(lv, 0));
        // In a unit list the subtype label is hidden.
        assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_subtype).getVisibility());
        assertEquals("", ((TextView) list.findViewById(R.id.tv_tipinfo)).getText().toString());
        lv.performItemClick(null, 0, 0);
        ContentCycleActivity c = Robolectric.buildActivity(ContentCycleActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ViewPager reader = c.findViewById(R.id.vp_content);
        // The reader starts on the tapped position, 0; swiping to 1 must load the next essay's
        // body.
        assertEquals(0, reader.getCurrentItem());
        reader.setCurrentItem(1);
        waitFor(() -> body(c, "我的好朋友").contains("小林"));
    }

    /**
     * Finds the reader page whose title matches and returns its body text, or "" while that page
     * is not yet built; fragments without a view are skipped.
     */
    private static String body(AppCompatActivity a, String title) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f.getView() != null && ((TextView) f.getView().findViewById(R.id.tv_TitleInfo)).getText().toString().equals(title))
                return ((TextView) f.getView().findViewById(R.id.tv_htmlview)).getText().toString();
        return "";
    }

    @Test
    public void aWritingTipCostsPointsAndIsFreeTheSecondTime() {
        // The score is set to 6000 before the tips screen reads it.
        prefs().edit().putInt(context().getString(R.string.user_score_key), 6000).commit();
        Intent it = new Intent(context(), JiqiaoActivity.class).putExtra(context().getString(R.string.key_grade), "J4-0-1");
        JiqiaoActivity a = Robolectric.buildActivity(JiqiaoActivity.class, it).setup().get();
        ListView lv = a.findViewById(R.id.lv_writelist);
        waitFor(() -> rows(lv) == 2);
        lv.performItemClick(null, 0, 0);
        assertEquals(ContentActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The first open of a tip takes the score from 6000 to 1000.
        assertEquals(1000, ScoreShopUtil.getCurScore(a));
        lv.performItemClick(null, 0, 0);
        // The second tap on the same tip opens it again with the JQTAG extra and leaves the score
        // at 1000.
        assertEquals("JQTAG", shadowOf(a).getNextStartedActivity().getStringExtra("JQTAG"));
        assertEquals(1000, ScoreShopUtil.getCurScore(a));
        lv.performItemClick(null, 1, 0);
        // With 1000 points left, tapping the second tip starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void theJournalShowsThisWeeksIssueAndAPastOne() {
        Intent it = new Intent(context(), PushArticalActivity.class).putExtra("TITLE", "期刊");
        PushArticalActivity a = Robolectric.buildActivity(PushArticalActivity.class, it).setup().get();
        TextView title = a.findViewById(R.id.tv_title);
        LinearLayout items = a.findViewById(R.id.lay_qikanlist);
        // The title shows the current issue once it loads, and that issue lists two items.
        waitFor(() -> title.getText().toString().equals("2024年12期"));
        assertEquals(2, items.getChildCount());
        a.findViewById(R.id.btn_history).performClick();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        QkHistoryActivity h = Robolectric.buildActivity(QkHistoryActivity.class, req.intent).setup().get();
        // The history list has no id, so it is taken as the first child of the content view.
        ListView lv = (ListView) ((ViewGroup) h.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> lv.getAdapter().getCount() == 2);
        lv.performItemClick(null, 0, 0);
        // Picking a past issue sets result code 1 and a result intent, which are passed back to
        // the journal by hand.
        assertEquals(1, shadowOf(h).getResultCode());
        shadowOf(a).receiveResult(req.intent, 1, shadowOf(h).getResultIntent());
        waitFor(() -> title.getText().toString().equals("2024年11期"));
        // After the result the journal shows the chosen past issue and its own items.
        assertTrue(((TextView) items.getChildAt(0)).getText().toString().startsWith("（原创）妈妈的手"));
    }

    @Test
    public void theLocalSearchFindsEssaysByKeyAndNoneForAnUnknownKey() {
        openEssayDb();
        Intent it = new Intent(context(), SearchActivity.class).putExtra("SEARCH_TYPE", CacheInfoMgr.SEARCH_LOCAL);
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class, it).setup().get();
        ListView lv = a.findViewById(R.id.lv_writelist);
        assertEquals("找到 2 篇作文", search(a, "妈妈"));
        // Row 1 of the results opens the essay with subtype zw3a.
        lv.performItemClick(null, 1, 0);
        assertEquals("zw3a", shadowOf(a).getNextStartedActivity().getStringExtra(context().getString(R.string.write_subtype)));
        assertEquals("没有找到相关作文", search(a, "宇宙飞船"));
        // An unknown key empties the list as well as setting the tip text.
        assertEquals(0, lv.getAdapter().getCount());
    }

    @Test
    public void theSerialisedWorksLoadTheirNextPageAndCanBeSearched() {
        FragArticleClass home = new FragArticleClass();
        AppCompatActivity a = host(home);
        ((TabLayout) home.getView().findViewById(R.id.tab_main)).getTabAt(2).select();
        FragWriteLianzaiList page = child(home, FragWriteLianzaiList.class);
        ListView lv = page.getView().findViewById(R.id.lv_push_article);
        waitFor(() -> rows(lv) == 5);
        // The same layout-then-idle-scroll steps as CollectionsTest.scrollToEnd, so the scroll
        // listener sees the last row and loads the next page.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 8000);
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The first page holds 5 rows and the next page adds 2, making 7.
        waitFor(() -> rows(lv) == 7);
        assertEquals("星空下的约定（一）", title(lv, 0));
        assertEquals("小树的四季（三）", title(lv, 6));

        page.getView().findViewById(R.id.btn_search).performClick();
        SearchLianzaiActivity s = Robolectric.buildActivity(SearchLianzaiActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The serial search finds 3 entries for the key 小树.
        assertEquals("找到 3 篇作文", search(s, "小树"));
    }

    @Test
    public void aShareCanBeKeptAsFavouriteAndListsFirst() {
        // The share is opened by its path, passed as the subtype extra.
        Intent it = new Intent(context(), ShareContentActivity.class).putExtra(context().getString(R.string.write_subtype), "share/702.html");
        ShareContentActivity a = Robolectric.buildActivity(ShareContentActivity.class, it).setup().get();
        TextView title = a.findViewById(R.id.tv_title);
        waitFor(() -> title.getText().toString().equals("描写春天的好词"));
        a.findViewById(R.id.btn_store).performClick();
        // Tapping store records the share in the local database under its title.
        assertTrue(CacheInfoMgr.Instance().isStoreShareValidinDB(a, "描写春天的好词"));
        ShareListActivity l = Robolectric.buildActivity(ShareListActivity.class).setup().get();
        ListView lv = (ListView) ((ViewGroup) l.findViewById(android.R.id.content)).getChildAt(0);
        // The share list shows five entries, with the kept share first.
        waitFor(() -> lv.getAdapter().getCount() == 5);
        assertEquals("描写春天的好词", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(android.R.id.text1)).getText().toString());
    }
}
