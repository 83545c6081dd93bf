package com.soldezo.app;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Test-only stand-in for the tun device: establish hands the service one end of a Unix socket
 * pair, and the test writes and reads raw IPv4 packets on the other end.
 */
@Implements(VpnService.Builder.class)
public class TunShadow {
    static SocketChannel app;
    static ByteBuffer pending = ByteBuffer.allocate(1 << 20);

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        Path p = Files.createTempDirectory("tun").resolve("s");
        ServerSocketChannel ss = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        ss.bind(UnixDomainSocketAddress.of(p));
        app = SocketChannel.open(UnixDomainSocketAddress.of(p));
        SocketChannel eng = ss.accept();
        ss.close();
        app.configureBlocking(false);
        pending.clear();
        Field f = eng.getClass().getDeclaredField("fd");
        f.setAccessible(true);
        return new ParcelFileDescriptor((FileDescriptor) f.get(eng));
    }

    static void send(byte[] packet) throws IOException {
        app.write(ByteBuffer.wrap(packet));
    }

    /** Waits up to 10 s for a packet that test accepts; packets before it are dropped. */
    static byte[] await(java.util.function.Predicate<byte[]> test) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (byte[] p : drain()) if (test.test(p)) return p;
            Thread.sleep(10);
        }
        throw new AssertionError("no such packet from the tun");
    }

    /** Splits what arrived into packets by the IPv4 total length. */
    static List<byte[]> drain() throws IOException {
        app.read(pending);
        List<byte[]> out = new ArrayList<byte[]>();
        pending.flip();
        while (pending.remaining() >= 20) {
            int len = ((pending.get(pending.position() + 2) & 255) << 8) | (pending.get(pending.position() + 3) & 255);
            if (pending.remaining() < len) break;
            byte[] b = new byte[len];
            pending.get(b);
            out.add(b);
        }
        pending.compact();
        return out;
    }

    /** An IPv4 packet from the tun address: TCP when udp is false, with the given flags. */
    static byte[] packet(boolean udp, int sport, byte[] dst, int dport, int seq, int ack, int flags, byte[] data) {
        int th = udp ? 8 : 24, len = 20 + th + data.length;
        ByteBuffer b = ByteBuffer.allocate(len);
        b.put((byte) 0x45).put((byte) 0).putShort((short) len).putInt(0).put((byte) 64)
                .put((byte) (udp ? 17 : 6)).putShort((short) 0).put(CombineService.TUN_ADDR).put(dst);
        b.putShort((short) sport).putShort((short) dport);
        if (udp) b.putShort((short) (8 + data.length)).putShort((short) 0);
        // TCP: data offset 6 words for the MSS option.
        else b.putInt(seq).putInt(ack).put((byte) 0x60).put((byte) flags).putShort((short) 65535)
                .putInt(0).putInt(0x020405b4);
        b.put(data);
        return b.array();
    }

    static int ihl(byte[] p) { return (p[0] & 15) * 4; }
    static int flags(byte[] p) { return p[ihl(p) + 13] & 255; }
    static int seq(byte[] p) { return ByteBuffer.wrap(p).getInt(ihl(p) + 4); }

    static String payload(byte[] p) {
        int off = ihl(p) + (p[9] == 17 ? 8 : ((p[ihl(p) + 12] >> 4) & 15) * 4);
        return new String(p, off, p.length - off);
    }
}
