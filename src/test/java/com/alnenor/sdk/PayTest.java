/*
 * Drives paying from Unity. `startPay` with an order JSON sends a create request, then a
 * `WebDialog` shows the cashier page, which can hand off to a wallet app. Closing the page after a
 * hand-off polls the billing check; the result goes to Unity and is logged under the "qilesdk"
 * tag, where `payResults` reads it. A role must be reported first through `enterGame`, because pay
 * needs its role and server IDs. The failure tests check which dialog, toast or result text each
 * refusal produces.
 */
package com.alnenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.alnenor.sdk.game.CallbackCenterUnity;
import com.alnenor.sdk.release.UnityPlayerActivity;
import com.sollarix.csdk.ui.AntiTipsDialog;
import com.sollarix.csdk.ui.BaseDialog;
import com.sollarix.csdk.ui.ContactDialog;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.psdk.ui.WebDialog;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import sdkserver.PlatformRoutes;

/** J6 pay from Unity: order, web pay page, hand-off and billing poll, and the refusals on the way. */
public class PayTest extends SdkTestCase {

    private static final String CREATE = "/forder/sdk/create";
    /**
     * Order from the game: money is 6, while the create request carries an amount of 600.
     */
    private static final String ORDER = "{\"money\":6,\"orderid\":\"G1\",\"pointid\":\"p1\",\"itemname\":\"60钻石\",\"extrdata\":\"x\"}";

    @Test
    public void webPayHandsOffAndPollsBilling() throws Exception {
        UnityPlayerActivity game = loggedInGame();
        enterGame();

        // `getShownDialogs` keeps dialogs that were shown before, so this is a running total of
        // exact `BaseDialog`s, one per loading spinner.
        long loadings = loadingDialogs();
        WebDialog page = pay(ORDER);
        // the loading dialog came with the create request and went with its reply
        assertEquals(loadings + 1, loadingDialogs());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.getClass() == BaseDialog.class && d.isShowing()));
        JSONObject create = server.requests(CREATE).get(0);
        assertEquals(600, create.getInt("amount"));
        // The extra field joins the app ID and the order's extrdata: "1001" + "," + "x".
        assertEquals("1001,x", create.getString("extra"));
        String orderNo = PlatformRoutes.lastOrderNo();
        WebView web = webView(page);
        assertEquals("https://fs.api.example/forder/cashier?orderNo=" + orderNo, shadowOf(web).getLastLoadedUrl());
        // The cashier WebView must refuse to mix HTTP content into its HTTPS page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        handOff(web);
        // The hand-off starts an activity viewing the wallet link.
        Intent wallet = shadowOf(game).getNextStartedActivity();
        assertEquals("alipays://platformapi/startapp?x=1", wallet.getDataString());
        click(page, "web_dia_close");
        // Closing after a hand-off polls the order three times. It stays unpaid, so Shop gets
        // PayFail with an empty first field and the reason.
        assertEquals("Shop.PayFail(|订单未支付)", waitForUnity("Shop.PayFail"));
        assertEquals("订单未支付", payResult());
        assertEquals(3, server.requests("/forder/sdk/check").size());

        // Clears the log so the second order's result is read on its own.
        ShadowLog.clear();
        page = pay(ORDER);
        String paidNo = PlatformRoutes.lastOrderNo();
        // Marked paid on the server before the hand-off, so the poll finds it paid. PaySuccess
        // then carries the pointid and the new order number.
        PlatformRoutes.markPaid(paidNo);
        handOff(webView(page));
        click(page, "web_dia_close");
        assertEquals("Shop.PaySuccess(p1|" + paidNo + ")", waitForUnity("Shop.PaySuccess"));
        assertEquals(paidNo, payResult());
    }

    @Test
    public void closingWithoutHandOffCancels() throws Exception {
        loggedInGame();
        enterGame();
        // Closing without a hand-off cancels the order at once; no billing check is sent.
        click(pay(ORDER), "web_dia_close");
        assertEquals("订单已取消", payResult());
        assertTrue(server.requests("/forder/sdk/check").isEmpty());
    }

    @Test
    public void createFailuresShowTipsDialogOrToast() throws Exception {
        loggedInGame();
        enterGame();
        // Codes 1 and 2 both open an `AntiTipsDialog` showing the server message, which is also
        // logged as the result.
        for (int code : new int[]{1, 2}) {
            server.replyNext(CREATE, code, "今日充值已达上限" + code, new JSONObject());
            AntiTipsDialog tips = payFails();
            assertEquals(AntiTipsDialog.class, tips.getClass());
            assertEquals("今日充值已达上限" + code, ((TextView) view(tips, "tv_msg")).getText().toString());
            assertEquals("今日充值已达上限" + code, payResult());
            click(tips, "btn_right");
        }

        String customer = "https://s-sdk.example/web/customer.html?from=pay";
        // Code 1008 with popupMsg and customerURL opens a `NormalDialog` with the popup text,
        // while the logged result keeps the server message.
        server.replyNext(CREATE, 1008, "下单失败", new JSONObject()
                .put("popupMsg", "请联系客服处理").put("customerURL", customer));
        NormalDialog normal = (NormalDialog) payFails();
        assertEquals("请联系客服处理", ((TextView) view(normal, "tv_msg")).getText().toString());
        assertEquals("下单失败", payResult());
        click(normal, "btn_right");
        ContactDialog contact = waitForDialog(ContactDialog.class);
        WebView contactWeb = (WebView) get(ContactDialog.class, "mWebView", contact);
        // The right button opens the contact page on the customer URL, with the entered role and
        // server appended as roleId=r1&serverId=s1.
        assertTrue(shadowOf(contactWeb).getLastLoadedUrl().startsWith(customer + "&roleId=r1&serverId=s1"));

        // Any other failure code shows only a toast. The four create requests are those for codes
        // 1, 2, 1008 and 1009.
        server.replyNext(CREATE, 1009, "商品已下架", new JSONObject());
        CallbackCenterUnity.startPay("Main", ORDER);
        waitFor("toast", () -> "商品已下架".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("商品已下架", payResult());
        assertEquals(4, server.requests(CREATE).size());
    }

    @Test
    public void badPayArgumentsAndSollaRixRulesRefuse() throws Exception {
        loggedInGame();
        // no role entered yet
        CallbackCenterUnity.startPay("Main", ORDER);
        assertEquals("pay params is null", payResult());

        enterGame();
        // Amount 0 and an empty order id are refused locally, each with its own result text.
        CallbackCenterUnity.startPay("Main", ORDER.replace("\"money\":6", "\"money\":0"));
        assertEquals("order amount error!", payResult());
        CallbackCenterUnity.startPay("Main", ORDER.replace("\"orderid\":\"G1\"", "\"orderid\":\"\""));
        assertEquals("order id or product name is empty", payResult());

        // With extrdata removed, a toast is shown once the main looper has run.
        CallbackCenterUnity.startPay("Main", ORDER.replace(",\"extrdata\":\"x\"", ""));
        idle();
        assertEquals("参数不正确,extdata不能为空", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A body that is not JSON gives no toast. Across all these refusals no create request was
        // sent.
        CallbackCenterUnity.startPay("Main", "money=6&extrdata=x");
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests(CREATE).isEmpty());
    }

    private void enterGame() throws Exception {
        // Reports stattype 1 with role r1 in zone s1. The role kept from this report supplies the
        // roleId and serverId used elsewhere in these tests.
        CallbackCenterUnity.sendExtraData("", new JSONObject().put("stattype", 1).put("roleid", "r1")
                .put("zoneid", "s1").put("zonename", "一区").put("nickname", "勇者").put("level", 10)
                .put("vipLevel", 1).put("gold", 100).put("rolecreatetime", "1700000000").toString());
        waitFor("role report", () -> !server.requests("/report/c/r").isEmpty());
    }

    private WebDialog pay(String json) {
        // Uses the Unity object "Shop", so results arrive as Shop.PayFail or Shop.PaySuccess.
        CallbackCenterUnity.startPay("Shop", json);
        return waitForDialog(WebDialog.class);
    }

    private AntiTipsDialog payFails() {
        // Counts results before paying, so only a new result ends the wait; then it returns
        // whatever `AntiTipsDialog` is shown.
        int before = payResults().size();
        CallbackCenterUnity.startPay("Main", ORDER);
        waitFor("pay result", () -> payResults().size() > before);
        return shown(AntiTipsDialog.class);
    }

    private static long loadingDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.getClass() == BaseDialog.class).count();
    }

    private static WebView webView(WebDialog page) {
        // The cashier WebView is the container's first child.
        ViewGroup container = view(page, "web_dia_container");
        return (WebView) container.getChildAt(0);
    }

    /** The cashier page follows a wallet link, as a page's link does. */
    private static void handOff(WebView web) {
        // true means the page's client took the wallet link itself instead of loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "alipays://platformapi/startapp?x=1"));
    }

    /** What the app does with a pay result: QilePlugin logs it. */
    private static List<String> payResults() {
        // Keeps only messages with the pay-callback prefix and strips that prefix.
        return ShadowLog.getLogsForTag("qilesdk").stream().filter(l -> l.msg.startsWith("支付回调："))
                .map(l -> l.msg.substring("支付回调：".length())).collect(Collectors.toList());
    }

    private static String payResult() {
        // Exactly one result is expected. The log is then cleared, so the next call waits for a
        // new result.
        waitFor("pay result", () -> !payResults().isEmpty());
        List<String> results = payResults();
        assertEquals(1, results.size());
        ShadowLog.clear();
        return results.get(0);
    }

    private static void idle() {
        // Runs whatever is queued on the main looper, so posted toasts appear before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
