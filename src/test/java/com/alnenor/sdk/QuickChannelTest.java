/*
 * Runs the app with QuickImpl as the channel plugin and checks two flows. The first is the splash
 * activity, which may show a protocol dialog before starting UnityPlayerActivity. The second is
 * the game on the Quick channel through init, login, role reports, pay, lifecycle, account
 * switching and exit. Each test first calls useQuick to put channel params and plugin on the
 * SollaRix singleton, which is cleared after every test. It then drives the app through
 * CallbackCenterUnity or Android events and checks server requests, Unity messages and the logs
 * the Quick classes write under their tags.
 */
package com.alnenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alnenor.sdk.game.CallbackCenterUnity;
import com.alnenor.sdk.release.UnityPlayerActivity;
import com.quicksdk.Extend;
import com.quicksdk.User;
import com.quicksdk.entity.OrderInfo;
import com.sollarix.channel.QuickImpl;
import com.sollarix.channel.SplashActivity;
import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.ui.ProtocolDialog;
import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.plugin.FunImpl;
import com.sollarix.psdk.ui.CustomAlertDialog;
import com.sollarix.utils.SDKUtils;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import sdkserver.PlatformRoutes;

/** J2 the Quick splash and J12 the Quick channel, with QuickImpl as the configured channel. */
public class QuickChannelTest extends SdkTestCase {

    private static final String PROTOCOL_URL = "https://s-sdk.example/web/protocol.html";
    /**
     * QuickCode becomes the productCode that startQuickGame waits for in Quick's init log.
     * ProductName and Ratio shape the Quick order: money 6 with Ratio 10 gives a count of 60.
     * ProtocolUrl decides whether the splash shows the protocol dialog.
     */
    private static final String PARAMS = "{\"ffpSDKId\":1003,\"ffpSDKVersion\":\"5.3.0\",\"QuickCode\":\"qc\","
            + "\"QuickKey\":\"qk\",\"CustomParam\":\"null\",\"ProductName\":\"钻石\",\"Ratio\":\"10\","
            + "\"ProtocolUrl\":\"" + PROTOCOL_URL + "\"}";

    /** What the Application does for a Quick build (the shipped config.json names FunImpl). */
    private static void useQuick(String params) throws Exception {
        SollaRix.getInstance().setChannelParams(new JSONObject(params));
        SollaRix.getInstance().setChannelPlugin(new QuickImpl());
    }

    @Test
    public void splashShowsProtocolUntilAgreedThenStartsLauncherActivity() throws Exception {
        useQuick(PARAMS);
        SplashActivity splash = splash();
        ProtocolDialog protocol = shown(ProtocolDialog.class);
        assertNotNull(protocol);
        // The dialog's web view must have loaded the ProtocolUrl from the params.
        assertEquals(PROTOCOL_URL, shadowOf((WebView) view(protocol, "wv_protocol")).getLastLoadedUrl());

        click(protocol, "btn_agree");
        // Agreeing stores isAgreedPrivacy, starts the game activity and finishes the splash.
        assertTrue(SDKUtils.getSP(splash, "isAgreedPrivacy", false));
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashDenialKillsProcessAndNoUrlOrEarlierAgreementSkipsProtocol() throws Exception {
        useQuick(PARAMS);
        SplashActivity denied = splash();
        // Denying finishes the splash and kills the process, with no activity started and no
        // agreement stored.
        click(shown(ProtocolDialog.class), "btn_deny");
        assertTrue(denied.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(shadowOf(denied).getNextStartedActivity());
        assertFalse(SDKUtils.getSP(denied, "isAgreedPrivacy", false));

        // A null ProtocolUrl skips the dialog and starts the game straight away.
        SollaRix.getInstance().setChannelParams(new JSONObject(PARAMS).put("ProtocolUrl", JSONObject.NULL));
        SplashActivity noUrl = splash();
        assertNull(shown(ProtocolDialog.class));
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(noUrl).getNextStartedActivity().getComponent().getClassName());

        SollaRix.getInstance().setChannelParams(new JSONObject(PARAMS));
        // With the URL restored, an agreement stored earlier skips the dialog just as a missing
        // URL does.
        SDKUtils.saveSP(noUrl, "isAgreedPrivacy", true);
        SplashActivity agreed = splash();
        assertNull(shown(ProtocolDialog.class));
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(agreed).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quickChannelInitLoginRoleDataPayLifecycleAndExit() throws Exception {
        useQuick(PARAMS);
        ActivityController<UnityPlayerActivity> game = startQuickGame();
        // Platform init was requested exactly once, and QuickImpl logged no failed init.
        assertEquals(1, server.requests("/fuser/sdk/init").size());
        assertTrue(logs("QuickImpl").stream().noneMatch(m -> m.startsWith("init failed")));

        CallbackCenterUnity.startLogin("Main", false);
        // The LoginSuccess param is bar-joined: a first field of 300, then two equal non-empty
        // values.
        String[] login = param(waitForUnity("Main.LoginSuccess")).split("\\|");
        assertEquals("300", login[0]);
        assertFalse(login[1].isEmpty());
        assertEquals(login[1], login[2]);
        // The first platform login request carries channelInfo built from Quick's login. Its uid
        // equals the one QuickUser logged, its token is non-empty and its channel is Extend's
        // channel type.
        JSONObject channelInfo = channelInfo(0);
        assertEquals(quickUids("login uid=").get(0), channelInfo.getString("uid"));
        assertFalse(channelInfo.getString("token").isEmpty());
        assertEquals(Extend.getInstance().getChannelType(), channelInfo.getInt("channel"));

        // stattype 2, 1, 4, 5 are the data types 1 (create), 2 (enter), 3 (level up), 4 (leave)
        for (int stattype : new int[]{2, 1, 4, 5}) {
            // Four sends give three Quick role calls. Stattype 2 is forwarded as a create, 1 and 4
            // as updates, and 5 is not forwarded to Quick.
            CallbackCenterUnity.sendExtraData("Main", "{\"stattype\":" + stattype + ",\"roleid\":\"r1\",\"zoneid\":\"z1\","
                    + "\"zonename\":\"一区\",\"nickname\":\"勇者\",\"level\":5,\"vipLevel\":1,\"gold\":\"30\",\"rolecreatetime\":\"\"}");
        }
        assertEquals(List.of("setGameRoleInfo create=true role=r1 server=z1", "setGameRoleInfo create=false role=r1 server=z1",
                "setGameRoleInfo create=false role=r1 server=z1"), logs("QuickUser").stream()
                .filter(m -> m.startsWith("setGameRoleInfo")).collect(Collectors.toList()));
        assertEquals("0", User.getInstance().getLastRoleInfo().getPartyName());

        // The pay result is awaited through qilesdk's log because it arrives asynchronously.
        CallbackCenterUnity.startPay("Main", "{\"money\":6,\"orderid\":\"cp1\",\"pointid\":\"p60\",\"itemname\":\"60钻石\",\"extrdata\":\"x\"}");
        waitFor("pay result", () -> !logs("qilesdk").stream().filter(m -> m.startsWith("支付回调：")).collect(Collectors.toList()).isEmpty());
        OrderInfo order = com.quicksdk.Payment.getInstance().getLastOrderInfo();
        // The Quick order takes the platform's order number from the order route instead of the
        // game's cp1, and ProductName instead of itemname. Money 6 times Ratio 10 gives count 60
        // and amount 6.0, and pointid becomes the goods id.
        assertEquals(PlatformRoutes.lastOrderNo(), order.getCpOrderID());
        assertEquals("钻石", order.getGoodsName());
        assertEquals(60, order.getCount());
        assertEquals(6.0, order.getAmount(), 0);
        assertEquals("p60", order.getGoodsID());
        // Quick's Payment paid flag is false, as resetProcessState leaves it, so the game receives
        // a failed pay.
        assertTrue(logs("qilesdk").contains("支付回调：pay failed: 未支付"));

        // Only entries logged after this count are checked, and the pause must be forwarded before
        // the resume.
        int quickSdkLogs = logs("QuickSdk").size();
        game.pause().resume();
        List<String> forwarded = logs("QuickSdk").subList(quickSdkLogs, logs("QuickSdk").size());
        assertTrue(forwarded.get(0).startsWith("onPause ") && forwarded.get(1).startsWith("onResume "));

        // Back opens the exit dialog, whose views are found by their text. Confirming sends
        // GameExit to Unity.
        game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        CustomAlertDialog exit = waitForDialog(CustomAlertDialog.class);
        assertNotNull(withText(exit, "确定退出游戏吗？"));
        withText(exit, "退出").performClick();
        waitForUnity("Main.GameExit");
    }

    @Test
    public void switchedAccountLogsInWithoutQuickLoginUntilLogout() throws Exception {
        useQuick(PARAMS);
        UnityPlayerActivity game = startQuickGame().get();
        CallbackCenterUnity.startLogin("Main", false);
        waitForUnity("Main.LoginSuccess");

        // The account switch reaches Unity as ChangeAccount. The next login uses the switched uid
        // without a second Quick login, so only one login uid is logged.
        User.getInstance().switchAccount(game);
        waitForUnity("Main.ChangeAccount");
        CallbackCenterUnity.startLogin("Main", false);
        waitFor("second LoginSuccess", () -> count("Main.LoginSuccess(") == 2);
        String switchedUid = channelInfo(1).getString("uid");
        assertEquals(quickUids("switchAccount uid=").get(0), switchedUid);
        assertNotEquals(channelInfo(0).getString("uid"), switchedUid);
        assertEquals(1, quickUids("login uid=").size());

        // a logout drops the switched user: the next login goes through the Quick login again
        CallbackCenterUnity.swtichLogin("Main");
        waitFor("Quick logout", () -> logs("QuickUser").contains("logout"));
        CallbackCenterUnity.startLogin("Main", false);
        waitFor("third LoginSuccess", () -> count("Main.LoginSuccess(") == 3);
        assertEquals(2, quickUids("login uid=").size());
    }

    @Test
    public void oddVersionFlagSwapsQuickForAccountSystem() throws Exception {
        useQuick(PARAMS);
        // Version 1 in the platform init reply makes the SDK swap QuickImpl for FunImpl. The
        // account system's init is then requested and Quick is never initialized.
        server.set("/fuser/sdk/init", "version", 1);
        ActivityController<UnityPlayerActivity> game = startGame();
        waitFor("SDK init", () -> FunSDK.getInstance().getStatus() == FunSDK.Status.Initialized);
        assertTrue(SollaRix.getInstance().getChannelPlugin() instanceof FunImpl);
        assertEquals(1, server.requests("/user/sdk/init").size());
        assertTrue(logs("QuickSdk").stream().noneMatch(m -> m.startsWith("init ")));

        // Quick's lifecycle forwarding went with it
        int quickSdkLogs = logs("QuickSdk").size();
        // With the plugin swapped, a pause adds no QuickSdk log.
        game.pause();
        assertEquals(quickSdkLogs, logs("QuickSdk").size());
    }

    private ActivityController<UnityPlayerActivity> startQuickGame() {
        ActivityController<UnityPlayerActivity> game = startGame();
        // The productCode in this log comes from PARAMS' QuickCode, so the channel is ready before
        // any test logs in.
        waitFor("Quick init", () -> logs("QuickSdk").contains("init productCode=qc"));
        return game;
    }

    /** Starts the splash and lets the stand-in's second pass. */
    private static SplashActivity splash() {
        // setup() takes the splash through create, start and resume. Idling the main looper for
        // one second of looper time then runs delayed posts, so the dialog or the next activity
        // exists on return.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return splash;
    }

    private JSONObject channelInfo(int request) throws Exception {
        // channelInfo travels as a JSON string inside the login request and is parsed again.
        // request indexes login requests oldest first.
        return new JSONObject(server.requests("/fuser/sdk/login").get(request).getString("channelInfo"));
    }

    private static List<String> quickUids(String prefix) {
        // Returns the text after the prefix for each matching QuickUser log, oldest first: "login
        // uid=u1" with prefix "login uid=" gives "u1".
        return logs("QuickUser").stream().filter(m -> m.startsWith(prefix)).map(m -> m.substring(prefix.length()))
                .collect(Collectors.toList());
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static long count(String prefix) {
        // Callers include the opening bracket in prefix, so a method whose name merely starts the
        // same is not counted.
        return unityMessages().stream().filter(m -> m.startsWith(prefix)).count();
    }

    private static String param(String message) {
        // Takes everything between the first opening bracket and the last character:
        // "Main.LoginSuccess(300|a|a)" gives "300|a|a".
        return message.substring(message.indexOf('(') + 1, message.length() - 1);
    }

    private static View withText(Dialog dialog, String text) {
        return withText(dialog.getWindow().getDecorView(), text);
    }

    private static View withText(View view, String text) {
        // Searches depth-first in child order and returns the first TextView whose text equals
        // text, or null. contentEquals also matches styled CharSequence text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
