/*
 * Tests CombineService's life cycle in Robolectric, with TunShadow standing in for the tun. start
 * builds the service, calls begin, and reports one network per transport through
 * watch.onCapabilitiesChanged; LocationTest reuses it and LOOP. The tests carry a TCP flow from
 * the tun to a loopback server, remove a link when its network is lost, and stop on a user
 * request. They also stop the service when the licence refuses at start or at pass, and check that
 * the crash handler keeps an uncaught crash.
 */
package com.soldezo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TunShadow.class)
public class ServiceTest {
    static final byte[] LOOP = {127, 0, 0, 1};

    /** A started service, begun behind the licence check, with the given networks up. */
    static CombineService start(int... transports) {
        CombineService s = Robolectric.buildService(CombineService.class).create().get();
        // Calls begin directly. A normal start intent under the refusing licence never runs the
        // service, as aStartWhileTheLicenceRefusesDoesNotRun shows.
        s.begin();
        for (int i = 0; i < transports.length; i++) {
            NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
            shadowOf(c).addTransportType(transports[i]);
            // Network ids start at 100, so the first transport is network 100, the one the TCP
            // test later loses.
            s.watch.onCapabilitiesChanged(ShadowNetwork.newInstance(100 + i), c);
        }
        return s;
    }

    @After public void stop() {
        CombineService s = CombineService.instance;
        // Tests that stopped the service have already cleared the instance, so nothing is finished
        // twice.
        if (s != null) s.finish();
    }

    @Test public void carriesTcpFromTheTunToALoopbackServerAndBack() throws Exception {
        final ServerSocket srv = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() { public void run() {
            try (Socket c = srv.accept()) {
                InputStream in = c.getInputStream();
                OutputStream out = c.getOutputStream();
                byte[] b = new byte[100];
                int n = in.read(b);
                out.write(("echo " + new String(b, 0, n)).getBytes());
            } catch (Exception ignored) { }
        } }).start();
        CombineService s = start(NetworkCapabilities.TRANSPORT_WIFI);
        assertSame(s, CombineService.instance);
        int port = srv.getLocalPort();
        // The same handshake as in LocationTest: a SYN at seq 1000, then data at seq 1001 that
        // acks their seq + 1.
        TunShadow.send(TunShadow.packet(false, 40000, LOOP, port, 1000, 0, 2, new byte[0]));
        byte[] synAck = TunShadow.await(p -> TunShadow.flags(p) == 0x12);
        int their = TunShadow.seq(synAck) + 1;
        TunShadow.send(TunShadow.packet(false, 40000, LOOP, port, 1001, their, 0x18, "hello".getBytes()));
        byte[] back = TunShadow.await(p -> TunShadow.payload(p).length() > 0);
        assertEquals("echo hello", TunShadow.payload(back));
        // The first link's rx counter shows the reply arrived through it.
        assertTrue(s.engine.links.get(0).rx.get() > 0);
        // The network going away takes its link out of the engine.
        s.watch.onLost(ShadowNetwork.newInstance(100));
        assertTrue(s.engine.links.isEmpty());

        // A stop the user asks for leaves no older reason of a self-stop on the off page.
        CombineService.prefs(s).edit().putString("lastStop", "The VPN connection was closed.").commit();
        // The STOP intent ends the service: it clears lastStop, the static instance and the
        // engine.
        s.onStartCommand(new Intent(CombineService.STOP), 0, 2);
        assertFalse(CombineService.prefs(s).contains("lastStop"));
        assertNull(CombineService.instance);
        assertNull(s.engine);
    }

    @Test public void aStartWhileTheLicenceRefusesDoesNotRun() {
        CombineService s = Robolectric.buildService(CombineService.class).create().get();
        // A plain start intent under a refusing licence leaves no instance or engine. It stores
        // the licence status text as lastStop and a positive lastStopAt time.
        s.onStartCommand(new Intent(RuntimeEnvironment.getApplication(), CombineService.class), 0, 1);
        assertNull(CombineService.instance);
        assertNull(s.engine);
        assertEquals(License.get(s).status(), CombineService.prefs(s).getString("lastStop", ""));
        assertTrue(CombineService.prefs(s).getLong("lastStopAt", 0) > 0);
    }

    @Test public void aRunningServiceStopsAtThePassWhenTheLicenceRefuses() {
        CombineService s = start(NetworkCapabilities.TRANSPORT_WIFI);
        // pass checks the licence again on a running service, and a refusal stops it.
        s.pass();
        assertNull(CombineService.instance);
        assertNull(s.engine);
        assertEquals(License.get(s).status(), CombineService.prefs(s).getString("lastStop", ""));
    }

    @Test public void anUncaughtCrashIsKeptForTheNextStart() {
        CombineService.keepCrashes(RuntimeEnvironment.getApplication());
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        // Every activity start calls it again; the handler must not chain to itself.
        CombineService.keepCrashes(RuntimeEnvironment.getApplication());
        assertSame(h, Thread.getDefaultUncaughtExceptionHandler());
        // The kept crash text holds the thread name, the exception line and at least one stack
        // frame.
        h.uncaughtException(new Thread("worker"), new IllegalStateException("boom"));
        String crash = CombineService.prefs(RuntimeEnvironment.getApplication()).getString("crash", "");
        assertTrue(crash, crash.contains("in worker\njava.lang.IllegalStateException: boom\n  at "));
    }
}
