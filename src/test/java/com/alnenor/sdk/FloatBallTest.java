/*
 * Exercises the float ball, its web panels and popups inside a Unity game activity, with a fake
 * server whose replies each test sets before starting. Touches are synthesized as MotionEvents on
 * the ball's icon, and the main looper is idled after each one so posted UI work has run before
 * the assertions. Pages are driven by calling their "android" JavaScript interface through
 * reflection. The side panel is found as the DialogFragment tagged "SideFragment". The Floating
 * singleton's private sFloat and mFloatView fields are read, and in one case replaced, by
 * reflection.
 */
package com.alnenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.alnenor.sdk.game.CallbackCenterUnity;
import com.alnenor.sdk.release.UnityPlayerActivity;
import com.alnenor.sdk.wxapi.WXEntryActivity;
import com.sollarix.csdk.contro.Floating;
import com.sollarix.csdk.ui.AFloatView;
import com.sollarix.csdk.ui.AntiTipsDialog;
import com.sollarix.csdk.ui.ContactDialog;
import com.sollarix.csdk.ui.FirstWebDialog;
import com.sollarix.csdk.ui.FloatSideView;
import com.sollarix.csdk.ui.FloatView;
import com.sollarix.csdk.ui.LineProgressBar;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.csdk.ui.SettingDialog;
import com.sollarix.csdk.ui.WebActivity;
import com.sollarix.utils.ResourceHelper;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** J4g/J10 the float ball, its web panels and popups; J11 WeChat login and share from the side panel. */
public class FloatBallTest extends SdkTestCase {

    /**
     * Each base URL already carries a query, so the parameters the SDK appends start with "&", as
     * the expected URLs below show.
     */
    static final String ACCOUNT = "https://s-sdk.example/web/account?u=1";
    static final String CUSTOMER = "https://s-sdk.example/web/customer?u=1";
    static final String SIDE = "https://s-sdk.example/web/side?u=1";

    @Test
    public void loginWithFloatInfoShowsPlainBallThatOpensAccountPageAndDocks() throws Exception {
        server.set("login", "floatInfo", new JSONObject().put("floatType", 2)
                .put("account", ACCOUNT).put("customer", CUSTOMER).put("sidebar", SIDE));
        UnityPlayerActivity game = loggedInGame();

        // the signature is foreign, so floatType 2 falls back to the plain ball
        AFloatView ball = floatView();
        assertSame(FloatView.class, ball.getClass());
        assertTrue(windowViews(game).contains(ball.mParentView));
        View iv = view(ball.mParentView, "game_float_iv");

        // Dragging from 40 px left of centre to 40 px right of it docks the ball at screenWidth +
        // 1, off the right edge; the reverse drag docks it at x 0.
        int half = ball.screenWidth / 2;
        drag(iv, half - 40, half + 40);
        assertEquals(ball.screenWidth + 1, ball.wmParams.x);
        drag(iv, half + 40, half - 40);
        assertEquals(0, ball.wmParams.x);

        tap(iv);
        ContactDialog contact = waitForDialog(ContactDialog.class);
        WebView web = view(contact, "cc_webview");
        assertEquals(ACCOUNT, shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // the loading bar's stroke, as thick as the bar, runs through its middle and fills it
        LineProgressBar bar = view(contact, "cc_web_lpb");
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
        Canvas canvas = new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888));
        bar.draw(canvas);
        ShadowCanvas.LinePaintHistoryEvent line = shadowOf(canvas).getDrawnLine(0);
        assertEquals(bar.getHeight() / 2f, line.startY, 0);
        assertTrue(line.startY > 0);
        // Progress 50 ends the line at half the width, so a 200 px bar would stop it at x 100.
        assertEquals(bar.getWidth() / 2f, line.stopX, 0);
        // With history, the back button steps the WebView back and keeps the dialog; without
        // history, the same button dismisses it.
        shadowOf(web).setCanGoBack(true);
        click(contact, "cc_back");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(contact.isShowing());
        shadowOf(web).setCanGoBack(false);
        click(contact, "cc_back");
        assertFalse(contact.isShowing());

        // the account page's JS logout logs out: ChangeAccount to Unity, the ball goes
        tap(iv);
        contact = waitForDialog(ContactDialog.class);
        js(view(contact, "cc_webview"), "logout");
        waitForUnity("Main.ChangeAccount");
        // floatView() returns null once the singleton or its view has been cleared, and the ball's
        // parent is also gone from the window manager's views.
        assertNull(floatView());
        assertFalse(windowViews(game).contains(ball.mParentView));
    }

    @Test
    public void enteringGameShowsAwardBubbleAndPopupThatOpensSidePanel() throws Exception {
        // The award count 3 from the tips endpoint becomes the "+3" bubble text on the side ball.
        server.set("/red-envelope/sdk/tips", "awardNum", 3);
        server.set("/user/sdk/popup", "popupUrl", "https://s-sdk.example/web/popup");
        UnityPlayerActivity game = loggedInGame();
        FloatSideView side = new FloatSideView(game, ACCOUNT, CUSTOMER, SIDE);
        set(Floating.class, "mFloatView", Floating.getInstance(), side);

        enterGame();
        waitFor("award bubble", () -> findText(side.mParentView, "+3") != null);

        // The popup is posted as a delayed main-looper task. The wait ends once a task is
        // scheduled at least 2.9 s ahead; the popup must then be absent until the looper is idled
        // for 3 s.
        waitFor("popup reply", () -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime()
                .compareTo(Duration.ofMillis(SystemClock.uptimeMillis() + 2900)) >= 0);
        assertNull(shown(FirstWebDialog.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        FirstWebDialog popup = shown(FirstWebDialog.class);
        assertNotNull(popup);
        WebView popupWeb = find(popup.getWindow().getDecorView(), WebView.class);
        assertEquals("https://s-sdk.example/web/popup", shadowOf(popupWeb).getLastLoadedUrl());

        // openFloat closes the popup and opens the side panel at the given URL, with happy=1 and
        // role(1)'s roleid and zoneid appended.
        js(popupWeb, "openFloat", "https://s-sdk.example/web/gift?u=1");
        assertFalse(popup.isShowing());
        assertEquals("https://s-sdk.example/web/gift?u=1&happy=1&roleId=r1&serverId=s1", panelUrl(game));
    }

    @Test
    public void sidePanelOpensWithRoleAndItsJsCallsReachTheirDialogs() throws Exception {
        UnityPlayerActivity game = startInitializedGame();
        // Role data is sent first so that the panel URL can carry roleId r1 and serverId s1.
        CallbackCenterUnity.sendExtraData("", role(2).toString());
        FloatSideView side = new FloatSideView(game, ACCOUNT, CUSTOMER, SIDE);
        View iv = view(side.mParentView, "game_float_iv2");

        tap(iv);
        assertEquals(SIDE + "&happy=1&roleId=r1&serverId=s1", panelUrl(game));
        // While the panel is open the ball is invisible; it is visible again once showItem 1
        // closes the panel.
        assertEquals(View.INVISIBLE, side.mParentView.getVisibility());
        WebView web = panelWeb(game);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        ClipboardManager clip = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        clip.setPrimaryClip(ClipData.newPlainText(null, "invite-42"));
        // showItem 0 reads the clipboard text and hands it back to the page through icCallBack.
        js(web, "showItem", 0);
        assertEquals("icCallBack(\"invite-42\")", shadowOf(web).getLastEvaluatedJavascript());

        // showItem 3 copies a fixed name to the clipboard and shows a NormalDialog saying so.
        js(web, "showItem", 3);
        NormalDialog office = waitForDialog(NormalDialog.class);
        assertEquals("公众号“游侠驿站”已复制，请打开微信搜索并关注", ((TextView) view(office, "tv_msg")).getText().toString());
        assertEquals("游侠驿站", clip.getPrimaryClip().getItemAt(0).getText().toString());
        office.dismiss();

        // showItems 1 and 4 close the panel and open the account and customer pages in a
        // ContactDialog with roleId and serverId appended but no happy=1.
        js(web, "showItem", 1);
        assertNull(panel(game));
        assertEquals(View.VISIBLE, side.mParentView.getVisibility());
        assertContactShows(ACCOUNT + "&roleId=r1&serverId=s1");

        tap(iv);
        js(panelWeb(game), "showItem", 4);
        assertContactShows(CUSTOMER + "&roleId=r1&serverId=s1");

        tap(iv);
        // showItem 2 closes the panel and opens the SettingDialog instead.
        js(panelWeb(game), "showItem", 2);
        assertNull(panel(game));
        assertNotNull(shown(SettingDialog.class));
    }

    @Test
    public void weChatLoginAndShareFromSidePanel() throws Exception {
        UnityPlayerActivity game = startInitializedGame();
        FloatSideView side = new FloatSideView(game, ACCOUNT, CUSTOMER, SIDE);
        tap(view(side.mParentView, "game_float_iv2"));
        WebView web = panelWeb(game);

        // WeChat is not installed here
        js(web, "showItem", 5);
        // Without WeChat, showItem 5 answers the page at once with an empty callBack, and shareWx
        // shows the start-error toast.
        assertEquals("javascript:callBack('')", shadowOf(web).getLastLoadedUrl());
        js(web, "shareWx", new JSONObject().put("pageUrl", SIDE).put("title", "邀请").toString());
        assertEquals(ResourceHelper.getStringById(game, "ffunc_start_wx_error"), ShadowToast.getTextOfLatestToast());

        // WeChat answers the auth request at the app's wxapi.WXEntryActivity, as its SDK sends it
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "abc";
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        extras.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = game.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = extras;
        // send starts an activity for the target package, and the test builds WXEntryActivity from
        // that very intent.
        assertTrue(MMessageActV2.send(game, args));
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        // The entry activity finishes straight after handling the response; idling the looper then
        // delivers code "abc" to the panel page as callBack("abc").
        assertTrue(entry.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("callBack(\"abc\")", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void antiTipsRulesLinkOpensRulesPageInWebActivity() {
        UnityPlayerActivity game = startInitializedGame();
        AntiTipsDialog tips = new AntiTipsDialog(game, "未成年人限制", "确定", null);
        tips.show();
        // The rules link starts WebActivity on the server's antiRules.html, and that page's back
        // view finishes the activity.
        click(tips, "tv_read_anti");

        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        WebActivity page = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        WebView web = page.findViewById(ResourceHelper.getIdByName(page, "id", "web_view"));
        assertEquals("https://s-sdk.example/web/antiRules.html", shadowOf(web).getLastLoadedUrl());
        page.findViewById(ResourceHelper.getIdByName(page, "id", "web_back")).performClick();
        assertTrue(page.isFinishing());
    }

    // --- helpers of the float area ---

    /** Unity reports the role entering the game (stattype 1) and waits for the SDK's award/popup queries. */
    protected void enterGame() throws Exception {
        CallbackCenterUnity.sendExtraData("", role(1).toString());
        // Waits until the popup endpoint has recorded one request, which tells the test the role
        // report was handled.
        waitFor("popup query", () -> server.requests("/user/sdk/popup").size() == 1);
    }

    static JSONObject role(int stattype) throws Exception {
        // Shared role fields; roleid r1 and zoneid s1 are the values the expected URLs carry as
        // roleId and serverId.
        return new JSONObject().put("stattype", stattype).put("roleid", "r1").put("zoneid", "s1")
                .put("zonename", "一区").put("nickname", "勇者").put("level", 10).put("vipLevel", 1)
                .put("gold", 100).put("rolecreatetime", "1700000000");
    }

    static AFloatView floatView() throws Exception {
        // sFloat is static and is read with a null target; mFloatView is read from it only when
        // the singleton exists.
        Object sFloat = get(Floating.class, "sFloat", null);
        return sFloat == null ? null : (AFloatView) get(Floating.class, "mFloatView", sFloat);
    }

    static List<View> windowViews(Activity activity) {
        // The shadow window manager lists the views added straight to the activity's window, which
        // is where the ball's parent view is placed.
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
    }

    static DialogFragment panel(Activity activity) {
        // Idles first so that a pending fragment transaction commits, then returns the fragment
        // only while its dialog is showing, so a closed panel reads as null.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag("SideFragment");
        return f != null && f.getDialog() != null && f.getDialog().isShowing() ? f : null;
    }

    static WebView panelWeb(Activity activity) {
        DialogFragment f = panel(activity);
        assertNotNull("side panel not shown", f);
        return view(f.getView(), "wv_float");
    }

    static String panelUrl(Activity activity) {
        return shadowOf(panelWeb(activity)).getLastLoadedUrl();
    }

    static void assertContactShows(String url) {
        ContactDialog contact = waitForDialog(ContactDialog.class);
        assertEquals(url, shadowOf((WebView) view(contact, "cc_webview")).getLastLoadedUrl());
        contact.dismiss();
    }

    static <V extends View> V view(View root, String idName) {
        // Ids are resolved by resource name at run time, which lets the tests reach SDK views by
        // the names used in its layouts.
        return root.findViewById(ResourceHelper.getIdByName(root.getContext(), "id", idName));
    }

    /** Calls a method of the page's "android" JavaScript interface as the page's script would. */
    static void js(WebView web, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        // Takes the first declared method with a matching name and argument count, so overloads of
        // equal arity are not told apart; the looper is then idled so that UI work posted by the
        // call has run.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reaching here means no declared method matched both the name and the argument count.
        throw new AssertionError("no JS method " + method);
    }

    static void tap(View v) {
        // Down and up at the same point with no move in between is read as a tap, at x 20, y 200
        // in the view's own coordinates.
        touch(v, MotionEvent.ACTION_DOWN, 20, 200);
        touch(v, MotionEvent.ACTION_UP, 20, 200);
    }

    static void drag(View v, float fromX, float toX) {
        touch(v, MotionEvent.ACTION_DOWN, fromX, 200);
        // Move and up use y 220, so every drag also shifts the ball down by 20 px.
        touch(v, MotionEvent.ACTION_MOVE, toX, 220);
        touch(v, MotionEvent.ACTION_UP, toX, 220);
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // Each event is recycled after dispatch and the looper is idled, so the handler's posted
        // work runs before the next event is sent.
        e.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first pre-order search: the root itself first, then its children in index order;
        // the first match wins.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static TextView findText(View root, String text) {
        // contentEquals compares character content, so styled or spanned text matches plain text
        // with the same characters.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void set(Class<?> type, String field, Object target, Object value) throws Exception {
        // getDeclaredField sees only fields declared on the given class, not inherited ones;
        // target is null for static fields.
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }
}
