/*
 * Covers platform work outside login and pay: role reports and the heartbeat, back-key exit and
 * ending the process, Unity bridge calls, direct `SollaRix` calls, OAID from the Honor service,
 * and reading a channel from the APK signing block. Role reports are sent with `sendRole` and read
 * back in order with `lastReport`; `heartbeat` inspects the `pThread` field by reflection.
 * `listen` re-initialises SollaRix with a recording proxy around its own listener. `apk` builds a
 * zip in memory and can splice a signing block in front of its central directory for `SignUtils`
 * to read.
 */
package com.alnenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.widget.TextView;

import com.alnenor.sdk.game.CallbackCenterUnity;
import com.alnenor.sdk.release.UnityPlayerActivity;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.psdk.GameListener;
import com.sollarix.psdk.SollaRix;
import com.sollarix.utils.SDKUtils;
import com.sollarix.utils.SignUtils;
import com.sollarix.utils.oaid.DeviceIdentifier;
import com.sollarix.utils.oaid.inter.IOAIDCallBack;
import com.sollarix.utils.oaid.inter.IOAIDService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** J7 role data, J8 exit, J9 bridge calls, J13 SollaRix calls, J15 device id, J16 signing info. */
public class PlatformJobsTest extends SdkTestCase {

    /**
     * Role JSON left open after "stattype:"; `sendRole` appends the number and the closing brace.
     */
    private static final String ROLE = "{\"roleid\":\"r1\",\"zoneid\":\"s1\",\"zonename\":\"一区\",\"nickname\":\"勇者\","
            + "\"level\":3,\"vipLevel\":1,\"gold\":\"50\",\"rolecreatetime\":\"\",\"stattype\":";


    /** Wraps the plugin's GameListener as an integrator's own listener would, recording each call. */
    static List<String> listen() {
        // Keeps the current listener so the proxy can forward every call to it.
        GameListener plugin = SollaRix.getInstance().getListener();
        List<String> calls = new ArrayList<>();
        SollaRix.getInstance().init(SollaRix.getInstance().getMainActivity(), (GameListener) Proxy.newProxyInstance(
                GameListener.class.getClassLoader(), new Class<?>[]{GameListener.class}, (p, m, a) -> {
                    // Each call is recorded as name plus `Arrays.toString` of its arguments, for
                    // example "onAntiAddiction[20]". A call with no arguments records "null".
                    calls.add(m.getName() + Arrays.toString(a));
                    return m.invoke(plugin, a);
                }));
        // Re-initialising reports onInit with 1000; after waiting for it the list is cleared, so
        // it holds only calls made later.
        waitFor("init again", () -> calls.contains("onInit[1000]"));
        calls.clear();
        return calls;
    }

    private void sendRole(int stattype) {
        CallbackCenterUnity.sendExtraData("", ROLE + stattype + "}");
    }

    private JSONObject lastReport(int count) {
        // Waits until exactly `count` reports have arrived, then returns the last one.
        waitFor("/report/c/r #" + count, () -> server.requests("/report/c/r").size() == count);
        return server.requests("/report/c/r").get(count - 1);
    }

    private boolean heartbeat() throws Exception {
        // Reads the private `pThread` field; the heartbeat counts as running only while that
        // thread exists and is alive.
        Thread t = (Thread) get(SollaRix.class, "pThread", SollaRix.getInstance());
        return t != null && t.isAlive();
    }

    @Test
    public void roleDataReportsRoleAndHeartbeatLogsOutWhenOffline() throws Exception {
        // report = 1 in the platform init reply turns role reporting on.
        server.set("/fuser/sdk/init", "report", 1);
        loggedInGame();

        // stattype 2 is reported as dataType 1 and does not start the heartbeat.
        sendRole(2);
        JSONObject created = lastReport(1);
        assertEquals(1, created.getInt("dataType"));
        assertEquals("r1", created.getString("roleId"));
        assertTrue("signed by SecTool", created.getBoolean("secOk"));
        assertFalse(heartbeat());
        // the role is kept for pay
        CallbackCenterUnity.startPay("Main", "{\"money\":6,\"orderid\":\"A1\",\"pointid\":\"p1\",\"itemname\":\"宝石\",\"extrdata\":\"x\"}");
        waitFor("order", () -> server.requests("/forder/sdk/create").size() == 1);
        // The reported zone is used as the serverId of a later order.
        assertEquals("s1", server.requests("/forder/sdk/create").get(0).getString("serverId"));

        // stattype 1 is reported as dataType 2 and starts the heartbeat; stattype 5 is reported as
        // dataType 4 and stops it.
        sendRole(1);
        assertEquals(2, lastReport(2).getInt("dataType"));
        assertTrue("entering the game starts the heartbeat", heartbeat());
        sendRole(5);
        assertEquals(4, lastReport(3).getInt("dataType"));
        assertFalse("leaving the game stops it", heartbeat());

        // stattype 3 is also reported as dataType 2.
        sendRole(3);
        assertEquals(2, lastReport(4).getInt("dataType"));
        // The next heartbeat reply says offline, which must log the player out.
        server.replyNext("/report/h", 0, "您已被强制下线", new JSONObject().put("offline", 1));
        // The heartbeat runs on its own thread and schedule, so this loop runs the main looper
        // every 100 ms for up to 90 s, until ChangeAccount reaches Unity.
        long end = System.currentTimeMillis() + 90000;
        while (!unityMessages().contains("Main.ChangeAccount()")) {
            if (System.currentTimeMillis() > end) fail("no heartbeat within 90 s");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        JSONObject beat = server.requests("/report/h").get(0);
        // The first beat carries the platform token and serialId 1, and the offline message is
        // shown as a toast.
        assertEquals(SollaRix.getInstance().getToken(), beat.getString("ftoken"));
        assertEquals(1, beat.getInt("serialId"));
        assertEquals("您已被强制下线", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyAsksToExitAndFinishEndsProcess() throws Exception {
        UnityPlayerActivity game = loggedInGame();
        // The back key, dispatched as a key event, opens the exit dialog; confirming sends
        // GameExit.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        NormalDialog dialog = waitForDialog(NormalDialog.class);
        assertEquals("确定退出游戏吗？", ((TextView) view(dialog, "tv_msg")).getText().toString());
        assertEquals("退出", ((TextView) view(dialog, "btn_right")).getText().toString());
        click(dialog, "btn_right");
        assertTrue(unityMessages().contains("Main.GameExit()"));

        // Finish code 4 kills the process once the main looper has run.
        CallbackCenterUnity.onFinish("Main", 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void unityBridgeCalls() throws Exception {
        UnityPlayerActivity game = loggedInGame();
        // GetSpeChannelID returns a JSON pair, and an unknown method name returns "".
        assertEquals("{\"statId\":\"qile_stat\",\"statVal\":\"official\"}",
                CallbackCenterUnity.invokeMethod("{\"method\":\"GetSpeChannelID\"}"));
        assertEquals("", CallbackCenterUnity.invokeMethod("{\"method\":\"GetOther\"}"));
        assertEquals("1", CallbackCenterUnity.getChannelId());
        assertEquals(Build.MODEL, CallbackCenterUnity.getDeviceName());

        CallbackCenterUnity.copyString("邀请码123");
        // The copy is done on the main thread, so the looper must run before the clipboard is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("邀请码123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // With nothing to open a market link, a toast is shown. After a store is registered for
        // that market URI, the same call starts it.
        CallbackCenterUnity.gotoMarket("");
        assertEquals("您没安装应用市场和浏览器，请安装后尝试", ShadowToast.getTextOfLatestToast());
        Uri market = Uri.parse("market://details?id=com.alnenor.sdk");
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "com.example.store.Details";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), store);
        CallbackCenterUnity.gotoMarket("");
        assertEquals(market, shadowOf(game).getNextStartedActivity().getData());

        // The update URL is opened with an ACTION_VIEW intent.
        CallbackCenterUnity.UpDateGame("https://dl.example/game.apk");
        Intent update = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("https://dl.example/game.apk", update.getDataString());

        // Each callback is relayed to Unity as Object.Method(argument); the asserts check the
        // target object and value each one produces.
        CallbackCenterUnity.openAv("AvPlayer", "intro.mp4", 0, "#000000");
        CallbackCenterUnity.avPlaySuccess();
        CallbackCenterUnity.startEditHead("/sdcard/head.png");
        CallbackCenterUnity.uploadSuccess("https://img.example/h.png");
        CallbackCenterUnity.finishSuccess("ok");
        CallbackCenterUnity.shareSuccess("wx");
        List<String> messages = unityMessages();
        assertTrue(messages.contains("AvPlayer.AvPlaySuccess(1)"));
        assertTrue(messages.contains("MainCamera.NewHeadUpload(https://img.example/h.png)"));
        assertTrue(messages.contains("Main.FinishSuccess(ok)"));
        // openShare stays empty in the first commit, so no share target is ever stored
        assertTrue(messages.contains("null.ShareSuccess(wx)"));
    }

    @Test
    public void sollaRixCalls() throws Exception {
        // age 20 in the login reply is what queryAntiAddiction later hands to the listener.
        server.set("login", "age", 20);
        server.set("/user/sdk/init", "touristAutoLogin", 1);
        UnityPlayerActivity game = startInitializedGame();
        // Wrapped after start and before login, so the recorded calls start from here.
        List<String> calls = listen();
        CallbackCenterUnity.startLogin("Main", false);
        waitForUnity("Main.LoginSuccess");

        // The behaviorReport arguments become the type, status and msg of a /user/sdk/report
        // request, which is found by its msg.
        SollaRix.getInstance().callMethod("behaviorReport", 1, 1, "x");
        waitFor("report", () -> server.requests("/user/sdk/report").stream().anyMatch(r -> "x".equals(r.optString("msg"))));
        JSONObject report = server.requests("/user/sdk/report").stream().filter(r -> "x".equals(r.optString("msg"))).findFirst().get();
        assertEquals(1, report.getInt("type"));
        assertEquals(1, report.getInt("status"));

        SollaRix.getInstance().queryAntiAddiction();
        assertTrue(calls.toString(), calls.contains("onAntiAddiction[20]"));

        int dialogs = ShadowDialog.getShownDialogs().size();
        SollaRix.getInstance().showAccountCenter("https://s-sdk.example/web/account.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no float ball, nothing opens", dialogs, ShadowDialog.getShownDialogs().size());

        // Clears the stored agreement first, so the assertion shows that `agreedPrivacy` stores
        // it.
        SDKUtils.saveSP(RuntimeEnvironment.getApplication(), "isAgreedPrivacy", false);
        SollaRix.getInstance().agreedPrivacy();
        assertTrue(SDKUtils.getSP(RuntimeEnvironment.getApplication(), "isAgreedPrivacy", false));
    }

    @Test
    public void oaidComesFromHonorServiceWhereInstalled() {
        Application app = RuntimeEnvironment.getApplication();
        // Without the Honor package OAID is unsupported, and register leaves the OAID as "".
        assertFalse(DeviceIdentifier.supportedOAID(app));
        DeviceIdentifier.register(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", DeviceIdentifier.getOAID());

        // Installing the package and binding its service to this binder makes OAID supported. The
        // binder answers `getOAID` through the callback, with the value under "oa_id_flag".
        PackageInfo honor = new PackageInfo();
        honor.packageName = "com.hihonor.id";
        shadowOf(app.getPackageManager()).installPackage(honor);
        IOAIDService.Stub service = new IOAIDService.Stub() {
            @Override
            public void getOAID(IOAIDCallBack callback) throws RemoteException {
                Bundle extras = new Bundle();
                extras.putString("oa_id_flag", "oaid-7f3e");
                callback.callback(0, extras);
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.hihonor.id", "HnOaIdService"), service);
        assertTrue(DeviceIdentifier.supportedOAID(app));
        DeviceIdentifier.getOAID(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("oaid-7f3e", DeviceIdentifier.getOAID());
        // After reading the OAID the service connection is released once.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void signingBlockCarriesChannelAndResourceIdsByName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = File.createTempFile("signed", ".apk");
        Files.write(apk.toPath(), apk(true, ""));
        // Pointing `sourceDir` at the temp file makes `SignUtils` read this zip as the app's APK.
        app.getApplicationInfo().sourceDir = apk.getPath();
        assertEquals("123", SignUtils.getSignatureInfo(app));
        // A zip comment moves the end-of-directory record; the channel must still be found.
        Files.write(apk.toPath(), apk(true, "build 17"));
        assertEquals("123", SignUtils.getSignatureInfo(app));
        // A plain zip with no signing block must make `getSignatureInfo` throw.
        Files.write(apk.toPath(), apk(false, ""));
        try {
            SignUtils.getSignatureInfo(app);
            fail("a zip without a v2 signing block has no channel");
        } catch (Exception expected) {
        }

        // A name is resolved to the generated R id, and an unknown name gives 0.
        assertEquals(R.string.ffunc_cancel, UnityPlayerActivity.getResourseIdByName("com.alnenor.sdk", "string", "ffunc_cancel"));
        assertEquals(0, UnityPlayerActivity.getResourseIdByName("com.alnenor.sdk", "string", "no_such_name"));

        // no signing info under Robolectric: the platform SDK's signature checks refuse
        assertEquals("", SignUtils.getPackageSign(app));
        // A started game still loads wxAppId, while aliPhoneAuthKey stays empty.
        Activity game = startInitializedGame();
        assertEquals("wx0123456789abcdef", SDKUtils.getSP(game, "wxAppId", ""));
        assertEquals("", SDKUtils.getSP(game, "aliPhoneAuthKey", ""));
    }

    /** A one-entry zip with that comment; with block, an APK signing block holding the channel pair sits before its central directory. */
    private static byte[] apk(boolean block, String comment) throws Exception {
        // Builds a one-entry zip first; the signing block, when wanted, is spliced into it
        // afterwards.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.setComment(comment);
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[]{1, 2, 3});
        }
        byte[] zip = bytes.toByteArray();
        if (!block) return zip;
        byte[] value = "123".getBytes(StandardCharsets.UTF_8);
        // Block layout, little-endian: block size (8), pair length (8), pair ID (4), value, block
        // size again (8), then the 16-byte magic. Here 8+8+4+3+8+16 = 47 bytes.
        ByteBuffer sig = ByteBuffer.allocate(8 + 8 + 4 + value.length + 8 + 16).order(ByteOrder.LITTLE_ENDIAN);
        // The size field excludes itself: 47 - 8 = 39, written at both ends of the block.
        long size = sig.capacity() - 8;
        sig.putLong(size).putLong(4 + value.length).putInt(0x00010101).put(value).putLong(size)
                .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer in = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        // The end-of-central-directory record is 22 bytes plus the comment, so it starts that far
        // from the end. This holds for the ASCII comments used here.
        int eocd = zip.length - 22 - comment.length();
        // Offset 16 in that record holds where the central directory starts.
        int cd = in.getInt(eocd + 16);
        ByteBuffer out = ByteBuffer.allocate(zip.length + sig.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        // The block goes between the entries and the central directory. The stored directory
        // offset then grows by the block's 47 bytes, so readers find the directory after the
        // block.
        out.put(zip, 0, cd).put(sig.array()).put(zip, cd, zip.length - cd);
        out.putInt(eocd + sig.capacity() + 16, cd + sig.capacity());
        return out.array();
    }
}
