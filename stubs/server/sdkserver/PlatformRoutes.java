/*
 * Part of the SDK server stand-in (a game's server, not rebuilt): the platform paths of
 * fs/sbj/sbx.api.example – init, login verification, role report, heartbeat, and the orders
 * of pay, where /forder/sdk/check answers as billing: unpaid unless a test's own markPaid call.
 */
package sdkserver;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class PlatformRoutes {

    private static final AtomicLong ids = new AtomicLong(10000);
    /** platform token -> platform user id */
    private static final Map<String, Long> tokens = new ConcurrentHashMap<>();
    /** channel account -> platform user id */
    private static final Map<String, Long> users = new ConcurrentHashMap<>();
    /** orderNo -> paid */
    private static final Map<String, Boolean> orders = new ConcurrentHashMap<>();
    private static volatile String lastOrderNo;

    static void register(SdkServer s) {
        s.route("/fuser/sdk/init", p -> SdkServer.ok(new JSONObject()
                .put("crash", 0).put("version", 0).put("report", 0).put("adtActive", 0)));

        s.route("/fuser/sdk/login", p -> {
            // FunImpl hands on the account system's token; a channel such as Quick hands on {"uid","token","channel"}.
            String info = p.optString("channelInfo");
            String account;
            if (info.startsWith("{")) {
                JSONObject channel = new JSONObject(info);
                if (channel.optString("uid").isEmpty() || channel.optString("token").isEmpty()) {
                    return SdkServer.fail(1001, "渠道登录校验失败", null);
                }
                account = "channel:" + channel.get("channel") + ":" + channel.getString("uid");
            } else {
                long uid = AccountRoutes.userIdByToken(info);
                if (uid < 0) {
                    return SdkServer.fail(1001, "登录校验失败", null);
                }
                account = "sdk:" + uid;
            }
            long userId = users.computeIfAbsent(account, a -> ids.incrementAndGet());
            String ftoken = UUID.randomUUID().toString().replace("-", "");
            tokens.put(ftoken, userId);
            return SdkServer.ok(new JSONObject().put("ftoken", ftoken).put("channelInfo", info)
                    .put("suserId", userId).put("stoken", UUID.randomUUID().toString().replace("-", ""))
                    .put("sname", "u" + userId).put("adtType", 0));
        });

        s.route("/report/c/r", p -> {
            // The platform SDK (sdkTypeId 1002) signs its role report.
            if (p.optInt("sdkTypeId") == 1002 && !p.optBoolean("secOk")) {
                return SdkServer.fail(1002, "签名错误", null);
            }
            return SdkServer.ok(new JSONObject());
        });

        s.route("/report/h", p -> tokens.containsKey(p.optString("ftoken"))
                ? SdkServer.ok(new JSONObject().put("offline", 0))
                : SdkServer.ok(new JSONObject().put("offline", 1)).put("msg", "登录已失效，请重新登录"));

        s.route("/forder/sdk/create", p -> {
            if (!tokens.containsKey(p.optString("ftoken"))) {
                return SdkServer.fail(1005, "请先登录", new JSONObject());
            }
            if (p.optInt("amount") <= 0) {
                return SdkServer.fail(1006, "订单金额错误", new JSONObject());
            }
            String orderNo = "F" + System.currentTimeMillis() + ids.incrementAndGet();
            orders.put(orderNo, false);
            lastOrderNo = orderNo;
            // Only the platform channel (sdkTypeId 1002) pays on the web cashier; a channel with its own billing gets no orderUrl.
            return SdkServer.ok(new JSONObject().put("orderNo", orderNo).put("orderUrl",
                    p.optInt("sdkTypeId") == 1002 ? "https://fs.api.example/forder/cashier?orderNo=" + orderNo : ""));
        });

        s.route("/forder/sdk/check", p -> Boolean.TRUE.equals(orders.get(p.optString("orderNo")))
                ? SdkServer.ok(new JSONObject().put("adtPurchase", 0))
                : SdkServer.fail(1007, "订单未支付", new JSONObject()));
    }

    /** Billing: only a test's own call marks an order paid. */
    public static void markPaid(String orderNo) {
        orders.replace(orderNo, true);
    }

    public static String lastOrderNo() {
        return lastOrderNo;
    }

    static void reset() {
        tokens.clear();
        users.clear();
        orders.clear();
        lastOrderNo = null;
    }
}
