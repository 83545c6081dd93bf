/*
 * Tests how CombineService sends flows through a location relay. A RelayStub on loopback speaks
 * the relay protocol, TunShadow writes raw IPv4 packets into the tun and reads the replies, and
 * OwnerShadow maps a flow's source port to an app uid. Each test starts a service with one Wi-Fi
 * network through ServiceTest.start and calls place with a server row, a ticket and a trailing
 * string. It then checks the relay the engine uses, blockAll, the kill-switch pause, vpnTone and
 * vpnLine. The stub is static, so every test shares its port and pin.
 */
package com.soldezo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;

import com.soldezo.core.Relay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import stubs.RelayStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunShadow.class, OwnerShadow.class})
public class LocationTest {
    // The only ticket the shared RelayStub accepts; any other ticket gets status 1 from it.
    static final String TICKET = "ticket-for-the-stand-in-relay-0001";
    static final byte[] LOOP = ServiceTest.LOOP;
    // Made on the first up() and kept for the class. Port 0 lets it take a free loopback port.
    static RelayStub stub;
    CombineService s;

    @Before public void up() throws Exception {
        if (stub == null) stub = new RelayStub(TICKET, 0);
        s = ServiceTest.start(NetworkCapabilities.TRANSPORT_WIFI);
        // Gives uids 10001 and 10002 package names. With the port map below, source port 41001
        // belongs to com.chat and 41002 to com.game, while port 41003 has no entry, so OwnerShadow
        // reports -1 for it.
        shadowOf(s.getPackageManager()).setPackagesForUid(10001, "com.chat");
        shadowOf(s.getPackageManager()).setPackagesForUid(10002, "com.game");
        OwnerShadow.uidByPort.put(41001, 10001);
        OwnerShadow.uidByPort.put(41002, 10002);
    }

    // Finishes only while a service instance is still registered.
    @After public void down() { if (CombineService.instance != null) s.finish(); }

    // The server row place takes: id, name, host, port and the pin that RelayStub computed as its
    // certificate's SHA-256.
    String[] server() { return new String[]{"t1", "Stand-in", "127.0.0.1", "" + stub.port(), stub.pin}; }

    // The loopback peer handles one TCP exchange and then one UDP datagram, in that order, so the
    // test must send its TCP data before its UDP packet.
    @Test public void tcpAndUdpGoThroughTheRelayStandIn() throws Exception {
        final ServerSocket tcp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() { public void run() {
            try (Socket c = tcp.accept()) {
                InputStream in = c.getInputStream();
                byte[] b = new byte[100];
                int n = in.read(b);
                c.getOutputStream().write(("tcp " + new String(b, 0, n)).getBytes());
                DatagramPacket p = new DatagramPacket(new byte[100], 100);
                udp.receive(p);
                byte[] r = ("udp " + new String(p.getData(), 0, p.getLength())).getBytes();
                udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
            } catch (Exception ignored) { }
        } }).start();
        // Turning the location on with the accepted ticket makes the engine use the service's
        // relay and sets vpnTone to 1.
        s.place(true, server(), TICKET, "");
        assertSame(s.relay, s.engine.relay);
        assertEquals(1, s.vpnTone);

        int port = tcp.getLocalPort();
        // Sends a SYN (flags 2, seq 1000) and waits for the SYN-ACK (0x12). The data packet then
        // uses seq 1001, because the SYN takes one number, and acks their seq + 1 with PSH|ACK
        // (0x18).
        TunShadow.send(TunShadow.packet(false, 40100, LOOP, port, 1000, 0, 2, new byte[0]));
        int their = TunShadow.seq(TunShadow.await(p -> TunShadow.flags(p) == 0x12)) + 1;
        TunShadow.send(TunShadow.packet(false, 40100, LOOP, port, 1001, their, 0x18, "hi".getBytes()));
        assertEquals("tcp hi", TunShadow.payload(TunShadow.await(p -> TunShadow.payload(p).length() > 0)));

        // The UDP reply is found by protocol byte 17 at IPv4 offset 9.
        TunShadow.send(TunShadow.packet(true, 40101, LOOP, udp.getLocalPort(), 0, 0, 0, "ping".getBytes()));
        assertEquals("udp ping", TunShadow.payload(TunShadow.await(p -> p[9] == 17)));
        // Both the TCP and the UDP flow have counted as successful relay openings.
        assertTrue(s.relay.okCount.get() >= 2);
    }

    @Test public void aRefusedTicketReachesTheListenerAndTheKillSwitchPausesThenResumes() throws Exception {
        CombineService.prefs(s).edit().putBoolean("killSwitch", true).commit();
        // With the kill switch on, place uses a ticket the stub does not know.
        s.place(true, server(), "a-ticket-the-relay-does-not-know", "");
        try {
            // Opening a flow on the first link directly gets status 1 from the stub, which
            // surfaces as ConnectException.
            s.relay.openTcp(s.engine.links.get(0), LOOP, 9);
            fail("the stand-in accepted an unknown ticket");
        } catch (java.net.ConnectException expected) { }
        // That single refusal is counted once, and its text is kept in s.refused.
        assertEquals(1, s.relay.ticketFail.get());
        assertNotNull(s.refused);
        // A second place with the refusal already known pauses the kill switch: the engine blocks
        // all flows, and killWhy carries the refusal text.
        s.place(true, server(), "a-ticket-the-relay-does-not-know", "");
        assertTrue(CombineService.killPaused);
        assertTrue(s.engine.blockAll);
        assertEquals(s.refused, CombineService.killWhy);

        // A new ticket clears the refusal and the engine takes new flows again.
        s.place(true, server(), TICKET, "");
        // Placing again with the accepted ticket lifts the pause and the block.
        assertFalse(CombineService.killPaused);
        assertFalse(s.engine.blockAll);
    }

    @Test public void anUnreachableRelaySendsTheNextFlowDirectOrPausesUntilItAnswers() throws Exception {
        // Binding and then closing a socket yields a loopback port with no listener, so every
        // relay connection to it fails.
        ServerSocket closed = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        String[] srv = {"t2", "Closed", "127.0.0.1", "" + port, stub.pin};
        s.place(true, srv, TICKET, "");
        // Before any failure has been seen, place still reports tone 1.
        assertEquals(1, s.vpnTone);
        // The first flow to port 9 meets the failing relay and gets a reset (RST bit 4) back.
        TunShadow.send(TunShadow.packet(false, 40200, LOOP, 9, 1000, 0, 2, new byte[0]));
        TunShadow.await(p -> (TunShadow.flags(p) & 4) != 0);
        // Once a failure is on record, place drops the relay from the engine, shows tone 2 and
        // says that apps go out directly.
        s.place(true, srv, TICKET, "");
        assertNull(s.engine.relay);
        assertEquals(2, s.vpnTone);
        assertEquals("The server of this location does not answer. Trying again soon...\n"
                + "Apps go out directly for now.", s.vpnLine);
        ServerSocket dst = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // A new flow to a listening port now completes its handshake without the relay.
        TunShadow.send(TunShadow.packet(false, 40201, LOOP, dst.getLocalPort(), 1000, 0, 2, new byte[0]));
        TunShadow.await(p -> TunShadow.flags(p) == 0x12);

        // The same failure with the kill switch on pauses instead, and killWhy starts with the
        // no-answer text.
        CombineService.prefs(s).edit().putBoolean("killSwitch", true).commit();
        s.place(true, srv, TICKET, "");
        assertTrue(CombineService.killPaused);
        assertTrue(CombineService.killWhy.startsWith("The server of this location does not answer."));
        // The relay answers again, with the same certificate; once the wait is over the next flow
        // tries it and goes through.
        RelayStub back = new RelayStub(TICKET, port);
        // Pushes the last failure back by RELAY_RETRY_MS so the retry wait counts as over without
        // sleeping.
        s.relay.lastFailAt -= CombineService.RELAY_RETRY_MS;
        s.place(true, srv, TICKET, "");
        assertFalse(CombineService.killPaused);
        assertSame(s.relay, s.engine.relay);
        TunShadow.send(TunShadow.packet(false, 40202, LOOP, dst.getLocalPort(), 1000, 0, 2, new byte[0]));
        TunShadow.await(p -> TunShadow.flags(p) == 0x12);
        // The flow that went through the relay stamped lastOkAt after the shifted failure time.
        assertTrue(s.relay.lastOkAt > s.relay.lastFailAt);
        back.close();
    }

    @Test public void anotherPlaceOrLocationOffForgetsTheCheckedAddress() {
        s.place(true, server(), TICKET, "");
        s.exitIp = "203.0.113.7";
        // Placing a different row resets vpnLine to the prompt to check the address.
        s.place(true, new String[]{"t3", "Other", "127.0.0.1", "" + stub.port(), stub.pin}, TICKET, "");
        assertEquals("Working. Tap here to check the address websites see.", s.vpnLine);
        s.exitIp = "203.0.113.7";
        // Turning the location off empties exitIp.
        s.place(false, null, null, "");
        assertEquals("", s.exitIp);
    }

    @Test public void withoutTheKillSwitchAFailingLocationGoesDirect() {
        // With no server or ticket and the kill switch off, nothing is blocked and flows go direct
        // with tone 2.
        s.place(true, null, null, "");
        assertNull(s.engine.relay);
        assertFalse(s.engine.blockAll);
        assertEquals(2, s.vpnTone);
    }

    @Test public void onlyTheTickedAppUsesTheRelay() {
        // Mode 1 with com.chat sends only com.chat's flow (port 41001) via the relay. Mode 2
        // inverts this, so only com.game's flow (port 41002) uses the relay.
        CombineService.setVpnApps(s, 1, "com.chat");
        assertTrue(s.engine.relayPolicy.viaRelay(false, 41001, LOOP, 443));
        assertFalse(s.engine.relayPolicy.viaRelay(false, 41002, LOOP, 443));
        CombineService.setVpnApps(s, 2, "com.chat");
        assertFalse(s.engine.relayPolicy.viaRelay(false, 41001, LOOP, 443));
        assertTrue(s.engine.relayPolicy.viaRelay(false, 41002, LOOP, 443));
        // A flow Android can't place stays on the relay rather than leaking out directly.
        assertTrue(s.engine.relayPolicy.viaRelay(false, 41003, LOOP, 443));
    }

    @Test public void dataSaverBlocksAnotherAppAndListsIt() throws Exception {
        CombineService.setVpnApps(s, 1, "com.chat");
        // With data saver on, the flow from com.game (not ticked) gets RST|ACK (0x14), the blocked
        // counter reads 1, and recentBlocked lists com.game with count "1".
        CombineService.setDataSaver(s, true);
        assertTrue(CombineService.dataSaverActive(s));
        TunShadow.send(TunShadow.packet(false, 41002, LOOP, 9, 1000, 0, 2, new byte[0]));
        assertEquals(0x14, TunShadow.flags(TunShadow.await(p -> (TunShadow.flags(p) & 4) != 0)));
        assertEquals(1, s.engine.blockedFlows.get());
        java.util.List<String[]> b = CombineService.recentBlocked(s);
        assertEquals(1, b.size());
        assertEquals("com.game", b.get(0)[1]);
        assertEquals("1", b.get(0)[2]);
        assertFalse(s.engine.blockPolicy.blocked(false, 41001, LOOP, 9));
        // Allow on the screen: the app joins the ticked list once and its row goes.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.refreshBlocked(true);
        assertEquals(View.VISIBLE, a.blockedBox.getVisibility());
        ((ViewGroup) a.blockedBox.getChildAt(1)).getChildAt(1).performClick();
        // Allowing appends the package to the ticked list once, empties the blocked list, and
        // hides the box on the next refresh.
        assertEquals("com.chat,com.game", CombineService.vpnApps(s));
        assertTrue(CombineService.recentBlocked(s).isEmpty());
        a.refreshBlocked(true);
        assertEquals(View.GONE, a.blockedBox.getVisibility());
    }
}
