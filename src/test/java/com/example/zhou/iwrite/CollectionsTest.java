/*
 * Robolectric tests for the essay lists: the shared list, the material buttons, reading history
 * and the paged hot list. Each test seeds the backend store or the local database, hosts a
 * fragment or activity, waits on a condition until the list fills, then checks row text and the
 * intent the next tap starts. The host, rows, text, scrollToEnd and page helpers are static so
 * other tests can call them. Navigation is followed by passing each captured intent into
 * Robolectric.buildActivity.
 */
package com.example.zhou.iwrite;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragPushClass;
import com.example.zhou.iwrite.fragattach.FragAllStoreList;
import com.example.zhou.iwrite.fragattach.FragHisArticalList;
import com.example.zhou.iwrite.fragattach.FragMerterialContent;
import com.example.zhou.iwrite.fragattach.FragWriteHotList;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CollectionsTest extends BackendTestBase {

    /**
     * Hosts the fragment in a bare AppCompatActivity; commitNow adds it synchronously, so callers
     * can use getView straight after this returns.
     */
    static AppCompatActivity host(Fragment f) {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return a;
    }

    /**
     * Counts data rows only, without footer views: an adapter count of 6 with one footer gives 5.
     */
    static int rows(ListView lv) {
        return lv.getAdapter().getCount() - lv.getFooterViewsCount();
    }

    /**
     * Passing null as convertView makes the adapter build a fresh row view, so any position can be
     * read without laying out the list.
     */
    static String text(ListView lv, int row, int id) {
        return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
    }

    /** Lays the list out so all rows show, then lets its scroll listener see the end of the list. */
    static void scrollToEnd(ListView lv) {
        // Exact sizes of 480 by 8000 leave room for every row, and after layout the list's visible
        // positions reach its last item; before layout it has no children to report.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 8000);
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void everyonesCollectionListsTheMostFavouritedEssaysInOrder() {
        Map<String, String> first = BackendServer.store().find("essays", "id", "504"), second = BackendServer.store().find("essays", "id", "502");
        // The store counts 20 and 15 are meant to rank essay 504 first and 502 second, above the
        // seeded essays.
        first.put("store", "20");
        second.put("store", "15");
        FragPushClass tab = new FragPushClass();
        AppCompatActivity a = host(tab);
        // The shared list sits on a ViewPager page, so it is found among the tab's child
        // fragments, not in the activity.
        ListView lv = page(tab.getChildFragmentManager(), FragAllStoreList.class).getView().findViewById(R.id.lv_push_article);
        // Checking for more than two rows means both seeded essays and at least one more have
        // loaded before order is checked.
        waitFor(() -> rows(lv) > 2);
        assertEquals(first.get("title"), text(lv, 0, R.id.tv_Name));
        assertEquals("收藏：20", text(lv, 0, R.id.tv_wordnum));
        assertEquals(second.get("title"), text(lv, 1, R.id.tv_Name));
        assertEquals("收藏：15", text(lv, 1, R.id.tv_wordnum));
        lv.performItemClick(null, 0, 0);
        // getNextStartedActivity takes the next recorded start from the shadow, so each call
        // returns a newer intent.
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(WebContributeAcitvity.class.getName(), it.getComponent().getClassName());
        // The link is the backend BASE plus the contribute path with the tapped essay's id, 504.
        assertEquals(BackendServer.BASE + "get_contribute_write_asp?id=504", it.getStringExtra("LINK"));
    }

    @Test
    public void aMaterialButtonOpensTheMatchingEssayList() {
        // The storage permission and the database name must be set before InitLocalDbService
        // starts, or the essay database that WriteListActivity reads is not ready.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CacheInfoMgr.Instance().setDBFileName(context().getString(R.string.db_name));
        Robolectric.buildService(InitLocalDbService.class).create().startCommand(0, 1);
        FragMerterialContent f = new FragMerterialContent();
        AppCompatActivity a = host(f);
        f.getView().findViewById(R.id.btn_sucai1).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals("写人", it.getStringExtra(context().getString(R.string.key_grade)));
        // The captured intent goes straight into WriteListActivity, so the list is built from the
        // grade extra the button set.
        ListView lv = Robolectric.buildActivity(WriteListActivity.class, it).setup().get().findViewById(R.id.lv_writelist);
        waitFor(() -> rows(lv) > 0);
        assertEquals(1, rows(lv));
        assertEquals("勤奋的名人故事", text(lv, 0, R.id.tv_Name));
        f.getView().findViewById(R.id.btn_nature).performClick();
        assertEquals(WriteHotActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void readingAnEssayPutsItAtTheTopOfTheHistory() {
        // A history entry is the essay name and subtype joined by a plus sign; this one is the
        // older entry.
        CacheInfoMgr.Instance().addHistoryArticaltoDB(context(), "我的小花猫+zw3a");
        Map<String, String> essay = new HashMap<>();
        essay.put("name", "春天来了");
        essay.put("subtype", "zw3b");
        ArrayList<Map<String, String>> list = new ArrayList<>();
        list.add(essay);
        // ContentCycleActivity with CNTTYPE 1 reads its essays and starting index from the
        // ContentCycleHelp singleton, so both are set before it is built.
        ContentCycleHelp.Instance().setPushListData(list);
        ContentCycleHelp.Instance().setCurPushIndex(0);
        Robolectric.buildActivity(ContentCycleActivity.class, new Intent(context(), ContentCycleActivity.class).putExtra("CNTTYPE", 1)).setup();
        // History grows from one entry to two once the reader has recorded the opened essay.
        waitFor(() -> historySize() == 2);
        FragHisArticalList f = new FragHisArticalList();
        host(f);
        ListView lv = f.getView().findViewById(R.id.lv_push_article);
        // The essay just read is listed above the older one.
        assertEquals("春天来了", text(lv, 0, R.id.tv_Name));
        assertEquals("我的小花猫", text(lv, 1, R.id.tv_Name));
    }

    /**
     * Reads history into a HashSet, so repeated entries count once; 300 is passed as the third
     * argument.
     */
    private static int historySize() {
        HashSet<String> set = new HashSet<>();
        CacheInfoMgr.Instance().getHistoryArticalsfromDB(context(), set, 300);
        return set.size();
    }

    /**
     * Waits until the manager holds any fragment, then returns the first of the given type; if
     * fragments exist but none match, it fails at once with an AssertionError.
     */
    static <T extends Fragment> T page(FragmentManager fm, Class<T> type) {
        waitFor(() -> !fm.getFragments().isEmpty());
        for (Fragment f : fm.getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static ListView hotList(WriteHotActivity a) {
        return page(a.getSupportFragmentManager(), FragWriteHotList.class).getView().findViewById(R.id.lv_push_article);
    }

    @Test
    public void theHotListLoadsItsNextPage() {
        ListView lv = hotList(Robolectric.buildActivity(WriteHotActivity.class).setup().get());
        // The first page holds 5 rows; scrolling to the end should append 2 more, making 7.
        waitFor(() -> rows(lv) == 5);
        assertEquals("我的妈妈", text(lv, 0, R.id.tv_Name));
        scrollToEnd(lv);
        waitFor(() -> rows(lv) == 7);
        // Row 0 is unchanged after the next page loads, which shows the new rows were appended,
        // not swapped in.
        assertEquals("我的妈妈", text(lv, 0, R.id.tv_Name));
        assertEquals("家乡的石桥", text(lv, 5, R.id.tv_Name));
    }

    @Test
    public void tappingAHotEssayOpensTheSwipingReaderAtThatEssay() {
        WriteHotActivity a = Robolectric.buildActivity(WriteHotActivity.class).setup().get();
        ListView lv = hotList(a);
        waitFor(() -> rows(lv) == 5);
        // Position 2 is tapped so the reader's starting index can be checked as 2 below.
        lv.performItemClick(null, 2, 0);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(ContentCycleActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(1, it.getIntExtra("CNTTYPE", 0));
        ContentCycleHelp help = ContentCycleHelp.Instance();
        // Tapping fills ContentCycleHelp before starting the reader; the current index must point
        // at the tapped essay.
        assertEquals("秋天的校园", help.getPushListData().get(help.getCurPushIndex()).get("title"));
        ViewPager vp = Robolectric.buildActivity(ContentCycleActivity.class, it).setup().get().findViewById(R.id.vp_content);
        // The ViewPager opens on the page matching the index the tap stored.
        assertEquals(2, vp.getCurrentItem());
    }
}
