/*
 * Gives every job test the same base: a Robolectric run of the app's real activities in a
 * landscape 640 by 360 dp configuration, plus one shared SDK server whose canned replies and
 * recorded requests the tests set and inspect. Helpers start the game, find dialogs and their
 * views, and read Unity messages. They wait for background work by idling the main looper in a
 * loop until a condition holds. After each test, resetProcessState stops threads, timers and
 * resources held in SDK statics, then nulls or resets those statics and the server, so no test
 * sees another's state.
 */
package com.alnenor.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.alnenor.sdk.release.UnityPlayerActivity;
import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.Floating;
import com.sollarix.psdk.SollaRix;
import com.sollarix.utils.ResourceHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import sdkserver.SdkServer;

/**
 * Base of the job tests: the app as the host starts it (the manifest's Application, the real
 * activities) against the SDK server stand-in. One sandbox set-up for every test class, since
 * libFFPSign loads in one sandbox per JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public abstract class SdkTestCase {

    /**
     * One server for the whole process, reset at the end of every test.
     */
    protected final SdkServer server = SdkServer.get();

    /** Starts the game activity as LaunchActivity hands over to it (SDK init runs in its onCreate). */
    protected static ActivityController<UnityPlayerActivity> startGame() {
        // setup() runs create, start and resume, so SDK init has begun when this returns, but its
        // replies may still be pending.
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    /** Starts the game and waits for the account system's init (J3). */
    protected static UnityPlayerActivity startInitializedGame() {
        UnityPlayerActivity game = startGame().get();
        waitFor("SDK init", () -> FunSDK.getInstance().getStatus() == FunSDK.Status.Initialized);
        return game;
    }

    /** A visitor logged in from Unity (server: tourist auto-login), as most jobs begin. */
    protected UnityPlayerActivity loggedInGame() throws Exception {
        // The flag is set before the game starts so the user init reply carries it, letting login
        // finish with no further input.
        server.set("/user/sdk/init", "touristAutoLogin", 1);
        UnityPlayerActivity game = startInitializedGame();
        com.alnenor.sdk.game.CallbackCenterUnity.startLogin("Main", false);
        waitForUnity("Main.LoginSuccess");
        return game;
    }

    /** Runs the main looper until cond holds: server replies arrive from background threads. */
    protected static void waitFor(String what, BooleanSupplier cond) {
        // The 20 second limit is wall-clock time because replies come from real threads. Each pass
        // idles the main looper so their posted callbacks run, then sleeps 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs anything posted by the callback that satisfied the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What reached UnityPlayer.UnitySendMessage, as "object.method(param)". */
    protected static List<String> unityMessages() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) out.add(item.msg);
        return out;
    }

    protected static String waitForUnity(String objectDotMethod) {
        waitFor(objectDotMethod, () -> unityMessages().stream().anyMatch(m -> m.startsWith(objectDotMethod + "(")));
        // Returns the newest matching message, since reduce keeps the last one; after two logins
        // it is the second LoginSuccess.
        return unityMessages().stream().filter(m -> m.startsWith(objectDotMethod + "(")).reduce((a, b) -> b).get();
    }

    /** The newest showing dialog of that type, or null. */
    protected static <T extends Dialog> T shown(Class<T> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Scans from the newest shown dialog and skips dismissed ones, so an earlier closed dialog
        // is never returned.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (type.isInstance(d) && d.isShowing()) return type.cast(d);
        }
        return null;
    }

    protected static <T extends Dialog> T waitForDialog(Class<T> type) {
        waitFor(type.getSimpleName(), () -> shown(type) != null);
        return shown(type);
    }

    /** A view of a dialog by its resource name, as the code looks it up. */
    protected static <V extends View> V view(Dialog dialog, String idName) {
        return dialog.findViewById(ResourceHelper.getIdByName(dialog.getContext(), "id", idName));
    }

    protected static void click(Dialog dialog, String idName) {
        View v = view(dialog, idName);
        // Fails with the view and dialog names instead of a NullPointerException, then idles so
        // the work posted by the click runs before the caller checks.
        if (v == null) fail("no view " + idName + " in " + dialog.getClass().getSimpleName());
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The SDK keeps process-wide state in singletons and statics: each test starts from none. */
    @After
    public void resetProcessState() throws Exception {
        // The SollaRix background thread is interrupted before its singleton is dropped.
        Object pThread = get(SollaRix.class, "pThread", SollaRix.getInstance());
        if (pThread != null) ((Thread) pThread).interrupt();
        // Each field is read by reflection first, so that getInstance never creates a fresh
        // instance just to destroy it. Destroying and cancelling happen before the fields are
        // nulled.
        if (get(Floating.class, "sFloat", null) != null) Floating.getInstance().destroyFloat();
        if (get(DBHelper.class, "mHelper", null) != null) DBHelper.getInstance().destroy();
        Object timer = get(com.sollarix.csdk.contro.ThirdLoginController.class, "timer", null);
        if (timer != null) ((android.os.CountDownTimer) timer).cancel();
        // Nulling these statics makes the next getInstance or use build fresh state. A renamed
        // field makes the teardown throw NoSuchFieldException.
        for (Object[] f : new Object[][]{
                {SollaRix.class, "mInstance"}, {FunSDK.class, "mCenter"}, {Floating.class, "sFloat"},
                {DBHelper.class, "mHelper"}, {com.sollarix.csdk.contro.LoginController.class, "mLogin"},
                {com.alnenor.sdk.open.QilePlugin.class, "qileSDK"},
                {com.alnenor.sdk.game.QileDeviceInfoHelper.class, "mInstance"},
                {com.alnenor.sdk.game.CallbackCenterUnity.class, "handler"},
                {com.alnenor.sdk.game.CallbackCenterUnity.class, "finish_target"},
                {com.alnenor.sdk.game.CallbackCenterUnity.class, "login_target"},
                {com.alnenor.sdk.game.CallbackCenterUnity.class, "pay_target"},
                {com.alnenor.sdk.game.CallbackCenterUnity.class, "edithead_target"},
                {com.sollarix.psdk.task.ApiTask.class, "extJson"},
                {com.sollarix.utils.oaid.DeviceIdentifier.class, "oaid"},
                {com.sollarix.csdk.contro.ThirdLoginController.class, "api"},
                {com.sollarix.csdk.contro.ThirdLoginController.class, "mAlicomAuthHelper"},
                {com.sollarix.csdk.contro.ThirdLoginController.class, "loadingDialog"},
                {com.sollarix.csdk.contro.ThirdLoginController.class, "timer"},
                {com.mobile.auth.gatewayauth.PhoneNumberAuthHelper.class, "instance"},
                {com.tellerel.sdk2.init.KyzhSdk.class, "Kyzhcontext"},
                {com.tellerel.sdk2.BallController.class, "ball"},
                {com.unity3d.player.UnityPlayer.class, "currentActivity"},
                {androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance"}}) {
            set((Class<?>) f[0], (String) f[1], null);
        }
        set(com.sollarix.utils.oaid.DeviceIdentifier.class, "registered", false);
        set(com.sollarix.csdk.contro.ThirdLoginController.class, "isShowedAuthPage", false);
        set(com.sollarix.csdk.contro.ThirdLoginController.class, "lastClick", 0L);
        // Non-singleton flags, strings and lists go back to their starting values; av_target
        // becomes an empty string, not null.
        com.alnenor.sdk.game.CallbackCenterUnity.exitshow = false;
        set(com.alnenor.sdk.game.CallbackCenterUnity.class, "av_target", "");
        Floating.qiyuChatUrl = "";
        Floating.qiyuCloseTime = 0L;
        com.tellerel.sdk2.KyzhConfig.userId = "";
        com.tellerel.sdk2.init.KyzhSdk.activitys.clear();
        com.tellerel.sdk2.init.KyzhSdk.finishActivitys.clear();
        // Quick's paid flag is set false, so every test starts with unpaid pay results.
        com.quicksdk.Payment.getInstance().setPaid(false);
        server.reset();
    }

    protected static Object get(Class<?> type, String field, Object target) throws Exception {
        // Reads a field declared on type itself, not an inherited one, bypassing access checks;
        // target is null for a static field.
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    protected static void set(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // The null target means only static fields can be written.
        f.set(null, value);
    }
}
