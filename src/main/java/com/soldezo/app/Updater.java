/*
 * Runs the update flow as a small state machine held in static volatile fields, shared by the UI
 * thread, two worker threads and UpdateReceiver. tap chooses an action from running, failed and
 * ready. download fetches and checks the file on a daemon thread, then sets ready. install writes
 * the file into a PackageInstaller session on another thread and commits it. The final outcome
 * arrives later as a broadcast to UpdateReceiver, which updates the same fields.
 */
package com.soldezo.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// In-app updates. The update file is downloaded from the server, checked with Guard and
// required to carry a newer version than the running app, then handed to PackageInstaller.
// The user confirms the installation on the system screen.
final class Updater {

    /**
     * Appended to the server base in download to form the file address.
     */
    static final String PATH = "/dl/ExampleApp.apk";
    /** The server base; the system property soldezo.updates points it elsewhere. */
    static final String HOST = System.getProperty("soldezo.updates", "https://updates.example");
    /**
     * Action of the callback intent given to the installer session; that broadcast is delivered to
     * UpdateReceiver.
     */
    static final String ACTION = "com.soldezo.app.UPDATE_RESULT";

    // Status text; written by worker threads and read by the UI, hence volatile.
    static volatile String state = "";
    static volatile boolean running = false;
    static volatile boolean ready = false;
    static volatile boolean failed = false;
    /**
     * Set once by prefetch and never cleared, so background fetching happens at most once per
     * process.
     */
    static volatile boolean tried = false;
    private static volatile File apk = null;

    private Updater() {
    }

    // The one button that does everything: the first tap downloads, the next installs,
    // and after a failure it opens the download page.
    static void tap(final Activity a) {
        // Taps are ignored while a download or install worker is active.
        if (running) return;
        // The flags are reset before the download page opens, so the next tap starts a new
        // download.
        if (failed) {
            failed = false;
            state = "";
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(HOST + "/exampleapp")));
            } catch (RuntimeException ignored) {
            }
            return;
        }
        // exists() is rechecked in case the cached file was removed after ready was set; if it is
        // gone, a fresh download starts.
        if (ready && apk != null && apk.exists()) {
            install(a);
        } else {
            // Passing the activity makes a successful download install automatically.
            download(a.getApplicationContext(), a);
        }
    }

    // Downloads the update in the background once per process, without installing it.
    static void prefetch(Context ctx) {
        if (tried || running || ready) return;
        tried = true;
        // No activity is passed, so a successful prefetch only sets ready and waits for a tap.
        download(ctx.getApplicationContext(), null);
    }

    // Puts the updater into the failed state.
    static void fail(String why) {
        running = false;
        failed = true;
        state = "Update did not work: " + why + "\nTap to open the download page";
    }

    private static void download(final Context ctx, final Activity then) {
        // The flags are set before the thread starts, so a quick second tap is ignored and any
        // stale ready or failed state is cleared.
        running = true;
        ready = false;
        failed = false;
        state = "Downloading the update...";
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Data goes to update.tmp and is renamed only when complete, so update.apk never
                // holds a partial download.
                File tmp = new File(ctx.getCacheDir(), "update.tmp");
                File out = new File(ctx.getCacheDir(), "update.apk");
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(HOST + PATH).openConnection();
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(30000);
                    c.setRequestProperty("User-Agent", "ExampleApp-updater");
                    // Any status other than 200 is treated as the file being absent.
                    if (c.getResponseCode() != 200) {
                        fail("the update file is not on the server yet");
                        return;
                    }
                    // getContentLength returns -1 when the length is unknown, and then no
                    // percentage is shown. With a total of 5,000,000 and 1,250,000 received, the
                    // text reads 25%.
                    long total = c.getContentLength(), got = 0;
                    int lastPct = -1;
                    InputStream in = c.getInputStream();
                    OutputStream o = new FileOutputStream(tmp);
                    try {
                        byte[] buf = new byte[32768];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            o.write(buf, 0, n);
                            got += n;
                            if (total > 0) {
                                int pct = (int) (got * 100 / total);
                                // state is rewritten only when the whole percent changes, so at
                                // most 101 times.
                                if (pct != lastPct) {
                                    lastPct = pct;
                                    state = "Downloading the update... " + pct + "%";
                                }
                            }
                        }
                    } finally {
                        try { o.close(); } catch (Exception ignored) { }
                        try { in.close(); } catch (Exception ignored) { }
                    }
                    // Files under 204,800 bytes are rejected before any package check.
                    if (got < 200 * 1024) {
                        tmp.delete();
                        fail("the downloaded file is too small");
                        return;
                    }
                    // The old file is removed first, because renameTo can fail when the target
                    // exists.
                    out.delete();
                    if (!tmp.renameTo(out)) {
                        fail("could not save the file");
                        return;
                    }
                    // A null result from Guard.archive rejects the file and deletes it.
                    PackageInfo info = Guard.archive(ctx, out.getAbsolutePath());
                    if (info == null) {
                        out.delete();
                        fail("the file is not the original app from your seller");
                        return;
                    }
                    // If the installed version can't be read, it defaults to "0". If either
                    // version name is null, the comparison is skipped and the file is accepted.
                    String installed = "0";
                    try {
                        installed = ctx.getPackageManager()
                                .getPackageInfo(ctx.getPackageName(), 0).versionName;
                    } catch (Exception ignored) { }
                    // A cmpVer result of zero or less rejects the file, so the same version as the
                    // running app is refused.
                    if (info.versionName != null && installed != null
                            && LicenseCore.cmpVer(info.versionName, installed) <= 0) {
                        out.delete();
                        fail("the file on the server is not newer than this app");
                        return;
                    }
                    // apk is written before ready, so a thread that sees ready also sees the file.
                    apk = out;
                    ready = true;
                    running = false;
                    state = "Update " + (info.versionName == null ? "" : info.versionName + " ")
                            + "is ready - tap to install";
                    if (then != null) installOnUi(then);
                } catch (Exception e) {
                    fail("no internet or the server is not reachable");
                } finally {
                    if (c != null) c.disconnect();
                }
            }
        }, "cn-update");
        // Daemon threads don't keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    private static void installOnUi(final Activity a) {
        // install starts activities and is called from the UI thread elsewhere, so the worker
        // hands off here.
        a.runOnUiThread(new Runnable() {
            public void run() {
                install(a);
            }
        });
    }

    static void install(final Activity a) {
        final File f = apk;
        // A missing file resets ready and clears the text, so the next tap downloads again.
        if (f == null || !f.exists()) {
            ready = false;
            state = "";
            return;
        }
        // Without permission to install unknown apps, the settings screen opens instead. running
        // stays false, so the user can tap again after granting it.
        if (!a.getPackageManager().canRequestPackageInstalls()) {
            state = "Allow 'Install unknown apps' for this app on the next screen, then come back and tap again";
            try {
                a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + a.getPackageName())));
            } catch (RuntimeException e) {
                fail("could not open the install permission screen");
            }
            return;
        }
        running = true;
        state = "Installing...";
        final Context ctx = a.getApplicationContext();
        Thread t = new Thread(new Runnable() {
            public void run() {
                PackageInstaller.Session s = null;
                try {
                    PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
                    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    // Limits the session to updating this same package.
                    params.setAppPackageName(ctx.getPackageName());
                    int id = pi.createSession(params);
                    s = pi.openSession(id);
                    InputStream in = new FileInputStream(f);
                    OutputStream o = null;
                    try {
                        // Passing the length lets the installer reserve space, and fsync forces
                        // the bytes to storage before the session is committed.
                        o = s.openWrite("update", 0, f.length());
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
                        s.fsync(o);
                    } finally {
                        if (o != null) try { o.close(); } catch (Exception ignored) { }
                        try { in.close(); } catch (Exception ignored) { }
                    }
                    // The session id doubles as the request code, so each session gets its own
                    // PendingIntent.
                    Intent cb = new Intent(ctx, UpdateReceiver.class).setAction(ACTION);
                    // The installer adds status extras to this broadcast, which needs a mutable
                    // PendingIntent from Android 12 on.
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
                    PendingIntent pending = PendingIntent.getBroadcast(ctx, id, cb, flags);
                    // commit returns at once; the result, including any confirmation screen,
                    // arrives later at UpdateReceiver.
                    s.commit(pending.getIntentSender());
                    s.close();
                    s = null;
                    running = false;
                    state = "Confirm the update on the next screen";
                } catch (Exception e) {
                    fail("the installer refused the file");
                } finally {
                    // s is set to null after a successful close, so this only closes a session
                    // left open by an exception.
                    if (s != null) try { s.close(); } catch (Exception ignored) { }
                }
            }
        }, "cn-install");
        t.setDaemon(true);
        t.start();
    }
}
