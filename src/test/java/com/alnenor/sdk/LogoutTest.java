/*
 * Covers the ways a logged-in player leaves an account or the game: Unity's switch, finish and
 * swtichLogin calls, the contact page's JavaScript logout, the settings dialog and the exit
 * dialog. Each test starts from `loggedInGame` and checks the Unity messages it produces against
 * `FunSDK`'s status. It borrows `count`, `text` and `waitForCount` from AccountsTest.
 */
package com.alnenor.sdk;

import static com.alnenor.sdk.AccountsTest.count;
import static com.alnenor.sdk.AccountsTest.text;
import static com.alnenor.sdk.AccountsTest.waitForCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Switch;

import com.alnenor.sdk.game.CallbackCenterUnity;
import com.alnenor.sdk.release.UnityPlayerActivity;
import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.Floating;
import com.sollarix.csdk.ui.AccountsDialog;
import com.sollarix.csdk.ui.ContactDialog;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.csdk.ui.SettingDialog;
import com.sollarix.utils.SDKUtils;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;

/** J5 switch account and logout; J8 the account system's exit dialog. */
public class LogoutTest extends SdkTestCase {

    @Test
    public void unitySwitchReplaysTokenAndLogoutAsksAgain() throws Exception {
        loggedInGame();
        String first = waitForUnity("Main.LoginSuccess");
        // Counts platform logins so far, to show that the cached replay adds none.
        int platformLogins = server.requests("/fuser/sdk/login").size();

        CallbackCenterUnity.startLogin("Main", true);   // cached token: replayed, no request
        waitForCount("Main.LoginSuccess", 2);
        // The replayed LoginSuccess message is identical to the first.
        assertEquals(first, waitForUnity("Main.LoginSuccess"));
        assertEquals(platformLogins, server.requests("/fuser/sdk/login").size());
        assertEquals(0, server.requests("/user/sdk/token").size());

        // Finish code 2 logs out: Unity receives ChangeAccount and the status becomes Logouted.
        CallbackCenterUnity.onFinish("Main", 2);
        waitForUnity("Main.ChangeAccount");
        assertEquals(FunSDK.Status.Logouted, FunSDK.getInstance().getStatus());

        // Waits out the login interval, as AccountsTest does, before logging in again.
        AccountsTest.waitOutLoginInterval();
        CallbackCenterUnity.startLogin("Main", true);   // token gone after the logout: the list
        // With the token gone, startLogin shows the saved-accounts list instead of replaying.
        AccountsDialog list = waitForDialog(AccountsDialog.class);
        click(list, "btn_login");
        waitForCount("Main.LoginSuccess", 3);

        CallbackCenterUnity.swtichLogin("Main");        // token cleared first: no ChangeAccount
        assertEquals(FunSDK.Status.Logouted, FunSDK.getInstance().getStatus());
        // Runs any posted main-thread work first, so a late ChangeAccount would be counted; only
        // the one from the earlier logout is found.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, count("Main.ChangeAccount"));
    }

    @Test
    public void contactPageLogsOutThroughItsScript() throws Exception {
        loggedInGame();
        ContactDialog contact = Floating.getInstance().getContactDialog();
        contact.show("https://s-sdk.example/web/account.html?uid=1");
        // Takes the object registered on the WebView under the JavaScript name "android".
        Object js = shadowOf((WebView) view(contact, "cc_webview")).getJavascriptInterface("android");
        Method logout = js.getClass().getMethod("logout");
        // `setAccessible` lets reflection call `logout` even if the interface object's class is
        // not public.
        logout.setAccessible(true);
        logout.invoke(js);
        waitForUnity("Main.ChangeAccount");
        assertEquals(FunSDK.Status.Logouted, FunSDK.getInstance().getStatus());
    }

    @Test
    public void settingShowsUserSwitchesAutoLoginAndLogsOut() throws Exception {
        UnityPlayerActivity game = loggedInGame();
        SettingDialog setting = new SettingDialog(game);
        setting.show();
        assertEquals(DBHelper.getInstance().getLastLoginUser().getUName(), text(setting, "tv_uname"));
        // The default of true passed to `getSP` means only a stored false passes the check after
        // the switch is clicked.
        Switch auto = view(setting, "sw_auto_login");
        assertTrue(auto.isChecked());
        auto.performClick();
        assertFalse(SDKUtils.getSP(game, "isAutoLogin", true));

        click(setting, "btn_logout");
        waitForUnity("Main.ChangeAccount");
        assertFalse(setting.isShowing());
        assertEquals(FunSDK.Status.Logouted, FunSDK.getInstance().getStatus());
    }

    @Test
    public void exitDialogStaysOnPlayOnAndExitsOnConfirm() throws Exception {
        // The floatInfo in the login reply puts the float ball on screen; its presence is checked
        // through the `mFloatView` field.
        server.set("login", "floatInfo", new JSONObject().put("floatType", 0)
                .put("account", "https://s-sdk.example/web/account.html?a=1").put("customer", "c=1").put("sidebar", ""));
        loggedInGame();
        assertNotNull(get(Floating.class, "mFloatView", Floating.getInstance()));

        FunSDK.getInstance().exit();
        NormalDialog ask = waitForDialog(NormalDialog.class);
        assertEquals("确定退出游戏吗？", text(ask, "tv_msg"));
        // The left button ("keep playing") only closes the dialog: the float ball stays, the
        // status stays Logined and no GameExit is sent.
        click(ask, "btn_left");
        assertFalse(ask.isShowing());
        assertNotNull(get(Floating.class, "mFloatView", Floating.getInstance()));
        assertEquals(FunSDK.Status.Logined, FunSDK.getInstance().getStatus());
        assertEquals(0, count("Main.GameExit"));

        FunSDK.getInstance().exit();
        // Confirming with the right button sends GameExit, removes the float view, drops the
        // database helper and resets the status to Default.
        click(waitForDialog(NormalDialog.class), "btn_right");
        waitForUnity("Main.GameExit");
        assertNull(get(Floating.class, "mFloatView", Floating.getInstance()));
        assertNull(get(DBHelper.class, "openHelper", DBHelper.getInstance()));
        assertEquals(FunSDK.Status.Default, FunSDK.getInstance().getStatus());
    }
}
