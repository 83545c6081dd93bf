/*
 * Paints a TextView's text with a left-to-right linear gradient across the view's width,
 * rebuilding the shader on every size change because it is tied to pixel width.
 */
package com.soldezo.app;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.widget.TextView;

/** A TextView painted with a horizontal gradient. */
public class GradText extends TextView {
    private final int[] cols;

    public GradText(Context c, int[] colors) {
        super(c);
        this.cols = colors;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (w > 0) {
            // Null positions spread the colours evenly, and CLAMP extends the end colours beyond
            // 0..w; cols must hold at least two colours.
            getPaint().setShader(new LinearGradient(0, 0, w, 0, cols, null, Shader.TileMode.CLAMP));
        }
    }
}
