/*
 * Checks the rules other job tests depend on, against the SDK server that the base class provides.
 * These are how ApiTask turns server replies into onResponse or onFailed, the order in which pay
 * refuses bad input, which role reports get posted and how their values are bounded, and how Unity
 * message params are joined. Network cases start the initialized game first and then wait on
 * listener calls or recorded requests, because replies arrive on background threads.
 */
package com.alnenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alnenor.sdk.game.CallbackCenterUnity;
import com.alnenor.sdk.unity.MessageParamBuilder;
import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.psdk.task.ApiTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the platform jobs rest on: ApiTask's envelope, pay's refusals, role data's mapping and clamps, message params. */
public class PlatformRulesTest extends SdkTestCase {

    @Test
    public void apiTaskHandsFailuresToOnFailed() throws Exception {
        startInitializedGame();
        List<String> got = new ArrayList<>();
        ApiListener listener = new ApiListener() {
            @Override public void onResponse(JSONObject data) { got.add("ok"); }
            @Override public void onFailed(int code, String msg, JSONObject data) { got.add(code + ":" + msg); }
        };
        // Each post is awaited before the next one, so results land in got in posting order. A
        // reply with a code and a message reaches onFailed with both, a reply without a message
        // gets -2, and an unserved path gets -1.
        server.replyNext("/fuser/sdk/init", 1234, "游戏维护中", null);
        ApiTask.post(SollaRix.getInstance().getMainActivity(), "/fuser/sdk/init", null, null, listener);
        waitFor("code reply", () -> got.size() == 1);
        // a reply without "msg" is not the envelope
        server.replyNext("/fuser/sdk/init", 7, null, null);
        ApiTask.post(SollaRix.getInstance().getMainActivity(), "/fuser/sdk/init", null, null, listener);
        waitFor("bad reply", () -> got.size() == 2);
        ApiTask.post(SollaRix.getInstance().getMainActivity(), "/fuser/sdk/none", null, null, listener);
        waitFor("no reply", () -> got.size() == 3);
        assertEquals(List.of("1234:游戏维护中", "-2:网络异常，请稍后重试", "-1:网络异常，请稍后重试"), got);
    }

    @Test
    public void payIsRefusedWithoutRoleIdsOrderOrPrice() throws Exception {
        startInitializedGame();
        List<String> calls = PlatformJobsTest.listen();
        SollaRix sdk = SollaRix.getInstance();

        sdk.pay(payment("A1", "宝石", 600));
        // The fourth argument is the role id, left empty here, and the next pay is refused just as
        // if no role had been submitted.
        RoleInfo role = new RoleInfo(1, "s1", "一区", "", "勇者", 1, "", "0", 0, 0);
        sdk.submitRoleData(role);
        sdk.pay(payment("A1", "宝石", 600));
        role.setRoleId("r1");
        sdk.submitRoleData(role);
        // The server id is cleared on the already submitted object without resubmitting it. The
        // next refusal names the empty id, so pay reads the same RoleInfo instance it was given.
        role.setServerId("");
        sdk.pay(payment("A1", "宝石", 600));
        role.setServerId("s1");
        sdk.pay(payment("", "宝石", 600));
        sdk.pay(payment("A1", "", 600));
        // The expected list shows the order of the checks: role ids, then order id and product
        // name, then amount. A price of 0 with valid fields reaches only the last check.
        sdk.pay(payment("A1", "宝石", 0));
        assertEquals(List.of("onPay[1001, pay params is null]", "onPay[1001, pay params is null]",
                "onPay[1001, player's server id or role id is empty]", "onPay[1001, order id or product name is empty]",
                "onPay[1001, order id or product name is empty]", "onPay[1001, order amount error!]"), calls);
        sdk.pay(payment("A1", "宝石", 600));
        waitFor("order", () -> server.requests("/forder/sdk/create").size() == 1);
        assertEquals("only the accepted payment is ordered", 1, server.requests("/forder/sdk/create").size());
        // the role's report is posted in the background: let it land before the next test's reset
        waitFor("role report", () -> server.requests("/report/c/r").size() == 1);
    }

    @Test
    public void roleDataNeedsKnownStattypeAndClampsNegatives() throws Exception {
        startInitializedGame();
        // Level -3 and vipLevel -1 show the clamp, and the three sends differ only in stattype:
        // missing, 9 and 4.
        String role = "{\"roleid\":\"r1\",\"zoneid\":\"s1\",\"zonename\":\"一区\",\"nickname\":\"勇者\",\"level\":-3,"
                + "\"vipLevel\":-1,\"gold\":\"0\",\"rolecreatetime\":\"\"";
        CallbackCenterUnity.sendExtraData("", role + "}");
        CallbackCenterUnity.sendExtraData("", role + ",\"stattype\":9}");
        CallbackCenterUnity.sendExtraData("", role + ",\"stattype\":4}");
        // Only the stattype 4 send is reported, as dataType 3, with both negatives raised to 0.
        waitFor("report", () -> server.requests("/report/c/r").size() == 1);
        JSONObject sent = server.requests("/report/c/r").get(0);
        assertEquals(3, sent.getInt("dataType"));
        assertEquals(0, sent.getInt("roleLevel"));
        assertEquals(0, sent.getInt("vipLevel"));

        // A negative data type passed directly to submitRoleData is reported as 0.
        SollaRix.getInstance().submitRoleData(new RoleInfo(-2, "s1", "一区", "r1", "勇者", 1, "", "0", 0, 0));
        waitFor("report", () -> server.requests("/report/c/r").size() == 2);
        assertEquals(0, server.requests("/report/c/r").get(1).getInt("dataType"));
    }

    @Test
    public void messageParamsJoinWithBarAndRefuseEmpty() {
        // Values of any type join with a bar between them and none at the ends. An empty value
        // throws NullPointerException instead of adding an empty field.
        assertEquals("a|1|b", MessageParamBuilder.alloc().append("a").append(1).append("b").build());
        assertEquals("", MessageParamBuilder.alloc().build());
        try {
            MessageParamBuilder.alloc().append("a").append("");
            fail("empty value accepted");
        } catch (NullPointerException expected) {
        }
    }

    /**
     * Only order id, product name (passed twice) and price vary, so each refusal comes from the
     * field under test.
     */
    private static Payment payment(String orderId, String name, int price) {
        return new Payment(orderId, "p1", name, name, 10, price, "1001,x");
    }

}
