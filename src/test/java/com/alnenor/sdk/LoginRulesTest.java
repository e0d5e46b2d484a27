/*
 * Tests the rules behind FunSDK.login, LoginController.loginSuccess and DBHelper's queries, using
 * plain Robolectric activities. Login results reach the listener as "code message" strings, so one
 * list records every refusal and success in order. loginSuccess is fed reply JSON built by
 * reply(), which supplies the id, the token t<id>, the name, the age and an empty phone. Each test
 * overrides or adds phone, area code, password or anti-addiction fields to pick a branch.
 */
package com.alnenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.SDKListener;
import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.csdk.ui.MainLoginDialog;
import com.sollarix.csdk.ui.RealNameDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The rules the login jobs rest on: FunSDK.login's refusals, LoginController.loginSuccess, DBHelper's queries. */
public class LoginRulesTest extends SdkTestCase {

    @Test
    public void funSdkLoginRefusesBeforeInitWhenLoggedInAndWithinThreeSeconds() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> logins = new ArrayList<>();
        FunSDK sdk = FunSDK.getInstance();
        sdk.init(activity, new SDKListener() {
            @Override public void onInit(int code, String msg) { }
            @Override public void onLogin(int code, String msg) { logins.add(code + " " + msg); }
            @Override public void onLogout() { }
            @Override public void onExit() { }
            @Override public void onRealName(int age) { }
        });
        // Called before status reaches Initialized, login is refused with code 1001.
        sdk.login();
        assertEquals(List.of("1001 not init success!"), logins);

        waitFor("init", () -> sdk.getStatus() == FunSDK.Status.Initialized);
        sdk.login();
        MainLoginDialog first = waitForDialog(MainLoginDialog.class);
        // the rule counts wall-clock seconds since the last accepted call: 3 s on, a call goes through
        // (the first one may be slow while classes load, so the refusal is tried after the second)
        Thread.sleep(3000);
        sdk.login();
        MainLoginDialog second = waitForDialog(MainLoginDialog.class);
        // The accepted call replaces the first dialog with a new one and closes the first.
        assertTrue(first != second && !first.isShowing());
        // Called at once after that, login is refused as too frequent; the accepted calls
        // themselves add nothing to the list.
        sdk.login();
        assertEquals(List.of("1001 not init success!", "1001 frequently call login!"), logins);

        // Visitor login reports 1000 with the current user's token, and any later login is refused
        // with 1001 as already logged in.
        click(second, "tv_visitor");
        waitFor("login", () -> logins.size() == 3);
        assertEquals("1000 " + LoginController.getInstance().getCurrUser().getToken(), logins.get(2));
        sdk.login();
        assertEquals("1001 sdk is already logged in!", logins.get(3));
    }

    @Test
    public void loginSuccessKeepsPhoneWithAreaCodeAndMarksPasswordUsers() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DBHelper.getInstance().init(activity);
        LoginController login = LoginController.getInstance();

        // An empty phone stays empty, and a user without a password gets type 0.
        login.loginSuccess(activity, reply(1, 0).put("phone", ""));
        UserBean visitor = DBHelper.getInstance().getUserById(1);
        assertEquals("", visitor.getPhoneNum());
        assertEquals(0, visitor.getUserType());

        // Without areaCode, 86 is prefixed, so 13800000000 is stored as 86+13800000000; areaCode
        // 852 gives 852+91234567 below.
        login.loginSuccess(activity, reply(2, 0).put("phone", "13800000000"));
        assertEquals("86+13800000000", DBHelper.getInstance().getUserById(2).getPhoneNum());

        login.loginSuccess(activity, reply(3, 0).put("phone", "91234567").put("areaCode", 852).put("password", "pw"));
        UserBean account = DBHelper.getInstance().getUserById(3);
        assertEquals("852+91234567", account.getPhoneNum());
        assertEquals(1, account.getUserType());
        assertEquals("pw", account.getPwd());
        // The last successful login becomes the controller's current user.
        assertEquals(account.getUId(), login.getCurrUser().getUId());
    }

    @Test
    public void realNameAskedOnlyWithoutAgeWhenVerifyIsOpen() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DBHelper.getInstance().init(activity);
        JSONObject open = new JSONObject().put("isOpenedVerify", 1).put("antiAddicationMode", 1);

        // Three replies must not ask for real name: age 18 with verify open, verify set to 0, and
        // no antiAddiction object at all; each one ends in Logined.
        for (JSONObject resp : new JSONObject[]{
                reply(1, 18).put("antiAddiction", open),
                reply(2, 0).put("antiAddiction", new JSONObject().put("isOpenedVerify", 0)),
                reply(3, 0)}) {
            // Status is reset before each call because a successful loginSuccess moves it to
            // Logined.
            FunSDK.getInstance().setStatus(FunSDK.Status.Initialized);
            LoginController.getInstance().loginSuccess(activity, resp);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shown(RealNameDialog.class));
            assertEquals(FunSDK.Status.Logined, FunSDK.getInstance().getStatus());
        }

        FunSDK.getInstance().setStatus(FunSDK.Status.Initialized);
        // Age 0 with verify open shows RealNameDialog and leaves status at Initialized instead of
        // Logined.
        LoginController.getInstance().loginSuccess(activity, reply(4, 0).put("antiAddiction", open));
        RealNameDialog realName = waitForDialog(RealNameDialog.class);
        assertEquals(View.VISIBLE, view(realName, "title_right").getVisibility()); // mode 1: may be closed
        assertEquals(FunSDK.Status.Initialized, FunSDK.getInstance().getStatus());
    }

    @Test
    public void dbHelperQueries() {
        DBHelper db = DBHelper.getInstance();
        db.init(RuntimeEnvironment.getApplication());
        db.saveUser(user(1, "游客1", 100, null, "", false));
        db.saveUser(user(2, "acct", 200, "pw", "", false));
        db.saveUser(user(3, "13800000000", 300, null, "86+13800000000", false));
        db.saveUser(user(4, "wx", 400, null, "", true));
        // The name mixes quotes, a semicolon and dashes, and the token t'5 has a quote too; both
        // must come back unchanged.
        db.saveUser(user(5, "o'neil \"x\"; --", 50, null, null, false));

        assertEquals(1, db.getVisitor().getUId());
        // getAllUsers returns users by descending last-login time (400, 300, 200, 100, 50), and
        // getLastLoginUser gives the head of that order, user 4.
        assertEquals(4, db.getLastLoginUser().getUId());
        List<Long> ids = new ArrayList<>();
        for (UserBean u : db.getAllUsers()) ids.add(u.getUId());
        assertEquals(List.of(4L, 3L, 2L, 1L, 5L), ids);
        assertEquals("o'neil \"x\"; --", db.getUserById(5).getUName());
        assertEquals("t'5", db.getUserById(5).getToken());
    }

    private static JSONObject reply(long userId, int age) throws Exception {
        // Age and an empty phone are always present; callers replace phone with a further put on
        // the returned object.
        return new JSONObject().put("userId", userId).put("token", "t" + userId).put("userName", "u" + userId)
                .put("age", age).put("phone", "");
    }

    private static UserBean user(long id, String name, long time, String pwd, String phone, boolean third) {
        UserBean u = new UserBean();
        u.setUId(id);
        u.setToken("t'" + id);
        u.setUName(name);
        u.setLastLoginTime(time);
        u.setPwd(pwd);
        u.setPhone(phone);
        u.setThird(third);
        return u;
    }
}
