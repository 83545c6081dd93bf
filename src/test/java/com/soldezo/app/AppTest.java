package com.soldezo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TunShadow.class)
public class AppTest {
    @After public void stop() { if (CombineService.instance != null) CombineService.instance.finish(); }

    static List<TextView> texts(View v, List<TextView> out) {
        if (v instanceof TextView && v.isShown()) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static boolean shows(View root, String s) {
        for (TextView t : texts(root, new ArrayList<TextView>())) if (t.getText().toString().equals(s)) return true;
        return false;
    }

    @Test public void theAppStartsOnTheSignInPage() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        assertSame(a.signScroll, ((ViewGroup) root).getChildAt(0));
        assertTrue(shows(root, "Sign in with Google"));
        assertEquals("Sign in", a.signTitle.getText().toString());
        assertTrue(a.phoneTv.getText().toString().startsWith("Phone ID: "));
    }

    @Test public void theMainPageShowsThePowerButtonTheSpeedAndOneCardPerNetwork() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.setContentView(a.mainScroll);
        a.refreshMain();
        assertEquals("Locked", a.powerLabel.getText().toString());

        CombineService s = ServiceTest.start(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR);
        s.engine.links.get(0).rateDown = 12.3;
        s.engine.links.get(1).rateDown = 4;
        s.update();
        a.refreshMain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Power, on. Press to turn off.", a.power.getContentDescription());
        assertEquals(2, a.cards.size());
        assertTrue(shows(a.mainScroll, "16"));
        assertTrue(shows(a.cards.get(0), "Wi-Fi"));
        assertTrue(shows(a.cards.get(1), "Mobile data"));
        assertTrue(shows(a.cards.get(1), "4.0 Mbps"));
        assertFalse(a.hintTv.isShown());
    }

    @Test public void theHowToCardSwitchesLanguageAndLaysRtlTextOutRightToLeft() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout card = (LinearLayout) ((LinearLayout) a.signScroll.getChildAt(0)).getChildAt(7);
        TextView head = (TextView) card.getChildAt(0), body = (TextView) card.getChildAt(1), lang = (TextView) card.getChildAt(2);
        head.performClick();
        assertEquals(HowTo.text(0), body.getText().toString());
        lang.performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals(HowTo.text(2), body.getText().toString());
        assertEquals("Language: العربية", lang.getText().toString());
        assertEquals(View.LAYOUT_DIRECTION_RTL, body.getLayoutDirection());
        assertEquals(Gravity.RIGHT, body.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(2, HowTo.indexOf(a.prefs.getString("howLang", "")));
        // An unknown stored code falls back to English instead of an invalid index.
        assertEquals(0, HowTo.indexOf("xx"));
    }
}
