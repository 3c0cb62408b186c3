// Stand-in for the SDK account server (login, bind, codes, passwords, reset login, cancellation,
// account info, scan confirm) and its captcha page. In memory: accounts per device (guest), Play
// Games player, email and phone; every login hands out a new app token. Codes are "sent" by
// printing them ("[server] code for ...") and kept for lastCode. Login type codes:
// 1 Lilith account (auth_type 1 phone, 2 email), 2 auto, 3 guest, 4 Play Games.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import okhttp3.mockwebserver.MockResponse;

public final class AccountRoutes {

    public static final String LOGIN = "/api/v1/account/login";
    public static final String SCAN_CONFIRM = "/api/v1/account/scan_confirm";
    private static final String CAPTCHA_PAGE = "/captcha/tencent";

    static final int ERR_TOKEN_INVALID = 113;
    static final int ERR_BANNED = 137;
    static final int ERR_NO_ACCOUNT = 11001;
    static final int ERR_WRONG_PASSWORD = 11002;
    static final int ERR_WRONG_CODE = 11003;
    static final int ERR_CAPTCHA_REQUIRED = 11027;
    static final int ERR_CAPTCHA_FAILED = 11029;
    static final int ERR_CANCELLING = 11030;
    static final int ERR_ALREADY_BOUND = 11031;
    static final int ERR_BAD_PARAMS = 10030001;
    static final int ERR_UNSUPPORTED = 10030002;
    /** Failed password logins of one account before a captcha is required. */
    static final int CAPTCHA_AFTER_FAILURES = 2;
    private static final long CANCELLATION_PERIOD_S = 15L * 24 * 3600;

    static final class Account {
        final long uid;
        String token;
        String deviceId;
        String pgsPlayerId;
        String email;
        String phone;
        String password;
        long lilithId;
        String lilithToken;
        long cancelEndTime;
        boolean banned;

        Account(long uid) {
            this.uid = uid;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<Long, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final Map<String, Integer> FAILURES = new ConcurrentHashMap<>();
    private static final Set<String> TICKETS = ConcurrentHashMap.newKeySet();
    private static long nextUid = 100001;
    private static long nextLilithId = 500001;

    private AccountRoutes() {
    }

    public static void register(StubServer server) {
        server.route(LOGIN, AccountRoutes::login);
        server.route("/api/v1/account/bind", session(AccountRoutes::bind));
        server.route("/api/v1/account/send_code", AccountRoutes::sendCode);
        server.route("/api/v1/account/check", AccountRoutes::check);
        server.route("/api/v1/account/reset_login", session(AccountRoutes::resetLogin));
        server.route("/api/v1/account/set_password", AccountRoutes::setPassword);
        server.route("/api/v1/account/change_password", session(AccountRoutes::changePassword));
        server.route("/api/v1/account/cancel", session(AccountRoutes::cancel));
        server.route("/api/v1/account/info", session(AccountRoutes::info));
        server.route(SCAN_CONFIRM, session(AccountRoutes::scanConfirm));
        server.route(CAPTCHA_PAGE, AccountRoutes::captchaPage);
    }

    // ---- helpers for tests

    /** Forgets every account, code and ticket (a fresh server for the next test). */
    public static synchronized void reset() {
        ACCOUNTS.clear();
        CODES.clear();
        FAILURES.clear();
        TICKETS.clear();
    }

    /** The last code "sent" to an email address or phone number. */
    public static String lastCode(String account) {
        return CODES.get(account);
    }

    /** The current app token of an account on the server. */
    public static String tokenOf(long uid) {
        Account a = ACCOUNTS.get(uid);
        return a == null ? null : a.token;
    }

    /** Ends the account's session on the server (as an expiry would): its token stops working. */
    public static synchronized void expireToken(long uid) {
        Account a = ACCOUNTS.get(uid);
        if (a != null) {
            a.token = newToken();
        }
    }

    /** Bans an account: its logins answer 137. */
    public static synchronized void ban(long uid) {
        Account a = ACCOUNTS.get(uid);
        if (a != null) {
            a.banned = true;
        }
    }

    /** A ticket as the captcha page issues it when solved (the page's JS does not run in tests). */
    public static String solveCaptcha() {
        String ticket = "t" + Long.toHexString(RANDOM.nextLong());
        TICKETS.add(ticket);
        return ticket;
    }

    // ---- login (protocol 1)

    private static synchronized MockResponse login(StubServer.Req req) throws Exception {
        int type = parseInt(req.param("type", ""));
        switch (type) {
            case 1:
                return lilithLogin(req);
            case 2: {
                Account a = ACCOUNTS.get(parseLong(req.param("player_id", "")));
                if (a == null || a.token == null || !a.token.equals(req.param("pass", ""))) {
                    return StubServer.error(ERR_TOKEN_INVALID, "app token invalid");
                }
                return loginAnswer(a, false);
            }
            case 3: {
                String deviceId = req.param("device_id", "");
                if (deviceId.isEmpty()) {
                    return StubServer.error(ERR_BAD_PARAMS, "device_id missing");
                }
                return loginOrCreate(x -> deviceId.equals(x.deviceId), a -> a.deviceId = deviceId);
            }
            case 4: {
                String playerId = pgsPlayer(req);
                if (playerId == null) {
                    return StubServer.error(ERR_BAD_PARAMS, "Play Games auth code invalid");
                }
                return loginOrCreate(x -> playerId.equals(x.pgsPlayerId), a -> a.pgsPlayerId = playerId);
            }
            default:
                return StubServer.error(ERR_UNSUPPORTED, "login type " + type + " not supported");
        }
    }

    /** Email (auth_type 2) or phone (auth_type 1) with a code (login or register) or a password. */
    private static MockResponse lilithLogin(StubServer.Req req) throws Exception {
        boolean phone = "1".equals(req.param("auth_type", ""));
        String account = req.param("account", "");
        String code = req.param("code", "");
        String password = req.param("password", "");
        if (account.isEmpty() || (code.isEmpty() && password.isEmpty()) || (phone && code.isEmpty())) {
            return StubServer.error(ERR_BAD_PARAMS, "account and code or password required");
        }
        if (!code.isEmpty()) {
            if (!checkCode(account, code)) {
                return StubServer.error(ERR_WRONG_CODE, "wrong code");
            }
            return loginOrCreate(lilithAccount(phone, account), a -> setLilithAccount(a, phone, account));
        }
        if ("1".equals(req.param("captcha_cancel", ""))) {
            return StubServer.error(ERR_CAPTCHA_FAILED, "captcha cancelled");
        }
        if (FAILURES.getOrDefault(account, 0) >= CAPTCHA_AFTER_FAILURES) {
            String ticket = req.param("ticket", "");
            if (ticket.isEmpty()) {
                return StubServer.envelope(ERR_CAPTCHA_REQUIRED, "captcha required", new JSONObject()
                        .put("captcha_type", "tencent").put("captcha_app_id", "stub-captcha")
                        .put("captcha_url", "https://localhost" + CAPTCHA_PAGE));
            }
            if (!TICKETS.remove(ticket) || req.param("randstr", "").isEmpty()) {
                return StubServer.error(ERR_CAPTCHA_FAILED, "captcha not passed");
            }
        }
        Account a = find(lilithAccount(phone, account));
        if (a == null) {
            return StubServer.error(ERR_NO_ACCOUNT, "account does not exist");
        }
        if (a.password == null || !a.password.equals(password)) {
            FAILURES.merge(account, 1, Integer::sum);
            return StubServer.error(ERR_WRONG_PASSWORD, "wrong password");
        }
        FAILURES.remove(account);
        return loginAnswer(a, false);
    }

    /** Logs in the account that matches, or a new one that {@code init} sets up. */
    private static MockResponse loginOrCreate(Predicate<Account> match, Consumer<Account> init) throws Exception {
        Account a = find(match);
        boolean created = a == null;
        if (created) {
            a = create();
            init.accept(a);
        }
        return loginAnswer(a, created);
    }

    private static MockResponse loginAnswer(Account a, boolean created) throws Exception {
        if (a.banned) {
            return StubServer.envelope(ERR_BANNED, "account banned", new JSONObject().put("app_uid", a.uid));
        }
        if (a.cancelEndTime > System.currentTimeMillis() / 1000) {
            String token = a.token;
            return StubServer.envelope(ERR_CANCELLING, "account is being cancelled", new JSONObject()
                    .put("app_uid", a.uid).put("app_token", token)
                    .put("cancellation", new JSONObject().put("end_time", String.valueOf(a.cancelEndTime))));
        }
        a.token = newToken();
        JSONObject data = bindings(a)
                .put("app_uid", a.uid)
                .put("app_token", a.token)
                .put("svr_time", System.currentTimeMillis() / 1000)
                .put("is_reg", created)
                .put("identity", new JSONObject().put("auto_rn", false).put("is_rn", true)
                        .put("is_adult", true).put("can_play", true).put("age_level", 4))
                .put("region", "SG")
                .put("ip", "127.0.0.1")
                .put("rest_points", 0)
                .put("open_id", "o" + a.uid)
                .put("gm_openid", "gm" + a.uid)
                .put("sdk_region", "sg")
                .put("need_bind_account", a.email == null && a.phone == null && a.pgsPlayerId == null);
        if (a.pgsPlayerId != null) {
            data.put("pgs_nick_name", "Player");
        }
        return StubServer.ok(data);
    }

    /** bindings (type codes) and lilith_bindings (email and phone) of an account. */
    private static JSONObject bindings(Account a) throws Exception {
        JSONArray types = new JSONArray();
        JSONArray lilith = new JSONArray();
        if (a.email != null || a.phone != null) {
            types.put(1);
            if (a.email != null) {
                lilith.put(lilithBinding(a, 2, a.email));
            }
            if (a.phone != null) {
                lilith.put(lilithBinding(a, 1, a.phone));
            }
        }
        if (a.pgsPlayerId != null) {
            types.put(4);
        }
        return new JSONObject().put("bindings", types).put("lilith_bindings", lilith);
    }

    private static JSONObject lilithBinding(Account a, int subType, String id) throws Exception {
        return new JSONObject().put("type", subType).put("id", id).put("has_pass", a.password != null)
                .put("lilith_id", a.lilithId).put("access_token", a.lilithToken);
    }

    // ---- the other protocols

    private static MockResponse bind(StubServer.Req req, Account a) throws Exception {
        int type = parseInt(req.param("type", ""));
        if (type == 1) {
            boolean phone = "1".equals(req.param("auth_type", ""));
            String account = req.param("account", "");
            if (account.isEmpty() || !checkCode(account, req.param("code", ""))) {
                return StubServer.error(ERR_WRONG_CODE, "wrong code");
            }
            if (boundElsewhere(lilithAccount(phone, account), a)) {
                return StubServer.error(ERR_ALREADY_BOUND, "already bound to another account");
            }
            setLilithAccount(a, phone, account);
            String password = req.param("password", "");
            if (!password.isEmpty()) {
                a.password = password;
            }
        } else if (type == 4) {
            String playerId = pgsPlayer(req);
            if (playerId == null) {
                return StubServer.error(ERR_BAD_PARAMS, "Play Games auth code invalid");
            }
            if (boundElsewhere(x -> playerId.equals(x.pgsPlayerId), a)) {
                return StubServer.error(ERR_ALREADY_BOUND, "already bound to another account");
            }
            a.pgsPlayerId = playerId;
        } else {
            return StubServer.error(ERR_UNSUPPORTED, "bind type " + type + " not supported");
        }
        return StubServer.ok(bindings(a));
    }

    private static MockResponse sendCode(StubServer.Req req) throws Exception {
        String account = req.param("account", "");
        if (account.isEmpty()) {
            return StubServer.error(ERR_BAD_PARAMS, "account missing");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        CODES.put(account, code);
        System.out.println("[server] code for " + account + ": " + code);
        return StubServer.ok(null);
    }

    private static synchronized MockResponse check(StubServer.Req req) throws Exception {
        String account = req.param("account", "");
        Account a = find(x -> owns(x, account));
        return StubServer.ok(new JSONObject().put("exists", a != null).put("has_pass", a != null && a.password != null));
    }

    private static MockResponse resetLogin(StubServer.Req req, Account a) throws Exception {
        String account = req.param("account", "");
        if (!owns(a, account)) {
            return StubServer.error(ERR_NO_ACCOUNT, "account is not bound to this user");
        }
        if (!checkCode(account, req.param("code", ""))) {
            return StubServer.error(ERR_WRONG_CODE, "wrong code");
        }
        a.token = newToken();
        return StubServer.ok(new JSONObject().put("app_uid", a.uid).put("app_token", a.token));
    }

    private static synchronized MockResponse setPassword(StubServer.Req req) throws Exception {
        String account = req.param("account", "");
        String pwd = req.param("pwd", "");
        Account a = find(x -> owns(x, account));
        if (a == null) {
            return StubServer.error(ERR_NO_ACCOUNT, "account does not exist");
        }
        if (pwd.isEmpty() || !checkCode(account, req.param("code", ""))) {
            return StubServer.error(ERR_WRONG_CODE, "wrong code");
        }
        a.password = pwd;
        FAILURES.remove(account);
        return StubServer.ok(null);
    }

    private static MockResponse changePassword(StubServer.Req req, Account a) throws Exception {
        String account = req.param("account", "");
        if (!owns(a, account)) {
            return StubServer.error(ERR_NO_ACCOUNT, "account is not bound to this user");
        }
        if (a.password == null || !a.password.equals(req.param("old_pwd", ""))) {
            return StubServer.error(ERR_WRONG_PASSWORD, "wrong password");
        }
        String newPwd = req.param("new_pwd", "");
        if (newPwd.isEmpty()) {
            return StubServer.error(ERR_BAD_PARAMS, "new password missing");
        }
        a.password = newPwd;
        return StubServer.ok(null);
    }

    private static MockResponse cancel(StubServer.Req req, Account a) throws Exception {
        String account = req.param("account", "");
        if (!account.equals(a.phone) || !checkCode(account, req.param("code", ""))) {
            return StubServer.error(ERR_WRONG_CODE, "wrong code");
        }
        a.cancelEndTime = System.currentTimeMillis() / 1000 + CANCELLATION_PERIOD_S;
        return StubServer.ok(new JSONObject().put("end_time", a.cancelEndTime));
    }

    private static MockResponse info(StubServer.Req req, Account a) throws Exception {
        return StubServer.ok(bindings(a).put("app_uid", a.uid));
    }

    private static MockResponse scanConfirm(StubServer.Req req, Account a) throws Exception {
        if (req.param("qr_code", "").isEmpty()) {
            return StubServer.error(ERR_BAD_PARAMS, "qr_code missing");
        }
        System.out.println("[server] scan login of " + a.uid + " confirmed for " + req.param("qr_code"));
        return StubServer.ok(null);
    }

    /** The captcha page; solving it hands a fresh ticket to the app's bridge. */
    private static MockResponse captchaPage(StubServer.Req req) {
        String ticket = solveCaptcha();
        return StubServer.html("<html><body><p>Captcha</p><button onclick=\"TCaptchaJsBridgeHelper.callback("
                + "JSON.stringify({ret:0,ticket:'" + ticket + "',randstr:'r" + ticket.length()
                + "'}))\">I am not a robot</button></body></html>");
    }

    // ---- state

    private static Account find(Predicate<Account> match) {
        for (Account a : ACCOUNTS.values()) {
            if (match.test(a)) {
                return a;
            }
        }
        return null;
    }

    private static Account create() {
        Account a = new Account(nextUid++);
        ACCOUNTS.put(a.uid, a);
        return a;
    }

    private static Predicate<Account> lilithAccount(boolean phone, String account) {
        return x -> account.equals(phone ? x.phone : x.email);
    }

    /** Whether the email or phone is the account's. */
    private static boolean owns(Account a, String account) {
        return account.equals(a.email) || account.equals(a.phone);
    }

    private static boolean boundElsewhere(Predicate<Account> match, Account a) {
        Account owner = find(match);
        return owner != null && owner != a;
    }

    /** Gives the account its email or phone and, the first time, a Lilith id. */
    private static void setLilithAccount(Account a, boolean phone, String account) {
        if (phone) {
            a.phone = account;
        } else {
            a.email = account;
        }
        if (a.lilithId == 0) {
            a.lilithId = nextLilithId++;
            a.lilithToken = newToken();
        }
    }

    /** The Play Games player whose auth code the request carries, or null. */
    private static String pgsPlayer(StubServer.Req req) {
        String playerId = req.param("player_id", "");
        return playerId.isEmpty() || !("pgs-auth-" + playerId).equals(req.param("auth_code", "")) ? null : playerId;
    }

    private interface SessionRoute {
        MockResponse handle(StubServer.Req req, Account a) throws Exception;
    }

    /** Serves {@code route} for the account whose app_uid and app_token the request carries; 113 without one. */
    private static StubServer.Route session(SessionRoute route) {
        return req -> {
            synchronized (AccountRoutes.class) {
                Account a = ACCOUNTS.get(parseLong(req.param("app_uid", "")));
                if (a == null || a.token == null || !a.token.equals(req.param("app_token", ""))) {
                    return StubServer.error(ERR_TOKEN_INVALID, "app token invalid");
                }
                return route.handle(req, a);
            }
        };
    }

    /** A code is good once. */
    private static boolean checkCode(String account, String code) {
        return !code.isEmpty() && CODES.remove(account, code);
    }

    private static String newToken() {
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
