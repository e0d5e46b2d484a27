/*
 * Drives the login journey under Robolectric, from the launch activity's privacy and permission
 * dialogs to each way a login started from Unity can end: visitor, register, one-key page, saved
 * token, expired token, phone binding and forced real-name. Each test first sets fields in the
 * replies of the inherited `server`, then starts the game and calls
 * `CallbackCenterUnity.startLogin`. It then clicks through dialogs whose views are found by
 * resource id name. Most tests finish in `checkLoginSuccess`, which splits the Unity LoginSuccess
 * message and matches it against the current user and the last platform login request. The @Before
 * hook writes a fixed Android ID before every test, so the driverId field has a known value to
 * compare.
 */
package com.alnenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnenor.sdk.game.CallbackCenterUnity;
import com.alnenor.sdk.release.UnityPlayerActivity;
import com.sollarix.csdk.LaunchActivity;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.csdk.ui.BaseDialog;
import com.sollarix.csdk.ui.MainLoginDialog;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.csdk.ui.PermiTipDialog;
import com.sollarix.csdk.ui.PhoneBindDialog;
import com.sollarix.csdk.ui.ProtoTipDialog;
import com.sollarix.csdk.ui.ProtocolDialog;
import com.sollarix.csdk.ui.RealNameDialog;
import com.sollarix.psdk.plugin.IAdTracking;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import sdkserver.AccountRoutes;

/** J1 app start and privacy, J4 a–d and f: login from Unity ending in LoginSuccess. */
public class LoginTest extends SdkTestCase {

    /**
     * Fixed device ID written before each test; `checkLoginSuccess` expects it back unchanged as
     * field 4, the driverId, of LoginSuccess.
     */
    private static final String ANDROID_ID = "9774d56d682e549c";

    /** A device has an Android ID (the driverId while no OAID is known); Robolectric's has none. */
    @Before
    public void deviceId() {
        // Written through the application's content resolver, so any component of the app that
        // reads `Settings.Secure.ANDROID_ID` sees this value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    @Test
    public void firstStartAgreesAndListsPermissionsThenRefusesForeignSignature() throws Exception {
        // `setup()` runs the activity through create, start and resume, which is what brings up
        // the first-start privacy dialog.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        click(waitForDialog(ProtoTipDialog.class), "btn_agree");

        // The default passed is false, so this only passes if agreeing actually stored true under
        // isAgreedPrivacy.
        assertTrue(SDKUtils.getSP(launch, "isAgreedPrivacy", false));
        // Reads the static `registered` flag by reflection (null target). It is expected to be set
        // once the user has agreed.
        assertTrue((Boolean) get(com.sollarix.utils.oaid.DeviceIdentifier.class, "registered", null));
        PermiTipDialog permissions = waitForDialog(PermiTipDialog.class);
        LinearLayout list = view(permissions, "ll_permissions");
        // The permission list is built as one child view per permission; three rows are expected,
        // and the first row's text is checked exactly.
        assertEquals(3, list.getChildCount());
        assertEquals("存储：用于保存游戏资源与截图", ((TextView) list.getChildAt(0)).getText().toString());
        // Confirming goes on into startMain, whose signing check throws under Robolectric; the
        // test takes that exception as the end of this path.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> click(permissions, "btn_confirm"));
        assertEquals("jks md5 verify failed", refused.getMessage());

        // a later start goes straight to startMain and its signing check
        refused = assertThrows(RuntimeException.class, () -> Robolectric.buildActivity(LaunchActivity.class).setup());
        assertEquals("jks md5 verify failed", refused.getMessage());
        // Because the agreement was stored, the second launch shows no privacy dialog before the
        // signing check.
        assertNull(shown(ProtoTipDialog.class));
    }

    @Test
    public void denyingPrivacyFinishesAndKillsTheProcess() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Denying privacy must end the app without storing anything: the activity finishes, the
        // process is killed and the flag stays false.
        click(waitForDialog(ProtoTipDialog.class), "btn_deny");
        assertTrue(launch.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(!SDKUtils.getSP(launch, "isAgreedPrivacy", false));
    }

    @Test
    public void visitorAutoLoginAfterProtocol() throws Exception {
        // With touristAutoLogin and touristProtocol set in the init reply, login skips the main
        // dialog but first asks for the protocol.
        server.set("/user/sdk/init", "touristAutoLogin", 1);
        server.set("/user/sdk/init", "touristProtocol", 1);
        // These two fields go into the platform login reply; the null suserId is what the comment
        // before the last assertion refers to.
        server.set("/fuser/sdk/login", "adtType", 1);
        server.set("/fuser/sdk/login", "suserId", JSONObject.NULL);
        startInitializedGame();
        List<Map<String, Object>> registered = new ArrayList<>();
        // A dynamic proxy stands in for the integrator's tracking plugin. It records the map
        // argument of each onRegister call and returns null for every method.
        com.sollarix.psdk.SollaRix.getInstance().setAdtPlugin((IAdTracking) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IAdTracking.class}, (plugin, method, args) -> {
                    if (method.getName().equals("onRegister")) registered.add((Map<String, Object>) args[0]);
                    return null;
                }));
        CallbackCenterUnity.startLogin("Main", false);
        ProtocolDialog protocol = waitForDialog(ProtocolDialog.class);
        // No visitor request may go out while the protocol dialog is still waiting for an answer.
        assertEquals(0, server.requests("/user/sdk/visitor").size());
        click(protocol, "btn_agree");
        checkLoginSuccess();
        // Exactly one visitor request, sent only after agreeing.
        assertEquals(1, server.requests("/user/sdk/visitor").size());
        assertNull(shown(MainLoginDialog.class));
        // the integrator's tracking plugin hears of the registration, though this reply has no suserId
        assertEquals("[{id=0, type=1}]", registered.toString());
    }

    @Test
    public void mainLoginDialogRefusesEmptyFieldsThenRegisters() throws Exception {
        MainLoginDialog login = openMainLoginDialog();
        // With a password missing, login is refused with a toast. Register is also refused,
        // silently; the next assertion checks that neither button reached the server.
        type(login, "et_account", "alice");
        click(login, "btn_login");
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
        click(login, "btn_register");
        assertEquals(0, server.requests("/user/sdk/login").size() + server.requests("/user/sdk/register").size());

        type(login, "et_password", "pw123");
        click(login, "btn_register");
        checkLoginSuccess();
        // The register request carries the typed credentials unchanged.
        JSONObject sent = server.requests("/user/sdk/register").get(0);
        assertEquals("alice", sent.getString("userName"));
        assertEquals("pw123", sent.getString("password"));
        assertTrue(!login.isShowing());
    }

    @Test
    public void mainLoginDialogVisitorButton() throws Exception {
        MainLoginDialog login = openMainLoginDialog();
        click(login, "tv_visitor");
        checkLoginSuccess();
        assertEquals(1, server.requests("/user/sdk/visitor").size());
        // The visitor account saved in the local database is the one now logged in.
        assertEquals(DBHelper.getInstance().getVisitor().getUId(), LoginController.getInstance().getCurrUser().getUId());
    }

    @Test
    public void oneKeyPageOtherLoginThenOneKeyLogin() throws Exception {
        // Opening the one-key page closes the main login dialog. "Other login" on that page closes
        // the page and brings the main dialog back.
        click(openMainLoginDialog(), "tv_one_key");
        Dialog page = authPage();
        assertNull(shown(MainLoginDialog.class));
        ((TextView) page.findViewById(ResourceHelper.getIdByName(page.getContext(), "id", "tv_other_login"))).performClick();
        MainLoginDialog again = waitForDialog(MainLoginDialog.class);
        assertTrue(!page.isShowing());

        // the player leaves that game screen: one-key login from the next one loads on the next one
        again.dismiss();
        // Finishing the current game activity and starting a new one checks that the next one-key
        // attempt is tied to the new activity.
        com.sollarix.psdk.SollaRix.getInstance().getMainActivity().finish();
        UnityPlayerActivity next = startInitializedGame();
        // Built directly on the new activity, so the dialog's context is that activity.
        again = new MainLoginDialog(next, false, false);
        again.show();
        click(again, "tv_one_key");
        page = authPage();
        // The loading dialog is an exact `BaseDialog`; `reduce((a, b) -> b)` keeps the most
        // recently shown one.
        Dialog loading = ShadowDialog.getShownDialogs().stream().filter(d -> d.getClass() == BaseDialog.class)
                .reduce((a, b) -> b).get();
        // The loading dialog's base context must be the new activity, not the finished one.
        assertSame(next, ((ContextWrapper) loading.getContext()).getBaseContext());
        // The one-key button is found by its text, searching the page's whole view tree with
        // `withText`.
        withText(page.getWindow().getDecorView(), "本机号码一键登录").performClick();
        checkLoginSuccess();
        // The third-party login request sent by one-key login carries type 1.
        assertEquals(1, server.requests("/user/sdk/third").get(0).getInt("type"));
        assertTrue(!page.isShowing());
        // The phone number returned is stored with the "86+" country prefix.
        assertTrue(LoginController.getInstance().getCurrUser().getPhoneNum().startsWith("86+138"));
    }

    @Test
    public void oneKeyPageVisitorLogin() throws Exception {
        click(openMainLoginDialog(), "tv_one_key");
        Dialog page = authPage();
        page.findViewById(ResourceHelper.getIdByName(page.getContext(), "id", "tv_visitor_login")).performClick();
        checkLoginSuccess();
        assertEquals(1, server.requests("/user/sdk/visitor").size());
        assertTrue(!page.isShowing());
    }

    @Test
    public void savedUserLogsInByTokenWithoutUi() throws Exception {
        // Leaves a registered user saved locally, so the next startLogin can log in by token.
        registerThenExitGame("bob", "secret1");
        CallbackCenterUnity.startLogin("Main", false);
        checkLoginSuccess();
        // Exactly one token request, and no dialog, for a saved user.
        assertEquals(1, server.requests("/user/sdk/token").size());
        assertNull(shown(MainLoginDialog.class));
        assertEquals("bob", LoginController.getInstance().getCurrUser().getUName());
    }

    @Test
    public void expiredTokenOpensAccountPageWithLastUser() throws Exception {
        registerThenExitGame("carol", "secret2");
        // `replyNext` fails only the next token reply, with code 2006 and this message. The login
        // dialog then opens with the last user's name filled in and no back button.
        server.replyNext("/user/sdk/token", 2006, "登录已过期，请重新登录", new JSONObject());
        CallbackCenterUnity.startLogin("Main", false);
        MainLoginDialog login = waitForDialog(MainLoginDialog.class);
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals("carol", ((EditText) view(login, "et_account")).getText().toString());
        assertEquals(View.GONE, view(login, "title_left").getVisibility());

        type(login, "et_password", "secret2");
        click(login, "btn_login");
        checkLoginSuccess();
        // Logging in again by password sends the last user's name.
        assertEquals("carol", server.requests("/user/sdk/login").get(0).getString("userName"));
    }

    @Test
    public void phoneBindAskedByLoginReply() throws Exception {
        server.set("/user/sdk/init", "touristAutoLogin", 1);
        // band = 1 in the login reply makes the SDK ask for phone binding before reporting
        // success.
        server.set("login", "band", 1);
        startInitializedGame();
        CallbackCenterUnity.startLogin("Main", false);
        PhoneBindDialog bind = waitForDialog(PhoneBindDialog.class);
        click(bind, "btn_send_code");
        // Sending a code with no phone number only shows a toast.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());

        type(bind, "et_phone", "13912345678");
        click(bind, "btn_send_code");
        // The code is sent asynchronously; the test waits until the server has recorded a code for
        // this number, then types it.
        waitFor("code", () -> AccountRoutes.lastCode("13912345678") != null);
        type(bind, "et_code", AccountRoutes.lastCode("13912345678"));
        click(bind, "btn_bind");
        checkLoginSuccess();
        assertTrue(!bind.isShowing());
        long uid = LoginController.getInstance().getCurrUser().getUId();
        // The bound number is saved on the user row with the "86+" prefix.
        assertEquals("86+13912345678", DBHelper.getInstance().getUserById(uid).getPhoneNum());
    }

    @Test
    public void forcedRealNameBeforeCompletion() throws Exception {
        server.set("/user/sdk/init", "touristAutoLogin", 1);
        // The reward text from the init reply is shown on the real-name dialog.
        server.set("/user/sdk/init", "idCardCertReward", new JSONObject().put("desc", "实名认证送100钻石"));
        // Verification switched on with mode 2 makes real-name entry compulsory: the dialog has no
        // close button, and LoginSuccess is held back until submission.
        server.set("login", "antiAddiction", new JSONObject().put("isOpenedVerify", 1).put("antiAddicationMode", 2));
        startInitializedGame();
        CallbackCenterUnity.startLogin("Main", false);
        RealNameDialog realName = waitForDialog(RealNameDialog.class);
        assertEquals(View.GONE, view(realName, "title_right").getVisibility());
        assertEquals("实名认证送100钻石", ((TextView) view(realName, "tv_reward")).getText().toString());
        assertTrue(unityMessages().stream().noneMatch(m -> m.startsWith("Main.LoginSuccess")));

        type(realName, "et_real_name", "张三");
        type(realName, "et_id_card", "110101199001011234");
        click(realName, "btn_submit");
        checkLoginSuccess();
        long uid = LoginController.getInstance().getCurrUser().getUId();
        // The ID number submitted leads to a stored age of at least 18.
        assertTrue(DBHelper.getInstance().getUserById(uid).getAge() >= 18);
    }

    // ---- helpers ----

    private MainLoginDialog openMainLoginDialog() {
        // Starts a fresh game and opens the main login dialog through a Unity login call.
        startInitializedGame();
        CallbackCenterUnity.startLogin("Main", false);
        return waitForDialog(MainLoginDialog.class);
    }

    /** A logged-in run (register), then the player leaves through the exit dialog and starts the game again. */
    private void registerThenExitGame(String name, String password) throws Exception {
        MainLoginDialog login = openMainLoginDialog();
        type(login, "et_account", name);
        type(login, "et_password", password);
        click(login, "btn_register");
        checkLoginSuccess();
        UnityPlayerActivity game = (UnityPlayerActivity) com.sollarix.psdk.SollaRix.getInstance().getMainActivity();
        // The back key on the game activity opens the exit `NormalDialog`; its right button
        // confirms the exit, which sends Main.GameExit to Unity.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        click(waitForDialog(NormalDialog.class), "btn_right");
        waitForUnity("Main.GameExit");
        // Clears everything logged during the first run before the game is started again.
        ShadowLog.clear();
        startInitializedGame();
    }

    /** Main.LoginSuccess(platID|uid|token|channelID|driverId|appID|channelType) for the account now logged in. */
    private void checkLoginSuccess() throws Exception {
        // Takes the text between the first '(' and the final character, then splits on '|'. The -1
        // limit keeps trailing empty fields, so a blank field still counts toward the 7. For
        // example, "Main.LoginSuccess(300|u|u|1|d|1001|1)" gives 7 fields.
        String msg = waitForUnity("Main.LoginSuccess");
        String[] f = msg.substring(msg.indexOf('(') + 1, msg.length() - 1).split("\\|", -1);
        assertEquals(msg, 7, f.length);
        assertEquals("300", f[0]);
        // The uid must be 32 lowercase hex characters, and the token field must repeat it.
        assertTrue(f[1], f[1].matches("[0-9a-f]{32}"));
        assertEquals(f[1], f[2]);
        assertEquals("1", f[3]);
        assertEquals(ANDROID_ID, f[4]);
        assertEquals("1001", f[5]);
        assertEquals("1", f[6]);
        // the platform verified the account system's token of the user now logged in
        java.util.List<JSONObject> verified = server.requests("/fuser/sdk/login");
        assertEquals(LoginController.getInstance().getCurrUser().getToken(),
                verified.get(verified.size() - 1).getString("channelInfo"));
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Dialog dialog, String idName, String text) {
        ((EditText) view(dialog, idName)).setText(text);
    }

    /** The one-key stand-in's page: a plain Dialog carrying the ffunc_other_login layout. */
    private static Dialog authPage() {
        // Matches the exact class `Dialog`, so SDK subclasses such as `BaseDialog` are not picked
        // up. It waits for one that is showing and takes the last of them.
        waitFor("one-key page", () -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d.getClass() == Dialog.class && d.isShowing()));
        Dialog page = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.getClass() == Dialog.class && d.isShowing()).reduce((a, b) -> b).get();
        // The page counts as ready only once no `BaseDialog` (the loading dialog) is shown any
        // more.
        waitFor("auth page up", () -> shown(com.sollarix.csdk.ui.BaseDialog.class) == null);
        return page;
    }

    /**
     * Depth-first search in child order; it returns the first `TextView` whose text content equals
     * `text`, or null if none does. `contentEquals` compares characters, so styled text still
     * matches.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
