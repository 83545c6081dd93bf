/*
 * Process-wide subscription client that wraps LicenseCore with Android storage, device identity
 * and threading. One instance is built on the application context. Its constructor derives the
 * phone id, checks the app signature once, and gives LicenseCore a preferences-backed store, wall
 * and monotonic clocks, build constants and a Keystore vault. Network jobs queue in order on a
 * single worker thread, and the UI reads volatile flags while every change is posted to the
 * listener on the main thread. The host is expected to call tick() periodically to drive crash
 * flushing, Google sign-in polling, scheduled checks, VPN ticket refresh and pings.
 */
package com.soldezo.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Subscription client. Panel HTTP/crypto is delegated to LicenseCore; this class adds
 *  persistence (SharedPreferences + an Android Keystore vault), device info, the single-thread
 *  worker, the UI listener and the Android-only hooks (Google sign-in, crash/auto reports). */
public final class License {
    public interface Listener { void onLicenseChanged(); }

    private static License inst;
    /**
     * synchronized so two threads never build two instances; keeping the application context means
     * no Activity is held.
     */
    public static synchronized License get(Context c) {
        if (inst == null) inst = new License(c.getApplicationContext());
        return inst;
    }

    private final Context ctx;
    private final SharedPreferences prefs;

    /**
     * One thread means signIn, signUp, check, vpnFetch and reports never run against the core at
     * the same time.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private final String phone;            // this phone's stable id
    private final boolean genuine;         // signed with the expected certificate

    private final LicenseCore core;        // panel + state engine

    // UI / service mirrors (UI-thread reads)
    private volatile Listener listener;
    /**
     * Set before a job is queued and cleared when it ends; signIn, signUp, googleStart and
     * checkNow refuse to start while it is set.
     */
    private volatile boolean busy;
    private volatile String lastError = "";
    private volatile boolean on = false;
    private volatile boolean pinging = false;

    // VPN client state (fetch runs in the background so a dropped connection can't hang the UI)
    private volatile boolean vpnBusy = false;
    private volatile String vpnErr = "";

    // in-app Google sign-in poll state
    private volatile boolean gWait = false;
    /**
     * gUntil is the Google sign-in deadline and gLast the time of the last poll; a gLast of 0
     * forces an immediate poll.
     */
    private volatile long gUntil = 0, gLast = 0;
    private volatile boolean gPolling = false;

    /**
     * Maps each report kind to the time of its last auto report; access is guarded by
     * synchronizing on the map itself.
     */
    private final HashMap<String, Long> lastAuto = new HashMap<>();  // auto-report throttle
    private long lastFlush = 0;                                      // pending crash flush throttle

    private License(Context c) {
        ctx = c;
        prefs = c.getSharedPreferences("cn_license", Context.MODE_PRIVATE);
        phone = makePhoneId(c);
        // Computed once, so a copy that fails the check stays refused for the life of the process.
        genuine = Guard.genuine(c);        // false if re-signed -> allowed() stays false
        // Falls back to "0" when the version name is missing or the lookup fails.
        String ver = "0";
        try {
            android.content.pm.PackageInfo pinfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            if (pinfo.versionName != null) ver = pinfo.versionName;
        } catch (Exception ignore) {}
        core = new LicenseCore(new LicenseCore.Store() {
            public String get(String k) { return prefs.getString(k, null); }
            // apply updates the in-memory preferences at once, so a following get sees the value
            // even before it reaches disk.
            public void put(String k, String v) { prefs.edit().putString(k, v).apply(); }
            public void remove(String k) { prefs.edit().remove(k).apply(); }
        }, new LicenseCore.Clock() {
            public long wall() { return System.currentTimeMillis(); }
            public long mono() { return SystemClock.elapsedRealtime(); }
        },
        Cfg.PANEL, Cfg.PUBKEY, Cfg.PUBTYPE, phone, ver,
        ascii(Build.MANUFACTURER + " " + Build.MODEL, 40), ascii(Build.VERSION.RELEASE, 12));
        core.setVault(new KeyVault());     // seal secrets with an Android Keystore key
    }

    // ---------------- phone id ----------------
    private static String makePhoneId(Context c) {
        String a = null;
        // A failed or null lookup falls back to "0" below, so every such phone shares one id.
        try { a = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID); }
        catch (Exception ignore) {}
        try {
            String pkg = c.getPackageName();
            if (a == null) a = "0";
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest((a + "|combinenet|" + pkg).getBytes("UTF-8"));
            StringBuilder b = new StringBuilder();
            // Only the first 8 digest bytes are used, giving 16 upper-case hex digits.
            for (int i = 0; i < 8; i++) {
                String h = Integer.toHexString(d[i] & 0xff).toUpperCase();
                if (h.length() < 2) b.append('0');
                b.append(h);
            }
            String s = b.toString();   // 16 hex -> XXXX-XXXX-XXXX-XXXX
            // e.g. "1A2B3C4D5E6F7081" becomes "1A2B-3C4D-5E6F-7081".
            return s.substring(0, 4) + "-" + s.substring(4, 8) + "-" + s.substring(8, 12) + "-" + s.substring(12, 16);
        } catch (Exception e) { return "0000-0000-0000-0000"; }
    }

    // printable ASCII only ('|' and control chars become spaces), at most max chars, trimmed
    private static String ascii(String s, int max) {
        StringBuilder b = new StringBuilder();
        // The limit is checked on the output, so at most max characters are kept before trimming;
        // e.g. ascii("Pixel|7", 40) gives "Pixel 7".
        for (int i = 0; i < s.length() && b.length() < max; i++) {
            char ch = s.charAt(i);
            // Anything outside 32..126, including non-ASCII letters, becomes a space.
            if (ch < 32 || ch >= 127 || ch == '|') ch = ' ';
            b.append(ch);
        }
        return b.toString().trim();
    }

    public String phoneId() { return phone; }

    // ---------------- state (delegated to the core) ----------------
    public synchronized boolean signedIn() { return core.signedIn(); }
    // a tampered (re-signed) copy NEVER combines, regardless of what the panel says
    public synchronized boolean allowed() { return genuine && core.allowed(); }
    public synchronized String userId() { return core.userId(); }
    public synchronized long endMs() { return core.endMs(); }
    public synchronized int daysLeft() { return core.daysLeft(); }
    public synchronized String status() {
        return genuine ? core.status()
                : "This copy of the app was changed. Install the original from your seller.";
    }
    // subscription level this copy may combine to; 0 for a tampered copy
    public synchronized int level() { return genuine ? core.level() : 0; }
    /**
     * Not synchronized; it reads the volatile flag directly so the UI never waits on the lock.
     */
    public boolean busy() { return busy; }

    // true when this app is older than the panel's minimum version
    public synchronized boolean tooOld() { return core.tooOld(); }
    public String lastError() { return lastError; }
    public synchronized String latestVersion() { return core.latest(); }
    public synchronized String minVersion() { return core.minVer(); }

    // ---------------- VPN plan ----------------
    public synchronized boolean vpnPlan() { return core.vpnPlan(); }
    public synchronized String vpnTicket() { return core.vpnTicket(); }
    public synchronized java.util.List<String[]> vpnServers() { return core.vpnServers(); }
    public String vpnError() { return vpnErr; }

    // Fetch (or refresh) the VPN ticket + server list in the background; the UI re-renders when done.
    public void vpnRefresh() {
        // vpnBusy stops a second fetch from queuing while one is still pending.
        if (vpnBusy || !core.signedIn()) return;
        vpnBusy = true;
        pool.execute(new Runnable() { public void run() {
            try {
                String e = core.vpnFetch();
                // An empty string means the last fetch succeeded.
                vpnErr = e == null ? "" : e;
            } finally {
                // Cleared in finally so an exception in vpnFetch cannot block refreshes for good.
                vpnBusy = false;
            }
            changed();
        } });
    }

    public synchronized long vpnQuotaMb() { return core.vpnQuotaMb(); }

    public synchronized String pinSites() { return core.pin(); }
    // true if the panel address + signing key are set in this build
    public boolean configured() { return core.configured(); }

    // ---------------- listeners ----------------
    public void setListener(Listener l) { listener = l; }
    private void changed() {
        // Posted to the main thread, and the listener is re-read inside the runnable, so one
        // cleared in the meantime is not called.
        if (listener != null) ui.post(new Runnable() { public void run() {
            Listener l = listener;
            if (l != null) l.onLicenseChanged(); } });
    }

    // ---------------- auth (user id + password on the server) ----------------
    public void signIn(final String user, final String password) {
        if (busy) return;
        // The listener is told before the work starts so the UI can show progress.
        busy = true; lastError = ""; changed();
        pool.execute(new Runnable() { public void run() {
            // The core returns null on success, otherwise an error message.
            String err = core.signIn(user, password);
            lastError = err == null ? "" : err;
            busy = false; changed();
        } });
    }

    public void signUp(final String user, final String password) {
        if (busy) return;
        busy = true; lastError = ""; changed();
        pool.execute(new Runnable() { public void run() {
            String err = core.signUp(user, password);
            lastError = err == null ? "" : err;
            busy = false; changed();
        } });
    }

    // ---------------- in-app Google sign-in ----------------
    // Opens the system browser for Google login, then polls the panel for completion.
    public boolean googleWaiting() { return gWait; }

    public void googleStart() {
        // Refuses while another auth job runs or a Google sign-in is already pending.
        if (busy || gWait) return;
        busy = true; lastError = ""; changed();
        pool.execute(new Runnable() { public void run() {
            // r[0] is the URL to open; a null r[0] means failure, with r[1] as the message.
            final String[] r = core.googleBegin();
            if (r[0] == null) { lastError = r[1]; busy = false; changed(); return; }
            // The deadline is five minutes from now, and setting gLast to 0 makes the first tick
            // poll at once.
            gUntil = System.currentTimeMillis() + 300000;   // give up after 5 min
            gLast = 0; gWait = true; busy = false;
            // Launched on the main thread; FLAG_ACTIVITY_NEW_TASK is required because ctx is the
            // application context, not an Activity.
            ui.post(new Runnable() { public void run() {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(r[0]));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(i);
                } catch (Exception ex) {
                    // Without a browser the pending sign-in is dropped in the core too, so no
                    // polling follows.
                    gWait = false; core.googleCancel();
                    lastError = "No web browser was found on this phone. Please install one, or sign in with a user id and a password.";
                }
                changed();
            } });
        } });
    }

    public void googleCancel() {
        gWait = false; core.googleCancel(); lastError = ""; changed();
    }

    // Hands a typed sign-in code to the core while a Google sign-in is pending; polls again right away if accepted.
    public boolean googleCode(String raw) {
        if (!gWait) return false;
        // Resetting gLast makes the next tick poll at once instead of waiting up to 2 s.
        if (core.googleSetCode(raw)) { gLast = 0; changed(); return true; }
        return false;
    }

    /**
     * gCodeNeeded and gCodeBad are read straight off the core and only count while a sign-in is
     * pending.
     */
    public boolean googleCodeNeeded() { return gWait && core.gCodeNeeded; }
    public boolean googleCodeBad() { return gWait && core.gCodeBad; }

    private void googleTick() {
        // gPolling stops a second poll from queuing while one is still in flight on the worker.
        if (!gWait || gPolling) return;
        long now = System.currentTimeMillis();
        if (now > gUntil) {
            gWait = false; core.googleCancel();
            lastError = "Google sign-in took too long. Please try again.";
            changed(); return;
        }
        // e.g. with gLast at 10 000 and now at 11 500 the call returns; from 12 000 on a poll is
        // queued.
        if (now - gLast < 2000) return;     // poll every 2s
        gLast = now; gPolling = true;
        pool.execute(new Runnable() { public void run() {
            try {
                // 0 = still pending, 1 = signed in, anything else = failed (see core.lastError)
                int done = core.googlePoll();
                if (done != 0) {
                    gWait = false;
                    lastError = done == 1 ? "" : core.lastError;
                    changed();
                }
            } finally {
                // Cleared even if googlePoll throws, so polling resumes on the next tick.
                gPolling = false;
            }
        } });
    }

    public void checkNow() {
        if (busy) return;
        // Skips when the user is neither signed in nor holding a saved "token" entry.
        if (!core.signedIn() && prefs.getString("token", null) == null) return; // nothing to check
        busy = true; changed();
        pool.execute(new Runnable() { public void run() {
            // No result is returned here; the UI learns the outcome by re-reading the core's state
            // after changed().
            core.check();
            busy = false; changed();
        } });
    }

    // ---------------- automatic error/crash reports ----------------
    public void autoReport(String kind, String detail) {
        long now = System.currentTimeMillis();
        synchronized (lastAuto) {
            Long last = lastAuto.get(kind);
            // 15 minutes per kind: e.g. a second report of the same kind 10 minutes after the
            // first is dropped, while a different kind still goes out.
            if (last != null && now - last < 15 * 60 * 1000L) return;   // per-type throttle
            lastAuto.put(kind, now);
        }
        // Recent service log lines are appended when there are any.
        String log = CombineService.lastLog;
        if (log != null && log.length() != 0) detail = detail + "\n--- last log lines ---\n" + log;
        sendReport("auto:" + kind, detail);
    }

    // Ship any crash the global handler saved. It stays saved until signed in; once the
    // report is queued it is removed.
    private void flushCrash() {
        long now = System.currentTimeMillis();
        // Runs at most once every 30 s, so tick can be called often without reading preferences
        // each time.
        if (now - lastFlush < 30000) return;       // cheap throttle
        lastFlush = now;
        if (!core.signedIn()) return;              // stays saved until we can report
        // The crash is stored under key "crash" in the "combinenet" preferences, separate from the
        // "cn_license" store.
        SharedPreferences sp = ctx.getSharedPreferences("combinenet", 0);
        String crash = sp.getString("crash", "");
        if (crash != null && crash.length() > 0) {
            sendReport("crash", crash);
            // Removed as soon as the report is queued, before the worker has sent it.
            sp.edit().remove("crash").apply();
        }
    }

    // One cheap periodic call.
    public synchronized void tick() {
        // tick is synchronized, so it never overlaps signOut or the synchronized state getters.
        flushCrash();
        googleTick();
        // checkNow and vpnRefresh repeat their own guards; these checks just skip the calls early.
        if (!busy && core.checkDue()) checkNow();
        if (!vpnBusy && core.vpnTicketDue()) vpnRefresh();
        // Copies that failed the signature check never ping, and neither do copies whose
        // subscription does not allow combining.
        if (genuine && !pinging && core.pingDue()) {
            if (!core.allowed()) return;        // only allowed copies ping
            pinging = true;
            // The on flag is copied so the ping reports the state at scheduling time even if setOn
            // changes it meanwhile.
            final boolean isOn = on;            // snapshot for the worker
            // Pings run on their own daemon thread rather than the worker, so a slow ping does not
            // delay sign-in or checks and does not keep the process alive.
            Thread t = new Thread(new Runnable() { public void run() {
                try { core.ping(isOn); } finally { pinging = false; }
            } }, "cn-ping");
            t.setDaemon(true);
            t.start();
        }
    }
    public void setOn(boolean b) { on = b; }

    /**
     * Runs on the calling thread under the lock, unlike sign-in, which goes through the worker.
     */
    public synchronized void signOut() { core.signOut(); lastError = ""; changed(); }

    // Raw report on the single worker thread (avoids spawning a thread per error).
    public void sendReport(final String where, final String message) {
        // Queued behind any pending auth or check job.
        pool.execute(new Runnable() { public void run() { core.report(where, message); } });
    }

    /** AES-GCM key generated inside the Android Keystore. Sealed blob is base64(iv || ct+tag),
     *  with a 12-byte IV; the GCM tag rides inside the AES/GCM/NoPadding ciphertext. */
    private static final class KeyVault implements LicenseCore.Vault {
        /**
         * The alias is fixed, so the same key is found on every launch; if the key is lost, all
         * sealed blobs become unreadable.
         */
        private static final String ALIAS = "keyvault_pw_v1";
        private SecretKey key() throws Exception {
            // load(null) is required before the Android Keystore can be queried.
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
            if (!ks.containsAlias(ALIAS)) {
                KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                        "AndroidKeyStore");
                g.init(new KeyGenParameterSpec.Builder(ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256).build());
                // The key material stays inside the keystore; only a handle is returned.
                return g.generateKey();
            }
            return (SecretKey) ks.getKey(ALIAS, null);
        }
        public String seal(String pass) {
            try {
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is passed, so the keystore picks a fresh one for each seal, which is read
                // back with getIV.
                c.init(Cipher.ENCRYPT_MODE, key());
                byte[] iv = c.getIV();
                byte[] ct = c.doFinal(pass.getBytes("UTF-8"));
                byte[] all = new byte[iv.length + ct.length];
                System.arraycopy(iv, 0, all, 0, iv.length);
                System.arraycopy(ct, 0, all, iv.length, ct.length);
                return Base64.encodeToString(all, Base64.NO_WRAP);
            } catch (Throwable t) { return null; }
        }
        public String open(String blob) {
            try {
                byte[] all = Base64.decode(blob, Base64.NO_WRAP);
                // A blob shorter than 13 bytes cannot hold the 12-byte IV plus any data.
                if (all.length < 13) return null;
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE, key(),
                        new javax.crypto.spec.GCMParameterSpec(128, all, 0, 12));
                // doFinal checks the tag, so a changed blob or a different key fails and returns
                // null.
                return new String(c.doFinal(all, 12, all.length - 12), "UTF-8");
            } catch (Throwable t) { return null; }
        }
    }
}
