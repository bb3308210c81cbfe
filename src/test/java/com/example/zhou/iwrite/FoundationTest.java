/*
 * Tests the background services and the local database search. Two services are started with
 * Robolectric and their results are read from the broadcasts the shadow application records; each
 * broadcast carries key-value text that CacheInfoMgr.getValueByKey parses. The third test opens
 * the bundled essay database, queries it directly, then runs SearchHelp and waits for its handler
 * message.
 */
package com.example.zhou.iwrite;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FoundationTest extends BackendTestBase {

    /**
     * Returns the extra from the first recorded broadcast with this action, or null if none was
     * sent, which is the condition waitFor checks.
     */
    private static String broadcastExtra(String action, String key) {
        for (Intent i : shadowOf((Application) context()).getBroadcastIntents())
            if (action.equals(i.getAction()))
                return i.getStringExtra(key);
        return null;
    }

    @Test
    public void userStateServiceBroadcastsTheUsersStateFromTheServer() {
        loginAs("ZWB1001", "小明");
        // The user's score is raised on the server before the service starts, so the broadcast
        // must carry 1500, not a cached value.
        BackendServer.store().find("users", "userid", "ZWB1001").put("score", "1500");
        // startCommand(0, 1) calls onStartCommand with no flags and start id 1, which runs the
        // service's download.
        ServiceController<DnUserStateService> service = Robolectric.buildService(DnUserStateService.class).create().startCommand(0, 1);
        String action = "com.example.zhou.iwrite.DNLOADRECIVER";
        waitFor(() -> broadcastExtra(action, "USER_STATE") != null);
        String state = broadcastExtra(action, "USER_STATE");
        assertEquals("ZWB1001", CacheInfoMgr.getValueByKey(state, "curuser"));
        assertEquals("1500", CacheInfoMgr.getValueByKey(state, "score"));
        assertEquals("1", CacheInfoMgr.getValueByKey(state, "gooduser"));
        service.destroy();
    }

    @Test
    public void lockStateServiceBroadcastsTheHallsLockList() {
        loginAs("ZWB1001", "小明");
        // A live lock in group 1001 and a dead one in group 1002; only the first belongs to the
        // requested group.
        BackendServer.store().add("locks", "groupid", "1001", "username", "ZWB1004", "dead", "0");
        BackendServer.store().add("locks", "groupid", "1002", "username", "ZWB1002", "dead", "1");
        ServiceController<DnLockStateService> service = Robolectric.buildService(DnLockStateService.class,
                new Intent().putExtra("GROUP_TYPEID", "1001")).create().startCommand(0, 1);
        String action = "com.example.zhou.iwrite.DNLOCKRECIVER";
        waitFor(() -> broadcastExtra(action, "LOCK_STATE") != null);
        String locks = broadcastExtra(action, "LOCK_STATE");
        // The expected usercount is read from the store, so seeded lock rows for 1001 are counted
        // as well as the one added here.
        int count = BackendServer.store().where("locks", "groupid", "1001").size();
        assertEquals(String.valueOf(count), CacheInfoMgr.getValueByKey(locks, "usercount"));
        // The lock row's username field holds the user id, while the broadcast names the user from
        // the users table, giving userid=ZWB1004;username=阿雅;dead=0;<br>.
        assertTrue(locks.contains("userid=ZWB1004;username=阿雅;dead=0;<br>"));
        // Locks from group 1002 are filtered out of the broadcast.
        assertTrue(!locks.contains("ZWB1002"));
        service.destroy();
    }

    @Test
    public void localDbServiceOpensTheEssayDatabaseAndSearchFindsTheTypedKey() {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CacheInfoMgr.Instance().setDBFileName(context().getString(R.string.db_name));
        Robolectric.buildService(InitLocalDbService.class).create().startCommand(0, 1);
        // Queries the opened database directly to confirm the unit filter on maintype matches two
        // rows.
        Cursor unit = CacheInfoMgr.Instance().getDatabase().rawQuery(
                "select * from writelist where maintype like '%四年级上册%' and maintype like '%第一单元%'", null);
        assertEquals(2, unit.getCount());
        unit.close();

        assertEquals(2, search("妈妈").size());
        for (Map<String, String> essay : search("妈妈"))
            assertTrue(essay.get("name").contains("妈妈"));
        assertEquals(0, search("潜水艇").size());
    }

    /**
     * Runs a local search and blocks until SearchHelp posts its finished message, then returns the
     * rows it added to result.
     */
    private static ArrayList<Map<String, String>> search(String key) {
        ArrayList<Map<String, String>> result = new ArrayList<>();
        // A one-element array lets the handler lambda change the flag, since captured locals must
        // be effectively final.
        boolean[] done = {false};
        // The callback returns the assignment's value, so a message counts as handled and ends the
        // wait only when what equals 2304.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> done[0] = msg.what == 2304);
        new SearchHelp(handler, context(), key, result, null, new HashMap<>(), 0, 99999).startSearchLocal();
        waitFor(() -> done[0]);
        return result;
    }
}
