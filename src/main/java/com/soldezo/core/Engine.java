/*
 * Bridges an IPv4 tun device to real sockets spread over several network links. run() reads raw
 * packets, onTcp and onUdp sort them by a port-and-address key into Tcp and Udp flow objects, and
 * each flow dials its destination directly or through the Relay on a link chosen by order(), or by
 * pinOrder() for pinned sites. Tcp ends the app's TCP session locally and builds every segment
 * back to the app itself, while pool threads copy bytes between that session and the real socket.
 * A ticker thread retransmits, staggers dial attempts, measures per-link receive rate and
 * capacity, probes silent links and expires idle state. run() must be called to start the ticker;
 * it blocks until the tun read fails or running is cleared.
 */
package com.soldezo.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Its state is touched by several threads at once: the tun reader in run(), the ticker, and pool
 * threads that dial, read, write and receive for each flow. Shared flags are volatile, per-link
 * counters are atomic, and per-flow TCP state is guarded by each Tcp's own monitor.
 */
public class Engine {

    /**
     * Asked once per TCP flow through relayChoice and once per UDP flow when it is created;
     * relayFor treats a policy that throws as an answer of true.
     */
    public interface RelayPolicy {
        boolean viaRelay(boolean udp, int srcPort, byte[] dstIp, int dstPort);
    }

    /**
     * Asked for TCP only on a new SYN and for UDP only on a flow's first datagram, so later rule
     * changes never affect flows that already exist; a policy that throws counts as not blocked.
     */
    public interface BlockPolicy {
        boolean blocked(boolean udp, int srcPort, byte[] dstIp, int dstPort);
    }

    /**
     * In BEST, score() ranks links by capacity alone; in COMBINE it divides capacity by the link's
     * busy flows, and pinning applies only in this mode.
     */
    public static final int COMBINE = 0, BEST = 1;
    /** TCP flag bits. */
    static final int FIN = 1, SYN = 2, RST = 4, PSH = 8, ACK = 16;

    public volatile int mode = COMBINE;
    /** User-pinned names and addresses plus learned addresses; null when off. */
    volatile PinCfg pin;
    /**
     * The sticky link shared by all pinned flows; it is cleared when that link is removed or
     * capped, or when pinning is turned off, so the next pinPick chooses afresh.
     */
    volatile Link pinLink;
    /**
     * Last time a pinned flow dialled or moved bytes; pinPick keeps pinLink only while now minus
     * this stays within pinIdleMs.
     */
    volatile long pinAlive;
    volatile long pinIdleMs = PIN_IDLE_MS;
    /**
     * Serialises setPinned; readers take a snapshot of pin without locking, and a PinCfg is never
     * changed after it is published except for its learned map.
     */
    final Object pinLock = new Object();
    /**
     * Smoothed connect latency per link, read by choosePin; entries for links no longer in links
     * are dropped by removeLink and pinHousekeeping.
     */
    final ConcurrentHashMap<Link, Lat> lat = new ConcurrentHashMap<>();

    /**
     * Counts new flows that matched a pin; pinLearnedTotal counts addresses newly added to a
     * learned table, not refreshed expiries.
     */
    public final AtomicLong pinnedFlows = new AtomicLong();
    public final AtomicLong pinLearnedTotal = new AtomicLong();

    final Env env;
    /**
     * Sizes the pooled buffers in getBuf and caps each flow's MSS at mtu - 40.
     */
    final int mtu;
    final ExecutorService exec;

    public volatile Relay relay;
    public volatile byte[] tunAddr;

    public Engine(Env env, int mtu) {
        this.env = env;
        this.mtu = mtu;
        // No core threads, no upper bound and a SynchronousQueue: each task is handed straight to
        // an idle thread or a new one, so a flow's long blocking read or write never waits in a
        // queue behind others. Idle threads exit after 20 s.
        exec = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 20L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        // Daemon threads with a 256 KB stack request, so the many per-flow threads
                        // stay small and never keep the process alive on their own.
                        Thread t = new Thread(null, r, "nc-io", 256 * 1024L);
                        t.setDaemon(true);
                        return t;
                    }
                });
    }

    /** Permission filters: udp or tcp, source port, dst ip (copy), dst port. */
    public volatile RelayPolicy relayPolicy;
    public volatile BlockPolicy blockPolicy;

    static final int MAX_TCP = 1000;
    static final int MAX_UDP = 768;
    /**
     * Idle limits applied by Tcp.tick on slow ticks: 2 h for any flow, 10 min once the remote side
     * has sent FIN, 60 s once the app has.
     */
    static final long IDLE_MS = 2 * 3600_000L;
    static final long HALF_OPEN_MS = 10 * 60_000L;
    static final long FIN_WAIT_MS = 60_000L;
    /**
     * Retransmit backoff: the first timeout comes 250 ms after emit, then retry k waits min(250 <<
     * k, 4000) ms. That gives 500, 1000, 2000 and then 4000 ms nine times, so a flow whose app
     * never acknowledges is killed about 39.75 s after its oldest unacked segment was sent.
     */
    static final int MAX_RETRIES = 12;
    static final int RTO_MS = 250;
    static final int RTO_MAX_MS = 4000;
    /**
     * A flow whose byte counts stay the same this long gets a stallCheck, at most once a second.
     */
    static final int STALL_MS = 8_000;
    /**
     * A link that failed twice is put to rest only if its last success is older than SUSPECT_MS; a
     * rest lasts DOWN_MS.
     */
    static final int SUSPECT_MS = 10_000;
    static final int DOWN_MS = 15_000;
    /**
     * In COMBINE an idle link's capacity is multiplied by this, so it outranks a busy link of up
     * to four times its capacity.
     */
    static final double IDLE_BONUS = 4.0;
    /**
     * With window scaling each flow accepts up to 1 MB of app data not yet written to the socket;
     * MY_SHIFT 5 turns that into 1048576 >> 5 = 32768, which fits the 16-bit window field.
     */
    static final int RCV_BUF = 1024 * 1024;
    static final int MY_SHIFT = 5;
    /** Cap on unacknowledged bytes sent to the app. */
    static final int MAX_INFLIGHT = 1024 * 1024;
    /**
     * WAIT-SERVER is only logged for a flow that has sent at least 200 KB and been quiet this
     * long; STALL_KEEP bounds the stall ring.
     */
    static final int STALL_WAIT_MS = 15_000;
    static final int STALL_KEEP = 40;
    /**
     * A flow with no connected socket this long after creation is killed with a RST to the app.
     */
    static final int CONNECT_GIVEUP_MS = 30_000;

    /**
     * UDP block decisions are cached per flow key for 30 s, so after changing blockPolicy this
     * makes the new rules apply to the next datagram.
     */
    public void clearBlockCache() { udpBlocked.clear(); }

    boolean isBlocked(boolean udp, int sport, byte[] dst, int dport) {
        BlockPolicy p = blockPolicy;
        if (p == null) return false;
        // A failing policy must not kill the tun loop, so any Throwable is treated as not blocked.
        try { return p.blocked(udp, sport, dst, dport); }
        catch (Throwable t) { return false; }
    }

    Relay relayFor(boolean udp, int sport, byte[] dst, int dport) {
        // Returns the current relay or null for direct: with no relay everything goes direct, with
        // no policy everything goes through the relay, and a policy that throws also sends the
        // flow through the relay.
        Relay r = relay;
        if (r == null) return null;
        RelayPolicy p = relayPolicy;
        if (p == null) return r;
        try { return p.viaRelay(udp, sport, dst, dport) ? r : null; }
        catch (Throwable t) { return r; }
    }

    /**
     * running ends run() and the ticker; fast is set by wake() and cleared by the ticker at the
     * start of each pass.
     */
    volatile boolean running = true, fast;
    /** The ticker waits here; wake() cuts the wait short so the ticker runs
     *  every 50ms while segments are being sent. */
    final Object tickLock = new Object();
    void wake() {
        // Checking fast first means repeated calls while it is already set cost no lock; the
        // notify only shortens the ticker's current 250 ms or 1 s wait.
        if (!fast) { fast = true; synchronized (tickLock) { tickLock.notifyAll(); } }
    }

    /**
     * halt only clears running: run() returns after the next tun read, the ticker exits, and
     * existing flows are left as they are.
     */
    public void halt() { running = false; }
    public void stop() {
        // Flows are closed without a RST to the app; closing their sockets ends the blocked reads
        // and writes, and shutdown lets running pool tasks finish.
        running = false;
        for (Tcp t : tcps.values()) t.kill(false);
        for (Udp u : udps.values()) u.close();
        exec.shutdown();
    }
    public int tcpCount() { return tcps.size(); }
    public int udpCount() { return udps.size(); }

    boolean spawn(Runnable r) {
        // A false return, for example after stop() shut the pool down, tells the caller the task
        // never started so it can close its flow.
        try { exec.execute(r); return true; } catch (Throwable t) { return false; }
    }

    public void run() {
        // The ticker must run alongside this loop for retransmits, dial retries and probes to
        // happen.
        Thread ticker = new Thread(new Runnable() { public void run() { ticker(); } }, "nc-tick");
        ticker.setDaemon(true);
        ticker.start();
        byte[] buf = new byte[65536];
        while (running) {
            try {
                int n = env.tunRead(buf);
                // Anything shorter than a minimal IPv4 header is ignored; onPacket checks the
                // rest.
                if (n >= 20) onPacket(buf, n);
            } catch (IOException e) {
                // A read error ends the loop and so the engine's packet intake; it is only logged
                // when the engine was not being stopped.
                if (running) env.log("tun read: " + e);
                break;
            } catch (RuntimeException e) {
                // A malformed packet that throws is logged and skipped; the next read goes on.
                env.log("packet error: " + e);
            }
        }
    }

    double score(Link l) {
        // Capacity is in Mbps, with a floor of 0.1 so unmeasured links still compare. Example in
        // COMBINE: capacity 10 with 3 busy flows scores 2.5, while capacity 4 with none scores 16
        // and is tried first.
        double cap = Math.max(l.capacity, 0.1);
        if (mode == BEST) return cap;
        int busy = l.busy.get();
        return busy <= 0 ? cap * IDLE_BONUS : cap / (busy + 1);
    }

    List<Link> order() {
        // Builds the dial order for a new flow: usable links sorted best first, then resting
        // links, then dead ones as last resorts. Capped links never appear, and while blockAll is
        // set the list is empty, which makes every new flow fail.
        long now = System.currentTimeMillis();
        if (blockAll) return new ArrayList<Link>(0);
        List<Link> ready = new ArrayList<Link>(4), resting = new ArrayList<Link>(2), dead = new ArrayList<Link>(2);
        for (Link l : links) {
            if (l.capped) continue;
            (l.dead ? dead : l.downUntil <= now ? ready : resting).add(l);
        }
        if (ready.size() > 1) Collections.sort(ready, new Comparator<Link>() {
            public int compare(Link a, Link b) {
                // b is compared before a to sort in descending order; equal scores fall back to
                // higher raw capacity.
                int c = Double.compare(score(b), score(a));
                return c == 0 ? Double.compare(b.capacity, a.capacity) : c;
            }
        });
        ready.addAll(resting);
        ready.addAll(dead);
        return ready;
    }

    /**
     * Pinned sites: destinations whose new flows all go to one link, in
     * combine mode. Two sources merge: entries given here (hostnames, which
     * also match their subdomains, and IPv4 addresses), and TTL-aware
     * learning from A answers seen in tunnelled DNS traffic.
     *
     * One sticky link serves all pinned sites: pinLink only changes when
     * that link becomes unusable or pinned traffic went idle, when a fresh
     * pick runs.
     */
    public void setPinned(String[] names, int[] ips) {
        // Each name is trimmed, lowercased and stripped of leading and trailing dots, so "
        // .Example.COM. " becomes "example.com". Empty names, names longer than 253 characters and
        // duplicates are dropped.
        ArrayList<String> n = new ArrayList<String>();
        if (names != null) for (int i = 0; i < names.length; i++) {
            String d = names[i];
            if (d == null) continue;
            d = d.trim().toLowerCase(Locale.US);
            while (d.startsWith(".")) d = d.substring(1);
            while (d.endsWith(".")) d = d.substring(0, d.length() - 1);
            if (d.length() > 0 && d.length() <= 253 && !n.contains(d)) n.add(d);
        }
        // Sorting lets Arrays.equals below treat the same names given in another order as
        // unchanged, which keeps the learned table.
        Collections.sort(n);
        // The clone keeps later changes by the caller out of the config; sorting is what
        // isPinned's binarySearch needs, with the same signed int ordering.
        int[] a = ips == null ? new int[0] : ips.clone();
        Arrays.sort(a);
        synchronized (pinLock) {
            PinCfg old = pin;
            // No names and no addresses turns pinning off entirely; pinLink is cleared with it.
            if (n.isEmpty() && a.length == 0) {
                if (old != null) {
                    pin = null;
                    pinLink = null;
                    env.log("pinned sites: off");
                }
                return;
            }
            String[] sorted = n.toArray(new String[n.size()]);
            // Learned addresses survive only when the name list is identical, since they were
            // learned for those names; a change to the fixed addresses alone keeps them. pinLink
            // is left as it is here.
            boolean keep = old != null && Arrays.equals(old.names, sorted);
            pin = new PinCfg(sorted, a, keep ? old.learned : new ConcurrentHashMap<Integer, Long>());
            env.log("pinned sites: " + sorted.length + " names, " + a.length + " addresses");
        }
    }

    /**
     * Includes expired entries that no lookup or housekeeping pass has removed yet.
     */
    public int pinnedLearnedCount() { PinCfg p = pin; return p == null ? 0 : p.learned.size(); }

    public String pinnedLinkName() { Link l = pinLink; return l == null ? null : l.name; }

    boolean isPinned(byte[] dst) {
        // The destination is read as a big-endian signed int, matching how the fixed addresses
        // were sorted and how learnIp stores learned ones.
        PinCfg p = pin;
        if (p == null) return false;
        int d = readI32(dst, 0);
        if (p.ips.length > 0 && Arrays.binarySearch(p.ips, d) >= 0) return true;
        if (p.learned.isEmpty()) return false;
        Long exp = p.learned.get(d);
        if (exp == null) return false;
        if (exp > System.currentTimeMillis()) return true;
        // An expired entry is removed lazily; the two-argument remove leaves it alone if a DNS
        // answer refreshed it meanwhile.
        p.learned.remove(d, exp);
        return false;
    }

    /** Gate for new flows: config on, combine mode, destination pinned. */
    boolean pinMatch(byte[] ip) {
        // Has a side effect: each match is counted in pinnedFlows, so it is called once per new
        // flow.
        if (pin == null || mode != COMBINE || !isPinned(ip)) return false;
        pinnedFlows.incrementAndGet();
        return true;
    }

    /** Normal order with the sticky pinned link moved to the front. */
    List<Link> pinOrder() {
        // The pinned link is moved only if it is in the normal order; when order() is empty, as
        // under blockAll, nothing is added.
        List<Link> o = order();
        Link pl = pinPick();
        if (pl != null && !o.isEmpty() && o.get(0) != pl && o.remove(pl)) o.add(0, pl);
        return o;
    }

    Link pinPick() {
        // Keeps the current sticky link while pinned traffic was seen within pinIdleMs and the
        // link is still listed, alive, uncapped and not resting; otherwise choosePin runs. Every
        // call refreshes pinAlive and logs a change of link.
        long now = System.currentTimeMillis();
        final Link cur = pinLink;
        boolean keep = cur != null && now - pinAlive <= pinIdleMs
                && links.contains(cur) && !cur.dead && !cur.capped && cur.downUntil <= now;
        Link pl = keep ? cur : choosePin(now);
        pinAlive = now; // a pinned dial means the service is in use
        if (pl != null && pl != cur) {
            pinLink = pl;
            env.log("pinned sites now use " + pl.name);
        }
        return pl;
    }

    Link choosePin(long now) {
        // Only links that are alive, uncapped and not resting qualify; those at PIN_MIN_MBPS or
        // more are preferred.
        ArrayList<Link> cand = new ArrayList<Link>(4), strong = new ArrayList<Link>(4);
        for (Link l : links) {
            if (l.dead || l.capped || l.downUntil > now) continue;
            cand.add(l);
            if (l.capacity >= PIN_MIN_MBPS) strong.add(l);
        }
        // If no link has reached PIN_MIN_MBPS yet, any usable link qualifies; with none, pinning
        // has no link and pinOrder leaves the normal order.
        if (strong.isEmpty()) strong = cand; // nothing measured yet: any alive link
        if (strong.isEmpty()) return null;
        if (strong.size() == 1) return strong.get(0);
        // When every link has a latency measure, links more than
        // PIN_LAT_SAME times slower than the fastest drop out. Among the
        // rest the highest capacity wins, latency breaking ties; without
        // full measures capacity alone decides.
        double minLat = -1;
        boolean allMeasured = true;
        for (Link l : strong) {
            double m = latOf(l);
            if (m < 0) { allMeasured = false; break; }
            if (minLat < 0 || m < minLat) minLat = m;
        }
        Link best = null;
        for (Link l : strong) {
            // Example: A at 20 Mbps and 40 ms, B at 25 Mbps and 60 ms; the cutoff is 1.2 * 40 + 2
            // = 50 ms, so B drops out and A wins. At 48 ms, B would stay in and win on capacity.
            if (allMeasured && latOf(l) > PIN_LAT_SAME * minLat + 2.0) continue;
            if (best == null || l.capacity > best.capacity
                    || (allMeasured && l.capacity == best.capacity && latOf(l) < latOf(best)))
                best = l;
        }
        return best;
    }

    /** Connect-time sample, smoothed per link. */
    void latSample(Link l, long ms) {
        // putIfAbsent settles a race between two threads creating the first entry: the loser uses
        // the winner's Lat.
        Lat x = lat.get(l);
        if (x == null) {
            x = new Lat();
            Lat o = lat.putIfAbsent(l, x);
            if (o != null) x = o;
        }
        // Samples are capped at 2000 ms, so one very slow connect cannot dominate the average.
        double v = Math.min(ms, 2000);
        synchronized (x) {
            // Exponential average with weight 0.25 on the new sample: 100 ms then 300 ms gives
            // 0.75 * 100 + 0.25 * 300 = 150 ms.
            x.ms = x.samples == 0 ? v : 0.75 * x.ms + 0.25 * v;
            // The cap keeps the counter from overflowing; only reaching PIN_MIN_SAMPLES matters to
            // latOf.
            if (x.samples < 1_000_000) x.samples++;
        }
    }

    double latOf(Link l) {
        // Returns -1 until a link has three samples, which makes choosePin ignore latency for the
        // whole candidate set.
        Lat x = lat.get(l);
        return x == null || x.samples < PIN_MIN_SAMPLES ? -1 : x.ms;
    }

    /** Ticker-thread cleanup: expire learned entries, forget removed links. */
    void pinHousekeeping(long now) {
        // Runs on the ticker's 5 s slow pass; the links.contains check costs one list scan per
        // latency entry.
        PinCfg p = pin;
        if (p != null && !p.learned.isEmpty()) purgeLearned(p, now);
        if (!lat.isEmpty()) for (Link l : lat.keySet()) if (!links.contains(l)) lat.remove(l);
    }

    void purgeLearned(PinCfg p, long now) {
        // The two-argument remove keeps an entry whose expiry was refreshed after it was read
        // here.
        for (Map.Entry<Integer, Long> e : p.learned.entrySet())
            if (e.getValue() <= now) p.learned.remove(e.getKey(), e.getValue());
    }

    void learnIp(PinCfg p, int ip, long ttl, long now) {
        if (ip == 0 || (ip >>> 24) == 127 || (ip >>> 28) >= 0xe) return; // 0/127/multicast/reserved
        // TTL is clamped to 300..7200 s; a 60 s answer therefore stays pinned for 300 s, with
        // expiry at now + 300000 ms.
        if (ttl < PIN_TTL_MIN_S) ttl = PIN_TTL_MIN_S;
        else if (ttl > PIN_TTL_MAX_S) ttl = PIN_TTL_MAX_S;
        Integer k = ip;
        // Refreshing a known address is always allowed; a new one is refused once 4096 unexpired
        // entries remain after a purge.
        if (p.learned.size() >= PIN_MAX_LEARNED && !p.learned.containsKey(k)) {
            purgeLearned(p, now); // expired entries give room before we drop
            if (p.learned.size() >= PIN_MAX_LEARNED) return;
        }
        if (p.learned.put(k, now + ttl * 1000L) == null) pinLearnedTotal.incrementAndGet();
    }

    /** RFC 1035 name parse with compression: lowercased dotted name into
     *  sb (if non-null), offset after the name in place. -1 = malformed. */
    static int dnsName(byte[] b, int off, int end, int pos, StringBuilder sb) {
        // pos is relative to off and end is the message length. afterPointer remembers the byte
        // after the first compression pointer, which is where the record continues even though the
        // name goes on elsewhere. Example: a pointer at 12 to offset 32 sets afterPointer = 14,
        // reads the labels at 32 and returns 14. More than 8 pointer hops or 255 bytes of labels
        // counts as malformed, which stops pointer loops.
        int hops = 0, afterPointer = -1, total = 0;
        for (;;) {
            if (pos < 0 || pos >= end) return -1;
            int c = b[off + pos] & 0xff;
            // Without a pointer the name ends just past its zero byte; with one, at afterPointer.
            if (c == 0) return afterPointer >= 0 ? afterPointer : pos + 1;
            if ((c & 0xc0) == 0xc0) { // compression pointer
                if (pos + 1 >= end) return -1;
                if (afterPointer < 0) afterPointer = pos + 2;
                // With no StringBuilder the pointer target is not needed, so skipping a name costs
                // no jumps.
                if (sb == null) return afterPointer; // only the end offset was wanted
                if (++hops > 8) return -1;
                // The pointer is the low 14 bits of these two bytes, an offset from the start of
                // the message.
                pos = ((c & 0x3f) << 8) | (b[off + pos + 1] & 0xff);
            } else if ((c & 0xc0) == 0) { // label
                if (pos + 1 + c > end) return -1;
                total += c + 1;
                if (total > 255) return -1;
                if (sb != null) {
                    if (sb.length() > 0) sb.append('.');
                    for (int i = 0; i < c; i++) {
                        int ch = b[off + pos + 1 + i] & 0xff;
                        // Only ASCII A to Z is lowercased, to match the lowercased pin names;
                        // other bytes pass through as chars.
                        if (ch >= 'A' && ch <= 'Z') ch += 32;
                        sb.append((char) ch);
                    }
                }
                pos += c + 1;
            } else return -1; // reserved label types
        }
    }

    /** A answers from DNS/UDP for pinned names -> learned table (TTL-aware) */
    void learnDns(byte[] b, int off, int len) {
        // The bytes come from the network, so any index error from a malformed message simply
        // drops that message.
        try { learnDnsRaw(b, off, len); } catch (RuntimeException ex) { /* untrusted bytes */ }
    }

    void learnDnsRaw(byte[] b, int off, int len) {
        PinCfg p = pin;
        // A DNS message needs at least the 12-byte header; the bounds check keeps every read below
        // inside the array.
        if (p == null || p.names.length == 0 || len < 12
                || off < 0 || off + len > b.length) return;
        int flags = readU16(b, off + 2);
        // The masked bits are the opcode and the response code, so only error-free answers to
        // standard queries go further.
        if ((flags & 0x8000) == 0 || (flags & 0x780f) != 0) return; // response, standard query, no error
        // Messages with no answers or with 0 or more than 8 questions are ignored.
        int qd = readU16(b, off + 4), an = readU16(b, off + 6);
        if (qd < 1 || qd > 8 || an < 1) return;
        StringBuilder sb = new StringBuilder(48);
        int pos = dnsName(b, off, len, 12, sb);
        if (pos < 0 || pos + 4 > len) return;
        pos += 4; // type and class of the first question
        String q = sb.toString();
        boolean pinned = false;
        for (int i = 0; i < p.names.length; i++)
            if (q.equals(p.names[i]) || q.endsWith(p.dotted[i])) { pinned = true; break; }
        if (!pinned) return;
        for (int i = 1; i < qd; i++) { // skip extra questions (rare, but legal)
            pos = dnsName(b, off, len, pos, null);
            if (pos < 0 || pos + 4 > len) return;
            pos += 4;
        }
        long now = System.currentTimeMillis();
        // At most 64 answers are read. Every A record of class IN with 4 data bytes is learned,
        // whatever its owner name, so addresses reached through a CNAME chain are pinned too.
        for (int i = 0, n = Math.min(an, 64); i < n; i++) {
            pos = dnsName(b, off, len, pos, null);
            if (pos < 0 || pos + 10 > len) return;
            int rtype = readU16(b, off + pos), rclass = readU16(b, off + pos + 2);
            // The 32-bit TTL is built from two unsigned halves in a long so it stays positive:
            // bytes 00 00 0E 10 give 3600 s.
            long ttl = ((long) readU16(b, off + pos + 4) << 16) | readU16(b, off + pos + 6);
            int rdlen = readU16(b, off + pos + 8);
            pos += 10;
            // A record that runs past the message ends the parse; records already learned stay.
            if (pos + rdlen > len) return;
            if (rtype == 1 && rclass == 1 && rdlen == 4)
                learnIp(p, readI32(b, off + pos), ttl, now);
            pos += rdlen;
        }
    }
    static final int PIN_TTL_MIN_S = 300;

    void linkOk(Link l, long ms) {
        // Called only after a successful connect; the connect time feeds both the link's totals
        // and its pinned-site latency.
        l.connOk.incrementAndGet();
        l.connMsTotal.addAndGet(ms);
        latSample(l, ms); // link ranking for pinned sites
        alive(l);
    }

    void alive(Link l) {
        // Any success clears every failure mark, including dead and probe counts; only a change
        // back from resting or dead is logged.
        long now = System.currentTimeMillis();
        boolean wasDown = l.dead || l.downUntil > now;
        l.fails = 0;
        l.probeFails = 0;
        l.downUntil = 0;
        l.dead = false;
        l.lastOk = now;
        if (wasDown) env.log(l.name + " is working again");
    }

    /** A dial or connect failed. Two failures with nothing healthy for
     *  SUSPECT_MS keep the link out of the new-connection rotation for a
     *  while; the ticker's probes confirm or clear it. */
    void linkFailed(Link l) {
        // Example: the first failure only counts. A second failure rests the link for 15 s only if
        // its last success is over 10 s old, so a link that connected recently is never rested by
        // failures alone.
        l.connFail.incrementAndGet();
        long now = System.currentTimeMillis();
        l.fails++;
        if (l.fails < 2 || now - l.lastOk <= SUSPECT_MS) return;
        rest(l, DOWN_MS, " is not answering - new connections use the other network");
    }

    void rest(Link l, int ms, String why) {
        // The rest time only moves forward, and only entering rest is logged, so repeated failures
        // do not flood the log.
        long now = System.currentTimeMillis();
        if (l.downUntil <= now && !l.dead) env.log(l.name + why);
        if (l.downUntil < now + ms) l.downUntil = now + ms;
    }

    public void removeLink(Link l) {
        // The link's flows are reset as well, and pinned flows will pick a new sticky link.
        links.remove(l);
        if (pinLink == l) pinLink = null;
        lat.remove(l);
        dropFlows(l);
    }

    /** A link that reached its data limit takes no new flows and its
     *  current flows are dropped; lifting the limit puts it back in use. */
    public void setCapped(Link l, boolean capped) {
        // Setting the same state again does nothing, so the log records only real changes.
        if (l.capped == capped) return;
        l.capped = capped;
        if (capped) {
            if (pinLink == l) pinLink = null;
            dropFlows(l);
            env.log(l.name + ": data limit reached, not used any more");
        } else env.log(l.name + ": data limit lifted, used again");
    }

    public void pauseAll() {
        // Flows killed here are not brought back by resumeAll; apps must reconnect.
        if (blockAll) return;
        blockAll = true; // order() drops every link: new flows fail as if
        for (Tcp t : tcps.values()) t.kill(true); // ALL links were dark
        for (Udp u : udps.values()) u.close();
        env.log("paused: nothing leaves the phone");
    }

    public void resumeAll() {
        // Only new flows are affected: order() offers links again.
        if (!blockAll) return;
        blockAll = false;
        env.log("resumed");
    }

    void dropFlows(Link l) {
        // TCP flows get a RST so the app reconnects, and the new flow will avoid this link if it
        // is marked; flows still dialling have no link yet and are left alone.
        for (Tcp t : tcps.values()) if (t.link == l) t.kill(true);
        for (Udp u : udps.values()) if (u.link == l) u.close();
    }

    /** TCP connect test to re-probe a link that stopped answering. */
    void probe(Link l) {
        // The probing flag allows one probe per link at a time and is cleared when the task ends
        // or could not be started.
        if (l.probing) return;
        l.probing = true;
        l.lastProbeAt = System.currentTimeMillis();
        if (!spawn(new Runnable() { public void run() {
            try {
                boolean up = false;
                // Prefer the address of the last good connection on this link.
                List<InetSocketAddress> tries = new ArrayList<InetSocketAddress>();
                InetSocketAddress lg = l.lastGood;
                if (lg != null) tries.add(lg);
                // Each entry is "host:port" split at the last colon; an entry that fails to parse
                // or resolve is skipped.
                for (String hp : probeHosts) try {
                    int i = hp.lastIndexOf(':');
                    tries.add(new InetSocketAddress(InetAddress.getByName(hp.substring(0, i)),
                            Integer.parseInt(hp.substring(i + 1))));
                } catch (IOException | RuntimeException e) { /* bad entry, use others */ }
                for (InetSocketAddress a : tries) {
                    Socket s = null;
                    try {
                        // The socket comes from env.tcp for this link, so success says something
                        // about this network rather than the default route.
                        s = env.tcp(l);
                        s.connect(a, PROBE_TIMEOUT_MS);
                        up = true;
                        break;
                    } catch (ConnectException e) {
                        // A refusal is an answer from the other end: the link works.
                        if (String.valueOf(e.getMessage()).toLowerCase(Locale.US).contains("refused")) {
                            up = true;
                            break;
                        }
                    } catch (IOException e) {
                        // no answer: try the next address
                    } catch (RuntimeException e) {
                        // socket setup failed: try the next address
                    } finally {
                        if (s != null) try { s.close(); } catch (IOException ignore) {}
                    }
                }
                // A link removed meanwhile is not marked resting or dead.
                if (up) alive(l);
                else if (links.contains(l)) {
                    // Received bytes are recorded at the first failed round, so a later round can
                    // tell whether anything still arrives.
                    if (l.probeFails == 0) l.rxAtFail = l.rx.get();
                    l.probeFails++;
                    rest(l, DOWN_MS, " is not answering - new connections use the other network");
                    // Two failed rounds AND no bytes received since the first
                    // = dead: move its flows off. A link still receiving
                    // something is left alone.
                    if (l.probeFails >= 2 && !l.dead && l.rx.get() == l.rxAtFail) {
                        l.dead = true;
                        env.log(l.name + " has stopped working - its connections move to the other network");
                        dropFlows(l);
                    }
                }
            } finally { l.probing = false; }
        }})) l.probing = false;
    }

    void ticker() {
        // Ticks come every 50 ms while flows are sending, otherwise every 250 ms, slowing to 1 s
        // after 8 quiet ticks. Rate work runs only when 250 ms have passed, and housekeeping every
        // 5 s.
        long last = System.currentTimeMillis(), lastSlow = last;
        int idleTicks = 0, slot = 0;
        int[] ringTotal = new int[4];
        while (running) {
            try {
                if (fast) Thread.sleep(50);
                else synchronized (tickLock) {
                    if (!fast) tickLock.wait(idleTicks >= 8 ? 1000 : 250);
                }
            } catch (InterruptedException e) { break; }
            try {
                long now = System.currentTimeMillis();
                long dt = now - last;
                // Passes woken early by wake() still retransmit through Tcp.tick but skip the rate
                // sampling, which relies on each slot covering at least 250 ms.
                boolean tick = dt >= 250;
                boolean slow = now - lastSlow >= 5000;
                // Cleared before the pass so a wake() during it, or a flow that still has unacked
                // data, sets it again.
                fast = false; // events during THIS pass re-arm the fast interval
                // Busy counts are built fresh in busyTmp and published to busy only at the end, so
                // order() never sees a half-counted value.
                if (tick) for (Link l : links) l.busyTmp = 0;
                boolean pinnedSeen = false;
                for (Tcp t : tcps.values()) {
                    if (t.tick(now, slow)) fast = true;
                    if (tick) {
                        long mv = t.movedRx + t.movedTx;
                        // The int cast is for the bytes moved in one tick, which stay well within
                        // int range.
                        int d = (int) (mv - t.lastMoved);
                        t.lastMoved = mv;
                        // recent is a running sum of the 4 slots: the value about to be
                        // overwritten is subtracted and the new one added.
                        t.recent += d - t.ring[slot];
                        t.ring[slot] = d;
                        // While the flow is still dialling, pref stands in for its future link.
                        Link bl = t.link != null ? t.link : t.pref;
                        // A young flow counts as busy for its link, as does
                        // one that moved BUSY_BYTES within the last second.
                        if (bl != null && (now - t.created < YOUNG_MS || t.recent >= BUSY_BYTES))
                            bl.busyTmp++;
                        if (t.pinned) pinnedSeen = true;
                        // Self-stall watchdog: have bytes moved?
                        if (mv != t.stSnap) {
                            t.stSnap = mv;
                            t.stSnapAt = now;
                            t.stNoted = false;
                        } else if (!t.stNoted && t.sock != null
                                && now - t.stSnapAt >= STALL_MS && now - t.stCheckAt >= 1000) {
                            t.stCheckAt = now;
                            stallCheck(t, now);
                        }
                    }
                }
                if (tick) {
                    for (Udp u : udps.values()) {
                        long mv = u.moved.get();
                        int d = (int) (mv - u.lastMoved);
                        u.lastMoved = mv;
                        u.recent += d - u.ring[slot];
                        u.ring[slot] = d;
                        // UDP flows count as busy only from traffic; unlike TCP there is no youth
                        // rule.
                        if (u.recent >= BUSY_BYTES) u.link.busyTmp++;
                        if (u.pinned) pinnedSeen = true;
                    }
                    if (pinnedSeen) pinAlive = now; // pinned traffic keeps the sticky link
                    // Each slot records how long its tick really took, so the rate divides by the
                    // actual span instead of assuming 250 ms per slot.
                    ringTotal[slot] = (int) dt;
                    int ringMs = ringTotal[0] + ringTotal[1] + ringTotal[2] + ringTotal[3];
                    boolean busy = false;
                    for (Link l : links) {
                        l.busy.set(l.busyTmp);
                        long rx = l.rx.get();
                        int d = (int) (rx - l.lastRx);
                        // Receiving links, resting ones and dead ones all keep the ticker at the
                        // short interval, so probes and rate samples keep coming.
                        if (d != 0 || l.downUntil > now || l.dead) busy = true;
                        l.lastRx = rx;
                        l.recentRx += d - l.ring[slot]; // running ring sum
                        l.ring[slot] = d;
                        // Bytes over milliseconds gives Mbps: 500000 bytes over a 1000 ms ring is
                        // 500000 * 8 / 1000 / 1000 = 4 Mbps.
                        double dn = ringMs <= 0 ? 0 : l.recentRx * 8.0 / ringMs / 1000;
                        l.rateDown = dn;
                        // Capacity only grows and is only raised once the ring covers at least 900
                        // ms, so a short burst cannot inflate it.
                        if (ringMs >= 900 && dn > l.capacity) l.capacity = dn;
                        // burst keeps the rate of the last slot that received data, so the stuck
                        // test knows the link was really busy before it went quiet.
                        if (d != 0 || l.lastRxAt == 0) { l.lastRxAt = now; l.burst = dn; }
                        long inBurst = now - l.lastRxAt;
                        // Flows on it, it was receiving, and it went quiet
                        // for 4 to 6.8 s: probe it, at most every 20 s.
                        boolean stuck = l.active.get() > 0 && l.burst >= 0.3
                                && inBurst >= 4_000 && inBurst < 6_800
                                && now - l.lastStuckProbe > 20_000;
                        // Resting, dead, or failed-probe links are re-probed until they answer,
                        // and so is a stuck one; every probe is at least 3 s after the last.
                        if ((l.dead || l.downUntil > now || l.probeFails > 0 || stuck)
                                && now - l.lastProbeAt >= PROBE_EVERY_MS) {
                            if (stuck) l.lastStuckProbe = now;
                            probe(l);
                        }
                    }
                    // Four slots of about 250 ms each make the 1 s window used by busy counts and
                    // rates.
                    slot = (slot + 1) & 3;
                    idleTicks = busy ? 0 : idleTicks + 1;
                    last = now;
                }
                if (slow) {
                    lastSlow = now;
                    pinHousekeeping(now);
                }
                // Deferred socket closes of finished flows.
                for (Object[] c; (c = closing.peek()) != null && (Long) c[1] <= now;) {
                    closing.poll();
                    try { ((Socket) c[0]).close(); } catch (IOException ignore) {}
                }
            } catch (RuntimeException e) {
                // One bad flow must not stop all upkeep - log and keep ticking.
                env.log("timer error: " + e);
            }
        }
    }

    /** Dotted text of an IPv4 address. */
    static String ipText(byte[] ip) {
        // Expects at least 4 bytes, as in every dstIp copy.
        return (ip[0] & 0xff) + "." + (ip[1] & 0xff) + "." + (ip[2] & 0xff) + "." + (ip[3] & 0xff);
    }

    /** A flow stopped moving bytes: record which side holds it up in the
     *  stall ring. */
    void stallCheck(Tcp t, long now) {
        // Values are copied under the flow's lock and formatted outside it, so the tun thread is
        // not held up by string building.
        String kind;
        long up, down, held, unack, quiet, wr, age;
        int wnd, retries;
        Link l;
        boolean tunnel;
        synchronized (t) {
            if (t.dead || !t.established) return;
            held = t.queued;
            // UP-STUCK: app bytes sit in the queue because socket writes are not finishing.
            // DOWN-STUCK: the app has not acknowledged, or sendData waits for the app's window.
            // WAIT-SERVER: nothing is pending either way and the remote side has gone quiet.
            if (held > 0) kind = "UP-STUCK";
            else if (!t.unacked.isEmpty() || t.dlWaitAt != 0) kind = "DOWN-STUCK";
            else if (!t.appFin && !t.remoteFin && t.movedTx >= 200_000
                    && now - t.stSnapAt >= STALL_WAIT_MS) kind = "WAIT-SERVER";
            else return;
            unack = t.unacked.size();
            wnd = t.appWnd;
            retries = t.retries;
            up = t.movedTx;
            down = t.movedRx;
            quiet = now - t.stSnapAt;
            wr = t.wrAt == 0 ? 0 : now - t.wrAt;
            age = now - t.created;
            l = t.link;
            tunnel = t.sock instanceof Relay.RelaySocket;
        }
        t.stNoted = true; // one ring line per freeze; reset when bytes resume
        stallCount.incrementAndGet();
        String line = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(now))
                + " " + kind + " " + ipText(t.dstIp) + ":" + t.dstPort
                + " via " + (l == null ? "?" : l.name) + (tunnel ? "/relay" : "")
                + (l != null && (l.dead || l.downUntil > now) ? " (link resting)" : "")
                + " up " + (up / 1024) + "KB down " + (down / 1024) + "KB held " + (held / 1024)
                + "KB unacked " + unack + " appwin " + wnd + " retries " + retries
                + " quiet " + (quiet / 1000) + "s"
                + (wr > 2000 ? " write-blocked " + (wr / 1000) + "s" : "")
                + " age " + (age / 1000) + "s";
        synchronized (stallLines) {
            stallLines.addLast(line);
            while (stallLines.size() > STALL_KEEP) stallLines.removeFirst();
        }
    }

    /**
     * Guarded by its own monitor; holds at most STALL_KEEP lines, oldest first.
     */
    final ArrayDeque<String> stallLines = new ArrayDeque<String>();
    public final AtomicLong stallCount = new AtomicLong();

    public String stallReport() {
        // Returns only the newest 8 lines, each ending in a newline, or an empty string when none
        // was recorded.
        synchronized (stallLines) {
            StringBuilder sb = new StringBuilder();
            int skip = Math.max(0, stallLines.size() - 8);
            for (String s : stallLines) {
                if (skip > 0) { skip--; continue; }
                sb.append(s).append('\n');
            }
            return sb.toString();
        }
    }


    /**
     * The writer compares by identity, so only this array ends a stream; app data queued by
     * fromApp is never empty.
     */
    static final byte[] EOF = new byte[0];
    /**
     * Pinned traffic idle for this long lets pinPick choose a fresh link.
     */
    static final long PIN_IDLE_MS = 60_000L;
    static final int PIN_MAX_LEARNED = 4096;
    static final double PIN_LAT_SAME = 1.20;
    static final double PIN_MIN_MBPS = 1.0;
    static final int PIN_MIN_SAMPLES = 3;
    static final int PIN_TTL_MAX_S = 7200;
    static final int CONNECT_MS = 10_000;
    static final int PROBE_TIMEOUT_MS = 1500;
    /**
     * Delay before the ticker starts a dial on the next link while earlier attempts are still
     * pending.
     */
    static final int STAGGER_MS = 2000;

    /** Bytes moved within the last second (a 4-slot ring) that make a
     *  flow count as busy for its link. */
    static final int BUSY_BYTES = 50_000;
    /** A flow younger than this counts as busy for its link. */
    static final int YOUNG_MS = 1500;
    public final AtomicLong retransmits = new AtomicLong(), timeouts = new AtomicLong();
    public final AtomicLong resets = new AtomicLong(), flowsTotal = new AtomicLong();
    /**
     * Copy-on-write so the ticker, order() and probes can iterate while links are added or
     * removed.
     */
    public final CopyOnWriteArrayList<Link> links = new CopyOnWriteArrayList<Link>();
    public volatile boolean blockAll;
    public final AtomicLong blockedFlows = new AtomicLong();
    /**
     * Maps a UDP flow key to the time its block decision expires.
     */
    private final ConcurrentHashMap<Long, Long> udpBlocked = new ConcurrentHashMap<Long, Long>();

    /** Probe targets for re-testing links that stopped answering. */
    static final int PROBE_EVERY_MS = 3000;
    /**
     * Replaced as a whole array; each entry is "host:port" as probe() parses it.
     */
    public volatile String[] probeHosts = {"8.8.8.8:53", "1.1.1.1:443"};

    /** Sockets of finished flows, closed by the ticker a few seconds
     *  later: {socket, close time}. */
    final ConcurrentLinkedQueue<Object[]> closing = new ConcurrentLinkedQueue<Object[]>();
    /**
     * Keyed by key(): source port, destination address and destination port; flows remove
     * themselves with the two-argument remove so a newer flow on the same key stays.
     */
    final ConcurrentHashMap<Long, Tcp> tcps = new ConcurrentHashMap<Long, Tcp>();
    final ConcurrentHashMap<Long, Udp> udps = new ConcurrentHashMap<Long, Udp>();
    /**
     * Serialises tun writes from every flow thread so packets are never interleaved.
     */
    final Object tunLock = new Object();
    /**
     * LIFO pool of mtu-sized buffers, at most 256, shared by all flows under its own monitor.
     */
    final ArrayDeque<byte[]> pool = new ArrayDeque<byte[]>();

    byte[] getBuf() {
        synchronized (pool) { byte[] b = pool.pollFirst(); if (b != null) return b; }
        return new byte[mtu];
    }
    void putBuf(byte[] b) {
        // Headers built for SYN-ACK, FIN and split segments have other sizes and are simply
        // dropped.
        if (b.length != mtu) return; // buffers of other sizes stay out of the pool
        synchronized (pool) { if (pool.size() < 256) pool.addFirst(b); }
    }

    void onPacket(byte[] p, int len) {
        // Only IPv4 is handled; anything else from the tun is dropped.
        if ((p[0] >> 4) != 4) return;
        int ihl = (p[0] & 0xf) * 4, total = readU16(p, 2);
        if (total > len || ihl < 20 || total < ihl) return;
        // The mask covers the more-fragments flag and the fragment offset but not don't-fragment,
        // so only real fragments are dropped.
        if ((readU16(p, 6) & 0x3fff) != 0) return; // fragment: unsupported
        byte[] dst = tunAddr;
        // When tunAddr is set, packets from any other source are ignored; the flow key carries no
        // source address and relies on this.
        if (dst != null && (p[12] != dst[0] || p[13] != dst[1] || p[14] != dst[2] || p[15] != dst[3]))
            return;
        int proto = p[9] & 0xff;
        if (proto == 6 && total >= ihl + 20) onTcp(p, ihl, total);
        else if (proto == 17 && total >= ihl + 8) onUdp(p, ihl, total);
    }

    static long key(byte[] p, int t) {
        return ((long) readU16(p, t) << 48) | ((readI32(p, 16) & 0xffffffffL) << 16) | readU16(p, t + 2);
    }

    void onTcp(byte[] p, int t, int total) {
        // The data offset is in 32-bit words; below 20 bytes or past the packet end, the segment
        // is dropped.
        int dataOff = ((p[t + 12] >> 4) & 0xf) * 4;
        if (dataOff < 20 || t + dataOff > total) return;
        int pl = total - (t + dataOff), flags = p[t + 13] & 0xff;
        int seq = readI32(p, t + 4), ack = readI32(p, t + 8), wnd = readU16(p, t + 14);
        boolean syn = (flags & 0x16) == SYN; // SYN without ACK or RST
        Long k = key(p, t);
        Tcp tcp = tcps.get(k);
        // A SYN with a new initial sequence on a known key means the app reused the port, so the
        // old flow is closed quietly; a repeat of the same SYN goes on to fromApp, which resends
        // the SYN-ACK.
        if (tcp != null && syn && seq != tcp.appIsn) { tcp.kill(false); tcp = null; }
        if (tcp == null) {
            if (syn && tcps.size() >= MAX_TCP) {
                // The RST acknowledges seq + 1, so the app's stack accepts it as an answer to its
                // SYN.
                sendRaw(copy(p, 16, 4), readU16(p, t + 2), copy(p, 12, 4), readU16(p, t), 0, seq + 1, RST + ACK, 0);
                return;
            }
            if (syn && blockPolicy != null && isBlocked(false, readU16(p, t),
                    copy(p, 16, 4), readU16(p, t + 2))) {
                blockedFlows.incrementAndGet();
                sendRaw(copy(p, 16, 4), readU16(p, t + 2), copy(p, 12, 4), readU16(p, t), 0, seq + 1, RST + ACK, 0);
                return;
            }
            if (syn) {
                int mss = 536, ws = -1;
                // Kind 0 ends the option list and kind 1 is one padding byte; other options carry
                // a length, and a bad length stops parsing. Without an MSS option 536 is used;
                // without window scale ws stays -1, which turns scaling off.
                for (int o = t + 20; o + 1 < t + dataOff; ) {
                    int kind = p[o] & 0xff;
                    if (kind == 0) break;
                    if (kind == 1) { o++; continue; }
                    int len = p[o + 1] & 0xff;
                    if (len < 2 || o + len > t + dataOff) break;
                    if (kind == 2 && len == 4) mss = readU16(p, o + 2);
                    else if (kind == 3 && len == 3) ws = p[o + 2] & 0xff;
                    o += len;
                }
                tcp = new Tcp(k, copy(p, 12, 4), readU16(p, t), copy(p, 16, 4), readU16(p, t + 2), seq, mss, ws, wnd);
                tcps.put(k, tcp);
                flowsTotal.incrementAndGet();
                tcp.begin();
                return;
            }
            // A segment for an unknown flow gets a RST, unless it is a RST itself: with ACK set
            // the RST's sequence is that ack, otherwise it acknowledges the segment's length plus
            // one for SYN or FIN.
            if ((flags & RST) == 0) sendRaw(copy(p, 16, 4), readU16(p, t + 2), copy(p, 12, 4),
                    readU16(p, t), (flags & ACK) != 0 ? ack : 0, seq + pl + ((flags & (SYN | FIN)) != 0 ? 1 : 0),
                    RST + ACK, 0);
            return;
        }
        tcp.fromApp(p, t + dataOff, pl, flags, seq, ack, wnd);
    }

    void onUdp(byte[] p, int t, int total) {
        // The UDP length field includes the 8-byte header; a length beyond the IP packet drops the
        // datagram.
        int len = readU16(p, t + 4) - 8;
        if (len < 0 || t + 8 + len > total) return;
        Long k = key(p, t);
        Udp u = udps.get(k);
        if (u == null) {
            // With the table full, datagrams of new flows are dropped silently.
            if (udps.size() >= MAX_UDP) return;
            byte[] dip = copy(p, 16, 4);
            if (blockPolicy != null) {
                long now = System.currentTimeMillis();
                Long cached = udpBlocked.get(k);
                // A cached block drops the datagram without calling the policy again until 30 s
                // have passed.
                if (cached != null && cached > now) return; // still flagged: no policy call
                if (isBlocked(true, readU16(p, t), dip, readU16(p, t + 2))) {
                    blockedFlows.incrementAndGet();
                    // Expired entries are pruned once the cache passes 400, and new ones stop
                    // being added at 2000, so the cache stays bounded.
                    if (udpBlocked.size() > 400)
                        for (Iterator<Map.Entry<Long, Long>> it = udpBlocked.entrySet().iterator(); it.hasNext(); )
                            if (it.next().getValue() <= now) it.remove();
                    if (udpBlocked.size() < 2000)
                        udpBlocked.put(k, now + 30_000L);
                    return;
                }
            }
            boolean pinned = pinMatch(dip);
            List<Link> order = pinned ? pinOrder() : order();
            if (order.isEmpty()) return;
            try {
                // A UDP flow stays on the first link of the order for its whole life; unlike TCP
                // there is no fallback.
                u = new Udp(k, copy(p, 12, 4), readU16(p, t), dip, readU16(p, t + 2), order.get(0));
                u.pinned = pinned;
            } catch (IOException e) { return; } // socket creation failed: drop the flow
            catch (RuntimeException e) { return; }
            udps.put(k, u);
            final Udp flow = u;
            // One pool thread per flow receives replies; if none can be started the flow is closed
            // again.
            if (!spawn(new Runnable() { public void run() { flow.receive(); } })) {
                flow.close();
                return;
            }
        }
        u.send(p, t + 8, len);
    }

    void sendRaw(byte[] srcIp, int srcPort, byte[] dstIp, int dstPort, int seq, int ack, int flags, int win) {
        // A bare 40-byte IPv4 plus TCP header with no options, built in a fresh zeroed array so
        // the checksum fields start at zero.
        byte[] p = new byte[40];
        ipHeader(p, 40, 6, srcIp, dstIp);
        put16(p, 20, srcPort);
        put16(p, 22, dstPort);
        put32(p, 24, seq);
        put32(p, 28, ack);
        p[32] = 5 << 4;
        p[33] = (byte) flags;
        put16(p, 34, win);
        put16(p, 36, l4Checksum(p, 20, 20, 6));
        write(p, 40);
    }

    void sendUdp(byte[] buf, byte[] srcIp, int srcPort, byte[] dstIp, int dstPort, int len) {
        // buf must hold 28 bytes of header room before the payload; the header area is zeroed
        // because receive buffers are reused between datagrams.
        int total = 28 + len;
        if (total > 65535) return;
        Arrays.fill(buf, 0, 28, (byte) 0);
        ipHeader(buf, total, 17, srcIp, dstIp);
        put16(buf, 20, srcPort);
        put16(buf, 22, dstPort);
        put16(buf, 24, 8 + len);
        int cks = l4Checksum(buf, 20, 8 + len, 17);
        // A computed checksum of 0 is sent as 0xffff, since 0 in a UDP checksum field means none
        // was computed.
        put16(buf, 26, cks != 0 ? cks : 0xffff);
        write(buf, total);
    }

    void write(byte[] p, int len) {
        // A failed write drops that packet; it is logged only while the engine runs.
        try { synchronized (tunLock) { env.tunWrite(p, len); } }
        catch (IOException e) { if (running) env.log("tun write: " + e); }
    }

    static void ipHeader(byte[] p, int total, int proto, byte[] src, byte[] dst) {
        // Identification stays 0 and TTL is 64; the caller's buffer must have zero in the checksum
        // field before it is summed.
        p[0] = 0x45;
        put16(p, 2, total);
        p[6] = 0x40; // don't fragment
        p[8] = 64;
        p[9] = (byte) proto;
        System.arraycopy(src, 0, p, 12, 4);
        System.arraycopy(dst, 0, p, 16, 4);
        put16(p, 10, fold(sum(p, 0, 20, 0)));
    }

    static int l4Checksum(byte[] p, int off, int len, int proto) {
        // The pseudo-header is the source and destination addresses at bytes 12..19 plus protocol
        // and segment length; the checksum field inside the segment must be zero.
        long s = sum(p, 12, 8, 0) + proto + len;
        return fold(sum(p, off, len, s));
    }

    static long sum(byte[] b, int off, int len, long s) {
        // Adds big-endian 16-bit words into a long, four at a time; a trailing odd byte counts as
        // the high byte of a word padded with zero.
        int end = off + len;
        while (off + 7 < end) {
            s += ((b[off] & 255) << 8 | (b[off + 1] & 255))
               + ((b[off + 2] & 255) << 8 | (b[off + 3] & 255))
               + ((b[off + 4] & 255) << 8 | (b[off + 5] & 255))
               + ((b[off + 6] & 255) << 8 | (b[off + 7] & 255));
            off += 8;
        }
        while (off + 1 < end) { s += ((b[off] & 255) << 8) | (b[off + 1] & 255); off += 2; }
        if (off < end) s += (b[off] & 255) << 8;
        return s;
    }

    static int fold(long s) {
        while ((s >> 16) != 0) s = (s & 0xffff) + (s >> 16);
        return (int) (~s & 0xffff);
    }

    static int readU16(byte[] b, int o) { return ((b[o] & 255) << 8) | (b[o + 1] & 255); }
    /**
     * readI32 is signed; callers mask with 0xffffffffL where they need the unsigned value.
     */
    static int readI32(byte[] b, int o) { return (readU16(b, o) << 16) | readU16(b, o + 2); }
    static void put16(byte[] b, int o, int v) { b[o] = (byte) (v >> 8); b[o + 1] = (byte) v; }
    static void put32(byte[] b, int o, int v) { put16(b, o, v >>> 16); put16(b, o + 2, v & 0xffff); }
    static byte[] copy(byte[] b, int off, int len) {
        byte[] r = new byte[len];
        System.arraycopy(b, off, r, 0, len);
        return r;
    }

    static final class Seg {
        /**
         * buf holds hdr bytes of header room followed by len payload bytes; seq is the sequence
         * number of the first payload byte.
         */
        final byte[] buf; final int hdr, len, seq, flags;
        Seg(byte[] buf, int hdr, int len, int seq, int flags) {
            this.buf = buf;
            this.hdr = hdr;
            this.len = len;
            this.seq = seq;
            this.flags = flags;
        }
        /**
         * SYN and FIN each take one sequence number, so a bare FIN at 1000 ends at 1001.
         */
        int end() { return seq + len + ((flags & (SYN | FIN)) != 0 ? 1 : 0); }
    }

    /**
     * One TCP connection from the app, which this side answers as the server: sndNxt and sndUna
     * track data sent to the app, rcvNxt data taken from it. All sequence fields are ints compared
     * by wrapping subtraction, and all mutable state except the volatile fields is guarded by this
     * object's monitor.
     */
    final class Tcp {
        final long created = System.currentTimeMillis();
        final Long key;
        final byte[] appIp; final int appPort;
        final byte[] dstIp; final int dstPort;
        /**
         * myShift scales the windows sent to the app and appShift scales the windows it
         * advertises; both are 0 unless the app's SYN offered window scaling.
         */
        final int appIsn, mss, myShift, appShift, rcvBuf;
        final boolean windowScaled;
        /** Segments sent to the app and not yet acknowledged; the first may
         *  be the SYN-ACK, the last a FIN. Resends go through fill(). */
        final ArrayDeque<Seg> unacked = new ArrayDeque<Seg>();
        /**
         * App data in order, waiting for the writer thread; the EOF array ends it.
         */
        final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
        volatile Socket sock;
        volatile Link link, pref; // pref = pre-dial guess for the busy counters
        /**
         * Dial plan: tryOrder is fixed at begin(), nextTry is the next index to launch, and
         * attempts counts dials still running.
         */
        int nextTry, attempts; long lastAttemptAt; List<Link> tryOrder;
        volatile boolean pinned;
        long lastActive = created; // base of the idle timeouts
        /**
         * dupAcks counts repeated acks; recover is the sndNxt at which fast recovery ends; retries
         * counts retransmit timeouts since the last advance.
         */
        int rcvNxt, appWnd, sndNxt, sndUna, dupAcks, recover, retries;
        /**
         * Deadline for retransmitting the oldest unacked segment, in wall-clock ms.
         */
        long rtoAt;
        boolean recovering, established, dead;
        /** Payload bytes moved each way; read from the ticker thread
         *  without locking - advisory numbers only. */
        volatile long movedTx, movedRx;
        /**
         * Ticker-only sampling state: total bytes at the previous tick.
         */
        long lastMoved;
        /**
         * stSnapAt is when the byte count last changed; stCheckAt limits stallCheck to once a
         * second.
         */
        long stSnapAt = created, stCheckAt;
        /** The current freeze was already recorded in the stall ring - one
         *  entry per freeze, re-armed when bytes resume. */
        boolean stNoted;
        long stSnap; // movedTx+movedRx at the last tick sample
        /** Relay decision, made once per flow. */
        volatile Relay viaRelay; boolean viaDecided;
        /** Start of the socket write in progress, 0 when none. */
        volatile long wrAt;
        /** FIN taken from the app / end of stream from the remote side. */
        boolean appFin, remoteFin;
        /** FIN seen but not yet reached in order: rcvNxt can sit before
         *  bytes that are merely reordered. */
        boolean finSeen; int finSeq;
        /** Window last advertised to the app, before scaling. */
        int lastAdv;
        int recent; // sum of ring
        int queued; // bytes from the app not yet written to the socket
        /** Out-of-order segments from the app {abs seq, bytes}, sorted by
         *  seq; capped at 1024 entries and by the rcvBuf budget. */
        ArrayList<Object[]> ooo;
        /** Since when sendData waits for room in the app's window, 0 when not. */
        volatile long dlWaitAt;
        /**
         * Bytes moved in each of the last 4 ticks; recent is their sum.
         */
        final int[] ring = new int[4];

        Tcp(Long key, byte[] appIp, int appPort, byte[] dstIp, int dstPort, int seq, int mss, int wscale, int wnd) {
            this.key = key;
            this.appIp = appIp;
            this.appPort = appPort;
            this.dstIp = dstIp;
            this.dstPort = dstPort;
            appIsn = seq;
            // Clamped to 536..mtu-40: with an mtu of 1500, an offer of 9000 gives 1460 and one of
            // 200 gives 536.
            this.mss = Math.max(536, Math.min(mss, Engine.this.mtu - 40));
            windowScaled = wscale >= 0;
            // Window scale is capped at 14, the largest shift TCP allows.
            appShift = windowScaled ? Math.min(wscale, 14) : 0;
            myShift = windowScaled ? MY_SHIFT : 0;
            rcvBuf = windowScaled ? RCV_BUF : 65535;
            // The app's SYN takes one sequence number, so the first data byte expected is its ISN
            // plus one.
            rcvNxt = seq + 1;
            // The initial sequence number sent to the app comes from the clock scrambled by a
            // multiplication, cut to 32 bits.
            sndNxt = sndUna = (int) (System.nanoTime() * 2654435761L);
            appWnd = wnd;
        }

        void begin() {
            // Runs on the tun thread under the flow's lock so a quick repeat of the SYN waits
            // until the dial plan exists.
            synchronized (this) {
                pinned = pinMatch(dstIp);
                tryOrder = pinned ? pinOrder() : order();
                if (!tryOrder.isEmpty()) {
                    pref = tryOrder.get(0);
                    // Counting the first-choice link as busy right away makes the next SYN's
                    // order() see it before the ticker next counts.
                    pref.busy.incrementAndGet();
                }
                if (launch()) {
                    wake();
                    return;
                }
            }
            // No dial could start, because no link was usable or the pool was full: the app gets a
            // RST.
            kill(true);
        }

        /** Starts a dial attempt on the next link of the plan. */
        boolean launch() {
            // Caller holds the lock. Returns false when the flow is dead or connected, the plan is
            // used up, or no thread could be started; nextTry advances only when a thread did
            // start.
            if (dead || sock != null) return false;
            if (tryOrder == null || nextTry >= tryOrder.size()) return false;
            final Link l = tryOrder.get(nextTry);
            if (!spawn(new Runnable() { public void run() { attempt(l); } })) return false;
            nextTry++;
            attempts++;
            lastAttemptAt = System.currentTimeMillis();
            return true;
        }

        /** Decides relay vs. direct once per flow. */
        synchronized Relay relayChoice() {
            // The decision is kept for the flow's life, so every attempt uses the same kind of
            // path.
            if (!viaDecided) { viaRelay = relayFor(false, appPort, dstIp, dstPort); viaDecided = true; }
            // The current relay is returned rather than the one seen when deciding, so a replaced
            // relay is used; a relay that has gone makes attempt refuse the dial.
            return viaRelay == null ? null : relay;
        }

        /** One dial attempt on a link of the plan. The first attempt to
         *  succeed carries the flow; when all have failed, the flow dies. */
        void attempt(Link l) {
            // Runs on its own pool thread; several may run at once for one flow, staggered by
            // tick().
            Socket s = null;
            boolean ok = false;
            try {
                Relay via = relayChoice();
                if (blockAll || l.capped || (via == null && viaRelay != null)) {
                    // paused, data limit reached, or a relay flow whose
                    // relay is gone: the direct path must not absorb it.
                } else if (via != null) {
                    long t0 = System.nanoTime();
                    s = via.openTcp(l, dstIp, dstPort);
                    // Connect time, in ms, covers the relay's setup on this link.
                    linkOk(l, (System.nanoTime() - t0) / 1000000);
                    l.lastGood = via.address(); // probes re-test a known-good address
                    ok = true;
                } else {
                    s = env.tcp(l);
                    s.setTcpNoDelay(true); // one small write per tunnel segment
                    long t0 = System.nanoTime();
                    InetSocketAddress dest = new InetSocketAddress(
                            InetAddress.getByAddress(dstIp), dstPort);
                    s.connect(dest, CONNECT_MS);
                    linkOk(l, (System.nanoTime() - t0) / 1000000);
                    l.lastGood = dest; // probes re-test a known-good address
                    ok = true;
                }
            } catch (ConnectException ce) {
                // a refusal is an answer: the link itself works
                if (!String.valueOf(ce.getMessage()).toLowerCase(Locale.US).contains("refused"))
                    linkFailed(l);
            } catch (IOException ie) {
                // timeout / no-route = dead path
                linkFailed(l);
            } catch (RuntimeException re) {
                linkFailed(l);
            }
            boolean giveUp = false;
            synchronized (this) {
                // Every attempt decrements on its way out, so attempts reaches 0 only when no dial
                // is still running.
                attempts--;
                // Only the first success while the flow is alive takes it; a later success lands
                // in the else branch and is closed.
                if (ok && !dead && sock == null) {
                    sock = s;
                    link = l;
                    long now = System.currentTimeMillis();
                    // Links tried before the winner that have not answered
                    // lately sit out new connections for a while.
                    for (int i = 0; i < nextTry; i++) {
                        Link te = tryOrder.get(i);
                        if (te == l) break;
                        // A link tried earlier whose last success is older than PROBE_EVERY_MS is
                        // rested for SUSPECT_MS, which also makes the ticker probe it.
                        if (now - te.lastOk > PROBE_EVERY_MS)
                            rest(te, SUSPECT_MS, " is slow to answer - new connections use the other network");
                    }
                } else {
                    if (s != null) try { s.close(); } catch (IOException ignore) {}
                    // A winner that lost the race, or a flow already dead or connected, needs
                    // nothing more.
                    if (ok || dead || sock != null) return;
                    if (launch()) return;
                    // Other dials still running may yet succeed, so the last one to fail decides
                    // that the flow gives up.
                    if (attempts > 0) return;
                    giveUp = true;
                }
            }
            if (giveUp) {
                kill(true);
                return;
            }
            // The winning attempt's thread stays to read the socket for the rest of the flow's
            // life.
            remote(s, l);
        }

        void remote(Socket s, Link l) {
            // active counts flows reading on this link and feeds the ticker's stuck test; it is
            // always decremented in the finally block.
            l.active.incrementAndGet();
            l.conns.incrementAndGet();
            try {
                synchronized (this) {
                    if (dead) return;
                    // The SYN-ACK has 40 header bytes, a 4-byte MSS option of mtu - 40, and, when
                    // scaling, a NOP plus a 3-byte window-scale option; fill derives the data
                    // offset of 6 or 7 words from the length.
                    byte[] o = new byte[windowScaled ? 48 : 44];
                    o[40] = 2;
                    o[41] = 4;
                    put16(o, 42, mtu - 40);
                    if (windowScaled) { o[44] = 1; o[45] = 3; o[46] = 3; o[47] = (byte) myShift; }
                    emit(new Seg(o, o.length, 0, sndNxt, SYN + ACK));
                    // fromApp ignores everything before this, since the app cannot have
                    // acknowledged a SYN-ACK not yet sent.
                    established = true;
                }
                // The writer must start only once the SYN-ACK is out; without it app data could
                // never reach the socket, so the flow is reset.
                if (!spawn(new Runnable() { public void run() { writer(s, l); } })) {
                    kill(true);
                    return;
                }
                InputStream in = s.getInputStream();
                for (;;) {
                    byte[] buf = getBuf();
                    int n;
                    // Reads at most mss bytes at offset 40, so the chunk can become one segment
                    // with its header built in place.
                    try { n = in.read(buf, 40, mss); }
                    catch (IOException e) { putBuf(buf); throw e; }
                    if (n <= 0) {
                        putBuf(buf);
                        // End of the remote stream turns into a FIN to the app after all data sent
                        // so far; the flow ends once both sides are done.
                        if (n < 0) synchronized (this) {
                            if (dead) return;
                            emit(new Seg(new byte[40], 40, 0, sndNxt, FIN + ACK));
                            remoteFin = true;
                            lastActive = System.currentTimeMillis();
                            maybeDone();
                            return;
                        }
                        continue;
                    }
                    l.rx.addAndGet(n); // bytes received on this link
                    movedRx += n;
                    // False means the flow was killed while this thread waited, so reading stops.
                    if (!sendData(buf, n)) return;
                }
            } catch (IOException e) {
                // Any read error or interrupt resets the app's connection.
                kill(true);
            } catch (InterruptedException e) {
                kill(true);
            } catch (RuntimeException e) {
                env.log("connection error: " + e);
                kill(true);
            } finally {
                l.active.decrementAndGet();
            }
        }

        /** Sends one read chunk to the app as segments, waiting while the
         *  app's window is full. Returns false once the flow is dead. */
        boolean sendData(byte[] buf, int n) throws InterruptedException {
            // Room is min(appWnd, 1 MB) minus bytes in flight. It waits while the rest does not
            // fit, unless nothing is in flight and some room is left: with appWnd 1000 and a
            // 1400-byte chunk, 1000 bytes go now and the rest after an ack. wait() releases the
            // lock until fromApp or kill calls notifyAll, or a second passes.
            boolean big = false, alive;
            synchronized (this) {
                long waitStart = 0;
                for (int soff = 0; soff < n && !dead; ) {
                    int cap = appWnd, inflight = sndNxt - sndUna;
                    if (Math.min(cap, MAX_INFLIGHT) - inflight < n - soff
                            && (Math.min(cap, MAX_INFLIGHT) - inflight <= 0 || inflight != 0)) {
                        // Window full: wait; with nothing in flight, send a
                        // window probe once a second.
                        long now = System.currentTimeMillis();
                        if (waitStart == 0) { dlWaitAt = now; waitStart = now; }
                        else if (inflight == 0 && now - waitStart >= 1000) { ctl(ACK, sndNxt - 1); waitStart = now; }
                        wait(1000);
                        continue;
                    }
                    int seg = Math.min(n - soff, Math.min(cap, MAX_INFLIGHT) - inflight);
                    byte[] b;
                    // The read buffer itself becomes the segment and is pooled again only when the
                    // app acknowledges it, so it must not go back to the pool here.
                    if (soff == 0 && seg == n) { b = buf; big = true; } // zero-copy
                    else { b = new byte[40 + seg]; System.arraycopy(buf, 40 + soff, b, 40, seg); }
                    emit(new Seg(b, 40, seg, sndNxt, ACK | PSH));
                    soff += seg;
                    waitStart = 0;
                }
                alive = !dead;
                dlWaitAt = 0;
            }
            if (!big) putBuf(buf);
            return alive;
        }

        /** Queues the segment, advances sndNxt, fills the headers, sends.
         *  Caller holds the lock. */
        void emit(Seg s) {
            // The retransmit timer starts only when this is the oldest unacked segment; later
            // segments do not push it back.
            if (unacked.isEmpty()) { rtoAt = System.currentTimeMillis() + RTO_MS; retries = 0; }
            unacked.addLast(s);
            sndNxt = s.end();
            fill(s);
            write(s.buf, s.hdr + s.len);
            wake();
        }

        /** Retransmit without advancing sndNxt. Caller holds the lock. */
        void resend(Seg s) {
            // The header is rebuilt so the resent copy carries the current ack and window.
            fill(s);
            write(s.buf, s.hdr + s.len);
            retransmits.incrementAndGet();
        }

        /** Our receive window, scaled by myShift. */
        int advWnd() {
            // Advertises the part of the 1 MB budget not yet written to the socket: 200000 queued
            // leaves 848576, sent as 848576 >> 5 = 26518.
            int avail = rcvBuf - queued;
            if (avail < 0) avail = 0;
            lastAdv = avail; // pairs with the writer's space/4 rule
            return Math.min(0xffff, avail >> myShift);
        }

        void fill(Seg s) {
            // The whole header is rebuilt on every send, from the remote end to the app, so acks
            // and windows are current even in retransmits.
            byte[] p = s.buf;
            int tl = s.hdr + s.len;
            p[0] = 0x45;
            p[1] = 0;
            put16(p, 2, tl);
            p[4] = 0; p[5] = 0;
            p[6] = 0x40; // don't fragment
            p[7] = 0;
            p[8] = 64;
            p[9] = 6;
            p[10] = 0; p[11] = 0;
            System.arraycopy(dstIp, 0, p, 12, 4);
            System.arraycopy(appIp, 0, p, 16, 4);
            put16(p, 10, fold(sum(p, 0, 20, 0)));
            put16(p, 20, dstPort);
            put16(p, 22, appPort);
            put32(p, 24, s.seq);
            put32(p, 28, rcvNxt);
            p[32] = (byte) ((s.hdr - 20) / 4 << 4);
            p[33] = (byte) s.flags;
            // Segments with SYN carry an unscaled window because scaling does not apply to them;
            // others use advWnd, which also updates lastAdv.
            put16(p, 34, (s.flags & SYN) != 0 ? Math.min(0xffff, rcvBuf) : advWnd());
            p[36] = 0; p[37] = 0; p[38] = 0; p[39] = 0;
            put16(p, 36, l4Checksum(p, 20, tl - 20, 6));
        }

        void ctl(int flags, int seq) {
            // Sends a bare segment with no data that is not queued, so it is never retransmitted.
            sendRaw(dstIp, dstPort, appIp, appPort, seq, rcvNxt, flags, advWnd());
        }

        void writer(Socket s, Link l) {
            // Owns the socket's output for the flow's life and takes chunks in order. wrAt is
            // nonzero only while a write blocks, which stallCheck reports.
            try {
                OutputStream out = s.getOutputStream();
                for (;;) {
                    byte[] b = queue.take();
                    if (b == EOF) break;
                    wrAt = System.currentTimeMillis(); // watchdog: this write is blocked
                    out.write(b);
                    wrAt = 0;
                    l.tx.addAndGet(b.length);
                    movedTx += b.length;
                    synchronized (this) {
                        int q = queued -= b.length;
                        // A window update is sent only when the last advertised window was under a
                        // quarter of the buffer and half is now free; with 1 MB that means under
                        // 262144 before and at least 524288 free now, which avoids an ack for
                        // every write.
                        if (!dead && lastAdv < rcvBuf / 4 && rcvBuf - q >= rcvBuf / 2) ctl(ACK, sndNxt);
                    }
                }
                // After EOF only output is shut, so the remote side sees the app's FIN while the
                // reader keeps delivering its replies.
                try { s.shutdownOutput(); } catch (IOException ignore) {}
            } catch (IOException e) {
                kill(true);
            } catch (InterruptedException e) {
                kill(false);
            }
        }

        /** A segment from the app: RST, repeated SYN, ACK with window
         *  update and fast retransmit, data in or out of order, FIN. */
        synchronized void fromApp(byte[] p, int dataOff, int pl, int flags, int seq, int ack, int wnd) {
            // Runs on the tun thread for every segment of a known flow.
            if (dead) return;
            boolean ackNow = false;
            if ((flags & RST) != 0) { kill(false); return; }
            if ((flags & SYN) != 0) {
                Seg s;
                // A repeated SYN is answered only while the SYN-ACK is still unacked; later ones
                // are ignored.
                if (!established || (s = unacked.peekFirst()) == null || (s.flags & SYN) == 0) return;
                resend(s);
                return;
            }
            if (!established) return;
            long now = System.currentTimeMillis();
            if ((flags & ACK) != 0) {
                int una = ack - sndUna;
                // Only acks from sndUna to sndNxt count, by wrapping comparison; older or
                // impossible acks change neither state nor window.
                if (una >= 0 && sndNxt - ack >= 0) {
                    int nw = wnd << appShift;
                    if (una > 0) {
                        sndUna = ack;
                        for (Seg s; (s = unacked.peekFirst()) != null;) {
                            // Segments are freed only when wholly covered; a partly acked one
                            // stays and is resent whole.
                            if (s.end() - ack > 0) break;
                            unacked.pollFirst();
                            putBuf(s.buf);
                        }
                        dupAcks = 0;
                        retries = 0;
                        rtoAt = now + RTO_MS;
                        lastActive = now;
                        if (recovering) {
                            // During recovery, an ack below recover shows another loss, so the
                            // next unacked segment is resent at once.
                            if (ack - recover >= 0) recovering = false;
                            else {
                                Seg s = unacked.peekFirst();
                                if (s != null) resend(s);
                            }
                        }
                    } else if (pl == 0 && (flags & FIN) == 0 && nw <= appWnd
                            && !unacked.isEmpty() && ++dupAcks == 3 && !recovering) {
                        recovering = true;
                        recover = sndNxt;
                        resend(unacked.peekFirst());
                        rtoAt = now + RTO_MS;
                    }
                    appWnd = nw;
                    notifyAll(); // senders blocked on a closed window
                }
            }
            // The FIN's sequence number is remembered even when earlier data is still missing.
            if ((flags & FIN) != 0 && !finSeen) { finSeen = true; finSeq = seq + pl; }
            if (pl > 0) {
                // A negative skip means the segment overlaps data already taken: with rcvNxt 1000,
                // seq 900 and 300 bytes, skip is -100, so 200 bytes from dataOff + 100 are queued
                // and rcvNxt becomes 1200.
                int skip = seq - rcvNxt;
                if (!appFin && skip <= 0 && skip + pl > 0) {
                    // Data that would overrun the budget is dropped; the ack below still carries
                    // the old rcvNxt, so the app sends it again later.
                    if (queued + skip + pl <= rcvBuf) {
                        queue.add(copy(p, dataOff - skip, skip + pl));
                        queued += skip + pl;
                        rcvNxt += skip + pl;
                        lastActive = now;
                        drainOoo(); // holes filled: replay what waited
                    }
                } else if (!appFin && skip > 0 && skip + pl <= rcvBuf - queued) {
                    keepOoo(seq, copy(p, dataOff, pl)); // stream holed: wait for the hole
                }
                ackNow = true;
            } else if (seq - rcvNxt == -1 && (flags & FIN) == 0) ackNow = true;
            if ((flags & FIN) != 0) ackNow = true;
            // The FIN counts only when every byte before it has arrived, so reordered data is
            // delivered first and EOF always comes last in the queue.
            if (finSeen && !appFin && rcvNxt == finSeq) {
                appFin = true;
                rcvNxt++;
                queue.add(EOF);
                lastActive = now;
            }
            if (ackNow) ctl(ACK, sndNxt);
            maybeDone();
        }

        /** Keeps an out-of-order segment for later, kept sorted by absolute seq. */
        void keepOoo(int absSeq, byte[] payload) {
            // Ordered by wrapping comparison; a second segment with the same start is dropped even
            // if it is longer.
            if (ooo == null) ooo = new ArrayList<Object[]>();
            if (ooo.size() >= 1024) return;
            int i = 0;
            while (i < ooo.size()) {
                int s = (Integer) ooo.get(i)[0];
                if (s == absSeq) return;                  // duplicate
                if (s - absSeq > 0) break;                // absSeq precedes: insert before
                i++;
            }
            ooo.add(i, new Object[] { absSeq, payload });
        }

        /** Delivers out-of-order segments that became contiguous; stops
         *  when the receive budget is full. */
        void drainOoo() {
            // Stops at the first gap; a segment wholly before rcvNxt is discarded and one partly
            // before is trimmed to its new bytes.
            while (ooo != null && !ooo.isEmpty()) {
                Object[] e = ooo.get(0);
                int s = (Integer) e[0];
                int skip = rcvNxt - s;
                if (skip < 0) break;                      // still a hole before it
                ooo.remove(0);
                byte[] b = (byte[]) e[1];
                if (skip >= b.length) continue;
                if (skip > 0) b = copy(b, skip, b.length - skip);
                if (queued + b.length > rcvBuf) break;
                queue.add(b);
                queued += b.length;
                rcvNxt += b.length;
            }
        }

        void maybeDone() {
            // The flow ends quietly only when both sides sent FIN and the app acknowledged
            // everything, including this side's FIN.
            if (dead || !appFin || !remoteFin || sndUna != sndNxt) return;
            dead = true;
            tcps.remove(key, this);
            notifyAll();
            Socket c = sock;
            // The socket is closed by the ticker 3 s later instead of here.
            if (c != null) closing.add(new Object[] { c, System.currentTimeMillis() + 3000L });
        }

        /** Dial, retransmit and idle checks from the ticker; true while
         *  the flow wants the fast interval. */
        boolean tick(long now, boolean slow) {
            // Runs on the ticker thread under the flow's lock; the kill itself happens after the
            // lock is released.
            boolean kill = false, alive = false;
            synchronized (this) {
                if (dead) return false;
                if (sock == null) {
                    if (now - created > CONNECT_GIVEUP_MS) {
                        kill = true;
                        alive = true;
                    } else {
                        // Each STAGGER_MS without a connection starts a dial on the next link in
                        // the plan, even while earlier dials are still pending.
                        if (now - lastAttemptAt >= STAGGER_MS) launch();
                        alive = true;
                    }
                } else if (!unacked.isEmpty()) {
                    if (now >= rtoAt) {
                        if (++retries > MAX_RETRIES) {
                            kill = true;
                            alive = true;
                        } else {
                            timeouts.incrementAndGet();
                            recovering = true;
                            recover = sndNxt;
                            resend(unacked.peekFirst());
                            // Backoff doubles with each timeout up to RTO_MAX_MS; an advancing ack
                            // in fromApp resets retries and the deadline.
                            rtoAt = now + Math.min(RTO_MS << Math.min(retries, 5), RTO_MAX_MS);
                            alive = true;
                        }
                    } else alive = true;
                }
                if (slow && !kill && sock != null) {
                    long idle = now - lastActive;
                    // && binds tighter than ||, so any of the three idle limits is enough.
                    if (appFin && idle > FIN_WAIT_MS || remoteFin && idle > HALF_OPEN_MS || idle > IDLE_MS) kill = true;
                }
            }
            if (kill) kill(true);
            return alive;
        }

        void kill(boolean rst) {
            // Safe to call more than once or from any thread; only the first call acts.
            Socket c;
            synchronized (this) {
                if (dead) return;
                dead = true;
                if (rst) {
                    // The RST uses the current sequence numbers so the app's stack accepts it.
                    sendRaw(dstIp, dstPort, appIp, appPort, sndNxt, rcvNxt, RST + ACK, 0);
                    resets.incrementAndGet();
                }
                for (Seg s; (s = unacked.pollFirst()) != null;) putBuf(s.buf);
                notifyAll();
                c = sock;
            }
            // The two-argument remove leaves a newer flow that has already taken this key.
            tcps.remove(key, this);
            queue.clear();
            // The queue is cleared first so the writer sees EOF next and stops without writing the
            // leftover data.
            queue.add(EOF);
            // Closing the socket ends the reader blocked in remote().
            if (c != null) try { c.close(); } catch (IOException ignore) {}
        }
    }

    /**
     * One UDP association from the app: its link and its path, direct or relay, are fixed at
     * creation, and a receive thread runs until the flow is idle.
     */
    final class Udp {
        final Long key;
        final byte[] appIp; final int appPort;
        final byte[] dstIp; final int dstPort;
        final Link link;
        final DatagramSocket socket; // direct path
        final Relay.UdpFlow relayFlow; // relay path, fixed per flow
        final InetAddress dst;
        volatile long last = System.currentTimeMillis();
        volatile boolean pinned;
        final AtomicLong moved = new AtomicLong();
        long lastMoved;
        int recent; // sum of ring
        final int[] ring = new int[4];

        /**
         * Throws when the direct socket cannot be made, and onUdp then drops the datagram; the
         * relay decision is made here once.
         */
        Udp(Long key, byte[] appIp, int appPort, byte[] dstIp, int dstPort, Link link) throws IOException {
            this.key = key;
            this.appIp = appIp;
            this.appPort = appPort;
            this.dstIp = dstIp;
            this.dstPort = dstPort;
            this.link = link;
            dst = InetAddress.getByAddress(dstIp);
            Relay rel = relayFor(true, appPort, dstIp, dstPort);
            if (rel != null) { socket = null; relayFlow = rel.udpFlow(link, dstIp, dstPort); }
            else {
                relayFlow = null;
                socket = env.udp(link);
                // The 5 s timeout lets the receive loop check for idleness regularly.
                socket.setSoTimeout(5000);
            }
        }

        void send(byte[] p, int off, int len) {
            // Any send refreshes the idle clock, so replies are awaited as long as the app keeps
            // sending.
            last = System.currentTimeMillis();
            Relay.UdpFlow f = relayFlow;
            if (f != null) { f.send(p, off, len); link.tx.addAndGet(len); moved.addAndGet(len); return; }
            try {
                socket.send(new DatagramPacket(p, off, len, dst, dstPort));
                link.tx.addAndGet(len);
                moved.addAndGet(len);
            } catch (IOException e) {
                // A failed send closes the flow; the app's next datagram on the same key creates a
                // new one.
                close();
            }
        }

        void receive() {
            // The flow ends after 10 s without traffic to port 53 or 60 s to any other port;
            // either path then closes the flow.
            Relay.UdpFlow rf = relayFlow;
            if (rf != null) {
                // 28 bytes of headroom: the reply is built in place.
                byte[] rb = new byte[65536];
                rf.run(rb, 28, dstPort == 53 ? 10_000L : 60_000L,
                        new Relay.Rx() {
                    @Override public void datagram(byte[] b, int off, int len) {
                        last = System.currentTimeMillis();
                        link.rx.addAndGet(len);
                        moved.addAndGet(len);
                        if (dstPort == 53 && pin != null) learnDns(b, 28, len);
                        sendUdp(b, dstIp, dstPort, appIp, appPort, len);
                    }
                    @Override public long lastActivity() { return last; }
                });
                close();
                return;
            }
            byte[] buf = new byte[65536];
            DatagramPacket pkt = new DatagramPacket(buf, 28, 65508);
            long idle = dstPort == 53 ? 10_000 : 60_000;
            while (running && !socket.isClosed()) {
                try {
                    pkt.setData(buf, 28, 65508);
                    socket.receive(pkt);
                    // Datagrams from any other address or port are ignored, so only the dialled
                    // peer reaches the app.
                    if (pkt.getPort() != dstPort || !Arrays.equals(pkt.getAddress().getAddress(), dstIp)) continue;
                    int len = pkt.getLength();
                    last = System.currentTimeMillis();
                    link.rx.addAndGet(len);
                    moved.addAndGet(len);
                    // DNS replies are checked for pinned names before being passed on.
                    if (dstPort == 53 && pin != null) learnDns(buf, 28, len);
                    sendUdp(buf, dstIp, dstPort, appIp, appPort, len);
                } catch (SocketTimeoutException e) {
                    if (System.currentTimeMillis() - last > idle) break;
                } catch (IOException e) {
                    break;
                }
            }
            close();
        }

        void close() {
            // Safe to call more than once; the two-argument remove leaves a newer flow on the same
            // key alone.
            udps.remove(key, this);
            if (socket != null) socket.close();
            if (relayFlow != null) relayFlow.close();
        }
    }

    /** Immutable pin configuration, swapped as a unit: names (lowercase)
     *  and IPv4 addresses are the user's pins; the ConcurrentHashMap holds
     *  learned IPs (value = expiry ms) and survives reconfiguration while
     *  the name list is unchanged. */
    static final class PinCfg {
        /**
         * dotted holds "." plus each name, so the subdomain test in learnDnsRaw is a plain
         * endsWith.
         */
        final String[] names, dotted; final int[] ips;
        final ConcurrentHashMap<Integer, Long> learned;
        PinCfg(String[] names, int[] ips, ConcurrentHashMap<Integer, Long> learned) {
            this.names = names; this.ips = ips; this.learned = learned;
            dotted = new String[names.length];
            for (int i = 0; i < names.length; i++) dotted[i] = "." + names[i];
        }
    }

    /** Smoothed connect time per link (ms), for pinned-site ranking. */
    static final class Lat {
        /**
         * Updated only inside latSample under this object's monitor; latOf reads it without
         * locking.
         */
        volatile double ms; volatile int samples;
    }
}
