package com.soldezo.app;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** The licence rules, with the panel's real key and no way to sign: nothing unsigned unlocks. */
public class LicenseCoreTest {
    final Map<String, String> store = new HashMap<String, String>();

    LicenseCore core() {
        return new LicenseCore(new LicenseCore.Store() {
            public String get(String k) { return store.get(k); }
            public void put(String k, String v) { store.put(k, v); }
            public void remove(String k) { store.remove(k); }
        }, new LicenseCore.Clock() {
            public long wall() { return System.currentTimeMillis(); }
            public long mono() { return System.nanoTime() / 1000000; }
        }, "http://127.0.0.1:9", Cfg.PUBKEY, Cfg.PUBTYPE, "AAAA-BBBB-CCCC-DDDD", "1.0", "m", "15");
    }

    @Test public void anUnsignedTokenNeverUnlocks() {
        String forged = java.util.Base64.getEncoder().encodeToString(
                ("cnl1|someone|AAAA-BBBB-CCCC-DDDD|" + Long.MAX_VALUE + "|" + Long.MAX_VALUE + "|x").getBytes())
                + "." + java.util.Base64.getEncoder().encodeToString(new byte[256]);
        store.put("token", forged);
        store.put("user", "someone");
        LicenseCore c = core();
        assertTrue(c.configured());
        assertNull(c.verify(forged, "cnl1", 6));
        assertFalse(c.signedIn());
        assertFalse(c.allowed());
        assertEquals(0, c.level());
        assertEquals("Sign in to start", c.status());
    }

    @Test public void aMinimumVersionAboveThisOneForcesTheUpdate() {
        LicenseCore c = core();
        assertFalse(c.tooOld());
        store.put("min", "1.0.1");
        assertTrue(c.tooOld());
        assertEquals("Update required - install the new version to continue", c.status());
        assertEquals(1, LicenseCore.cmpVer("1.10", "1.9"));
        assertEquals(0, LicenseCore.cmpVer("1.2", "1.2.0"));
    }

    @Test public void anUnreachablePanelSaysSoAndAShortIdIsRefusedFirst() {
        LicenseCore c = core();
        assertEquals("Type your user id and password.", c.signIn("a", "pw"));
        assertTrue(c.signIn("someone", "pw").startsWith("No internet, or the server is not reachable."));
        assertFalse(c.signedIn());
    }
}
