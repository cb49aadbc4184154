/*
 * Draws a bitmap scaled to fit and centred, with a square crop rectangle over it, and maps that
 * rectangle back onto the bitmap. imageRect and cropRect are in view pixels. layoutImage sets both
 * whenever the bitmap or the view size changes, which also discards any crop the user made.
 * onTouchEvent starts either a move or a corner resize. move and resize keep cropRect inside
 * imageRect, and getCroppedBitmap scales cropRect back to bitmap pixels.
 */
package com.lorrelix.kriyo.imagecrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A photo fitted into the view with a square crop area over it. Dragging inside the area moves it;
 * dragging near a corner resizes it against the opposite corner. The area stays on the photo.
 */
public class CropAreaView extends View {

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    /**
     * touchSlop: how near (24dp, on both axes) a touch must be to grab a corner. minSide: the
     * smallest side a resize asks for (48dp).
     */
    private final float touchSlop, minSide;
    private Bitmap bitmap;
    private boolean oval;
    /**
     * -1 while no corner is held, otherwise the index from corner().
     */
    private int dragCorner = -1;
    private boolean moving;
    /**
     * Last touch point; moves are applied as deltas from it.
     */
    private float lastX, lastY;

    public CropAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchSlop = 24 * density;
        minSide = 48 * density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        borderPaint.setColor(Color.WHITE);
        // Semi-transparent black for the shaded photo outside the crop area.
        shadePaint.setColor(0x99000000);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Does nothing before the view has a size; onSizeChanged lays it out then.
        layoutImage();
        invalidate();
    }

    /** Outlines the area as a circle instead of a square; the crop is the square either way. */
    public void setOval(boolean oval) {
        this.oval = oval;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    /** Fits the photo into the view and puts the crop area in its middle, 80% of its shorter side. */
    private void layoutImage() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        // Example: a 1000x800 view and a 2000x1000 bitmap give scale min(0.5, 0.8) = 0.5, so the
        // image is 1000x500 at (0,150)-(1000,650). The side is then 500 × 0.8 = 400, giving a crop
        // of (300,200)-(700,600).
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        float side = Math.min(w, h) * 0.8f;
        cropRect.set(imageRect.centerX() - side / 2, imageRect.centerY() - side / 2, imageRect.centerX() + side / 2, imageRect.centerY() + side / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        canvas.drawBitmap(bitmap, null, imageRect, null);
        Path outside = new Path();
        // With EVEN_ODD, the crop shape lies inside imageRect twice, so it stays clear and only
        // the photo around it is darkened.
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(imageRect, Path.Direction.CW);
        if (oval) outside.addOval(cropRect, Path.Direction.CW);
        else outside.addRect(cropRect, Path.Direction.CW);
        canvas.drawPath(outside, shadePaint);
        if (oval) canvas.drawOval(cropRect, borderPaint);
        else canvas.drawRect(cropRect, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragCorner = corner(x, y);
                // A corner touch takes priority over moving.
                moving = dragCorner < 0 && cropRect.contains(x, y);
                lastX = x;
                lastY = y;
                // A down outside the area and its corners returns false, so the rest of that
                // gesture is not delivered here.
                return dragCorner >= 0 || moving;
            case MotionEvent.ACTION_MOVE:
                if (dragCorner >= 0) resize(x, y);
                else if (moving) move(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            // Every other action, up and cancel included, ends the drag.
            default:
                dragCorner = -1;
                moving = false;
                return true;
        }
    }

    /** 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, or -1 when no corner is near. */
    private int corner(float x, float y) {
        // Order matches the numbering documented above; the first corner within slop is returned.
        float[][] corners = {{cropRect.left, cropRect.top}, {cropRect.right, cropRect.top}, {cropRect.right, cropRect.bottom}, {cropRect.left, cropRect.bottom}};
        for (int i = 0; i < 4; i++) {
            if (Math.abs(x - corners[i][0]) < touchSlop && Math.abs(y - corners[i][1]) < touchSlop) return i;
        }
        return -1;
    }

    private void move(float dx, float dy) {
        // Clamps each delta so the area stops at the photo's edge. Example: with the area 10px
        // from the photo's left, a drag of -30 becomes -10.
        dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, dx));
        dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, dy));
        cropRect.offset(dx, dy);
    }

    private void resize(float x, float y) {
        // The corner opposite the dragged one stays fixed; signX and signY point from it towards
        // the dragged corner.
        float fixedX = dragCorner == 0 || dragCorner == 3 ? cropRect.right : cropRect.left;
        float fixedY = dragCorner == 0 || dragCorner == 1 ? cropRect.bottom : cropRect.top;
        float signX = dragCorner == 0 || dragCorner == 3 ? -1 : 1;
        float signY = dragCorner == 0 || dragCorner == 1 ? -1 : 1;
        // Takes the larger of the two distances along the drag direction, at least minSide, to
        // keep a square. Example: fixed (300,200) and corner 2 dragged to (650,520) gives max(350,
        // 320) = 350.
        float side = Math.max(minSide, Math.max((x - fixedX) * signX, (y - fixedY) * signY));
        // Then capped to the room left on the photo from the fixed corner on each axis; this cap
        // can bring the side below minSide.
        side = Math.min(side, signX > 0 ? imageRect.right - fixedX : fixedX - imageRect.left);
        side = Math.min(side, signY > 0 ? imageRect.bottom - fixedY : fixedY - imageRect.top);
        // The square is rebuilt from the fixed corner outward.
        float left = signX > 0 ? fixedX : fixedX - side;
        float top = signY > 0 ? fixedY : fixedY - side;
        cropRect.set(left, top, left + side, top + side);
    }

    /** The part of the photo under the crop area, at the photo's resolution. */
    public Bitmap getCroppedBitmap() {
        // null until a photo is set and laid out.
        if (bitmap == null || imageRect.width() == 0) return null;
        // One factor serves both axes because layoutImage scaled uniformly; a 2000px-wide bitmap
        // shown 1000px wide gives 2.0.
        float scale = bitmap.getWidth() / imageRect.width();
        Rect area = new Rect(Math.round((cropRect.left - imageRect.left) * scale), Math.round((cropRect.top - imageRect.top) * scale),
                Math.round((cropRect.right - imageRect.left) * scale), Math.round((cropRect.bottom - imageRect.top) * scale));
        // Clips rounding overshoot to the bitmap's bounds; returns null if nothing is left.
        if (!area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) return null;
        return Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height());
    }
}
