package com.soldezo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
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
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) Thread.sleep(10);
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

    @Test @Config(shadows = {TunShadow.class, NetShadow.class})
    public void checkSpeedMeasuresTheLinkThroughTheService() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                URI.create(System.getProperty("soldezo.speed")).getPort()), 0);
        http.createContext("/", x -> {
            x.sendResponseHeaders(200, 0);
            byte[] b = new byte[65536];
            try (OutputStream o = x.getResponseBody()) { for (int i = 0; i < 200; i++) o.write(b); }
            catch (java.io.IOException ignored) { }
        });
        http.start();
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            a.setContentView(a.mainScroll);
            final CombineService s = ServiceTest.start(NetworkCapabilities.TRANSPORT_WIFI);
            s.update();
            a.checkBtn.performClick();
            a.refreshMain();
            assertTrue(a.checkingTv.isShown());
            assertEquals("Checking speed...", a.checkingTv.getText().toString());
            waitFor(() -> !s.isTesting());
            a.refreshMain();
            assertFalse(a.checkingTv.isShown());
            assertTrue(s.engine.links.get(0).measured > 0);
        } finally {
            http.stop(0);
            if (CombineService.instance != null) CombineService.instance.finish();
        }
    }
}
