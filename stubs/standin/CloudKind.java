// Stand-in for the video servers and the cloud service, which can't be had here: the cloud service (api/axxonnext/AxxonCloudApi).
package standin;

import static standin.Req.m;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accounts from the data file (and those registered), Bearer tokens, per-user data and domains
 * that point at the axxonnext kind's https port. Paths may carry any prefix before the API's own.
 */
final class CloudKind {
    private static final List<String> ROOTS = Arrays.asList("auth", "users", "deviceTokens", "trusted", "userData", "domains");

    private CloudKind() {
    }

    static void handle(Req r, Data d) throws IOException {
        List<String> s = new ArrayList<>(Arrays.asList(r.path.split("/")));
        while (!s.isEmpty() && !ROOTS.contains(s.get(0))) s.remove(0);
        String p = String.join("/", s), method = r.method;
        String bearer = r.header("authorization").replaceFirst("(?i)^Bearer\\s*", "");
        if (method.equals("POST") && p.equals("users/login")) login(r, d);
        else if (method.equals("POST") && p.equals("users")) register(r, d);
        else if (method.equals("POST") && p.matches("users/(fb|vk|google)Login")) social(r, d, p.substring(6, p.indexOf("Login")));
        else if (method.equals("POST") && p.equals("users/passwordRecovery")) r.json(base(account(d, field(r, "login", "email", "username")) != null ? 200 : 404, "recovery"));
        else if (method.equals("POST") && p.equals("auth/tokens")) {
            String login = d.refreshTokens.remove(bearer);
            if (login == null) r.json(401, base(401, "invalid refresh token"));
            else r.json(tokens(d, login));
        } else if (method.equals("DELETE") && p.startsWith("deviceTokens/")) r.json(base(200, "ok"));
        else {
            String login = d.accessTokens.get(bearer);
            if (login == null) r.json(401, base(401, "unauthorized"));
            else if (p.equals("trusted/tokens")) r.json(tokens(d, login));
            else if (p.startsWith("userData/")) userData(r, d, login, p.substring(9));
            else if (p.equals("domains")) domains(r, d, login);
            else if (p.matches("domains/\\d+/keys")) keys(r, d, login, Integer.parseInt(s.get(1)));
            else r.status(404);
        }
    }

    private static Map<String, Object> base(int code, String result) {
        return m("statusCode", code, "result", result);
    }

    private static Data.CloudUser account(Data d, String login) {
        for (Data.CloudUser u : d.cloud.users) if (u.login.equalsIgnoreCase(String.valueOf(login))) return u;
        return null;
    }

    /** The login data's first present field of the names given (the client's LoginData names them). */
    private static String field(Req r, String... names) {
        JsonElement j = r.json();
        if (j == null || !j.isJsonObject()) return null;
        for (String n : names) if (j.getAsJsonObject().has(n) && !j.getAsJsonObject().get(n).isJsonNull()) return j.getAsJsonObject().get(n).getAsString();
        return null;
    }

    private static Map<String, Object> tokens(Data d, String login) {
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        d.accessTokens.put(access, login);
        d.refreshTokens.put(refresh, login);
        Map<String, Object> out = base(200, "ok");
        out.put("resultObject", m("accessToken", access, "refreshToken", refresh));
        return out;
    }

    private static void login(Req r, Data d) throws IOException {
        Data.CloudUser u = account(d, field(r, "login", "email", "username", "userName"));
        String password = field(r, "password");
        if (u == null || !u.password.equals(password)) r.json(401, base(401, "wrong login or password"));
        else r.json(tokens(d, u.login));
    }

    private static void register(Req r, Data d) throws IOException {
        String login = field(r, "login", "email", "username", "userName"), password = field(r, "password");
        synchronized (d.cloud) {
            if (login == null || password == null || password.length() < 6) r.json(400, base(400, "login and a password of 6 or more are needed"));
            else if (account(d, login) != null) r.json(409, base(409, "user exists"));
            else {
                Data.CloudUser u = new Data.CloudUser();
                u.login = login;
                u.password = password;
                d.cloud.users.add(u);
                r.json(tokens(d, login));
            }
        }
    }

    /**
     * A sign-in service's token (the SDK stand-ins hand back what a test gives them) logs in the
     * account with the e-mail that comes along, else one kept for that provider and token; an empty
     * token gets the refusal the client explains to the user.
     */
    private static void social(Req r, Data d, String provider) throws IOException {
        String token = field(r, "accessToken"), email = field(r, "email");
        if (token == null || token.isEmpty()) {
            Map<String, Object> refusal = base(400, "no token");
            refusal.put("messageKey", "error.cant.create.user.from.mobile");
            r.json(400, refusal);
            return;
        }
        Data.CloudUser u = account(d, email);
        if (u == null) {
            synchronized (d.cloud) {
                u = account(d, provider + ":" + token);
                if (u == null) {
                    u = new Data.CloudUser();
                    u.login = provider + ":" + token;
                    u.password = UUID.randomUUID().toString();
                    d.cloud.users.add(u);
                }
            }
        }
        r.json(tokens(d, u.login));
    }

    /** Values are JSON strings, as the client's Gson converter writes and reads them. */
    private static void userData(Req r, Data d, String login, String key) throws IOException {
        Map<String, String> mine = d.userData.computeIfAbsent(login, k -> new ConcurrentHashMap<>());
        if (r.method.equals("GET")) {
            String v = mine.get(key);
            if (v == null) r.json(404, base(404, "no such key"));
            else r.json(v);
        } else if (r.method.equals("PUT")) {
            JsonElement v = r.json();
            mine.put(key, v != null && v.isJsonPrimitive() ? v.getAsString() : r.text());
            r.json(base(200, "ok"));
        } else if (r.method.equals("DELETE")) {
            mine.remove(key);
            r.json(base(200, "ok"));
        } else r.status(404);
    }

    private static void domains(Req r, Data d, String login) throws IOException {
        Data.CloudUser u = account(d, login);
        int https = StandInServer.ports.https();
        List<Object> out = new ArrayList<>();
        for (Data.Domain x : d.cloud.domains)
            if (u != null && u.domains.contains(x.id))
                out.add(m("id", x.id, "name", x.name, "userId", d.cloud.users.indexOf(u) + 1, "status", https > 0 ? x.status : "offline",
                        "createTime", Data.intl(d.t0), "webClientUrl", "127.0.0.1:" + https + "/",
                        "permissions", m("canBeDeleted", false, "canManageRoles", true, "canManageLicenseKeys", true)));
        int offset = r.qi("offset", 0), limit = r.qi("limit", 100);
        Map<String, Object> res = base(200, "ok");
        List<Object> page = Data.page(out, offset, limit);
        res.put("resultObject", page);
        res.put("totalCount", out.size());
        res.put("countInPage", page.size());
        r.json(res);
    }

    /** Licence keys of a domain, listed only; their status is "ok" while now is within their validity. */
    private static void keys(Req r, Data d, String login, int domainId) throws IOException {
        Data.CloudUser u = account(d, login);
        for (Data.Domain x : d.cloud.domains)
            if (x.id == domainId && u != null && u.domains.contains(x.id)) {
                List<Object> out = new ArrayList<>();
                for (Data.Key k : x.keys) {
                    long from = d.t0 - k.validFromDaysAgo * 86_400_000L, until = from + k.validDays * 86_400_000L;
                    Map<String, Object> id = m("Int64", x.id, "Valid", true);
                    out.add(m("id", k.id, "name", k.name, "productName", k.product, "domainId", id, "createTime", Data.intl(from),
                            "validFrom", Data.intl(from), "validPeriod", k.validDays, "validateDate", Data.intl(until),
                            "domainLicenseStatus", Data.now() < until ? "ok" : "expired", "syncStatus", "synced",
                            "permissions", m("canDeleteKey", false, "canDistributeKey", false)));
                }
                Map<String, Object> res = base(200, "ok");
                res.put("resultObject", out);
                res.put("totalCount", out.size());
                res.put("countInPage", out.size());
                r.json(res);
                return;
            }
        r.status(404);
    }
}
