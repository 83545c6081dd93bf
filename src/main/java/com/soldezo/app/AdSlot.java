/*
 * Draws a fixed-height rounded card. While it hosts no child, the card shows a dashed border and
 * centred "Ad space" text. An "Advertisement" caption sits on top in every state. setContent swaps
 * the single hosted child, onDraw paints the background behind the children, and dispatchDraw
 * paints the caption after them so it is never covered. The height is forced to 60 dp whatever the
 * parent asks.
 */
package com.soldezo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A styled empty "ad space" box. Host any View via setContent. */
public class AdSlot extends FrameLayout {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dash = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final float radius;
    private final float pad;
    private View content;

    public AdSlot(Context c) {
        super(c);
        // FrameLayout skips onDraw by default; without this the background and placeholder would
        // never paint.
        setWillNotDraw(false);
        // Sizes are given in dp and multiplied by density, e.g. on a density-3 screen radius is 42
        // px and pad is 24 px.
        float d = c.getResources().getDisplayMetrics().density;
        radius = 14f * d;
        pad = 8f * d;
        fill.setColor(UI.CARD);          // surface
        dash.setStyle(Paint.Style.STROKE);
        dash.setStrokeWidth(1.5f * d);
        dash.setColor(UI.LINE);          // dashed border
        dash.setPathEffect(new DashPathEffect(new float[]{6f * d, 5f * d}, 0));
        label.setColor(UI.TXT3);         // muted
        label.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9f,
                c.getResources().getDisplayMetrics()));
        mid.setColor(UI.TXT3);
        mid.setTextAlign(Paint.Align.CENTER);
        mid.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f,
                c.getResources().getDisplayMetrics()));
    }

    /** Replace the placeholder with a real ad view. Pass null to remove. */
    public void setContent(View v) {
        // Only the previously hosted view is removed, so any other children stay.
        if (content != null) removeView(content);
        content = v;
        if (v != null) {
            // A view can have only one parent, so it is detached first; addView throws for a view
            // that is still attached.
            if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
            addView(v, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        // Redraws so the placeholder border and text disappear or reappear after the swap.
        invalidate();
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        int h = UI.dp(getContext(), 60);
        // Width keeps the parent's spec while height is always exactly 60 dp.
        super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // Inset by 1 px so the 1.5 dp dashed stroke is not clipped at the view edges.
        box.set(1, 1, w - 1, h - 1);
        canvas.drawRoundRect(box, radius, radius, fill);
        if (content == null) {
            canvas.drawRoundRect(box, radius, radius, dash);
            // ascent is negative, so subtracting half of (descent + ascent) centres the glyphs
            // vertically around h/2.
            canvas.drawText("Ad space", w / 2f, h / 2f - (mid.descent() + mid.ascent()) / 2f, mid);
        }
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The caption baseline sits pad plus 80% of the text size from the top, shifted right by
        // 30% of the corner radius to clear the rounded corner.
        canvas.drawText("Advertisement", pad + radius * 0.3f, pad + label.getTextSize() * 0.8f, label);
    }
}
