/*
 * Starts the Unity game activity against the fake server and checks SDK init and crash logging.
 * The first test waits for FunSDK to reach Initialized. It then checks that each init endpoint was
 * hit once and that a value from the init reply was stored in shared preferences. It also installs
 * an ActivityAdapter to record which lifecycle callbacks SollaRix forwards. The second test
 * changes the crash flag in the init reply and runs init again, so the same CrashHandler goes from
 * logging an uncaught exception to logging nothing.
 */
package com.alnenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnenor.sdk.release.UnityPlayerActivity;
import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.adapter.ActivityAdapter;
import com.sollarix.utils.CrashHandler;
import com.sollarix.utils.SDKUtils;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** J3 game activity and SDK init, J17 the crash flag. */
public class GameStartTest extends SdkTestCase {

    @Test
    public void gameStartInitsSdkAndForwardsLifecycle() {
        ActivityController<UnityPlayerActivity> game = startGame();
        waitFor("SDK init", () -> com.sollarix.csdk.FunSDK.getInstance().getStatus() == com.sollarix.csdk.FunSDK.Status.Initialized);

        assertEquals(1, server.requests("/fuser/sdk/init").size());
        assertEquals(1, server.requests("/user/sdk/init").size());
        // the account system's config from its init reply is kept for the other parts
        assertEquals("wx0123456789abcdef", SDKUtils.getSP(game.get(), "wxAppId", ""));
        assertTrue(game.get().findViewById(android.R.id.content) != null);
        assertEquals(game.get(), UnityPlayer.currentActivity);

        List<String> calls = new ArrayList<>();
        SollaRix.getInstance().setActivity(new ActivityAdapter() {
            @Override public void onPause() { calls.add("pause"); }
            @Override public void onResume() { calls.add("resume"); }
            @Override public void onStop() { calls.add("stop"); }
        });
        // The full pause, stop, restart, start, resume cycle yields only pause, stop and resume on
        // the adapter, in that order; the adapter overrides only those three hooks.
        game.pause().stop().restart().start().resume();
        assertEquals(List.of("pause", "stop", "resume"), calls);
    }

    @Test
    public void crashFlagOfInitReplySwitchesCrashLogging() throws Exception {
        // With crash 3 the handler logs the exception message under tag CrashHandler; with crash 2
        // below, nothing is logged.
        server.set("/fuser/sdk/init", "crash", 3);
        startInitializedGame();
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(ShadowLog.getLogsForTag("CrashHandler").stream().anyMatch(l -> l.msg.contains("boom")));

        ShadowLog.clear();
        server.set("/fuser/sdk/init", "crash", 2);
        // Runs init again with the activity and listener SollaRix already holds, so the changed
        // reply is fetched without restarting the game.
        SollaRix.getInstance().init(SollaRix.getInstance().getMainActivity(), SollaRix.getInstance().getListener());
        // the reply switches the handler, then hands on to the channel's init
        waitFor("second init reply", () -> server.requests("/user/sdk/init").size() == 2);
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("quiet"));
        assertTrue(ShadowLog.getLogsForTag("CrashHandler").isEmpty());
    }
}
