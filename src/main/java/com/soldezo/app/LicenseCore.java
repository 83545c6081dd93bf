/*
 * Holds the app's sign-in licence for one phone: it talks JSON over HTTP to a panel, accepts only
 * payloads signed by the configured RSA or EC public key, and turns the signed token's deadlines
 * into run/stop decisions and status text. Durable state sits in the Store under keys such as
 * token, dev, user, pw, blocked, srvNow and the vpn entries. Every path that changes the token
 * (signIn, check, forceSignIn, signOut) ends by calling loadToken, so the in-memory fields match
 * the store. Deadlines are compared with trustedNow, which never falls behind the last server time
 * plus the monotonic time elapsed since. A caller polls pingDue, checkDue and vpnTicketDue and
 * then runs ping, check or vpnFetch; Google sign-in runs googleBegin, then repeated googlePoll,
 * with googleSetCode when a code is asked for.
 */
package com.soldezo.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Many fields are volatile so that values written during a network call are seen by other threads
 * reading the status methods.
 */
final class LicenseCore {

    /**
     * Key-value persistence; a missing key reads as null, which the code treats as "not set", and
     * numbers are stored as decimal strings read back through parseNum.
     */
    interface Store {
        String get(String key);
        void put(String key, String value);
        void remove(String key);
    }
    /**
     * wall is epoch milliseconds and is compared with server-issued deadlines; mono is only ever
     * used as a difference between two readings, and trustedNow counts no elapsed time if it moves
     * backwards.
     */
    interface Clock {
        long wall();
        long mono();
    }
    /**
     * Seals the password before it is kept under "pw" and opens it again for quietSignIn; a null
     * seal result removes any old entry, and a null or empty open result makes quietSignIn drop
     * it.
     */
    interface Vault {
        String seal(String plain);
        String open(String sealed);
    }

    /**
     * Millisecond lengths used for all deadline arithmetic against epoch times.
     */
    static final long HOUR = 3600000L;
    static final long DAY = 86400000L;
    /**
     * Minimum wall-clock gap between heartbeats, two minutes, checked in pingDue.
     */
    static final long PING_EVERY = 120000L;

    private final Store store;
    private final Clock clock;
    private final String panel;
    private final String phone;
    private final String appVer;
    private final String model;
    private final String osVer;
    /**
     * Null when the key text failed to decode or parse, which makes configured() false and verify
     * reject everything.
     */
    private final PublicKey pub;
    private final String pubType;
    private final SecureRandom rnd = new SecureRandom();
    private volatile Vault vault;

    /**
     * Mirror of the stored token after verification: tokOk means it verified and matches user and
     * phone, tokEnd is the plan end and tokTill the offline-grace deadline, both epoch
     * milliseconds from token fields 3 and 4.
     */
    private volatile boolean tokOk;
    private volatile String tokUser = "";
    private volatile long tokEnd;
    private volatile long tokTill;

    /**
     * Message from the last failed sign-in or forced sign-out; empty when there is none.
     */
    volatile String lastError = "";
    /**
     * Wall time of the last check or successful sign-in; 0 means never, which makes checkDue
     * answer true at once.
     */
    volatile long lastAttempt = 0;
    private volatile long lastPing = 0;
    /**
     * Wall time of the last vpnFetch try, used by vpnTicketDue to space retries.
     */
    private volatile long vpnTry;
    /**
     * Server-issued nonce tying googlePoll to the flow googleBegin started; null means no flow is
     * active. googleCode is the typed code sent with each poll until the server marks it bad.
     */
    private volatile String googleNonce = null;
    private volatile String googleCode = null;
    /**
     * Set from poll answers so the UI can show a code prompt or a bad-code error.
     */
    volatile boolean gCodeNeeded = false;
    volatile boolean gCodeBad = false;

    /**
     * One-entry cache for vpnQuotaMb, keyed by the exact ticket string, so the signature is not
     * checked again on every call.
     */
    private String quotaTicket = "";
    private long quotaVal;

    LicenseCore(Store store, Clock clock, String panelUrl, String pubKeyB64,
                String pubKeyType, String ourPhone, String appVer,
                String deviceModel, String osVer) {
        this.store = store;
        this.clock = clock;
        this.panel = panelUrl;
        this.phone = ourPhone;
        this.appVer = appVer;
        this.model = deviceModel;
        this.osVer = osVer;
        // Anything other than "ec" (any case) selects RSA, and a null type also means RSA.
        this.pubType = pubKeyType == null ? "rsa" : pubKeyType.toLowerCase();
        PublicKey k = null;
        try {
            // Whitespace is stripped so the Base64 key may be wrapped across lines; any decode or
            // parse failure is swallowed and leaves the key null.
            byte[] der = Base64.getDecoder().decode(pubKeyB64.replaceAll("\\s+", ""));
            KeyFactory kf = KeyFactory.getInstance(this.pubType.equals("ec") ? "EC" : "RSA");
            k = kf.generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception ignored) { }
        this.pub = k;
        // Restores the signed-in state from storage at construction, so signedIn and level are
        // meaningful before any network call.
        loadToken();
    }

    void setVault(Vault v) { this.vault = v; }

    /**
     * The panel address must start with "http", which admits both http and https.
     */
    boolean configured() { return pub != null && panel != null && panel.startsWith("http"); }

    /* ===== 서명 검증 (RSA / EC) ===== */

    String[] verify(String passport, String wantType, int parts) {
        // Accepts "payloadB64.signatureB64" where the payload is UTF-8 text split on '|'. It
        // returns the fields only if the SHA-256 signature checks under the public key, the field
        // count equals parts and field 0 equals wantType; any other outcome, including decode
        // errors, gives null. For example a signed "cnl1|u|p|10|20|x" yields six fields for a
        // ("cnl1", 6) request.
        try {
            if (pub == null || passport == null) return null;
            String s = passport.trim();
            // Input outside 20 to 1500 characters is rejected before any decoding work.
            if (s.length() < 20 || s.length() > 1500) return null;
            int dot = s.indexOf('.');
            // Exactly one dot is required; a second dot anywhere fails the input.
            if (dot < 0 || s.indexOf('.', dot + 1) >= 0) return null;
            byte[] data = Base64.getDecoder().decode(s.substring(0, dot));
            byte[] sig = Base64.getDecoder().decode(s.substring(dot + 1));
            Signature v = Signature.getInstance(pubType.equals("ec") ? "SHA256withECDSA" : "SHA256withRSA");
            v.initVerify(pub);
            v.update(data);
            if (!v.verify(sig)) return null;
            // The -1 limit keeps trailing empty fields, so "a|b|" counts three fields and the
            // count check stays exact.
            String[] f = new String(data, "UTF-8").split("\\|", -1);
            if (f.length != parts || !f[0].equals(wantType)) return null;
            return f;
        } catch (Exception e) { return null; }
    }

    /* ===== 토큰 / 드리프트 방어된 시간 ===== */

    private void loadToken() {
        // Reset first so any early return leaves the core signed out rather than holding an older
        // token's values.
        tokOk = false; tokUser = ""; tokEnd = 0; tokTill = 0;
        String tok = store.get("token");
        String user = store.get("user");
        if (tok == null || user == null) return;
        String[] f = verify(tok, "cnl1", 6);
        // Field 1 must equal the stored user and field 2 this phone's id, so a token for another
        // user or phone is not accepted.
        if (f == null || !f[1].equals(user) || !f[2].equals(phone)) return;
        try {
            // A non-numeric deadline throws here, and tokOk stays false because it is set only
            // after both values parse.
            tokEnd = Long.parseLong(f[3]);
            tokTill = Long.parseLong(f[4]);
            tokUser = f[1]; tokOk = true;
        } catch (Exception ignored) { }
    }

    /**
     * Returns the later of the wall clock and the last server time advanced by the monotonic time
     * since it was recorded, so setting the phone clock back does not extend a deadline. Example:
     * srvNow 1000000 recorded at mono 500, with mono now 60500, gives 1060000, and a wall clock of
     * 900000 is ignored. If mono is below the recorded value no elapsed time is added; with no
     * server time stored the wall clock is returned as is.
     */
    long trustedNow() {
        long wall = clock.wall();
        long srv = parseNum(store.get("srvNow"));
        long maxMono = parseNum(store.get("srvMono"));
        if (srv <= 0) return wall;
        long mono = clock.mono();
        long extrapolated = srv + (mono >= maxMono ? mono - maxMono : 0);
        return Math.max(wall, extrapolated);
    }

    /**
     * Stores the server time with the current monotonic reading as the pair trustedNow
     * extrapolates from; non-positive values, which parseNum gives for missing fields, are
     * ignored.
     */
    private void noteServerTime(long serverNow) {
        if (serverNow <= 0) return;
        store.put("srvNow", Long.toString(serverNow));
        store.put("srvMono", Long.toString(clock.mono()));
    }

    /**
     * Returns 0 for null or unparseable text, and callers read 0 as unset.
     */
    private static long parseNum(String s) {
        if (s == null) return 0;
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; }
    }

    /* ===== 상태 ===== */

    boolean signedIn() { return tokOk; }
    /**
     * Falls back to the stored user id when no verified token is held, so a name is still reported
     * after a token is rejected.
     */
    String userId() { return tokOk ? tokUser : (store.get("user") == null ? "" : store.get("user")); }
    long endMs() { return tokOk ? tokEnd : 0; }
    String blocked() { String b = store.get("blocked"); return b == null ? "" : b; }
    String latest() { String l = store.get("latest"); return l == null ? "" : l; }
    String minVer() { String m = store.get("min"); return m == null ? "" : m; }
    String pin() { String v = store.get("pin"); return v == null ? "" : v; }

    /**
     * Compares dotted versions segment by segment as numbers, treating a missing segment as 0:
     * "1.10" is above "1.9", and "1.2" equals "1.2.0".
     */
    static int cmpVer(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        int n = Math.max(x.length, y.length);
        for (int i = 0; i < n; i++) {
            long xa = i < x.length ? parseVer(x[i]) : 0;
            long xb = i < y.length ? parseVer(y[i]) : 0;
            if (xa != xb) return xa > xb ? 1 : -1;
        }
        return 0;
    }

    /**
     * Reads only leading digits, at most nine so the value fits in a long: "12rc1" gives 12, and
     * an empty or non-numeric segment gives 0.
     */
    private static long parseVer(String s) {
        long v = 0;
        for (int i = 0; i < s.length() && i < 9; i++) {
            char ch = s.charAt(i);
            if (ch < '0' || ch > '9') break;
            v = v * 10 + (ch - '0');
        }
        return v;
    }

    /* ===== 실제로 쓸 수 있는지 ===== */

    boolean tooOld() {
        // An empty minimum, the case until a server sends "min", never forces an update.
        String mn = minVer();
        return mn.length() > 0 && cmpVer(appVer, mn) < 0;
    }

    /**
     * Usable only when no update or block is pending, a token is verified, and trusted time is
     * before both the offline-grace deadline and the plan end.
     */
    boolean allowed() {
        if (tooOld() || !tokOk || blocked().length() > 0) return false;
        long t = trustedNow();
        return t < tokTill && t < tokEnd;
    }

    /**
     * Whole days remaining, rounded down, so 2.9 days gives 2; -1 means no verified token and 0
     * means ended or under one day.
     */
    int daysLeft() {
        if (!tokOk) return -1;
        long ms = tokEnd - trustedNow();
        if (ms <= 0) return 0;
        return (int) (ms / DAY);
    }

    /**
     * Returns 0 when the app must stop, 1 for a warning and 2 when all is well, testing the same
     * conditions in the same order as status so both agree.
     */
    int level() {
        if (!configured()) return 0;     // 값이 안 들어간 APK → 값 들어간 새 APK 설치 필요
        if (tooOld()) return 0;          // 업데이트 강제
        if (blocked().length() > 0 || !tokOk) return 0;  // 멈춤/만료 신호, 혹은 로그인 필요
        long t = trustedNow();
        if (t >= tokEnd) return 0;       // 플랜 만료
        if (t >= tokTill) return 0;      // 오프라인 유예 소진
        if (tokEnd - t < 3 * DAY) return 1;       // 3일 미만
        if (tokTill - t < 12 * HOUR) return 1;    // 12시간 미만
        return 2;
    }

    /**
     * Takes the first matching condition in a fixed order, so a block message outranks plan and
     * offline messages.
     */
    String status() {
        if (!configured()) return "App is not set up for sign-in. Build it again with the panel key.";
        if (tooOld()) return "Update required - install the new version to continue";
        String b = blocked();
        if (b.length() > 0) return b;
        if (!tokOk) return "Sign in to start";
        long t = trustedNow();
        if (t >= tokEnd) return "Plan ended - please renew";
        if (t >= tokTill) return "Offline too long - connect to the internet to continue";
        int d = daysLeft();
        String when = d <= 0 ? "Plan ends today" : (d == 1 ? "1 day left" : d + " days left");
        long till = tokTill - t;
        // The offline warning appears only when the grace deadline comes before the plan end;
        // otherwise the plan end is the nearer limit and plain "Active" is shown.
        if (till < 12 * HOUR && tokEnd - t > till) {
            // Rounded down to whole hours but at least 1, so 30 minutes left reads "1 h".
            long h = Math.max(1, till / HOUR);
            return "Connect to the internet within " + h + " h. " + when;
        }
        return "Active - " + when;
    }

    /* ===== 하트비트 ===== */

    boolean pingDue() {
        // Due only with both a stored token and device token, a configured panel, and two minutes
        // of wall time since the last ping attempt.
        return store.get("token") != null && store.get("dev") != null && configured()
                && clock.wall() - lastPing >= PING_EVERY;
    }

    void ping(boolean online) {
        // Stamped before any check or request, so a skipped or failed ping still waits a full
        // interval.
        lastPing = clock.wall();
        String tok = store.get("token");
        String dev = store.get("dev");
        if (tok == null || dev == null || !configured()) return;
        try {
            String body = "{\"on\":" + (online ? 1 : 0) + ",\"ver\":" + js(appVer) + "}";
            String[] r = http("POST", "/api/cn/ping", body, tok, dev);
            // Only a 200 answer updates the stored version, pin and vpn values; every error is
            // dropped silently.
            if (r[0].equals("200")) keepVersions(parseFlat(r[1]));
        } catch (Exception ignored) { }
    }

    /* ===== 체크인 ===== */

    boolean checkDue() {
        // Nothing is due without a token in memory or storage. Otherwise the first attempt is due
        // at once, then one per hour, or one per ten minutes once the offline grace has under
        // three hours left. Example: grace ends in 2 h and the last try was 11 minutes ago, so a
        // check is due.
        if (!tokOk && store.get("token") == null) return false;
        long sinceAttempt = clock.wall() - lastAttempt;
        if (lastAttempt == 0) return true;
        long till = tokTill - trustedNow();
        return sinceAttempt > HOUR || (till < 3 * HOUR && sinceAttempt > 10 * 60000L);
    }

    /**
     * Sends an optional JSON body with the token headers and returns {status code as text, body
     * text}. Connection failures throw, and callers turn that into their "No internet" message;
     * timeouts are 12 s to connect and 15 s to read.
     */
    private String[] http(String method, String path, String json, String token, String devTok)
            throws Exception {
        URL url = new URL(panel + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            c.setConnectTimeout(12000);
            c.setReadTimeout(15000);
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "SampleClient/" + appVer);
            if (token != null) c.setRequestProperty("X-Cn-Token", token);
            if (devTok != null) c.setRequestProperty("X-Cn-Dev", devTok);
            if (json != null) {
                byte[] b = json.getBytes("UTF-8");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setFixedLengthStreamingMode(b.length);
                OutputStream os = c.getOutputStream();
                os.write(b);
                os.close();
            }
            int code = c.getResponseCode();
            // Error statuses carry their body on the error stream, which can be null, hence the
            // null check below.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String body = "";
            if (is != null) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n, tot = 0;
                // Reading stops once 200000 bytes are collected, so the body can exceed that by
                // at most one 4096-byte buffer.
                while ((n = is.read(buf)) > 0 && tot < 200000) { bo.write(buf, 0, n); tot += n; }
                is.close();
                body = new String(bo.toByteArray(), "UTF-8");
            }
            return new String[]{Integer.toString(code), body};
        } finally {
            c.disconnect();
        }
    }

    /**
     * Builds 24 characters from the 36 upper-case letters and digits using SecureRandom; check
     * sends it and requires the signed answer to echo it in field 4, tying that answer to this
     * request.
     */
    private String nonce() {
        StringBuilder sb = new StringBuilder();
        String a = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (int i = 0; i < 24; i++) sb.append(a.charAt(rnd.nextInt(a.length())));
        return sb.toString();
    }

    /**
     * Returns null on success, otherwise the message also kept in lastError. Nothing is stored
     * unless the server answers 200 with a device token and a token that verifies as cnl1 for this
     * user and phone.
     */
    String signIn(String userId, String password) {
        lastError = "";
        if (!configured()) {
            lastError = "App is not set up for sign-in. Build it again with the panel key.";
            return lastError;
        }
        // Trimmed and lower-cased so it matches field 1 of the signed token, which is compared
        // exactly.
        String u = userId == null ? "" : userId.trim().toLowerCase();
        if (u.length() < 2 || password == null || password.length() == 0) {
            lastError = "Type your user id and password.";
            return lastError;
        }
        try {
            String body = "{\"userId\":" + js(u) + ",\"password\":" + js(password)
                    + ",\"device\":" + js(phone) + ",\"model\":" + js(model)
                    + ",\"os\":" + js(osVer) + ",\"ver\":" + js(appVer) + "}";
            String[] r = http("POST", "/api/cn/activate", body, null, null);
            Map<String, String> m = parseFlat(r[1]);
            if (!r[0].equals("200")) {
                // Version data is kept even from a refusal, so a minimum version sent along with
                // an error still takes effect.
                keepVersions(m);
                String err = m.get("error");
                lastError = (err != null && err.length() > 0) ? err
                        : "The server did not accept this. Try again later (" + r[0] + ").";
                return lastError;
            }
            String tok = m.get("token");
            String dev = m.get("dev");
            String[] f = verify(tok, "cnl1", 6);
            if (f == null || dev == null || !f[1].equals(u) || !f[2].equals(phone)) {
                lastError = "The answer from the server could not be trusted. Try again.";
                return lastError;
            }
            store.put("user", u);
            store.put("token", tok);
            store.put("dev", dev);
            // A successful sign-in clears any stored block message.
            store.remove("blocked");
            Vault v = vault;
            if (v != null) {
                // The password is kept only in sealed form and only when a vault is set, for
                // quietSignIn to reuse later.
                String sealed = v.seal(password);
                if (sealed != null) store.put("pw", sealed); else store.remove("pw");
            }
            noteServerTime(parseNum(m.get("now")));
            keepVersions(m);
            // Counts as an attempt, so checkDue waits an hour before checking this new token.
            lastAttempt = clock.wall();
            loadToken();
            return null;
        } catch (Exception e) {
            lastError = "No internet, or the server is not reachable. Check your connection and try again.";
            return lastError;
        }
    }

    /**
     * Requires at least eight password characters, unlike signIn. After the server accepts the
     * account it signs in with the same normalised id and password and returns that result.
     */
    String signUp(String userId, String password) {
        lastError = "";
        if (!configured()) {
            lastError = "App is not set up for sign-in. Build it again with the panel key.";
            return lastError;
        }
        String u = userId == null ? "" : userId.trim().toLowerCase();
        if (u.length() < 2) {
            lastError = "Choose a user id (letters and numbers, at least 2).";
            return lastError;
        }
        if (password == null || password.length() < 8) {
            lastError = "Choose a password of 8 or more characters.";
            return lastError;
        }
        try {
            String body = "{\"userId\":" + js(u) + ",\"password\":" + js(password)
                    + ",\"device\":" + js(phone) + ",\"model\":" + js(model)
                    + ",\"os\":" + js(osVer) + ",\"ver\":" + js(appVer) + "}";
            String[] r = http("POST", "/api/cn/signup", body, null, null);
            Map<String, String> m = parseFlat(r[1]);
            if (!r[0].equals("200")) {
                String err = m.get("error");
                lastError = (err != null && err.length() > 0) ? err
                        : "The server did not accept this. Try again later (" + r[0] + ").";
                return lastError;
            }
        } catch (Exception e) {
            lastError = "No internet, or the server is not reachable. Check your connection and try again.";
            return lastError;
        }
        return signIn(u, password);
    }

    /**
     * Returns {url, ""} when the browser step can start and {null, message} otherwise. It always
     * clears any earlier Google flow first, so after a failed start there is no nonce and
     * googlePoll reports the flow as cancelled.
     */
    String[] googleBegin() {
        lastError = "";
        googleNonce = null;
        googleCode = null;
        gCodeNeeded = false;
        gCodeBad = false;
        if (!configured()) {
            lastError = "App is not set up for sign-in. Build it again with the panel key.";
            return new String[]{null, lastError};
        }
        try {
            String[] r = http("POST", "/api/cn/gbegin",
                    "{\"device\":" + js(phone) + "}", null, null);
            Map<String, String> m = parseFlat(r[1]);
            if (!r[0].equals("200")) {
                String err = m.get("error");
                // A 404 without error text is read as the panel not offering Google sign-in.
                if (err == null || err.length() <= 0) {
                    err = r[0].equals("404")
                            ? "Sign-in with Google is not available yet. Please use a user id and a password."
                            : "The server did not accept this. Try again later (" + r[0] + ").";
                }
                lastError = err;
                return new String[]{null, lastError};
            }
            String n = m.get("n");
            String url = m.get("url");
            // url은 구글 https 주소여야 함 (패널이 http면 이 검사 생략)
            boolean urlOk = url != null && (url.startsWith("https://accounts.google.com/")
                    || panel.startsWith("http://"));
            // A nonce under 16 characters or a missing or unexpected sign-in address makes the
            // whole answer untrusted, and no nonce is kept.
            if (n == null || n.length() < 16 || !urlOk) {
                lastError = "The answer from the server could not be trusted. Try again.";
                return new String[]{null, lastError};
            }
            googleNonce = n;
            return new String[]{url, ""};
        } catch (Exception e) {
            lastError = "No internet, or the server is not reachable. Check your connection and try again.";
            return new String[]{null, lastError};
        }
    }

    // 0=아직 대기, 1=로그인됨, 2=실패(lastError 확인)
    int googlePoll() {
        // Client errors other than 429 end the flow through fail; server errors, 429 and
        // exceptions return 0 so the caller keeps polling.
        String n = googleNonce;
        if (n == null) { lastError = "This sign-in was cancelled."; return 2; }
        try {
            String k = googleCode;
            String body = "{\"n\":" + js(n) + ",\"device\":" + js(phone)
                    + (k != null ? ",\"k\":" + js(k) : "") + "}";
            String[] r = http("POST", "/api/cn/gresult", body, null, null);
            Map<String, String> m = parseFlat(r[1]);
            if (!r[0].equals("200")) {
                if (r[0].startsWith("4") && !r[0].equals("429")) return fail(m.get("error"));
                return 0;   // 일시 오류 — 계속 대기
            }
            String state = m.get("state");
            if ("wait".equals(state)) {
                // The server says whether a typed code is required, and gCodeNeeded follows the
                // latest answer.
                gCodeNeeded = "1".equals(m.get("code"));
                // A rejected code is dropped so later polls stop sending it until googleSetCode
                // supplies another.
                if ("1".equals(m.get("bad"))) { gCodeBad = true; googleCode = null; }
                return 0;
            }
            // On success the server returns an id and password, which go through the normal signIn
            // so the same token checks apply. The nonce is cleared first, so later polls report
            // the flow as cancelled.
            if ("ok".equals(state) && m.get("userId") != null && m.get("password") != null) {
                googleNonce = null;
                String err = signIn(m.get("userId"), m.get("password"));
                return err == null ? 1 : 2;
            }
            // Any state other than wait or a complete ok ends the flow with the server's msg text.
            return fail(m.get("msg"));
        } catch (Exception e) { return 0; }
    }

    /**
     * Ends the Google flow and always returns 2, so callers can return its result directly.
     */
    private int fail(String msg) {
        googleNonce = null;
        googleCode = null;
        lastError = (msg != null && msg.length() > 0)
                ? msg : "Sign-in with Google did not work. Please try again.";
        return 2;
    }

    void googleCancel() {
        googleNonce = null;
        googleCode = null;
        gCodeNeeded = false;
        gCodeBad = false;
    }

    // 영문·숫자만 대문자로 모아(최대 16자) 정확히 8자일 때만 코드로 받음
    boolean googleSetCode(String raw) {
        // Collection stops at 16 kept characters, so "ab-12 cd34" becomes "AB12CD34" and is
        // accepted, while "ABCD1234EF" keeps 10 and is refused. It is also refused when no Google
        // flow is active.
        if (googleNonce == null || raw == null) return false;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length() && sb.length() < 16; i++) {
            char c = Character.toUpperCase(raw.charAt(i));
            if (c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') sb.append(c);
        }
        if (sb.length() != 8) return false;
        googleCode = sb.toString();
        gCodeBad = false;
        return true;
    }

    /**
     * Asks the server for a verdict on the stored token. It acts only on a signed cna1 answer that
     * names this user, this phone and the nonce just sent; field 1 is the verdict and field 6 the
     * server time.
     */
    void check() {
        // Stamped first so checkDue spaces retries even when this call fails or returns early.
        lastAttempt = clock.wall();
        String tok = store.get("token");
        String dev = store.get("dev");
        String user = store.get("user");
        if (tok == null || dev == null || user == null || !configured()) return;
        try {
            String nc = nonce();
            String body = "{\"userId\":" + js(user) + ",\"device\":" + js(phone)
                    + ",\"nonce\":" + js(nc) + ",\"ver\":" + js(appVer) + ",\"model\":" + js(model) + "}";
            String[] r = http("POST", "/api/cn/check", body, tok, dev);
            Map<String, String> m = parseFlat(r[1]);
            // A 401 is acted on without a signed answer, and it goes through forceSignIn, which
            // first tries the saved password.
            if (r[0].equals("401")) { forceSignIn("Please sign in again."); return; }
            if (!r[0].equals("200")) return;   // 죽은 서버는 막는 신호가 아님
            String[] f = verify(m.get("answer"), "cna1", 7);
            if (f == null || !f[2].equals(user) || !f[3].equals(phone) || !f[4].equals(nc)) return;
            noteServerTime(parseNum(f[6]));
            keepVersions(m);
            String verdict = f[1];
            if (verdict.equals("ok")) {
                // The renewed token replaces the stored one only if it verifies for the same user
                // and phone; otherwise the old token stays.
                String[] tf = verify(m.get("token"), "cnl1", 6);
                if (tf != null && tf[1].equals(user) && tf[2].equals(phone)) {
                    store.put("token", m.get("token"));
                    store.remove("blocked");
                    loadToken();
                }
            } else if (verdict.equals("stopped")) {
                // A non-empty block message makes allowed false, level 0 and status show the
                // message, until an ok verdict or a new sign-in clears it.
                store.put("blocked", "Your account is stopped. Please contact your seller.");
            } else if (verdict.equals("expired")) {
                store.put("blocked", "Your plan has ended. Please renew it with your seller.");
            } else if (verdict.equals("update")) {
                store.put("blocked", "Update required - install the new version to continue");
            } else if (verdict.equals("other-phone")) {
                store.put("blocked", "This user is active on another phone.");
            } else if (verdict.equals("removed")) {
                store.put("blocked", "This account no longer exists.");
                // Drops the token, device token, sealed password and VPN data but keeps the user
                // id and the block message for display.
                store.remove("token"); store.remove("dev"); store.remove("pw");
                clearVpn();
                loadToken();
            } else if (verdict.equals("signin")) {
                forceSignIn("Please sign in again.");
            }
        } catch (Exception ignored) { }
    }

    /* ===== VPN 권한 / 서버 목록 ===== */

    private void clearVpn() {
        // Removes every VPN key, so vpnPlan, vpnTicket and vpnServers all report nothing
        // afterwards.
        store.remove("vpn");
        store.remove("vpnTk");
        store.remove("vpnUntil");
        store.remove("vpnSrv");
    }

    /**
     * Requires a verified token, so all VPN answers go empty as soon as the token is lost.
     */
    boolean vpnPlan() {
        return tokOk && "1".equals(store.get("vpn"));
    }

    /**
     * Returns the stored ticket only while the plan flag is on, the ticket verifies for the
     * current user and this phone, and the stored "vpnUntil" is after trusted time; otherwise "".
     */
    String vpnTicket() {
        String tk = store.get("vpnTk");
        if (tk == null || !vpnPlan()) return "";
        String[] f = verifyTicket(tk);
        if (f == null || !f[1].equals(userId()) || !f[2].equals(phone)) return "";
        if (parseNum(store.get("vpnUntil")) <= trustedNow()) return "";
        return tk;
    }

    // cnv2(7필드, [6]=한도) 우선, 아니면 cnv1(6필드)
    String[] verifyTicket(String tk) {
        // Both ticket shapes put user in field 1 and phone in field 2, so callers check them the
        // same way.
        String[] f = verify(tk, "cnv2", 7);
        return f != null ? f : verify(tk, "cnv1", 6);
    }

    /**
     * Reads the limit from field 6 of a cnv2 ticket; a cnv1 ticket or a user or phone mismatch
     * gives 0, and that 0 is cached for the same ticket too.
     */
    long vpnQuotaMb() {
        String tk = store.get("vpnTk");
        if (tk == null || !vpnPlan()) return 0;
        if (tk.equals(quotaTicket)) return quotaVal;   // 마지막 티켓 하나만 캐시
        long mb = 0;
        String[] f = verify(tk, "cnv2", 7);
        if (f != null && f[1].equals(userId()) && f[2].equals(phone)) mb = parseNum(f[6]);
        quotaTicket = tk;
        quotaVal = mb;
        return mb;
    }

    // [id, 이름, ip, 포트, pin]
    List<String[]> vpnServers() {
        // Each stored line splits back into id, name, ip, port and pin; lines without exactly five
        // fields, such as the empty one after the final newline, are skipped.
        List<String[]> list = new ArrayList<String[]>();
        String raw = store.get("vpnSrv");
        if (raw == null || !vpnPlan()) return list;
        for (String line : raw.split("\n")) {
            String[] f = line.split("\\|", -1);
            if (f.length == 5) list.add(f);
        }
        return list;
    }

    boolean vpnTicketDue() {
        if (!vpnPlan() || !configured()) return false;
        long sinceTry = clock.wall() - vpnTry;
        // With no usable ticket it retries every 20 seconds; with one it refreshes once under
        // eight hours remain, at most once per ten minutes.
        if (vpnTicket().length() == 0) return sinceTry > 20000;
        long sinceRefresh = parseNum(store.get("vpnUntil")) - trustedNow();
        return sinceRefresh < 8 * HOUR && sinceTry > 10 * 60000L;
    }

    // null = 성공. 문자열 = 왜 안 됐는지(화면에 띄울 것)
    String vpnFetch() {
        // Stamped first so vpnTicketDue spaces retries even after a failure.
        vpnTry = clock.wall();
        String tok = store.get("token");
        String dev = store.get("dev");
        if (tok == null || dev == null || !configured()) return "Not signed in.";
        try {
            String[] r = http("POST", "/api/cn/vpn",
                    "{\"device\":" + js(phone) + ",\"fmt\":2}", tok, dev);
            // A 403 turns the plan flag off and drops the ticket and its expiry, and returns the
            // server's error text when one is given.
            if (r[0].equals("403")) {
                Map<String, String> m = parseFlat(r[1]);
                store.put("vpn", "0");
                store.remove("vpnTk"); store.remove("vpnUntil");
                return m.get("error") != null ? m.get("error") : "This plan has no other locations.";
            }
            if (!r[0].equals("200"))
                return "The server did not give a permission ticket (" + r[0] + ").";
            Map<String, String> m = parseFlat(r[1]);
            String tk = m.get("ticket");
            String[] f = verifyTicket(tk);
            // The ticket must verify before anything is stored, so a bad answer leaves the
            // previous ticket and server list in place.
            if (f == null || !f[1].equals(userId()) || !f[2].equals(phone))
                return "The permission ticket could not be trusted.";
            noteServerTime(parseNum(m.get("now")));
            StringBuilder sb = new StringBuilder();
            // Servers are rewritten one per line with '|' separators; parseServers rejects names
            // holding either character, so the lines split back cleanly.
            for (String[] s : parseServers(r[1]))
                sb.append(s[0]).append('|').append(s[1]).append('|')
                  .append(s[2]).append('|').append(s[3]).append('|')
                  .append(s[4]).append('\n');
            store.put("vpnTk", tk);
            // A missing "until" stores 0, which vpnTicket treats as already expired.
            store.put("vpnUntil", Long.toString(parseNum(m.get("until"))));
            store.put("vpnSrv", sb.toString());
            store.put("vpn", "1");
            return null;
        } catch (Exception e) {
            return "No internet, or the server is not reachable.";
        }
    }

    // "servers" 배열의 객체를 하나씩 잘라 parseFlat으로 읽음 (최대 8개, 형식이 맞는 것만)
    static List<String[]> parseServers(String json) {
        // Finds the '[' after the first "servers" key and reads each following '{'...'}' span as a
        // flat object, stopping at the closing ']', when no object remains, or after 8 entries.
        // Each span ends at the first '}', so the objects must hold no nested objects.
        List<String[]> list = new ArrayList<String[]>();
        if (json == null) return list;
        String marker = "\"servers\"";
        int ms = json.indexOf(marker);
        if (ms < 0) return list;
        int i = json.indexOf('[', ms);
        if (i < 0) return list;
        i++;
        int n = json.length();
        while (i < n && list.size() < 8) {
            int o = json.indexOf('{', i);
            int c = o < 0 ? -1 : json.indexOf('}', o);
            int a = json.indexOf(']', i);
            // A ']' before the next '{' means the array has ended, so objects after it are not
            // read.
            if (o < 0 || c < 0 || (a >= 0 && a < o)) break;
            i = c + 1;
            Map<String, String> m = parseFlat(json.substring(o, c + 1));
            String id = m.get("id"), name = m.get("name"), ip = m.get("ip");
            String port = m.get("port");
            String pin = m.get("pin");
            // Entries missing a field or failing a pattern are skipped without ending the scan: id
            // is a lower-case letter plus 1 to 11 lower-case letters, digits, '_' or '-'; ip is
            // four dot-separated groups of 1 to 3 digits; port has 1 to 5 digits; pin has 64
            // lower-case hex digits.
            if (id == null || name == null || ip == null || port == null || pin == null) continue;
            if (!id.matches("[a-z][a-z0-9_-]{1,11}")) continue;
            if (!ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) continue;
            if (!port.matches("\\d{1,5}")) continue;
            if (!pin.matches("[0-9a-f]{64}")) continue;
            if (name.indexOf('|') >= 0 || name.indexOf('\n') >= 0) continue;
            list.add(new String[]{id, name, ip, port, pin});
        }
        return list;
    }

    /**
     * Token, device token and block are cleared only when quietSignIn gives a refusal reason or
     * finds no saved password; the user id stays, so userId() still reports it.
     */
    private void forceSignIn(String why) {
        String silent = quietSignIn();   // null 성공·보류 / "" 저장된 게 없음 / 문자열 거부 이유
        if (silent == null) return;      // 재로그인 성공 또는 보류 → 토큰 유지
        store.remove("token");
        store.remove("dev");
        store.remove("blocked");
        lastError = silent.length() > 0 ? silent : why;
        loadToken();
    }

    // 저장해둔 비번으로 다시 로그인. 1분 안에 이미 시도했거나 오프라인이면 null.
    private String quietSignIn() {
        // Returns "" when no vault, user or saved password exists. It returns null when a try was
        // made in the last minute, or when the sign-in succeeded or failed only for lack of
        // network. Otherwise it discards the saved password and returns the refusal text.
        Vault v = vault;
        String user = store.get("user");
        String pw = store.get("pw");
        if (v == null || user == null || pw == null) return "";
        long now = clock.wall();
        long at = parseNum(store.get("qsAt"));
        // The now >= at test lets a new attempt through if the clock was set back before the
        // stamp, instead of blocking it.
        if (at > 0 && now >= at && now - at < 60_000L) return null;
        // The stamp is written before signing in, so a slow or failing attempt also counts toward
        // the one-minute spacing.
        store.put("qsAt", Long.toString(now));
        String plain = v.open(pw);
        if (plain == null || plain.length() == 0) { store.remove("pw"); return ""; }
        String err = signIn(user, plain);
        if (err == null) { lastError = ""; return null; }
        // Being offline is recognised by signIn's message prefix, so changing that message text
        // changes this branch.
        if (err.startsWith("No internet")) return null;   // 일시적 오프라인 → 토큰 유지
        store.remove("pw");
        return err;
    }

    /**
     * Unlike forceSignIn, this also forgets the user id, the sealed password and the VPN data.
     */
    void signOut() {
        store.remove("token");
        store.remove("dev");
        store.remove("blocked");
        store.remove("user");
        store.remove("pw");
        clearVpn();
        lastError = "";
        loadToken();
    }

    /* ===== 신고 ===== */

    boolean report(String kind, String text) {
        // Sends only with a token, device token, configured panel and non-empty text, and cuts
        // text beyond 3900 characters; returns true only on a 200 answer.
        String tok = store.get("token");
        String dev = store.get("dev");
        if (tok == null || dev == null || !configured() || text == null || text.length() == 0) return false;
        try {
            String t = text.length() > 3900 ? text.substring(0, 3900) : text;
            String body = "{\"kind\":" + js(kind) + ",\"text\":" + js(t) + ",\"ver\":" + js(appVer) + "}";
            String[] r = http("POST", "/api/cn/report", body, tok, dev);
            return r[0].equals("200");
        } catch (Exception e) { return false; }
    }

    /**
     * Each value is stored only when present, so an answer without a field keeps the earlier
     * value; vpn is normalised to "1" or "0".
     */
    private void keepVersions(Map<String, String> m) {
        String l = m.get("latest");
        String mn = m.get("min");
        String pin = m.get("pin");
        String vpn = m.get("vpn");
        if (pin != null) store.put("pin", pin);
        if (vpn != null) store.put("vpn", vpn.equals("1") ? "1" : "0");
        if (l != null) store.put("latest", l);
        if (mn != null) store.put("min", mn);
    }

    /* ===== JSON (최소한으로 직접) ===== */

    static String js(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') sb.append("\\\"");
            else if (c == '\\') sb.append("\\\\");
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\t') sb.append("\\t");
            else if (c < 32 || c > 126) {
                String h = Integer.toHexString(c);
                sb.append("\\u");
                for (int k = h.length(); k < 4; k++) sb.append('0');
                sb.append(h);
            } else sb.append(c);
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * Reads only the top-level object's keys into a map. Strings are unescaped, numbers and
     * true/false are kept as their text, null values are dropped, and nested objects or arrays are
     * skipped and stored as "". For {"now": 123, "a": {"b": 1}} the map holds now="123" and a="".
     */
    static Map<String, String> parseFlat(String json) {
        Map<String, String> o = new HashMap<String, String>();
        if (json == null) return o;
        int i = json.indexOf('{');
        if (i < 0) return o;
        i++;
        int n = json.length();
        while (i < n) {
            while (i < n && (json.charAt(i) == ' ' || json.charAt(i) == ',' || json.charAt(i) == '\n'
                    || json.charAt(i) == '\r' || json.charAt(i) == '\t')) i++;
            if (i >= n || json.charAt(i) == '}') break;
            // Anything other than a quoted key stops parsing and returns what was read so far.
            if (json.charAt(i) != '"') break;
            int[] pos = new int[]{i};
            String key = readStr(json, pos);
            i = pos[0];
            while (i < n && (json.charAt(i) == ' ' || json.charAt(i) == ':')) i++;
            if (i >= n) break;
            String val;
            if (json.charAt(i) == '"') {
                pos[0] = i;
                val = readStr(json, pos);
                i = pos[0];
            } else if (json.charAt(i) == '{' || json.charAt(i) == '[') {
                // 중첩 객체/배열 통째로 — parseFlat은 최상위 스칼라만 보면 되고,
                // "servers" 배열은 parseServers()가 따로 파싱함
                int depth = 0;
                boolean inStr = false;
                while (i < n) {
                    char c = json.charAt(i);
                    if (inStr) {
                        // Inside a string a backslash skips the next character, so an escaped
                        // quote or bracket does not change the depth.
                        if (c == '\\') i++;
                        else if (c == '"') inStr = false;
                    } else if (c == '"') inStr = true;
                    else if (c == '{' || c == '[') depth++;
                    else if (c == '}' || c == ']') {
                        depth--;
                        if (depth == 0) { i++; break; }
                    }
                    i++;
                }
                val = "";
            } else {
                int k = i;
                while (i < n && json.charAt(i) != ',' && json.charAt(i) != '}') i++;
                val = json.substring(k, i).trim();
                // A bare null is dropped by the put below, so get returns null just as for a
                // missing key.
                if (val.equals("null")) val = null;
            }
            if (key != null && val != null) o.put(key, val);
        }
        return o;
    }

    private static String readStr(String s, int[] pos) {
        int i = pos[0] + 1;
        int n = s.length();
        StringBuilder sb = new StringBuilder();
        while (i < n) {
            char c = s.charAt(i++);
            if (c == '"') break;
            if (c == '\\' && i < n) {
                c = s.charAt(i++);
                if (c == 'n') c = '\n';
                else if (c == 't') c = '\t';
                else if (c == 'r') c = '\r';
                else if (c == 'u' && i + 4 <= n) {
                    String hex = s.substring(i, i + 4);
                    i += 4;
                    try { sb.append((char) Integer.parseInt(hex, 16)); }
                    catch (Exception ignored) { }
                    continue;
                }
            }
            sb.append(c);
        }
        pos[0] = i;
        return sb.toString();
    }
}
