/*
 * Supplies the app's palette as opaque ARGB ints, plus static helpers that build styled drawables,
 * text views, layout params and formatted numbers for screens built in code. The colour helpers
 * mix and tint feed the drawable builders, and those feed the view builders. Every size passes
 * through dp, so callers give density-independent units. cell and setCell work as a pair: cell
 * puts the value view second, and setCell finds it by that position.
 */
package com.soldezo.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

// Shared colours, drawables and view builders used by the screens.
final class UI {
    private UI() {
    }

    // palette
    static final int BG = 0xFF0A0F1E;
    static final int CARD = 0xFF121A2E;
    static final int CARD2 = 0xFF1A2540;
    static final int LINE = 0xFF243256;
    static final int TXT = 0xFFF2F4FA;
    static final int TXT2 = 0xFFA9B4D0;
    static final int TXT3 = 0xFF8491B3;
    static final int BLUE = 0xFF3B82F6;
    static final int VIOLET = 0xFF8B5CF6;
    static final int CYAN = 0xFF38BDF8;
    static final int PINK = 0xFFF472B6;
    static final int GREEN = 0xFF4ADE80;
    static final int ORANGE = 0xFFFB923C;
    static final int GOLD = 0xFFE8B84A;
    static final int ON_GOLD = 0xFF1A1405;  // dark text on gold
    static final int OK = 0xFF4ADE9C;
    static final int WARN = 0xFFFFA94D;
    static final int BAD = 0xFFFF6B6B;
    static final int UP = 0xFFB794F6;     // upload
    static final int DOWN = 0xFF4CC9F0;   // download
    static final boolean SHOW_AD_PLACEHOLDER = true;

    // blend one colour toward another by t in 0..1
    static int mix(int a, int b, float t) {
        // Channels come from bits 16-23, 8-15 and 0-7; the alpha of both inputs is ignored and the
        // result is always opaque.
        int ar = (a >> 16) & 255, ag = (a >> 8) & 255, ab = a & 255;
        int br = (b >> 16) & 255, bg = (b >> 8) & 255, bb = b & 255;
        // Each channel moves linearly: CARD's red of 18 moved toward BLUE's red of 59 at t=0.28
        // gives round(18 + 41 * 0.28) = round(29.48) = 29.
        int r = Math.round(ar + (br - ar) * t);
        int g = Math.round(ag + (bg - ag) * t);
        int bl = Math.round(ab + (bb - ab) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    static int levelColor(int level) {
        // Zero or negative maps to BAD, exactly 1 maps to WARN, and 2 or more maps to OK.
        return level <= 0 ? BAD : level == 1 ? WARN : OK;
    }

    // card with a diagonal gradient from one tint to another and a border in the first tint
    static GradientDrawable tintCard(Context c, int startColor, int endColor) {
        // The start tint is mixed in more strongly (28%) than the end tint (10%), so the top-left
        // corner carries most of the colour and the rest stays close to CARD.
        int s = mix(CARD, startColor, 0.28f);
        int e = mix(CARD, endColor, 0.10f);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{s, e});
        g.setCornerRadius(dp(c, 20));
        // Math.max keeps the border at least one pixel wide when rounding would give zero.
        g.setStroke(Math.max(1, dp(c, 1)), tint(startColor, 0x66));
        return g;
    }

    static int tint(int c, int alpha) {
        // Replaces the alpha byte rather than scaling it, so tint(BLUE, 0x66) yields 0x663B82F6,
        // about 40% opaque.
        return (c & 0x00FFFFFF) | (alpha << 24);
    }

    static GradientDrawable round(Context c, int color, float dp, int stroke, float strokeDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, dp));
        // A strokeDp of zero or less draws no border, and the stroke colour is then ignored.
        if (strokeDp > 0) g.setStroke(Math.max(1, dp(c, strokeDp)), stroke);
        return g;
    }

    static GradientDrawable grad(Context c, int start, int end, float dp) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{start, end});
        g.setCornerRadius(dp(c, dp));
        return g;
    }

    static int dp(Context c, float v) {
        // Rounds to whole pixels: at density 2.75, 20 dp becomes 55 and 1.5 dp becomes
        // round(4.125) = 4.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView tv = new TextView(c);
        tv.setText(s);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        // Without font padding, stacked text sits at the given margins with no extra space above
        // or below the glyphs.
        tv.setIncludeFontPadding(false);
        return tv;
    }

    static LinearLayout.LayoutParams lp(Context c, int w, int h, float topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.topMargin = dp(c, topDp);
        return p;
    }

    static LinearLayout.LayoutParams wide(Context c, float topDp) {
        return lp(c, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, topDp);
    }

    static LinearLayout.LayoutParams col(Context c, float leftDp) {
        // Width 0 with weight 1 makes sibling columns share the row's spare width equally, and
        // leftMargin spaces each column from the previous one.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        p.leftMargin = dp(c, leftDp);
        return p;
    }

    // Flat outline button with a ripple so every tap visibly confirms.
    static TextView outlineButton(Context c, String label, int color) {
        TextView b = text(c, label, 15, color, true);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(c, 48));
        int pad = dp(c, 10);
        b.setPadding(pad, 0, pad, 0);
        GradientDrawable bg = round(c, tint(color, 0x1F), 14, color, 1.5f);
        // The opaque white mask only limits the ripple to the same 14 dp rounded shape; its colour
        // is never drawn.
        GradientDrawable mask = round(c, 0xFFFFFFFF, 14, 0, 0);
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(tint(color, 0x44)), bg, mask));
        return b;
    }

    // A card is a plain vertical container.
    static LinearLayout card(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackground(round(c, CARD, 20, LINE, 1));
        int pad = dp(c, 16);
        l.setPadding(pad, pad, pad, pad);
        return l;
    }

    // Small cell: a title above a value.
    static LinearLayout cell(Context c, String title) {
        LinearLayout w = new LinearLayout(c);
        w.setOrientation(LinearLayout.VERTICAL);
        w.addView(text(c, title, 12, TXT3, false));
        // The value shows "-" until setCell replaces it.
        TextView v = text(c, "-", 14, TXT, true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(c, 3);
        w.addView(v, lp);
        return w;
    }

    /**
     * Assumes w came from cell, where the value TextView is child index 1, after the title; any
     * other layout fails the cast or updates the wrong view.
     */
    static void setCell(LinearLayout w, String value) {
        ((TextView) w.getChildAt(1)).setText(value);
    }

    static String fmt(double v) {
        // NaN and negative values show as 0. Values below 10 keep one decimal and others keep
        // none: 3.14 gives "3.1" and 123.6 gives "124". 9.96 gives "10.0", because the branch is
        // chosen before rounding. Locale.US keeps a dot as the separator on every device.
        if (Double.isNaN(v) || v < 0) v = 0;
        return v < 10 ? String.format(Locale.US, "%.1f", v) : String.format(Locale.US, "%.0f", v);
    }

    static String size(long bytes) {
        // Uses decimal units (1000, not 1024): 1,500,000,000 bytes gives "1.50 GB" and 2,345,678
        // gives "2.3 MB". 999,999 gives "999 KB", because the KB branch divides as integers and
        // truncates.
        if (bytes >= 1_000_000_000L) return String.format(Locale.US, "%.2f GB", bytes / 1e9d);
        if (bytes >= 1_000_000L) return String.format(Locale.US, "%.1f MB", bytes / 1e6d);
        return String.format(Locale.US, "%d KB", bytes / 1000L);
    }
}
