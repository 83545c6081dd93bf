/*
 * Eases a big number shown in a TextView towards each new value over about 0.8 s, because the
 * next value arrives a second later. Frames are posted on the view, so everything runs on the
 * main thread; cancel removes the pending frame and reset shows zero at once.
 */
package com.soldezo.app;

import android.os.SystemClock;
import android.widget.TextView;

/** Animates the number in one TextView, formatted by UI.fmt. */
final class SmoothNumber {
    private static final long EASE_MS = 800;
    private final TextView tv;
    private double shown, from, to;
    private long start;
    private boolean posted;

    private final Runnable frame = new Runnable() {
        public void run() {
            posted = false;
            // Ease-out: t runs 0..1 over EASE_MS and 1-(1-t)^2 slows down near the target, e.g.
            // half way through the time 75% of the distance is covered.
            float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) EASE_MS);
            shown = from + (to - from) * (1 - (1 - t) * (1 - t));
            show(shown);
            if (t < 1f) { posted = true; tv.postOnAnimation(this); }
        }
    };

    SmoothNumber(TextView tv) { this.tv = tv; }

    /** A new value starts again from the number shown now. */
    void set(double v) {
        if (Double.isNaN(v) || v < 0) v = 0;
        if (v == to && !posted) { show(v); return; }
        from = shown; to = v; start = SystemClock.uptimeMillis();
        if (!posted) { posted = true; tv.postOnAnimation(frame); }
    }

    /** Called every second while nothing is live, so it only writes when the text differs. */
    void reset() {
        cancel();
        shown = from = to = 0;
        show(0);
    }

    void cancel() {
        tv.removeCallbacks(frame);
        posted = false;
    }

    private void show(double v) {
        String s = UI.fmt(v);
        if (!s.contentEquals(tv.getText())) tv.setText(s);
    }
}
