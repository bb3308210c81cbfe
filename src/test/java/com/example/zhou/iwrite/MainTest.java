/*
 * Drives MainActivity under Robolectric against the backend from BackendTestBase and checks its
 * start-up, its broadcasts, tab switching and the daily sign-in. Each test builds a fresh activity
 * through start(). It then reads what the activity wrote, either through pref() or from the
 * backend store. State that appears after background work is awaited with waitFor instead of being
 * asserted at once.
 */
package com.example.zhou.iwrite;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainTest extends BackendTestBase {

    /**
     * setup() runs the activity through create, start and resume, so the returned activity has
     * already begun its start-up work.
     */
    private static MainActivity start() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        return c.get();
    }

    /**
     * Resolves the preference key from a string resource and reads it with an empty default. An
     * unset key therefore has length zero, which the tests treat as not yet written.
     */
    private static String pref(int key) {
        return prefs().getString(context().getString(key), "");
    }

    @Test
    public void startCreatesTheUserLoadsTheConfigAndShowsTheLibrary() {
        MainActivity main = start();
        assertTrue(pref(R.string.user_key).length() > 0);
        assertEquals(pref(R.string.user_key), CacheInfoMgr.Instance().getUserID());
        waitFor(() -> pref(R.string.can_send_score).length() > 0);
        // The preference must hold the cansendscore value of the first config row on the backend.
        assertEquals(backend.BackendServer.store().rows("config").get(0).get("cansendscore"),
                pref(R.string.can_send_score));
        assertEquals(0, ((ViewPager) main.findViewById(R.id.mainviewpager)).getCurrentItem());
        waitFor(() -> main.findViewById(R.id.ivPost) != null && ((ImageView) main.findViewById(R.id.ivPost)).getDrawable() != null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);   // an unregistered user is welcomed
    }

    @Test
    public void userStateBroadcastLightsTheRightTabsDot() {
        MainActivity main = start();
        // A USER_STATE of fanscount=2; lights only the user tab's dot. The later askcount=4;
        // lights the ask dot and turns the user dot off again.
        main.sendBroadcast(new Intent("com.example.zhou.iwrite.DNLOADRECIVER").putExtra("USER_STATE", "fanscount=2;"));
        waitFor(() -> main.findViewById(R.id.btn_nav_user_tip).getVisibility() == View.VISIBLE);
        assertFalse(main.findViewById(R.id.btn_nav_ask_tip).getVisibility() == View.VISIBLE);

        main.sendBroadcast(new Intent("com.example.zhou.iwrite.DNLOADRECIVER").putExtra("USER_STATE", "askcount=4;"));
        waitFor(() -> main.findViewById(R.id.btn_nav_ask_tip).getVisibility() == View.VISIBLE);
        assertFalse(main.findViewById(R.id.btn_nav_user_tip).getVisibility() == View.VISIBLE);
    }

    @Test
    public void bottomNavigationAndTheMenuPageSwitchChangeTheTab() {
        MainActivity main = start();
        ViewPager pager = main.findViewById(R.id.mainviewpager);
        int[] nav = {R.id.btn_nav_wenku, R.id.btn_nav_push, R.id.btn_nav_ask, R.id.btn_nav_talk, R.id.btn_nav_user};
        // Clicks run from the last button back to the first so that each click moves the pager.
        // The pager starts on item 0, so clicking the first button first would pass without any
        // change.
        for (int i = nav.length - 1; i >= 0; i--) {
            main.findViewById(nav[i]).performClick();
            assertEquals(i, pager.getCurrentItem());
        }
        main.sendBroadcast(new Intent("com.example.zhou.iwrite.CHGMAINPAGE").putExtra("PAGE_IDX", 3));
        waitFor(() -> pager.getCurrentItem() == 3);
    }

    @Test
    public void dailySignInGivesItsPointsOnceADay() {
        loginAs("ZWB1001", "小明");
        // Starts from 100 points, so a single sign-in must leave 3100, a gain of 3000.
        prefs().edit().putInt(context().getString(R.string.user_score_key), 100).commit();
        start();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dlg = ShadowDialog.getLatestDialog();
        Button ok = dlg.findViewById(R.id.btn_ok);
        assertEquals("签到", ok.getText().toString());
        ok.performClick();
        assertEquals(3100, prefs().getInt(context().getString(R.string.user_score_key), 0));
        dlg.dismiss();

        // Clears the recorded dialogs so getLatestDialog sees only the second start's dialog. On
        // that start the tip shows the unchanged 3100, and its OK button adds nothing.
        ShadowDialog.reset();
        start();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("小主积分：3100", ((TextView) again.findViewById(R.id.tv_showtip)).getText().toString());
        ((Button) again.findViewById(R.id.btn_ok)).performClick();
        assertEquals(3100, prefs().getInt(context().getString(R.string.user_score_key), 0));
    }
}
