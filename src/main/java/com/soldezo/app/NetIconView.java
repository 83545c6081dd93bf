/*
 * Draws a small dot in the colour of a network type: 0 Wi-Fi, 1 Mobile data, 2 Ethernet, the
 * same indexes the stopped page uses for its stored totals. The size is fixed at 12 dp.
 */
package com.soldezo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** A coloured dot that tells the network type. */
public class NetIconView extends View {
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int type = -1;

    public NetIconView(Context c) {
        super(c);
    }

    /** Cyan for Wi-Fi, gold for mobile data, green for Ethernet; muted text colour otherwise. */
    static int typeColor(int type) {
        return type == 0 ? UI.CYAN : type == 1 ? UI.GOLD : type == 2 ? UI.GREEN : UI.TXT2;
    }

    void setType(int t) {
        // NetCard calls this on every bind; only a real change repaints.
        if (t == type) return;
        type = t;
        invalidate();
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        int s = UI.dp(getContext(), 12);
        setMeasuredDimension(s, s);
    }

    @Override protected void onDraw(Canvas canvas) {
        dot.setColor(typeColor(type));
        float r = getWidth() / 2f;
        canvas.drawCircle(r, r, r, dot);
    }
}
