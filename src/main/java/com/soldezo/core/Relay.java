/*
 * Opens connections carried through a relay server. Each open dials the relay over a chosen link
 * with TLS, sends a header with the ticket, mode, IPv4 destination and port, then waits for a
 * one-byte status. A per-link pool of already handshaken sockets, topped up by a background
 * thread, shortens that wait. After a zero status, bytes travel in frames of a type byte, a
 * two-byte length and a payload. TCP wraps these frames as a Socket, while UdpFlow sends datagrams
 * through one shared writer thread.
 */
package com.soldezo.core;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Carries TCP streams and UDP flows through a relay server over TLS. The
 * server certificate is checked against a SHA-256 pin, a ticket authorizes each
 * stream, and a small pool of pre-dialed connections is kept per link.
 */
public final class Relay {

    public static final int M_TCP = 1, M_UDP = 2;

    static final byte[] MAGIC = {'C', 'N', 'R', '1'};
    /**
     * Frame type bytes for data and end of stream, and the largest payload per outgoing data
     * frame; 16000 fits the two-byte length field.
     */
    static final int T_DATA = 0x44, T_FIN = 0x46, OUT_FRAME = 16000;
    /**
     * Milliseconds allowed for the TCP connect, the TLS handshake, and the wait for the status
     * byte after a request.
     */
    static final int CONNECT_MS = 6000, HANDSHAKE_MS = 8000, STATUS_MS = 12000;
    static final int WARM_TARGET = 2;
    /**
     * Age in ms past which take closes a pooled socket instead of handing it out.
     */
    static final long WARM_MS = 40_000;
    /**
     * Datagrams a flow buffers before its relay connection is ready; any beyond this are dropped.
     */
    static final int UDP_PENDING = 64;

    /**
     * Starts empty, which hasTicket treats as no ticket; open refuses to proceed until a ticket
     * longer than 20 characters is set.
     */
    volatile String ticket = "";
    volatile Server server;
    /**
     * The cached context and the pin it was built for are written together under the lock in
     * context and read without it.
     */
    volatile SSLContext ctx;
    volatile String ctxPin = "";
    volatile boolean closed;
    /**
     * One pool per Link instance, created lazily by take; clearPools empties the queues but keeps
     * the entries.
     */
    final ConcurrentHashMap<Link, Pool> pools = new ConcurrentHashMap<>();

    public volatile long lastOkAt, lastFailAt;
    /**
     * notReady counts opens refused for lack of a server or ticket; netFail counts dial or I/O
     * failures; ticketFail and quotaFail count relay statuses 1 and 5.
     */
    public final AtomicInteger notReady = new AtomicInteger(),
            okCount = new AtomicInteger(),
            netFail = new AtomicInteger(), ticketFail = new AtomicInteger(),
            quotaFail = new AtomicInteger();

    /**
     * Optional; refused reads it once and skips the callback when it is null.
     */
    public volatile Listener listener;

    final Env env;
    public Relay(Env env) { this.env = env; }

    public static final class Server {
        public final String name, ip, pin;
        public final int port;
        public Server(String name, String ip, int port, String pin) {
            this.name = name; this.ip = ip; this.port = port;
            // Lowercased because the certificate check compares it exactly with lowercase hex from
            // hex(), 64 characters for a SHA-256 digest.
            this.pin = pin.toLowerCase(Locale.US);
        }
    }

    public interface Listener {
        void ticketRefused();
        void quotaUsedUp();
    }

    /**
     * Closes every warm socket, since those were dialed to the previous server.
     */
    public void setServer(Server s) { server = s; clearPools(); }
    public Server server() { return server; }
    public void setTicket(String t) { ticket = t == null ? "" : t; }
    /**
     * A ticket of 20 characters or fewer counts as absent; setTicket has already turned null into
     * empty.
     */
    public boolean hasTicket() { return ticket.length() > 20; }

    /**
     * Requires a server to be set; resolves the ip string on every call.
     */
    public InetSocketAddress address() throws IOException {
        Server s = server;
        return new InetSocketAddress(InetAddress.getByName(s.ip), s.port);
    }

    /**
     * Sets closed first so refill loops, the UDP writer and UDP flows stop, then closes the warm
     * sockets.
     */
    public void close() { closed = true; clearPools(); }

    void clearPools() {
        for (Pool p : pools.values())
            for (Warm w; (w = p.q.poll()) != null; ) { p.size.decrementAndGet(); w.close(); }
    }

    static final class Warm {
        final SSLSocket s; final long born = System.currentTimeMillis();
        Warm(SSLSocket s) { this.s = s; }
        void close() { try { s.close(); } catch (IOException e) {} }
    }
    static final class Pool {
        final ConcurrentLinkedQueue<Warm> q = new ConcurrentLinkedQueue<>();
        final AtomicBoolean filling = new AtomicBoolean();
        final AtomicInteger size = new AtomicInteger();
    }

    /**
     * Two lowercase hex digits per byte, high nibble first. The shift sign-extends a negative
     * byte, but & 0xF keeps only the nibble, so 0xF3 gives f3 and 0x0A gives 0a.
     */
    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            sb.append(Character.forDigit(b[i] >> 4 & 0xF, 16));
            sb.append(Character.forDigit(b[i] & 0xF, 16));
        }
        return sb.toString();
    }

    /** One TLS context, cached until the pin changes. The server is verified by
     *  the pin against its certificate, not by hostname. */
    SSLContext context(final String pin) throws IOException {
        // Lock-free fast path. ctx and ctxPin are read separately, so the synchronized block
        // checks again before building.
        SSLContext c = ctx;
        if (c != null && pin.equals(ctxPin)) return c;
        synchronized (this) {
            if (ctx != null && pin.equals(ctxPin)) return ctx;
            try {
                X509TrustManager tm = new X509TrustManager() {
                    // No client certificate is ever accepted, so this always throws.
                    public void checkClientTrusted(X509Certificate[] c, String a)
                            throws CertificateException { throw new CertificateException("no client certificates"); }
                    public void checkServerTrusted(X509Certificate[] chain, String a)
                            throws CertificateException {
                        // Only the leaf, chain[0], is hashed; the other certificates in the chain
                        // and their issuers are not examined.
                        if (chain == null || chain.length == 0)
                            throw new CertificateException("no certificate");
                        try {
                            // SHA-256 over the leaf's DER encoding, rendered as 64 lowercase hex
                            // characters, must equal the pin exactly.
                            String got = hex(MessageDigest.getInstance("SHA-256")
                                    .digest(chain[0].getEncoded()));
                            if (!got.equals(pin))
                                throw new CertificateException("the server certificate is not the expected one");
                        } catch (NoSuchAlgorithmException e) { throw new CertificateException(e); }
                    }
                    // Empty, because acceptance rests on the pin and not on any issuer.
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                };
                SSLContext s = SSLContext.getInstance("TLS");
                // Uses default key managers and randomness; the custom trust manager replaces
                // platform CA validation.
                s.init(null, new TrustManager[] {tm}, null);
                // Replaces a context built for an older pin; sockets already created keep their
                // own context.
                ctx = s; ctxPin = pin;
                return s;
            } catch (GeneralSecurityException e) {
                throw new IOException("TLS setup failed: " + e);
            }
        }
    }

    /** Dial the relay over a link and finish the TLS handshake. */
    SSLSocket dial(Link link) throws IOException {
        Server s = server;
        if (s == null) throw new IOException("no relay server chosen");
        // env.tcp supplies an unconnected socket tied to this link, so the connect goes out over
        // that link's network.
        Socket raw = env.tcp(link);
        boolean ok = false;
        try {
            // Disables Nagle so small writes such as the request header and short frames are not
            // held back.
            raw.setTcpNoDelay(true);
            raw.connect(new InetSocketAddress(InetAddress.getByName(s.ip), s.port), CONNECT_MS);
            SSLSocket sk = (SSLSocket) context(s.pin).getSocketFactory()
                    .createSocket(raw, s.ip, s.port, true);
            sk.setUseClientMode(true);
            // Bounds the handshake by HANDSHAKE_MS, then clears the timeout so later reads block
            // until a caller sets another.
            sk.setSoTimeout(HANDSHAKE_MS);
            sk.startHandshake();
            sk.setSoTimeout(0);
            ok = true;
            return sk;
        } catch (RuntimeException e) {
            // Runtime failures from the socket layer become IOException, so callers handle one
            // kind; IOExceptions propagate unchanged.
            throw new IOException("relay connect failed: " + e);
        } finally {
            // Closes raw on any failure, so a failed connect or handshake leaves no connection
            // open.
            if (!ok) { try { raw.close(); } catch (IOException e) {} }
        }
    }

    void refill(final Link link, final Pool pool) {
        // The compare-and-set lets only one refill thread run per pool; calls made while one is
        // filling return at once.
        if (closed || !pool.filling.compareAndSet(false, true)) return;
        Thread th = new Thread(new Runnable() { public void run() {
            try {
                // Dials until size reaches WARM_TARGET. The first dial failure ends this round,
                // and the next take starts another.
                while (!closed && pool.size.get() < WARM_TARGET) {
                    Server sv = server;
                    SSLSocket s;
                    try { s = dial(link); } catch (IOException e) { return; }
                    Warm w = new Warm(s);
                    pool.q.add(w);
                    pool.size.incrementAndGet();
                    // A close or setServer during the dial may have cleared the pool already; the
                    // socket is then taken back out and closed, unless clearPools got it first.
                    if ((closed || server != sv) && pool.q.remove(w)) { pool.size.decrementAndGet(); w.close(); return; }
                }
            } finally { pool.filling.set(false); }
        }}, "relay-warm");
        // Daemon, so a thread stuck dialing does not keep the process alive.
        th.setDaemon(true);
        th.start();
    }

    /** Hand out one open TLS connection, a warm one from the pool or a fresh
     *  dial; the second element tells whether it came from the pool. */
    private Object[] take(Link link) throws IOException {
        Pool pool = pools.get(link);
        if (pool == null) {
            pool = new Pool();
            // If two threads race to create a pool, both use whichever one putIfAbsent stored.
            Pool prev = pools.putIfAbsent(link, pool);
            if (prev != null) pool = prev;
        }
        // Removes sockets one by one, decrementing size for each. Expired or closed ones are
        // closed, and the first usable one is returned.
        for (Warm w; (w = pool.q.poll()) != null; ) {
            pool.size.decrementAndGet();
            if (System.currentTimeMillis() - w.born < WARM_MS && !w.s.isClosed()) {
                // Each take triggers a refill so the pool stays near WARM_TARGET.
                refill(link, pool);
                return new Object[] {w.s, Boolean.TRUE};
            }
            w.close();
        }
        // Pool empty: dial on the caller's thread and let any failure propagate.
        SSLSocket s = dial(link);
        refill(link, pool);
        return new Object[] {s, Boolean.FALSE};
    }

    Conn open(Link link, int mode, byte[] ip, int port) throws IOException {
        if (server == null || !hasTicket()) {
            notReady.incrementAndGet();
            throw new ConnectException("Connection refused (server is not ready yet)");
        }
        IOException last = null;
        // A pooled connection may have gone stale while idle, so a failure on
        // one is retried once; a failure on a fresh dial is not.
        for (int attempt = 0; attempt < 2; attempt++) {
            boolean reused;
            SSLSocket sk;
            try {
                Object[] tk = take(link);
                sk = (SSLSocket) tk[0]; reused = (Boolean) tk[1];
            } catch (IOException e) {
                netFail.incrementAndGet();
                lastFailAt = System.currentTimeMillis();
                throw new IOException("relay not reachable: " + e.getMessage());
            }
            try {
                OutputStream out = sk.getOutputStream();
                // Header layout: 4 magic bytes, ticket length as two big-endian bytes, the ASCII
                // ticket, the mode byte, 4 IPv4 bytes, then the port as two big-endian bytes. For
                // example, a 32-byte ticket gives 4+2+32+7 = 45 bytes.
                byte[] tb = ticket.getBytes("US-ASCII");
                byte[] req = new byte[4 + 2 + tb.length + 7];
                int p = 0;
                System.arraycopy(MAGIC, 0, req, 0, 4); p += 4;
                req[p++] = (byte) (tb.length >> 8);
                req[p++] = (byte) tb.length;
                System.arraycopy(tb, 0, req, p, tb.length); p += tb.length;
                req[p++] = (byte) mode;
                // Copies exactly 4 bytes, so ip must hold at least an IPv4 address; only the low
                // 16 bits of port are sent.
                System.arraycopy(ip, 0, req, p, 4); p += 4;
                req[p++] = (byte) (port >> 8);
                req[p++] = (byte) port;
                out.write(req); out.flush();
                // Waits up to STATUS_MS for the one-byte status, then clears the timeout before
                // the socket carries frames.
                sk.setSoTimeout(STATUS_MS);
                int status = sk.getInputStream().read();
                sk.setSoTimeout(0);
                // End of stream here is an I/O failure, so a reused socket still gets its retry.
                if (status < 0) throw new EOFException("relay closed the connection");
                if (status != 0) {
                    try { sk.close(); } catch (IOException e) {}
                    // Any nonzero status closes the socket; refused always throws
                    // ConnectException.
                    return refused(status);
                }
                okCount.incrementAndGet();
                lastOkAt = System.currentTimeMillis();
                return new Conn(sk);
            } catch (ConnectException ce) {
                throw ce;
            } catch (IOException e) {
                try { sk.close(); } catch (IOException e2) {}
                last = e;
                // A failed fresh dial ends the loop; a failed reused socket goes round once more.
                if (!reused) break;
            }
        }
        netFail.incrementAndGet();
        lastFailAt = System.currentTimeMillis();
        throw last != null ? last : new IOException("relay failed");
    }

    private Conn refused(int status) throws IOException {
        Listener l = listener;
        // Status 1 counts as a ticket refusal and 5 as quota used up, each notifying the listener;
        // other nonzero statuses only update lastFailAt.
        if (status == 1) { ticketFail.incrementAndGet(); if (l != null) l.ticketRefused(); }
        else if (status == 5) { quotaFail.incrementAndGet(); if (l != null) l.quotaUsedUp(); }
        lastFailAt = System.currentTimeMillis();
        // Always throws; the Conn return type lets open write return refused(status).
        throw new ConnectException("Connection refused (relay status " + status + ")");
    }

    public Socket openTcp(Link link, byte[] dstIp, int dstPort) throws IOException {
        Conn c = open(link, M_TCP, dstIp, dstPort);
        // Wraps the framed connection as a Socket so callers can use ordinary streams.
        return new RelaySocket(c);
    }

    /** Sends an HTTP request to the host through the relay and returns the first
     *  IPv4 address found in the response body, or "" if none. */
    public String probeExit(final Link link, final String host, final int port) {
        Socket s = null; Thread killer = null;
        try {
            byte[] ip = null;
            // Takes the first IPv4 address. The request has room for only 4 address bytes, so a
            // host without one returns empty before the relay is contacted.
            for (InetAddress a : InetAddress.getAllByName(host)) {
                if (a instanceof Inet4Address) { ip = a.getAddress(); break; }
            }
            if (ip == null) return "";
            s = openTcp(link, ip, port);
            final Socket keep = s;
            // Closes the socket after 12 seconds so a blocked read fails and the catch returns
            // empty; finally interrupts it when the probe ends sooner.
            killer = new Thread(new Runnable() { public void run() {
                try { Thread.sleep(12000); keep.close(); } catch (Exception e) {} }});
            killer.setDaemon(true);
            killer.start();
            OutputStream out = s.getOutputStream();
            // Connection: close asks the server to end the stream after a single response.
            out.write(("GET / HTTP/1.1\r\nHost: " + host + "\r\nUser-Agent: NetProbe\r\n"
                + "Accept: */*\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
            out.flush();
            InputStream in = s.getInputStream();
            byte[] b = new byte[1024];
            int n = 0;
            // Reads at most 1024 bytes. After each chunk it decodes everything so far and, once
            // the header end appears, searches the body.
            while (n < b.length) {
                int k = in.read(b, n, b.length - n);
                if (k <= 0) break;
                n += k;
                // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets.
                String text = new String(b, 0, n, "ISO-8859-1");
                int body = text.indexOf("\r\n\r\n");
                if (body >= 0) {
                    Matcher m = IPV4.matcher(text.substring(body + 4));
                    // Returns the first match as soon as it appears, without reading the rest of
                    // the body.
                    if (m.find()) return m.group();
                }
            }
            return "";
        } catch (IOException e) {
            return "";
        } finally {
            if (killer != null) killer.interrupt();
            if (s != null) try { s.close(); } catch (IOException e) {}
        }
    }
    /**
     * Four dot-separated groups of one to three digits; values above 255 are not excluded.
     */
    static final Pattern IPV4 = Pattern.compile("(\\d{1,3}\\.){3}\\d{1,3}");

    /**
     * A relay stream after status 0. Each direction is a run of frames: type byte, two-byte
     * big-endian length, payload. left counts unread payload bytes of the current incoming frame,
     * and finIn and finOut record an end frame received or sent.
     */
    static final class Conn {
        final SSLSocket s; final InputStream in; final OutputStream out;
        int left; boolean finIn, finOut; volatile boolean closed;
        /**
         * wbuf holds one whole frame, so header and payload go out in a single write; since it is
         * shared, write and fin are synchronized.
         */
        final byte[] wbuf = new byte[3 + OUT_FRAME], hdr = new byte[3];
        Conn(SSLSocket s) throws IOException {
            this.s = s; this.in = s.getInputStream(); this.out = s.getOutputStream();
        }

        synchronized void write(byte[] b, int off, int len) throws IOException {
            if (finOut) throw new IOException("already finished sending");
            while (len > 0) {
                // Splits into frames of at most OUT_FRAME payload; 40000 bytes go out as 16000,
                // 16000 and 8000. A zero len sends no frame but still flushes.
                int n = len < OUT_FRAME ? len : OUT_FRAME;
                wbuf[0] = (byte) T_DATA; wbuf[1] = (byte) (n >> 8); wbuf[2] = (byte) n;
                System.arraycopy(b, off, wbuf, 3, n);
                out.write(wbuf, 0, 3 + n);
                off += n; len -= n;
            }
            out.flush();
        }
        synchronized void fin() throws IOException {
            // The end frame has type T_FIN and zero length and is sent only once; later writes
            // throw.
            if (finOut) return;
            finOut = true;
            wbuf[0] = (byte) T_FIN; wbuf[1] = 0; wbuf[2] = 0;
            out.write(wbuf, 0, 3);
            out.flush();
        }
        void readFully(byte[] buf, int off, int len) throws IOException {
            while (len > 0) {
                // Loops because one read may return fewer bytes; end of stream partway through is
                // an error, not a short read.
                int n = in.read(buf, off, len);
                if (n < 0) throw new EOFException("relay connection ended");
                off += n; len -= n;
            }
        }
        int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            // Reads headers until a data frame with payload remains, so zero-length data frames
            // are skipped.
            while (left == 0) {
                if (finIn) return -1;
                readFully(hdr, 0, 3);
                int type = hdr[0] & 0xFF;
                int fl = ((hdr[1] & 0xFF) << 8) | (hdr[2] & 0xFF);
                // After a FIN, every later read returns -1 without touching the stream.
                if (type == T_FIN) { finIn = true; return -1; }
                if (type != T_DATA) throw new IOException("relay sent a bad frame");
                left = fl;
            }
            int want = len < left ? len : left;
            // Reads no further than the current frame, so one call never mixes frames; with left
            // 100 and len 4096 it returns at most 100.
            int n = in.read(b, off, want);
            if (n < 0) throw new EOFException("relay connection ended");
            left -= n;
            return n;
        }
        /**
         * Marks closed for isClosed and closes the TLS socket without sending a FIN.
         */
        void close() { closed = true; try { s.close(); } catch (IOException e) {} }
    }

    /**
     * Socket facade over Conn. The base Socket itself is never connected; streams, shutdownOutput,
     * close, isClosed and isConnected all go to Conn.
     */
    static final class RelaySocket extends Socket {
        final Conn c; final InputStream in; final OutputStream out;
        RelaySocket(final Conn c) {
            this.c = c;
            this.in = new InputStream() {
                @Override public int read() throws IOException {
                    byte[] b = new byte[1];
                    // Routes through the array read and returns the byte as 0 to 255, or -1 at
                    // end.
                    int n = read(b, 0, 1); return n < 0 ? -1 : b[0] & 0xFF;
                }
                @Override public int read(byte[] b, int off, int len) throws IOException {
                    return c.read(b, off, len);
                }
            };
            this.out = new OutputStream() {
                // Conn sends and flushes every write at once, which is why flush does nothing;
                // each single-byte write becomes a 4-byte frame.
                @Override public void write(int v) throws IOException { c.write(new byte[] {(byte) v}, 0, 1); }
                @Override public void write(byte[] b, int off, int len) throws IOException { c.write(b, off, len); }
                @Override public void flush() throws IOException {}
            };
        }
        @Override public InputStream getInputStream() { return in; }
        @Override public OutputStream getOutputStream() { return out; }
        /**
         * Sends the FIN frame; reading continues until the peer's FIN.
         */
        @Override public void shutdownOutput() throws IOException { c.fin(); }
        @Override public synchronized void close() throws IOException { c.close(); }
        /**
         * No-ops: Nagle was turned off on the raw socket in dial, and reads keep blocking until
         * data, FIN or close.
         */
        @Override public void setTcpNoDelay(boolean on) {}
        @Override public void setSoTimeout(int ms) {}
        @Override public boolean isClosed() { return c.closed; }
        /**
         * Always reports connected, even after close.
         */
        @Override public boolean isConnected() { return true; }
    }

    // ── UDP over the relay ──────────────────────────────────────────

    volatile Thread udpWriter;
    /**
     * Holds at most 2000 jobs of flow and datagram; send uses offer, so a full queue drops the
     * datagram instead of blocking.
     */
    final LinkedBlockingQueue<Object[]> udpOut = new LinkedBlockingQueue<>(2000);

    /**
     * Synchronized so only one writer thread starts for this Relay.
     */
    synchronized void ensureUdpWriter() {
        if (udpWriter != null) return;
        Thread th = new Thread(new Runnable() { public void run() {
            while (!closed) {
                try {
                    // take blocks until a job arrives, so closed is rechecked only after the next
                    // job; an interrupt ends the thread.
                    Object[] job = udpOut.take();
                    UdpFlow f = (UdpFlow) job[0];
                    if (f.closed) continue;
                    // A write failure closes only that flow; the writer carries on with other
                    // flows' jobs.
                    try { f.conn.write((byte[]) job[1], 0, ((byte[]) job[1]).length); }
                    catch (IOException e) { f.close(); }
                } catch (InterruptedException e) { return; }
            }
        }}, "relay-udp-writer");
        th.setDaemon(true);
        th.start();
        udpWriter = th;
    }

    /**
     * datagram receives each incoming payload; lastActivity gives the time in ms that the idle
     * check compares against.
     */
    public interface Rx { void datagram(byte[] buf, int off, int len); long lastActivity(); }

    /**
     * One datagram flow over a relay connection opened in M_UDP mode, with one datagram per data
     * frame. send may be called before run opens the connection; datagrams wait in pending until
     * ready.
     */
    public final class UdpFlow {
        final Link link; final byte[] ip; final int port;
        volatile Conn conn; volatile boolean closed;
        boolean ready; final ArrayList<byte[]> pending = new ArrayList<>();
        UdpFlow(Link link, byte[] ip, int port) { this.link = link; this.ip = ip; this.port = port; }

        public void send(byte[] b, int off, int len) {
            if (closed) return;
            // Copies the datagram, so the caller may reuse b once send returns.
            byte[] c = new byte[len];
            System.arraycopy(b, off, c, 0, len);
            synchronized (this) {
                // Checking ready and adding under the lock means no datagram can arrive after run
                // flushes pending but before ready is set.
                if (!ready) {
                    if (pending.size() < UDP_PENDING) pending.add(c);
                    return;
                }
            }
            // Queued outside the lock; the shared writer thread performs the network write.
            udpOut.offer(new Object[] {this, c});
        }

        /**
         * Runs on the caller's thread until the flow ends. It opens the connection, flushes
         * pending, then reads frames into buf at off and passes each to sink; finally always
         * closes the flow.
         */
        public void run(byte[] buf, int off, long idleMs, Rx sink) {
            try {
                Conn c = open(link, M_UDP, ip, port);
                conn = c;
                synchronized (this) {
                    // Pending datagrams are written here in arrival order, before ready lets send
                    // use the writer queue.
                    for (byte[] p : pending) c.write(p, 0, p.length);
                    pending.clear();
                    ready = true;
                }
                byte[] hdr = new byte[3];
                for (;;) {
                    if (closed || relayClosed()) return;
                    // A 5 s poll lets the closed flags and the idle limit be checked even without
                    // incoming traffic.
                    c.s.setSoTimeout(5000);
                    int t;
                    try {
                        t = c.in.read();
                        if (t < 0) return;
                    } catch (SocketTimeoutException e) {
                        // Ends the flow when sink has been idle longer than idleMs; with idleMs
                        // 60000 and activity 61 s ago, the next timeout ends it.
                        if (System.currentTimeMillis() - sink.lastActivity() > idleMs) return;
                        continue;
                    }
                    // Once the type byte arrives, the rest of the frame gets up to 30 s.
                    c.s.setSoTimeout(30000);
                    hdr[0] = (byte) t;
                    // The full header is read even for FIN, before the type decides what happens.
                    c.readFully(hdr, 1, 2);
                    int fl = ((hdr[1] & 0xFF) << 8) | (hdr[2] & 0xFF);
                    if (t == T_FIN) return;
                    // An unknown type, or a payload that would overrun buf from off, ends the flow
                    // rather than truncating it.
                    if (t != T_DATA || off + fl > buf.length) return;
                    c.readFully(buf, off, fl);
                    // sink may use buf only during the call; the next frame overwrites it.
                    sink.datagram(buf, off, fl);
                }
            } catch (IOException ignore) {
            } finally { close(); }
        }
        boolean relayClosed() { return Relay.this.closed; }
        /**
         * Sends FIN, then closes. It may be called repeatedly and from any thread, and conn is
         * null until run opens it.
         */
        public void close() {
            closed = true;
            Conn c = conn;
            if (c != null) { try { c.fin(); } catch (IOException e) {} c.close(); }
        }
    }

    /**
     * Starts the shared writer on first use; the flow does nothing on the network until run is
     * called.
     */
    public UdpFlow udpFlow(Link link, byte[] ip, int port) {
        ensureUdpWriter();
        return new UdpFlow(link, ip, port);
    }
}
