package com.soldezo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.soldezo.core.Env;
import com.soldezo.core.Link;
import com.soldezo.core.Speed;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.URL;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

import stubs.PanelStub;
import stubs.UpdateStub;

/** The licence panel and the update host are the stand-ins, on the ports the build points the app at. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    static PanelStub panel;
    static UpdateStub updates;

    @BeforeClass public static void up() throws Exception {
        panel = new PanelStub(URI.create(System.getProperty("soldezo.panel")).getPort());
        File root = Files.createTempDirectory("updates").toFile();
        new File(root, "dl").mkdirs();
        // Big enough to pass the size check, and not an app signed with the seller's key.
        byte[] junk = new byte[300 * 1024];
        Arrays.fill(junk, (byte) 7);
        Files.write(new File(root, Updater.PATH).toPath(), junk);
        updates = new UpdateStub(root, URI.create(System.getProperty("soldezo.updates")).getPort());
    }

    @AfterClass public static void down() {
        panel.close();
        updates.close();
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    @Before public void freshLicense() throws Exception {
        // License is a process-wide singleton; each test has a new application and preferences.
        java.lang.reflect.Field f = License.class.getDeclaredField("inst");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test public void signInWithAnEmptyFieldShowsTheAppsOwnMessage() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.etUser.setText("someone");
        a.signBtn.performClick();
        assertEquals(View.VISIBLE, a.signError.getVisibility());
        assertEquals("Please type your user id and password.", a.signError.getText().toString());
    }

    @Test public void signInAgainstThePanelShowsItsRefusalAndStaysLocked() throws Exception {
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.etUser.setText("someone");
        a.etPass.setText("secret-password");
        a.signBtn.performClick();
        final License l = License.get(a);
        waitFor(() -> !l.busy());
        assertTrue(panel.paths.contains("/api/cn/activate"));
        assertEquals(PanelStub.REFUSAL, a.signError.getText().toString());
        assertFalse(l.signedIn());
        a.refreshMain();
        assertEquals("Locked", a.powerLabel.getText().toString());
        // The power button refuses to start and says why.
        a.power.performClick();
        assertNull(CombineService.instance);
    }

    @Test public void checkNowKeepsTheAppLocked() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.getSharedPreferences("cn_license", 0).edit().putString("token", "not-a-signed-token")
                .putString("dev", "d").putString("user", "someone").commit();
        final License l = License.get(a);
        l.checkNow();
        waitFor(() -> !l.busy());
        assertTrue(panel.paths.contains("/api/cn/check"));
        assertFalse(l.allowed());
        assertFalse(l.signedIn());
    }

    @Test public void theUpdateTapDownloadsAndRejectsTheFile() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Updater.tap(a);
        waitFor(() -> !Updater.running);
        assertTrue(Updater.failed);
        assertEquals("Update did not work: the file is not the original app from your seller\n"
                + "Tap to open the download page", Updater.state);
        assertFalse(new File(a.getCacheDir(), "update.apk").exists());
    }

    @Test public void speedMeasuresALoopbackServer() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", x -> {
            x.sendResponseHeaders(200, 0);
            byte[] b = new byte[65536];
            try (OutputStream o = x.getResponseBody()) { for (int i = 0; i < 200; i++) o.write(b); }
            catch (java.io.IOException ignored) { }
        });
        http.start();
        // Only openUrl is used by Speed; this host's plain HTTP stands in for a link's network.
        Env env = new Env() {
            public Socket tcp(Link l) { throw new UnsupportedOperationException(); }
            public DatagramSocket udp(Link l) { throw new UnsupportedOperationException(); }
            public InputStream openUrl(Link l, String url) throws java.io.IOException { return new URL(url).openStream(); }
            public int tunRead(byte[] b) { throw new UnsupportedOperationException(); }
            public void tunWrite(byte[] b, int n) { throw new UnsupportedOperationException(); }
            public void log(String m) { }
        };
        Link wifi = new Link("Wi-Fi", null, 1);
        try {
            Speed.measureAll(env, Arrays.asList(wifi), 1500, 500,
                    new String[]{"http://127.0.0.1:" + http.getAddress().getPort() + "/"});
            assertTrue(wifi.measured >= 0.2);
            assertEquals(wifi.measured, wifi.capacity, 0);
            assertTrue(wifi.rx.get() > 0);
        } finally {
            http.stop(0);
        }
    }
}
