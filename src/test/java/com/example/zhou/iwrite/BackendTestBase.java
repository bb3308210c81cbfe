package com.example.zhou.iwrite;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in once, puts its data back before each test, and waits for the app's replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {

    /**
     * The backend starts once per class. resetBackend restores its seeded data before each test,
     * so no test sees another's writes.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        BackendServer.start();
    }

    @Before
    public void resetBackend() {
        BackendServer.reset();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's own preferences file (R.string.config_file). */
    protected static SharedPreferences prefs() {
        Context c = context();
        return c.getSharedPreferences(c.getString(R.string.config_file), Context.MODE_PRIVATE);
    }

    /** Makes userId the local user, as MainActivity's start-up leaves it, with a nickname when one is given. */
    protected static void loginAs(String userId, String netName) {
        Context c = context();
        // commit() writes synchronously, so the app reads the user id and nickname as soon as it
        // starts.
        SharedPreferences.Editor e = prefs().edit().putString(c.getString(R.string.user_key), userId);
        // A null netName leaves any stored nickname as it is.
        if (netName != null)
            e.putString(c.getString(R.string.net_name), netName);
        e.commit();
        // CacheInfoMgr also keeps the user id in memory; it is set beside the preferences so both
        // agree.
        CacheInfoMgr.Instance().setUserID(userId);
    }

    /** Idles the main looper until cond holds (the app's okhttp threads answer through Handlers); fails after 10 s. */
    protected static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Running the queued main-looper messages delivers the Handler replies that the
            // background threads posted, before cond is checked.
            shadowOf(getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
            try {
                // The 20 ms pause gives the background threads time to answer. The 10 s bound
                // allows about 500 rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for the app");
    }
}
