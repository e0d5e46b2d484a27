/*
 * Drives the SDK's login dialogs end to end under Robolectric through the base class's
 * loggedInGame and dialog helpers, checking the messages sent to the game and the requests the
 * test server received. The tests cover picking and adding accounts in AccountsDialog, deleting
 * saved accounts with the re-login path, and which screen LoginController.login chooses. Logins
 * started through nextLogin first wait out FunSDK's interval.
 */
package com.alnenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnenor.sdk.game.CallbackCenterUnity;
import com.alnenor.sdk.release.UnityPlayerActivity;
import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.csdk.ui.AccountsDialog;
import com.sollarix.csdk.ui.MainLoginDialog;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J4e the saved accounts list; the list's delete rules; LoginController.login's branches. */
public class AccountsTest extends SdkTestCase {

    @Test
    public void accountsListAddsOtherUserPicksAndLogsIn() throws Exception {
        // loggedInGame leaves the visitor as the one logged-in user, with one Main.LoginSuccess so
        // far.
        loggedInGame();
        UserBean visitor = DBHelper.getInstance().getLastLoginUser();
        CallbackCenterUnity.swtichLogin("Main");
        AccountsDialog list = nextLogin();
        assertEquals(visitor.getUName(), text(list, "tv_uname"));

        click(list, "rl_show_list");
        click(list, "ll_add_user");
        MainLoginDialog add = waitForDialog(MainLoginDialog.class);
        assertFalse(list.isShowing());
        assertEquals(View.GONE, view(add, "title_left").getVisibility());
        ((EditText) view(add, "et_account")).setText("alice");
        ((EditText) view(add, "et_password")).setText("pw123456");
        // Registering alice is the second successful login, so the count must reach exactly 2.
        click(add, "btn_register");
        waitForCount("Main.LoginSuccess", 2);

        CallbackCenterUnity.swtichLogin("Main");
        list = nextLogin();
        assertEquals("alice", text(list, "tv_uname"));
        // Reached through other user, the login dialog shows a back arrow, and going back opens a
        // new AccountsDialog instead of reshowing the old one.
        click(list, "tv_other_user");
        MainLoginDialog other = waitForDialog(MainLoginDialog.class);
        assertEquals(View.VISIBLE, view(other, "title_left").getVisibility());
        click(other, "title_left");
        AccountsDialog back = waitForDialog(AccountsDialog.class);
        assertNotSame(list, back);
        assertFalse(other.isShowing());

        click(back, "rl_show_list");
        // Row 0 is alice, the latest login, and row 1 the visitor; outside edit mode a row tap
        // selects it and folds the list.
        assertEquals(2, rows(back).getAdapter().getCount());
        row(back, 1).performClick();
        assertEquals(visitor.getUName(), text(back, "tv_uname"));
        assertEquals(View.GONE, view(back, "ll_list").getVisibility());
        click(back, "btn_login");
        waitForCount("Main.LoginSuccess", 3);
        // Logging in with a saved account sends its stored token, so the newest /user/sdk/token
        // request must carry the visitor's token.
        List<org.json.JSONObject> tokens = server.requests("/user/sdk/token");
        assertEquals(visitor.getToken(), tokens.get(tokens.size() - 1).getString("token"));
        assertFalse(back.isShowing());
    }

    @Test
    public void deletingUsersKeepsOrMovesSelectionAndExpiredTokenAsksToLogIn() throws Exception {
        UnityPlayerActivity game = loggedInGame();
        UserBean visitor = DBHelper.getInstance().getLastLoginUser();
        // Last-login values 200 and 100 put the rows in the order visitor, bob, carol, which the
        // deletes by position below rely on.
        saveUser(11, "bob", 200);
        saveUser(12, "carol", 100);
        CallbackCenterUnity.swtichLogin("Main");

        // Built directly, so no login is started and FunSDK's interval does not have to pass.
        AccountsDialog list = new AccountsDialog(game);
        list.show();
        click(list, "rl_show_list");
        click(list, "ll_del_user");
        assertEquals(View.VISIBLE, view(list, "tv_done").getVisibility());
        row(list, 1).performClick();                   // editing: a row tap keeps the selection
        assertEquals(visitor.getUName(), text(list, "tv_uname"));

        confirmDelete(list, 2);                        // carol, not selected
        assertEquals(visitor.getUName(), text(list, "tv_uname"));
        assertNull(DBHelper.getInstance().getUserById(12));
        // Deleting the selected row moves the selection to the first remaining row, bob, leaving
        // one row and one stored user.
        confirmDelete(list, 0);                        // the selected visitor: bob becomes selected
        assertEquals("bob", text(list, "tv_uname"));
        assertEquals(1, rows(list).getAdapter().getCount());
        assertEquals(1, DBHelper.getInstance().getAllUsers().size());

        // bob's token is unknown to the server (2006): the login dialog with his name filled in
        click(list, "btn_login");
        MainLoginDialog relogin = waitForDialog(MainLoginDialog.class);
        assertFalse(list.isShowing());
        assertEquals("bob", ((EditText) view(relogin, "et_account")).getText().toString());
        assertEquals(View.GONE, view(relogin, "title_left").getVisibility());
        relogin.dismiss();

        list = new AccountsDialog(game);
        list.show();
        click(list, "rl_show_list");
        click(list, "ll_del_user");
        // Removing the only account closes the list, shows a toast, opens the login dialog and
        // leaves the user table empty.
        confirmDelete(list, 0);                        // the last one
        assertFalse(list.isShowing());
        assertEquals("账号记录已全部删除", ShadowToast.getTextOfLatestToast());
        assertNotNull(shown(MainLoginDialog.class));
        assertTrue(DBHelper.getInstance().getAllUsers().isEmpty());
    }

    @Test
    public void loginUsesVisitorThenSavedTokenElseAccountsList() throws Exception {
        // No user was saved before loggedInGame, so its login used /user/sdk/visitor once and no
        // token.
        UnityPlayerActivity game = loggedInGame();       // no saved user, visitor auto-login
        assertEquals(1, server.requests("/user/sdk/visitor").size());
        assertEquals(0, server.requests("/user/sdk/token").size());
        String token = DBHelper.getInstance().getLastLoginUser().getToken();

        // With a saved user, auto-login on and no logout, login goes by token without another
        // visitor request.
        LoginController.getInstance().login(game);      // saved user, auto-login on, not logged out
        waitForCount("Main.LoginSuccess", 2);
        assertEquals(token, server.requests("/user/sdk/token").get(0).getString("token"));
        assertEquals(1, server.requests("/user/sdk/visitor").size());

        // With isAutoLogin stored as false, login shows the accounts list instead of using the
        // token.
        SDKUtils.saveSP(game, "isAutoLogin", false);
        LoginController.getInstance().login(game);
        AccountsDialog list = shown(AccountsDialog.class);
        assertNotNull(list);

        SDKUtils.saveSP(game, "isAutoLogin", true);
        // After logout, login shows a fresh AccountsDialog even with auto-login back on, and no
        // further token request is made.
        FunSDK.getInstance().logout();
        LoginController.getInstance().login(game);
        assertFalse(list.isShowing());
        assertNotSame(list, shown(AccountsDialog.class));
        assertNotNull(shown(AccountsDialog.class));
        assertEquals(1, server.requests("/user/sdk/token").size());
    }

    // --- helpers


    /** FunSDK refuses a login within 3 s of the last one: wait them out as a user does. */
    static void waitOutLoginInterval() throws Exception {
        // The arithmetic treats interval as seconds: e.g. interval 1000 gives a deadline of
        // 1003000 ms, and the thread sleeps until then.
        long last = (long) get(FunSDK.class, "interval", FunSDK.getInstance());
        long wait = (last + 3) * 1000 - System.currentTimeMillis();
        if (wait > 0) Thread.sleep(wait);
    }

    private static AccountsDialog nextLogin() throws Exception {
        waitOutLoginInterval();
        CallbackCenterUnity.startLogin("Main", false);
        return waitForDialog(AccountsDialog.class);
    }

    static int count(String objectDotMethod) {
        // Matching the name plus "(" keeps "Main.Login" from also counting
        // "Main.LoginSuccess(...)" messages.
        return (int) unityMessages().stream().filter(m -> m.startsWith(objectDotMethod + "(")).count();
    }

    static void waitForCount(String objectDotMethod, int n) {
        // Waits for at least n, then requires exactly n, so an extra message fails the test.
        waitFor(n + " x " + objectDotMethod, () -> count(objectDotMethod) >= n);
        assertEquals(n, count(objectDotMethod));
    }

    static String text(Dialog d, String id) {
        return ((TextView) view(d, id)).getText().toString();
    }

    private static ListView rows(AccountsDialog d) {
        return view(d, "lv_users");
    }

    private static View row(AccountsDialog d, int position) {
        ListView lv = rows(d);
        // Builds a fresh row straight from the adapter with no recycled view, so the click acts on
        // a row bound to that position.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static void confirmDelete(AccountsDialog list, int position) {
        // Taps the row's delete control, found by resource name, then confirms in a NormalDialog
        // that must show the fixed prompt and button text.
        row(list, position).findViewById(ResourceHelper.getIdByName(list.getContext(), "id", "tv_item_del")).performClick();
        NormalDialog confirm = waitForDialog(NormalDialog.class);
        assertEquals("确定删除该账号记录吗？", text(confirm, "tv_msg"));
        assertEquals("确定", text(confirm, "btn_right"));
        click(confirm, "btn_right");
    }

    private static void saveUser(long uid, String name, long lastLogin) {
        UserBean u = new UserBean();
        u.setUId(uid);
        u.setToken("gone-" + name);
        u.setUName(name);
        u.setPhone("");
        u.setLastLoginTime(lastLogin);
        DBHelper.getInstance().saveUser(u);
    }
}
