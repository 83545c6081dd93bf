package com.soldezo.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkCapabilities;

import com.soldezo.core.Link;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TunShadow.class)
public class DataControlTest {
    @After public void stop() { if (CombineService.instance != null) CombineService.instance.finish(); }

    @Test public void aReachedLimitCapsThatLinkOnlyAndRaisingItReleasesIt() {
        CombineService s = ServiceTest.start(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR);
        SharedPreferences p = CombineService.prefs(s);
        p.edit().putBoolean("dcOn:Wi-Fi", true).putInt("dcHalf:Wi-Fi", 1).commit();
        Link wifi = s.engine.links.get(0), mobile = s.engine.links.get(1);
        // 600 MB moved over Wi-Fi is past its 0.5 GB limit.
        wifi.rx.addAndGet(600_000_000L);
        s.update();
        assertTrue(wifi.capped);
        assertFalse(mobile.capped);
        assertFalse(CombineService.dcPaused);
        assertEquals(600_000_000L, CombineService.storedBytes(s, "Wi-Fi")[1]);
        assertEquals(600_000_000L, s.snap.session);
        assertEquals("Data limit reached", s.snap.nets[0].state);

        p.edit().putBoolean("dcOn:Mobile data", true).putInt("dcHalf:Mobile data", 1).commit();
        mobile.tx.addAndGet(500_000_000L);
        s.update();
        assertTrue(CombineService.dcPaused);
        // Link keeps no upload rate; the pass derives it from the tx bytes since the last pass.
        assertTrue(s.snap.nets[1].up > 0);
        assertEquals(0, s.snap.nets[0].up, 0);

        p.edit().putInt("dcHalf:Wi-Fi", 4).commit();
        s.update();
        assertFalse(wifi.capped);
        assertFalse(CombineService.dcPaused);
    }

    @Test public void bytesSinceTheLastPassAreStoredWhenANetworkGoesAndAtStop() {
        CombineService s = ServiceTest.start(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR);
        s.engine.links.get(0).rx.addAndGet(50_009);
        s.engine.links.get(1).tx.addAndGet(7_000);
        s.watch.onLost(ShadowNetwork.newInstance(101));
        assertEquals(7_000, CombineService.storedBytes(s, "Mobile data")[1]);
        s.onStartCommand(new Intent(CombineService.STOP), 0, 2);
        assertEquals(50_009, CombineService.storedBytes(s, "Wi-Fi")[1]);
    }

    @Test public void theDayCounterStartsAgainAtMidnightAndTheMonthOnTheFirst() {
        SharedPreferences p = CombineService.prefs(org.robolectric.RuntimeEnvironment.getApplication());
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.MARCH, 30, 23, 0);
        CombineService.addUsage(p, "Wi-Fi", 100, c.getTimeInMillis());
        c.add(Calendar.HOUR, 2);
        assertArrayEquals(new long[]{0, 100, 100}, CombineService.usage(p, "Wi-Fi", c.getTimeInMillis()));
        CombineService.addUsage(p, "Wi-Fi", 50, c.getTimeInMillis());
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 10);
        assertArrayEquals(new long[]{0, 0, 150}, CombineService.usage(p, "Wi-Fi", c.getTimeInMillis()));
        // Monthly limits read the month counter.
        assertFalse(CombineService.dcMonthly(p, "Wi-Fi"));
        p.edit().putString("dcKind:Wi-Fi", "month").commit();
        assertTrue(CombineService.dcMonthly(p, "Wi-Fi"));
    }
}
