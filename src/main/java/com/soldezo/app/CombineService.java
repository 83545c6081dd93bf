/*
 * The VPN service that runs core/Engine over the phone's networks. It starts from the power
 * button (startForegroundService with no action) or from the system's always-on VPN, and stops on
 * the action com.soldezo.app.STOP, on a revoked permission or when the licence no longer allows
 * it; every self-stop leaves its reason in "lastStop". It lives in the activity's process: the
 * screen polls its static fields and the running instance once a second, so each is volatile.
 * A one-second pass on the main thread ticks License, counts each link's bytes into the stored
 * day, month and total counters, applies the data limits, the location (relay) and the kill
 * switch, and publishes a new immutable Snap. Settings live in the "combinenet" preferences.
 */
package com.soldezo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import com.soldezo.core.Engine;
import com.soldezo.core.Env;
import com.soldezo.core.Link;
import com.soldezo.core.Relay;
import com.soldezo.core.Speed;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CombineService extends VpnService {
    static final String STOP = "com.soldezo.app.STOP";
    /** The two networks that have a data-control box; also the names of their links. */
    static final String[] DC_NETS = {"Wi-Fi", "Mobile data"};
    /** Link names by type index, 0 Wi-Fi, 1 Mobile data, 2 Ethernet, as NetIconView colours them. */
    static final String[] TYPES = {"Wi-Fi", "Mobile data", "Ethernet"};
    /** The Builder's MTU and the Engine's, which must agree; the Engine needs 576 or more. */
    static final int MTU = 1500;
    static final byte[] TUN_ADDR = {10, 0, 0, 2};
    static final byte[] DNS = {8, 8, 8, 8};
    /** Data limits are stored in half-GB steps of decimal bytes, like UI.size. */
    static final long HALF_GB = 500_000_000L;
    /** Play Store stays allowed under Data saver, so apps can still be installed and updated. */
    static final String PLAY = "com.android.vending";
    /** How long a relay whose last open failed counts as not working before it gets another try. */
    static final long RELAY_RETRY_MS = 20_000;

    static volatile CombineService instance;
    static volatile boolean dcPaused, killPaused;
    /** 0 unknown, 1 always-on off, 2 always-on on, 3 always-on with its lockdown. */
    static volatile int alwaysOn;
    static volatile String killWhy, lastLog;
    private static boolean crashesKept;
    private static final ArrayDeque<String> logLines = new ArrayDeque<String>();
    /** Packages Data saver refused: package to {label, package, tries, last time}. */
    static final Map<String, Object[]> blocked = new ConcurrentHashMap<String, Object[]>();

    volatile Snap snap;
    volatile Engine engine;
    volatile String vpnHead = "", vpnLine = "";
    /** 1 teal (the location works), 2 yellow (waiting or failing), anything else plain. */
    volatile int vpnTone;
    volatile boolean testing;
    /** Why the relay refused lately; cleared when the ticket or server changes or on a re-check. */
    volatile String refused;
    volatile String exitIp = "";

    SharedPreferences prefs;
    ConnectivityManager cm;
    ParcelFileDescriptor tun;
    volatile FileInputStream tunIn;
    volatile FileOutputStream tunOut;
    final Handler handler = new Handler(Looper.getMainLooper());
    /** One Link per Network: Link has no equals, and the relay pools are keyed by identity. */
    final Map<Network, Link> nets = new ConcurrentHashMap<Network, Link>();
    /** Main-thread state of the pass: each link's last rx+tx and tx, and the session total. */
    final Map<Link, long[]> seen = new HashMap<Link, long[]>();
    long session, lastPass;
    Relay relay;
    String relayKey = "", ticket = "", pins;
    boolean stopping;

    /** Immutable snapshot, swapped as a whole once a second. */
    static final class Snap {
        double down, up;
        boolean testing;
        long session, today;
        NetView[] nets;
        int tcp, udp;
        long resent, resets, stallCount;
        String log, stalls;
    }

    /** One network as its card shows it; level is UI.levelColor's 0 bad, 1 warning, 2 good. */
    static final class NetView {
        String name, state;
        int type, level;
        double down, up;
        long bytes;
    }

    final Env env = new Env() {
        public Socket tcp(Link link) throws IOException {
            Socket s = new Socket();
            // bindSocket creates the descriptor, so protect comes after it.
            ((Network) link.handle).bindSocket(s);
            protect(s);
            return s;
        }

        public DatagramSocket udp(Link link) throws IOException {
            DatagramSocket s = new DatagramSocket();
            ((Network) link.handle).bindSocket(s);
            protect(s);
            return s;
        }

        public InputStream openUrl(Link link, String url) throws IOException {
            URLConnection c = ((Network) link.handle).openConnection(new URL(url));
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            return c.getInputStream();
        }

        public int tunRead(byte[] buf) throws IOException {
            // The tun was built blocking, so a read waits for a packet; the end of the stream
            // must end Engine.run instead of returning -1 to a loop that would spin.
            FileInputStream in = tunIn;
            int n = in == null ? -1 : in.read(buf);
            if (n < 0) throw new EOFException("the tun was closed");
            return n;
        }

        public void tunWrite(byte[] buf, int len) throws IOException {
            FileOutputStream out = tunOut;
            if (out == null) throw new IOException("the tun was closed");
            out.write(buf, 0, len);
        }

        public void log(String msg) { CombineService.log(msg); }
    };

    /** Keeps the last 30 lines, with their time, in lastLog; it outlives the service. */
    static void log(String msg) {
        synchronized (logLines) {
            logLines.addLast(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + msg);
            while (logLines.size() > 30) logLines.removeFirst();
            StringBuilder sb = new StringBuilder();
            for (String s : logLines) sb.append(s).append('\n');
            lastLog = sb.toString();
        }
    }

    /**
     * Saves an uncaught crash as text under "crash" in "combinenet" with commit, because the
     * process is dying, then hands it on. Installed once per process, however often it is called.
     */
    static synchronized void keepCrashes(Context c) {
        if (crashesKept) return;
        crashesKept = true;
        final Context app = c.getApplicationContext();
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    long now = System.currentTimeMillis();
                    StringBuilder sb = new StringBuilder(new SimpleDateFormat("d MMM HH:mm:ss",
                            Locale.US).format(new Date(now))).append(" in ").append(t.getName())
                            .append('\n').append(e);
                    // A short stack is enough to find the place and keeps the report small.
                    StackTraceElement[] st = e.getStackTrace();
                    for (int i = 0; i < st.length && i < 12; i++) sb.append("\n  at ").append(st[i]);
                    prefs(app).edit()
                            .putString("crash", sb.toString())
                            .putString("lastStop", "The app stopped with an error.")
                            .putLong("lastStopAt", now).commit();
                } catch (Throwable ignored) { }
                if (prev != null) prev.uncaughtException(t, e);
            }
        });
    }

    // ---------------- data control ----------------

    static boolean dcOn(SharedPreferences p, String name) { return p.getBoolean("dcOn:" + name, false); }

    static int dcHalf(SharedPreferences p, String name) {
        return Math.max(1, Math.min(2000, p.getInt("dcHalf:" + name, 10)));
    }

    static boolean dcMonthly(SharedPreferences p, String name) {
        return "month".equals(p.getString("dcKind:" + name, "day"));
    }

    static long dcLimit(SharedPreferences p, String name) { return dcHalf(p, name) * HALF_GB; }

    static long dcUsed(Context c, SharedPreferences p, String name) {
        long[] u = usage(p, name, System.currentTimeMillis());
        return dcMonthly(p, name) ? u[1] : u[0];
    }

    static String size(long bytes) { return UI.size(bytes); }

    /** {today, total} for one network, from the stored counters. */
    static long[] storedBytes(Context c, String netName) {
        long[] u = usage(prefs(c), netName, System.currentTimeMillis());
        return new long[]{u[0], u[2]};
    }

    static String day(long now) { return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(now)); }

    /**
     * {this day, this month, total} for a network at time now. The counters carry the day they
     * were last written, so a new day reads the day counter as 0 and a new month the month
     * counter, whether or not the service ran across midnight.
     */
    static long[] usage(SharedPreferences p, String name, long now) {
        String at = p.getString("usedAt:" + name, ""), today = day(now);
        long d = today.equals(at) ? p.getLong("usedDay:" + name, 0) : 0;
        long m = at.length() == 8 && today.startsWith(at.substring(0, 6)) ? p.getLong("usedMonth:" + name, 0) : 0;
        return new long[]{d, m, p.getLong("usedTotal:" + name, 0)};
    }

    static void addUsage(SharedPreferences p, String name, long bytes, long now) {
        long[] u = usage(p, name, now);
        p.edit().putString("usedAt:" + name, day(now)).putLong("usedDay:" + name, u[0] + bytes)
                .putLong("usedMonth:" + name, u[1] + bytes).putLong("usedTotal:" + name, u[2] + bytes)
                .apply();
    }

    // ---------------- location, apps and Data saver settings ----------------

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("combinenet", MODE_PRIVATE); }

    static void setVpn(Context c, boolean on, String srv) {
        SharedPreferences.Editor e = prefs(c).edit().putBoolean("vpnOn", on);
        if (srv != null) e.putString("vpnSrv", srv);
        e.apply();
        CombineService s = instance;
        if (s != null) s.applyLocation();
    }

    static void vpnCheckNow() {
        final CombineService s = instance;
        if (s == null) return;
        s.refused = null;
        s.exitIp = "";
        License.get(s).vpnRefresh();
        s.applyLocation();
        final Relay r = s.relay;
        final Engine e = s.engine;
        if (r == null || e == null || e.links.isEmpty()) return;
        final Link link = e.links.get(0);
        // probeExit can block for 12 s, so it runs on its own thread; the answer is the address
        // that websites see through the chosen location.
        new Thread(new Runnable() { public void run() {
            String ip = r.probeExit(link, System.getProperty("soldezo.ipcheck", "api.ipify.org"), 80);
            s.exitIp = ip;
            s.handler.post(new Runnable() { public void run() { s.applyLocation(); } });
        } }, "cn-check").start();
    }

    static String vpnApps(Context c) { return prefs(c).getString("vpnApps", ""); }

    static int vpnAppMode(Context c) { return Math.max(0, Math.min(2, prefs(c).getInt("vpnAppMode", 0))); }

    static void setVpnApps(Context c, int mode, String csv) {
        prefs(c).edit().putInt("vpnAppMode", mode).putString("vpnApps", csv == null ? "" : csv).apply();
        CombineService s = instance;
        if (s != null) s.applyApps();
    }

    static boolean dataSaverAsked(Context c) { return prefs(c).getBoolean("saverAsked", false); }

    /** In effect only on Android 10+, in the mode "only the apps I tick", with an app ticked. */
    static boolean dataSaverActive(Context c) {
        return dataSaverAsked(c) && Build.VERSION.SDK_INT >= 29 && vpnAppMode(c) == 1
                && !vpnApps(c).isEmpty();
    }

    /** Turning it on also picks the mode it needs, so the switch really turns on. */
    static void setDataSaver(Context c, boolean on) {
        SharedPreferences.Editor e = prefs(c).edit().putBoolean("saverAsked", on);
        if (on) e.putInt("vpnAppMode", 1);
        e.apply();
        CombineService s = instance;
        if (s != null) s.applyApps();
    }

    /** Apps refused in the last minute that are still not allowed, most tries first, at most 5. */
    static List<String[]> recentBlocked(Context c) {
        List<String> allowed = Arrays.asList(vpnApps(c).split(","));
        long now = System.currentTimeMillis();
        ArrayList<Object[]> l = new ArrayList<Object[]>();
        for (Object[] b : blocked.values())
            if (now - (Long) b[3] < 60000 && !allowed.contains(b[1])) l.add(b);
        Collections.sort(l, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) { return (Integer) b[2] - (Integer) a[2]; }
        });
        ArrayList<String[]> out = new ArrayList<String[]>();
        for (int i = 0; i < l.size() && i < 5; i++)
            out.add(new String[]{(String) l.get(i)[0], (String) l.get(i)[1], String.valueOf(l.get(i)[2])});
        return out;
    }

    // ---------------- start and stop ----------------

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        keepCrashes(this);
        prefs = prefs(this);
        if (intent != null && STOP.equals(intent.getAction())) {
            // The off page shows only the reason of a service that stopped itself.
            prefs.edit().remove("lastStop").apply();
            finish();
            return START_NOT_STICKY;
        }
        // Android wants the notification promptly after startForegroundService, even when the
        // start is then refused.
        Notification n = notification();
        if (Build.VERSION.SDK_INT >= 34) startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        else startForeground(1, n);
        if (instance == this) return START_STICKY;
        // The same checks as the power button, for every start, always-on ones included;
        // allowed() is false for a copy older than the panel's minimum, and status() says so.
        License l = License.get(this);
        if (!l.allowed()) stopWith(l.status(), null);
        else begin();
        return START_STICKY;
    }

    Notification notification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("combine", "Connection",
                NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "combine").setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Networks combined").setContentText("Tap to see the speed")
                .setContentIntent(open).setOngoing(true).build();
    }

    /** Runs the engine; it is reached only after the licence check in onStartCommand. */
    void begin() {
        prefs = prefs(this);
        instance = this;
        License.get(this).setOn(true);
        try {
            tun = new Builder().setSession("Networks combined").setMtu(MTU)
                    .addAddress(InetAddress.getByAddress(TUN_ADDR), 32)
                    .addRoute(InetAddress.getByAddress(new byte[4]), 0)
                    .addDnsServer(InetAddress.getByAddress(DNS)).setBlocking(true).establish();
        } catch (IOException | RuntimeException e) {
            log("tun: " + e);
        }
        // null means the VPN permission is missing, or another VPN app was chosen.
        if (tun == null) {
            stopWith("Android did not give the VPN permission. Press the power button again.", "tun");
            return;
        }
        tunIn = new FileInputStream(tun.getFileDescriptor());
        tunOut = new FileOutputStream(tun.getFileDescriptor());
        final Engine e = new Engine(env, MTU);
        e.tunAddr = TUN_ADDR;
        e.mode = prefs.getInt("mode", 0);
        String probe = System.getProperty("soldezo.probe");
        if (probe != null) e.probeHosts = probe.split(",");
        engine = e;
        // The app policies look flow owners up through cm.
        cm = getSystemService(ConnectivityManager.class);
        applyApps();
        applyLocation();
        cm.registerNetworkCallback(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), watch, handler);
        // Android drops mobile data while Wi-Fi is up unless an app asks for it.
        cm.requestNetwork(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build(), keepMobile, handler);
        Thread t = new Thread(new Runnable() { public void run() {
            e.run();
            handler.post(new Runnable() { public void run() {
                if (engine == e && !stopping) stopWith("The VPN connection was closed.", "closed");
            } });
        } }, "cn-tun");
        t.start();
        log("started");
        lastPass = System.currentTimeMillis();
        handler.postDelayed(pass, 1000);
    }

    final ConnectivityManager.NetworkCallback keepMobile = new ConnectivityManager.NetworkCallback();

    final ConnectivityManager.NetworkCallback watch = new ConnectivityManager.NetworkCallback() {
        @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities c) {
            Engine e = engine;
            int type = c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 0
                    : c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1
                    : c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? 2 : -1;
            if (e == null || type < 0 || nets.containsKey(n)) return;
            Link l = new Link(TYPES[type], n, 1.0);
            nets.put(n, l);
            e.links.add(l);
            log(l.name + " connected");
        }

        @Override public void onLost(Network n) {
            Link l = nets.remove(n);
            Engine e = engine;
            if (l == null || e == null) return;
            e.removeLink(l);
            count(l, System.currentTimeMillis());
            seen.remove(l);
            log(l.name + " disconnected");
        }
    };

    /** report is the kind of automatic error report, or null for a licence refusal, which needs none. */
    void stopWith(String why, String report) {
        prefs(this).edit().putString("lastStop", why)
                .putLong("lastStopAt", System.currentTimeMillis()).apply();
        log("stopped: " + why);
        if (report != null) License.get(this).autoReport(report, why);
        finish();
    }

    /** Every way out ends here: the engine, the relay, the callbacks and the tun close. */
    void finish() {
        stopping = true;
        handler.removeCallbacks(pass);
        if (instance == this) instance = null;
        Engine e = engine;
        engine = null;
        if (e != null) {
            e.stop();
            for (Link k : e.links) count(k, System.currentTimeMillis());
        }
        if (relay != null) relay.close();
        relay = null;
        if (cm != null) {
            try { cm.unregisterNetworkCallback(watch); } catch (RuntimeException ignored) { }
            try { cm.unregisterNetworkCallback(keepMobile); } catch (RuntimeException ignored) { }
            cm = null;
        }
        // Closing the tun fails the blocked read, so Engine.run returns.
        tunIn = null;
        tunOut = null;
        if (tun != null) try { tun.close(); } catch (IOException ignored) { }
        tun = null;
        snap = null;
        killPaused = false;
        killWhy = null;
        dcPaused = false;
        License.get(this).setOn(false);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override public void onRevoke() {
        stopWith("Another VPN app took over, or the VPN permission was taken back.", "revoked");
    }

    @Override public void onDestroy() {
        if (instance == this) finish();
        super.onDestroy();
    }

    // ---------------- the one-second pass ----------------

    final Runnable pass = new Runnable() { public void run() { pass(); } };

    void pass() {
        Engine e = engine;
        if (e == null || instance != this) return;
        License l = License.get(this);
        // Keeps checks, pings and the ticket going while the screen is away.
        l.tick();
        if (!l.allowed()) {
            stopWith(l.status(), null);
            return;
        }
        update();
        handler.postDelayed(pass, 1000);
    }

    /** The pass behind the licence check: counters, limits, location and a new snapshot. */
    void update() {
        Engine e = engine;
        long now = System.currentTimeMillis();
        double secs = Math.max(0.001, (now - lastPass) / 1000.0);
        lastPass = now;
        Snap s = new Snap();
        ArrayList<NetView> nv = new ArrayList<NetView>();
        boolean allCapped = !e.links.isEmpty();
        for (Link k : e.links) {
            long[] was = count(k, now), is = seen.get(k);
            long moved = is[0], tx = is[1];
            // Only the networks with a data-control box can reach a limit.
            if (Arrays.asList(DC_NETS).contains(k.name))
                e.setCapped(k, dcOn(prefs, k.name) && dcUsed(this, prefs, k.name) >= dcLimit(prefs, k.name));
            allCapped &= k.capped;
            NetView v = new NetView();
            v.name = k.name;
            v.type = Arrays.asList(TYPES).indexOf(k.name);
            v.down = k.rateDown;
            // Link keeps no upload rate, so it comes from the tx bytes since the last pass.
            v.up = (tx - was[1]) * 8 / secs / 1e6;
            v.bytes = moved;
            v.state = k.capped ? "Data limit reached" : k.dead ? "Not working"
                    : k.downUntil > now ? "Resting" : "Working";
            v.level = k.capped || k.dead ? 0 : k.downUntil > now ? 1 : 2;
            s.down += v.down;
            s.up += v.up;
            nv.add(v);
        }
        dcPaused = allCapped;
        applyLocation();
        if (Build.VERSION.SDK_INT >= 29) alwaysOn = !isAlwaysOn() ? 1 : isLockdownEnabled() ? 3 : 2;
        s.nets = nv.toArray(new NetView[0]);
        s.testing = testing;
        s.session = session;
        for (String n : TYPES) s.today += usage(prefs, n, now)[0];
        s.tcp = e.tcpCount();
        s.udp = e.udpCount();
        s.resent = e.retransmits.get();
        s.resets = e.resets.get();
        s.stallCount = e.stallCount.get();
        s.log = lastLog;
        s.stalls = e.stallReport();
        snap = s;
    }

    /** Stores the bytes a link moved since it was last counted; returns the {rx+tx, tx} of then. */
    long[] count(Link k, long now) {
        long tx = k.tx.get(), moved = k.rx.get() + tx;
        long[] was = seen.get(k);
        if (was == null) was = new long[2];
        seen.put(k, new long[]{moved, tx});
        if (moved > was[0]) {
            addUsage(prefs, k.name, moved - was[0], now);
            session += moved - was[0];
        }
        return was;
    }

    void setMode(int m) {
        Engine e = engine;
        if (e != null) e.mode = m == 1 ? Engine.BEST : Engine.COMBINE;
    }

    boolean isTesting() { return testing; }

    /** Measures every link for 10 s on its own thread; calls during a measurement are ignored. */
    void checkSpeed(boolean manual) {
        final Engine e = engine;
        if (e == null || testing) return;
        testing = true;
        // The system property soldezo.speed, a comma list, points the check at other files.
        String p = System.getProperty("soldezo.speed");
        final String[] urls = p == null ? Speed.URLS : p.split(",");
        new Thread(new Runnable() { public void run() {
            try { Speed.measureAll(env, new ArrayList<Link>(e.links), 10000, 2000, urls); }
            finally { testing = false; }
        } }, "cn-speed").start();
    }

    // ---------------- location and kill switch ----------------

    final Relay.Listener relayListener = new Relay.Listener() {
        public void ticketRefused() {
            refused = "The server did not accept the permission. Asking for a new one...";
            License.get(CombineService.this).vpnRefresh();
        }

        public void quotaUsedUp() {
            refused = "The fair usage limit of this month is used up.";
            License.get(CombineService.this).vpnRefresh();
        }
    };

    /**
     * Sets the relay, the pinned sites and the kill switch from the preferences and License; runs
     * on the main thread each pass and after each change. While the location is chosen but does not
     * work, apps go out directly, or with the kill switch on nothing goes out at all.
     */
    void applyLocation() {
        Engine e = engine;
        if (e == null) return;
        License l = License.get(this);
        String p = l.pinSites();
        if (!p.equals(pins)) {
            pins = p;
            ArrayList<String> names = new ArrayList<String>();
            ArrayList<Integer> ips = new ArrayList<Integer>();
            for (String x : p.split("[,\\s]+")) {
                if (x.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
                    int v = 0;
                    for (String b : x.split("\\.")) v = v << 8 | Integer.parseInt(b) & 255;
                    ips.add(v);
                } else if (x.length() > 0) names.add(x);
            }
            int[] a = new int[ips.size()];
            for (int i = 0; i < a.length; i++) a[i] = ips.get(i);
            e.setPinned(names.toArray(new String[0]), a);
        }
        boolean on = l.vpnPlan() && prefs.getBoolean("vpnOn", false);
        String[] srv = null;
        String want = prefs.getString("vpnSrv", "");
        // A stored id missing from the list falls back to the first server, as on the screen.
        if (on) for (String[] s : l.vpnServers()) if (srv == null || s[0].equals(want)) srv = s;
        String tk = on ? l.vpnTicket() : null;
        if (on && (tk == null || tk.length() <= 20)) l.vpnRefresh();
        place(on, srv, tk, l.vpnError());
    }

    /**
     * The location behind the plan check: srv is {id, name, ip, port, pin} or null while the list
     * is missing, tk the permission ticket and err why the panel gave none.
     */
    void place(boolean on, String[] srv, String tk, String err) {
        Engine e = engine;
        String why = null, head = "";
        if (on) {
            if (relay == null) {
                relay = new Relay(env);
                relay.listener = relayListener;
            }
            String key = srv == null ? "" : srv[0] + "|" + srv[2] + "|" + srv[3] + "|" + srv[4];
            if (!key.equals(relayKey)) {
                relayKey = key;
                relay.setServer(srv == null ? null : new Relay.Server(srv[1], srv[2], Integer.parseInt(srv[3]), srv[4]));
                refused = null;
                // Like a refusal, a failed open and the checked address belong to the server before.
                relay.lastFailAt = 0;
                exitIp = "";
            }
            if (tk == null) tk = "";
            if (!tk.equals(ticket)) {
                ticket = tk;
                relay.setTicket(tk);
                refused = null;
                relay.lastFailAt = 0;
            }
            head = "Location ON" + (srv == null ? "" : " - " + srv[1]);
            if (srv == null) why = "Waiting for the server list...";
            else if (!relay.hasTicket()) why = err == null || err.isEmpty() ? "Waiting for the permission..." : err;
            else if (refused != null) why = refused;
            // The last open failed: the relay can't be reached or its certificate does not match
            // the pin. New flows try it again after RELAY_RETRY_MS, and vpnCheckNow's probe at once.
            else if (relay.lastFailAt > relay.lastOkAt && System.currentTimeMillis() - relay.lastFailAt < RELAY_RETRY_MS)
                why = "The server of this location does not answer. Trying again soon...";
        } else if (relay != null) {
            relay.close();
            relay = null;
            relayKey = "";
            ticket = "";
            exitIp = "";
        }
        boolean kill = why != null && prefs.getBoolean("killSwitch", false);
        e.relay = on && (why == null || kill) ? relay : null;
        if (kill) e.pauseAll(); else e.resumeAll();
        killWhy = kill ? why : null;
        killPaused = kill;
        vpnHead = head;
        vpnLine = !on ? "" : why != null ? why + (kill ? "\nKill switch: nothing goes out." : "\nApps go out directly for now.")
                : exitIp.isEmpty() ? "Working. Tap here to check the address websites see."
                : "Working. Websites see " + exitIp;
        vpnTone = !on ? 0 : why != null ? 2 : 1;
    }

    // ---------------- apps ----------------

    /** Packages of the app that owns a flow, found by its ports; null when Android can't tell. */
    String[] owner(boolean udp, int srcPort, byte[] dstIp, int dstPort) {
        try {
            int uid = cm.getConnectionOwnerUid(udp ? OsConstants.IPPROTO_UDP : OsConstants.IPPROTO_TCP,
                    new InetSocketAddress(InetAddress.getByAddress(TUN_ADDR), srcPort),
                    new InetSocketAddress(InetAddress.getByAddress(dstIp), dstPort));
            return uid < 0 ? null : getPackageManager().getPackagesForUid(uid);
        } catch (IOException e) {
            return null;
        }
    }

    boolean ticked(String[] pkgs, List<String> list) {
        for (String p : pkgs) if (list.contains(p)) return true;
        return false;
    }

    /**
     * Sets the engine's per-app policies (Android 10+): the relay for the apps the mode picks, and
     * under Data saver a block for every app not ticked. Flows whose owner Android can't tell,
     * such as the system's, are neither blocked nor moved off the relay.
     */
    void applyApps() {
        Engine e = engine;
        if (e == null || Build.VERSION.SDK_INT < 29) return;
        final int mode = vpnAppMode(this);
        final List<String> list = Arrays.asList(vpnApps(this).split(","));
        e.relayPolicy = mode == 0 ? null : new Engine.RelayPolicy() {
            public boolean viaRelay(boolean udp, int srcPort, byte[] dstIp, int dstPort) {
                String[] o = owner(udp, srcPort, dstIp, dstPort);
                return o == null || ticked(o, list) == (mode == 1);
            }
        };
        e.blockPolicy = !dataSaverActive(this) ? null : new Engine.BlockPolicy() {
            public boolean blocked(boolean udp, int srcPort, byte[] dstIp, int dstPort) {
                String[] o = owner(udp, srcPort, dstIp, dstPort);
                if (o == null || o.length == 0 || ticked(o, list) || Arrays.asList(o).contains(PLAY)
                        || Arrays.asList(o).contains(getPackageName())) return false;
                Object[] b = blocked.get(o[0]);
                if (b == null) b = new Object[]{label(o[0]), o[0], 0, 0L};
                blocked.put(o[0], new Object[]{b[0], b[1], (Integer) b[2] + 1, System.currentTimeMillis()});
                return true;
            }
        };
        e.clearBlockCache();
    }

    String label(String pkg) {
        try {
            return String.valueOf(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(pkg, 0)));
        } catch (Exception e) {
            return pkg;
        }
    }
}
