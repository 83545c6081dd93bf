/*
 * Unit tests of Engine and Relay with no Android and no network. NONE fails every socket, URL and
 * tun read, so only link ordering, pause and cap state, relay readiness and policy fallbacks run.
 */
package com.soldezo.core;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Arrays;

/** The rules the engine's link choice and the relay's readiness rest on. */
public class EngineTest {
    /**
     * Every network call throws and tunWrite and log do nothing, so no test can reach a real
     * network.
     */
    static final Env NONE = new Env() {
        public Socket tcp(Link l) throws IOException { throw new IOException("no network"); }
        public DatagramSocket udp(Link l) throws IOException { throw new IOException("no network"); }
        public InputStream openUrl(Link l, String url) throws IOException { throw new IOException("no network"); }
        public int tunRead(byte[] b) throws IOException { throw new IOException("no tun"); }
        public void tunWrite(byte[] b, int n) { }
        public void log(String m) { }
    };

    @Test public void orderPutsTheBestLinkFirstAndSkipsCappedRestingAndPausedOnes() {
        Engine e = new Engine(NONE, 1500);
        Link fast = new Link("Wi-Fi", null, 10), slow = new Link("Mobile data", null, 4), eth = new Link("Ethernet", null, 50);
        e.links.addAll(Arrays.asList(slow, fast, eth));
        // Gives the 10 Mbps link three busy flows.
        fast.busy.set(3);
        // COMBINE divides by busy flows: 10/4 = 2.5 falls behind an idle 4 Mbps link.
        assertEquals(Arrays.asList(eth, slow, fast), e.order());
        // In BEST mode busy flows do not count, so links rank by speed: 50, 10, 4.
        e.mode = Engine.BEST;
        assertEquals(Arrays.asList(eth, fast, slow), e.order());
        // Capping eth takes it out of the order. slow, resting for a minute, still appears after
        // fast.
        e.setCapped(eth, true);
        slow.downUntil = System.currentTimeMillis() + 60000;
        assertEquals(Arrays.asList(fast, slow), e.order());
        e.setCapped(eth, false);
        assertEquals(eth, e.order().get(0));
        // Pausing empties the order, and resuming brings back all three links.
        e.pauseAll();
        assertTrue(e.order().isEmpty());
        e.resumeAll();
        assertEquals(3, e.order().size());
        e.removeLink(eth);
        assertFalse(e.order().contains(eth));
    }

    @Test public void aRelayWithoutServerOrTicketRefusesAndAPolicyThatThrowsKeepsTheRelay() throws Exception {
        Engine e = new Engine(NONE, 1500);
        Relay r = new Relay(NONE);
        try {
            // A relay with no server refuses to open a flow with ConnectException.
            r.openTcp(new Link("Wi-Fi", null, 1), new byte[]{127, 0, 0, 1}, 80);
            fail();
        } catch (ConnectException expected) { }
        // After the failed open and the short ticket, no ticket is held and notReady reads 1.
        r.setTicket("short");
        assertFalse(r.hasTicket());
        assertEquals(1, r.notReady.get());
        e.relay = r;
        // A relay policy that throws still yields the relay, and a block policy that throws leaves
        // the flow unblocked.
        e.relayPolicy = new Engine.RelayPolicy() {
            public boolean viaRelay(boolean udp, int s, byte[] ip, int p) { throw new IllegalStateException(); }
        };
        assertSame(r, e.relayFor(false, 1, new byte[4], 80));
        e.blockPolicy = new Engine.BlockPolicy() {
            public boolean blocked(boolean udp, int s, byte[] ip, int p) { throw new IllegalStateException(); }
        };
        assertFalse(e.isBlocked(false, 1, new byte[4], 80));
    }
}
