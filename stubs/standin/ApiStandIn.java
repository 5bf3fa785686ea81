/*
 * Stand-in of the app's API server (the real one can't be had here): a small working replacement
 * on this machine that answers the app's eight calls (those of IAuthApi) from what it keeps in
 * memory. It starts from stubs/data.json (prefectures with their areas, and one member). The SMS
 * gateway behind phone verification is not rebuilt: a code that is "sent" is printed as
 * "SMS <phone> <code>" on the output.
 *
 * Start: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.ApiStandIn
 *        [-Dexec.args="<port> <code lifetime in seconds>"]
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiStandIn {
    /** The port of the app's api_url setting. */
    public static final int DEFAULT_PORT = 8089;
    public static final int DEFAULT_LIFETIME = 120;

    static class Prefecture {
        String name;
        Map<String, String> areas;
    }

    static class User {
        String email, password, name, number;
        String started_at = "", phone = "";
        int phonestatus, commonpoint, grouppoint, shoppoint;
        String appcardnumber, appcardexpiretime;
        long expiresAt;
        String smsPhone, smsCode;
    }

    static class Data {
        Map<String, Prefecture> prefectures;
        User member;
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Prefecture> prefectures;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final int lifetime;
    private final HttpServer server;

    public ApiStandIn(int port, int lifetime) throws IOException {
        this.lifetime = lifetime;
        Data data;
        try (InputStream in = Files.newInputStream(Paths.get("stubs", "data.json"))) {
            data = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
        }
        prefectures = data.prefectures;
        users.put(data.member.email, data.member);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        int lifetime = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_LIFETIME;
        new ApiStandIn(port, lifetime);
        System.out.println("API stand-in on http://localhost:" + port + "/ (code lifetime " + lifetime + " s)");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
        String body = read(exchange.getRequestBody());
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        User user = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));

        int status = 200;
        Object reply;
        switch (exchange.getRequestURI().getPath()) {
            case "/oauth/token":
                reply = token(gson.fromJson(body, JsonObject.class));
                if (reply == null) {
                    status = 401;
                    reply = map("error", "invalid_grant");
                }
                break;
            case "/api/user":
                reply = user(user, query.get("starttouseapp"), query.get("forcerefresh"));
                break;
            case "/api/checkemail":
                reply = checkEmail(decode(body).get("email"));
                break;
            case "/api/constantlist":
                reply = constantList();
                break;
            case "/api/arealist":
                Prefecture prefecture = prefectures.get(query.get("prefecture_code"));
                reply = prefecture == null ? new HashMap<String, String>() : prefecture.areas;
                break;
            case "/api/createappuser":
                reply = map("status", createUser(decode(body)) ? "OK" : "NG");
                break;
            case "/api/editphonesend":
                reply = editPhone(user, decode(body));
                break;
            case "/api/userbalance":
                reply = balance(user);
                break;
            default:
                status = 404;
                reply = map("error", "not found");
        }

        byte[] out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object token(JsonObject request) {
        if (request == null || !request.has("username") || !request.has("password")) {
            return null;
        }
        User user = users.get(request.get("username").getAsString());
        if (user == null || !user.password.equals(request.get("password").getAsString())) {
            return null;
        }
        String accessToken = randomDigits(32);
        tokens.put(accessToken, user);
        return map("token_type", "Bearer", "expires_in", 86400, "access_token", accessToken,
                "refresh_token", randomDigits(32));
    }

    private Object user(User user, String starttouseapp, String forcerefresh) {
        if (user == null) {
            return map("errcode", 1, "errmsg", "ログインの有効期限が切れました。再度ログインしてください。");
        }
        if ("1".equals(starttouseapp) && user.started_at.isEmpty()) {
            user.started_at = format(new Date());
        }
        if ("1".equals(forcerefresh) || user.appcardnumber == null || System.currentTimeMillis() >= user.expiresAt) {
            user.appcardnumber = randomDigits(20);
            user.expiresAt = System.currentTimeMillis() + lifetime * 1000L;
            user.appcardexpiretime = format(new Date(user.expiresAt));
        }
        return map("errcode", 0, "errmsg", "", "appcardnumber", user.appcardnumber, "number", user.number,
                "appcardexpiretime", user.appcardexpiretime, "appcardstarted_at", user.started_at,
                "phone", user.phone, "phonestatus", user.phonestatus);
    }

    private Object checkEmail(String email) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return map("code", "ng", "msg", "メールアドレスの形式が正しくありません。");
        }
        if (users.containsKey(email)) {
            return map("code", "ng", "msg", "このメールアドレスは既に登録されています。");
        }
        return map("code", "ok", "msg", "", "email", email);
    }

    private Object constantList() {
        List<String> years = new ArrayList<>();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        for (int year = thisYear; year > thisYear - 100; year--) {
            years.add(String.valueOf(year));
        }
        Map<String, String> names = new LinkedHashMap<>();
        for (Map.Entry<String, Prefecture> e : prefectures.entrySet()) {
            names.put(e.getKey(), e.getValue().name);
        }
        return map("yearlist", years, "sexlist", new String[]{"男性", "女性"}, "preflist", names);
    }

    private boolean createUser(Map<String, String> form) {
        for (String field : new String[]{"email", "password", "name", "yearofbirth", "sex", "prefecture", "userlocation"}) {
            if (form.getOrDefault(field, "").isEmpty()) {
                return false;
            }
        }
        if (users.containsKey(form.get("email"))) {
            return false;
        }
        User user = new User();
        user.email = form.get("email");
        user.password = form.get("password");
        user.name = form.get("name");
        user.number = randomDigits(16);
        user.phone = form.getOrDefault("phone", "");
        users.put(user.email, user);
        return true;
    }

    private Object editPhone(User user, Map<String, String> form) {
        if (user == null) {
            return map("errcode", 1, "errmsg", "ログインの有効期限が切れました。再度ログインしてください。");
        }
        if ("1".equals(form.get("type"))) {
            user.smsPhone = form.getOrDefault("phone", "");
            user.smsCode = randomDigits(6);
            System.out.println("SMS " + user.smsPhone + " " + user.smsCode);
            return map("errcode", 0, "errmsg", "");
        }
        if ("1".equals(form.get("action")) && user.smsCode != null && user.smsCode.equals(form.get("sms"))) {
            user.phone = user.smsPhone;
            user.phonestatus = 2;
            user.smsCode = null;
            return map("errcode", 0, "errmsg", "");
        }
        return map("errcode", 1, "errmsg", "認証コードが正しくありません。");
    }

    private Object balance(User user) {
        if (user == null) {
            return map("errcode", 1, "errmsg", "ログインの有効期限が切れました。再度ログインしてください。",
                    "commonpoint", 0, "grouppoint", 0, "shoppoint", 0);
        }
        return map("errcode", 0, "errmsg", "", "commonpoint", user.commonpoint,
                "grouppoint", user.grouppoint, "shoppoint", user.shoppoint);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    private String randomDigits(int count) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; i++) {
            digits.append(random.nextInt(10));
        }
        return digits.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Reads "a=1&b=2", a query or a form body. */
    private static Map<String, String> decode(String text) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }
}
