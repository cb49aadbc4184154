/*
 * Clips every draw of the image to a rounded rectangle the size of the view, with an 8dp corner
 * radius converted to pixels at construction.
 */
package com.lorrelix.kriyo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** An ImageView whose picture is clipped to a rectangle with rounded corners. */
public class RoundRectCornerImageView extends AppCompatImageView {
    /**
     * The path and rect are reused on every draw rather than allocated inside onDraw.
     */
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private float radius;

    public RoundRectCornerImageView(Context context) {
        super(context);
        init();
    }

    public RoundRectCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // At density 3 the corner radius is 8 × 3 = 24 px.
        radius = 8 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        path.reset();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // The clip must be set before super.onDraw, which then draws the image inside it.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
