/*
 * Stand-in for the location relay server, which can't be had here. It speaks the wire protocol
 * of core/Relay.java for real: TLS with a self-signed certificate made by the JDK's keytool (its
 * pin is the SHA-256 of the certificate), then the header "CNR1", ticket, mode, IPv4 address and
 * port, one status byte (0 ok, 1 ticket refused, 2 destination not reachable), and frames of
 * [type][u16 length][payload] both ways: 'D' data and 'F' end. TCP streams and UDP datagrams go
 * out to the destination from this machine. It accepts only the ticket it was started with.
 */
package stubs;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class RelayStub implements Runnable {
    final SSLServerSocket server;
    final String ticket;
    /** Lowercase hex SHA-256 of the certificate, for Relay.Server's pin. */
    public final String pin;
    /** One certificate a run, so a stand-in started again on the same port keeps its pin. */
    static File ks;

    /** Listens on port of loopback, or on a free one when port is 0. */
    public RelayStub(String ticket, int port) throws Exception {
        this.ticket = ticket;
        if (ks == null) {
            File f = File.createTempFile("relay", ".p12");
            f.delete();
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-keyalg", "EC", "-alias", "relay", "-dname", "CN=relay stand-in",
                    "-validity", "30", "-storetype", "PKCS12", "-keystore", f.getPath(),
                    "-storepass", "standin").inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
            ks = f;
        }
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { k.load(in, "standin".toCharArray()); }
        Certificate cert = k.getCertificate("relay");
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())) sb.append(String.format("%02x", b));
        pin = sb.toString();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(k, "standin".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this, "relay-stub");
        t.setDaemon(true);
        t.start();
    }

    public int port() { return server.getLocalPort(); }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket c = server.accept();
                daemon(new Runnable() { public void run() { serve(c); } });
            } catch (IOException e) {
                return;
            }
        }
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "relay-stub-conn");
        t.setDaemon(true);
        t.start();
    }

    void serve(Socket c) {
        try {
            // Warm connections wait up to 40 s in the client's pool before their header comes.
            c.setSoTimeout(60000);
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            byte[] magic = new byte[4];
            in.readFully(magic);
            if (!"CNR1".equals(new String(magic, "US-ASCII"))) { c.close(); return; }
            byte[] tk = new byte[in.readUnsignedShort()];
            in.readFully(tk);
            int mode = in.readUnsignedByte();
            byte[] ip = new byte[4];
            in.readFully(ip);
            int port = in.readUnsignedShort();
            c.setSoTimeout(0);
            if (!ticket.equals(new String(tk, "US-ASCII"))) { out.write(1); out.flush(); c.close(); return; }
            InetSocketAddress dst = new InetSocketAddress(InetAddress.getByAddress(ip), port);
            if (mode == 1) tcp(c, in, out, dst); else if (mode == 2) udp(c, in, out, dst); else c.close();
        } catch (IOException e) {
            try { c.close(); } catch (IOException ignored) { }
        }
    }

    static void frame(OutputStream out, int type, byte[] b, int n) throws IOException {
        byte[] f = new byte[3 + n];
        f[0] = (byte) type; f[1] = (byte) (n >> 8); f[2] = (byte) n;
        System.arraycopy(b, 0, f, 3, n);
        synchronized (out) { out.write(f); out.flush(); }
    }

    void tcp(final Socket c, final DataInputStream in, final OutputStream out, InetSocketAddress dst) throws IOException {
        final Socket d = new Socket();
        try {
            d.connect(dst, 6000);
        } catch (IOException e) {
            out.write(2); out.flush(); c.close(); return;
        }
        out.write(0); out.flush();
        // Destination to client: data frames, then an end frame at the destination's end.
        daemon(new Runnable() { public void run() {
            byte[] b = new byte[16000];
            try {
                InputStream di = d.getInputStream();
                for (int n; (n = di.read(b)) > 0; ) frame(out, 'D', b, n);
                frame(out, 'F', b, 0);
            } catch (IOException e) {
                try { c.close(); d.close(); } catch (IOException ignored) { }
            }
        } });
        // Client to destination: an end frame half-closes the destination socket.
        try {
            OutputStream dout = d.getOutputStream();
            while (true) {
                int type = in.readUnsignedByte();
                byte[] b = new byte[in.readUnsignedShort()];
                in.readFully(b);
                if (type == 'F') { d.shutdownOutput(); return; }
                dout.write(b);
            }
        } catch (IOException e) {
            d.close();
            c.close();
        }
    }

    void udp(final Socket c, final DataInputStream in, final OutputStream out, InetSocketAddress dst) throws IOException {
        final DatagramSocket u = new DatagramSocket();
        u.connect(dst);
        out.write(0); out.flush();
        daemon(new Runnable() { public void run() {
            byte[] b = new byte[65507];
            try {
                u.setSoTimeout(60000);
                while (true) {
                    DatagramPacket p = new DatagramPacket(b, b.length);
                    u.receive(p);
                    frame(out, 'D', b, p.getLength());
                }
            } catch (IOException e) {
                u.close();
                try { c.close(); } catch (IOException ignored) { }
            }
        } });
        try {
            // One datagram per data frame; an end frame or the end of the stream closes the flow.
            while (true) {
                int type = in.readUnsignedByte();
                byte[] b = new byte[in.readUnsignedShort()];
                in.readFully(b);
                if (type != 'D') break;
                u.send(new DatagramPacket(b, b.length));
            }
        } catch (IOException ignored) { }
        u.close();
        c.close();
    }

    public void close() throws IOException { server.close(); }
}
