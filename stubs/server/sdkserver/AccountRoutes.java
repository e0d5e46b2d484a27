/*
 * Part of the SDK server stand-in (a game's server, not rebuilt): the account system's paths of
 * fs.gamesdk.example (init, report, visitor, token, one-key, account login and register, phone code
 * and bind, real-name, popup) and zs.gamesdk.example's award tips. Users and tokens live in memory
 * until reset. Every login-type reply can be steered at once through the pseudo-path "login".
 */
package sdkserver;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * register binds each path to a lambda on the given SdkServer. Every user is created through add,
 * which files it by its token; register also files it by name, and one-key sign-in files it by
 * phone. Each successful login-type route ends in login, which builds the data from the user and
 * merges the "login" overrides last, so a test's values win over computed ones. bind accepts a
 * phone only after a code call for that same phone, and removes the code once it has been used.
 * The token, bind and realname routes answer 2006 when the token is unknown. reset empties every
 * map but leaves the id counter alone, so user ids keep rising across resets.
 */
public final class AccountRoutes {

    private static final class User {
        final long id = ids.incrementAndGet();
        final String token = UUID.randomUUID().toString().replace("-", "");
        String name;
        String password;
        String phone = "";
        int age;
    }

    private static final AtomicLong ids = new AtomicLong(20000);
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, User> tokens = new ConcurrentHashMap<>();
    /** account name -> user */
    private static final Map<String, User> names = new ConcurrentHashMap<>();
    /** bound phone -> user */
    private static final Map<String, User> phones = new ConcurrentHashMap<>();
    /** phone -> last code sent */
    private static final Map<String, String> codes = new ConcurrentHashMap<>();

    static void register(SdkServer s) {
        s.route("/user/sdk/init", p -> SdkServer.ok(new JSONObject()
                .put("customerQQ", "800012345").put("customerURL", "https://s-sdk.example/web/customer.html")
                .put("customerTEL", "400-800-1234").put("wxOfficeNo", "游侠驿站")
                .put("aliPhoneAuthKey", "onekey-auth-key").put("wxAppId", "wx0123456789abcdef")
                .put("areaCode", new JSONArray()
                        .put(new JSONObject().put("code", 86).put("name", "中国大陆"))
                        .put(new JSONObject().put("code", 852).put("name", "中国香港")))
                .put("activeTime", System.currentTimeMillis() / 1000)
                .put("tourist", 1).put("touristAutoLogin", 0).put("touristProtocol", 0)
                .put("protocolUrl", "https://s-sdk.example/web/protocol.html")
                .put("idCardCertReward", new JSONObject())));

        s.route("/user/sdk/report", p -> SdkServer.ok(new JSONObject()));

        s.route("/user/sdk/visitor", p -> {
            User u = add(new User());
            u.name = "游客" + u.id;
            return login(s, u);
        });

        s.route("/user/sdk/token", p -> {
            User u = tokens.get(p.optString("token"));
            return u == null ? expired() : login(s, u);
        });

        s.route("/user/sdk/register", p -> {
            String name = p.optString("userName");
            String password = p.optString("password");
            if (name.isEmpty() || password.isEmpty()) {
                return SdkServer.fail(1001, "账号和密码不能为空", new JSONObject());
            }
            User u = new User();
            u.name = name;
            u.password = password;
            if (names.putIfAbsent(name, u) != null) {
                return SdkServer.fail(1003, "该账号已被注册", new JSONObject());
            }
            return login(s, add(u));
        });

        s.route("/user/sdk/login", p -> {
            User u = names.get(p.optString("userName"));
            if (u == null || !u.password.equals(p.optString("password"))) {
                return SdkServer.fail(1002, "账号或密码错误", new JSONObject());
            }
            return login(s, u);
        });

        // One-key sign-in: the carrier's token stands for one phone number (the stand-in derives it).
        s.route("/user/sdk/third", p -> {
            String token = p.optString("token");
            if (p.optInt("type") != 1 || token.isEmpty()) {
                return SdkServer.fail(1004, "一键登录失败", new JSONObject());
            }
            String phone = String.format("138%08d", Math.floorMod(token.hashCode(), 100000000));
            User u = phones.computeIfAbsent(phone, ph -> {
                User n = add(new User());
                n.name = ph;
                n.phone = ph;
                return n;
            });
            return login(s, u);
        });

        s.route("/user/sdk/code", p -> {
            String phone = p.optString("phone");
            if (!phone.matches("\\d{6,15}")) {
                return SdkServer.fail(1005, "请输入正确的手机号", new JSONObject());
            }
            codes.put(phone, String.format("%06d", random.nextInt(1000000)));
            return SdkServer.ok(new JSONObject());
        });

        s.route("/user/sdk/bind", p -> {
            User u = tokens.get(p.optString("token"));
            if (u == null) {
                return expired();
            }
            String phone = p.optString("phone");
            if (p.optString("code").isEmpty() || !p.optString("code").equals(codes.get(phone))) {
                return SdkServer.fail(1006, "验证码错误", new JSONObject());
            }
            User owner = phones.putIfAbsent(phone, u);
            if (owner != null && owner != u) {
                return SdkServer.fail(1007, "该手机号已绑定其他账号", new JSONObject());
            }
            codes.remove(phone);
            if (!u.phone.equals(phone)) {
                phones.remove(u.phone);
            }
            u.phone = phone;
            return SdkServer.ok(new JSONObject().put("phone", phone));
        });

        s.route("/user/sdk/realname", p -> {
            User u = tokens.get(p.optString("token"));
            if (u == null) {
                return expired();
            }
            String idCard = p.optString("idCard");
            LocalDate birth = null;
            if (idCard.matches("\\d{17}[\\dXx]")) {
                try {
                    birth = LocalDate.parse(idCard.substring(6, 14),
                            DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT));
                } catch (Exception ignored) {
                }
            }
            if (p.optString("name").trim().isEmpty() || birth == null || birth.isAfter(LocalDate.now())) {
                return SdkServer.fail(1008, "姓名或身份证号码不正确", new JSONObject());
            }
            u.age = Period.between(birth, LocalDate.now()).getYears();
            return SdkServer.ok(new JSONObject().put("age", u.age));
        });

        s.route("/user/sdk/popup", p -> SdkServer.ok(new JSONObject().put("popupUrl", "")));

        s.route("/red-envelope/sdk/tips", p -> SdkServer.ok(new JSONObject().put("awardNum", 0).put("queryAwardStrategy", 0)));
    }

    /** The account system's user id of a live token, -1 if unknown. */
    static long userIdByToken(String token) {
        User u = token == null ? null : tokens.get(token);
        return u == null ? -1 : u.id;
    }

    /** The last code sent to phone (tests read it as the user reads the text message). */
    public static String lastCode(String phone) {
        return codes.get(phone);
    }

    static void reset() {
        tokens.clear();
        names.clear();
        phones.clear();
        codes.clear();
    }

    private static User add(User u) {
        tokens.put(u.token, u);
        return u;
    }

    private static JSONObject expired() throws Exception {
        return SdkServer.fail(2006, "登录已过期，请重新登录", new JSONObject());
    }

    private static JSONObject login(SdkServer s, User u) throws Exception {
        JSONObject data = new JSONObject().put("userId", u.id).put("token", u.token).put("userName", u.name)
                .put("age", u.age).put("phone", u.phone).put("band", 0)
                .put("antiAddiction", new JSONObject().put("isOpenedVerify", 0).put("antiAddicationMode", 1));
        if (u.password != null) {
            data.put("password", u.password);
        }
        return SdkServer.ok(SdkServer.merge(data, s.overrides("login")));
    }
}
