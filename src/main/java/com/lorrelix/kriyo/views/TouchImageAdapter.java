/*
 * Backs a ViewPager with one zoomable image view per string in its list. Each page is made when
 * the pager asks for it and removed when the pager drops it. Each page keeps two matrices. The fit
 * matrix centres the whole drawable in the view and is rebuilt when the drawable or the size
 * changes. The zoom matrix is built up from pinches, double taps and drags. After each change the
 * two are combined into the image matrix, and the image is held to the view's edges, which also
 * tells the pager when it may swipe.
 */
package com.lorrelix.kriyo.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.PagerAdapter;

import com.lorrelix.kriyo.network.AppController;

import java.util.ArrayList;

/**
 * Pages of full-screen images, one per URL or path. Each page can be pinched or double-tapped to
 * zoom and dragged while zoomed; the pager only swipes once a zoomed image reaches its edge.
 */
public class TouchImageAdapter extends PagerAdapter {

    /**
     * The adapter's own list, so later changes to the caller's list do not add or drop pages.
     */
    private final ArrayList<String> images = new ArrayList<>();
    private final Activity activity;

    public TouchImageAdapter(ArrayList<String> images, Activity activity) {
        if (images != null) {
            this.images.addAll(images);
        }
        this.activity = activity;
    }

    public TouchImageAdapter(String url, Activity activity) {
        // Always exactly one page, even when url is null.
        this.images.add(url);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ZoomImageView imageView = new ZoomImageView(activity != null ? activity : container.getContext());
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Hands the page's string, the gallery icon resource and the view to
        // AppController.setImage.
        AppController.getInstance().setImage(images.get(position), android.R.drawable.ic_menu_gallery, imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * Fits its image to the view, then applies the user's zoom (1x to 4x) and pan on top.
     */
    private static class ZoomImageView extends AppCompatImageView {

        private static final float MAX_SCALE = 4f;
        private static final float DOUBLE_TAP_SCALE = 2.5f;

        private Matrix fitMatrix;
        private Matrix zoomMatrix;
        private float scale = 1f;
        private ScaleGestureDetector scaleDetector;
        private GestureDetector gestureDetector;

        ZoomImageView(Context context) {
            super(context);
            fitMatrix = new Matrix();
            zoomMatrix = new Matrix();
            setScaleType(ScaleType.MATRIX);
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    return true;
                }
            });
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Returning true claims the down event; without it the detector would report
                    // no later scroll or double tap.
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // A double tap toggles the zoom: if the image is zoomed at all it goes back to
                    // the fit, otherwise it zooms to 2.5x around the tap point.
                    if (scale > 1f) {
                        resetZoom();
                    } else {
                        zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                    }
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    if (scale > 1f) {
                        // distanceX and distanceY are the last position minus the new one, so they
                        // are negated to make the image follow the finger.
                        zoomMatrix.postTranslate(-distanceX, -distanceY);
                        keepInBounds();
                        applyMatrix();
                    }
                    return true;
                }
            });
        }

        @Override
        public void setImageDrawable(Drawable drawable) {
            super.setImageDrawable(drawable);
            resetZoom();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            resetZoom();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // With two or more fingers down the parent is told not to intercept, so the pager
            // cannot take a pinch for a swipe.
            if (event.getPointerCount() > 1 && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            // Always consumes the event, so this view keeps getting the rest of the gesture.
            return true;
        }

        /**
         * Lets the pager take a swipe only when the image cannot move further that way.
         */
        @Override
        public boolean canScrollHorizontally(int direction) {
            RectF rect = imageRect();
            // At the fit the image never scrolls, so the pager swipes at once.
            if (scale <= 1f || rect == null) {
                return false;
            }
            if (direction > 0) {
                // The half-pixel margin absorbs float rounding: an edge within 0.5px of the view's
                // edge counts as reached.
                return rect.right > getWidth() + 0.5f;
            }
            return rect.left < -0.5f;
        }

        private void resetZoom() {
            // Returns early while the matrices are unassigned, because an override can run from
            // the superclass constructor before this constructor's body does.
            if (fitMatrix == null) {
                return;
            }
            fitMatrix.reset();
            Drawable drawable = getDrawable();
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            // Without a drawable, a laid-out view or a positive intrinsic size, the fit stays the
            // identity.
            if (drawable != null && viewWidth > 0 && viewHeight > 0
                    && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                // CENTER scales uniformly to fit inside the view and centres the result. For
                // example, a 2000x1000 image in a 1000x1500 view is scaled by 0.5 and shifted down
                // by 500.
                fitMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                        new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
            }
            zoomMatrix.reset();
            scale = 1f;
            applyMatrix();
        }

        private void zoomBy(float factor, float focusX, float focusY) {
            // Clamps the total, then rescales factor so the matrix moves by just the allowed step.
            // At scale 3 a pinch of 2 gives newScale 4 and factor 4/3.
            float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
            factor = newScale / scale;
            scale = newScale;
            zoomMatrix.postScale(factor, factor, focusX, focusY);
            keepInBounds();
            applyMatrix();
        }

        /**
         * Centres the image along a side where it is smaller than the view, and otherwise keeps
         * its edges from moving inside the view.
         */
        private void keepInBounds() {
            RectF rect = imageRect();
            if (rect == null) {
                return;
            }
            float dx = 0, dy = 0;
            if (rect.width() <= getWidth()) {
                // Example: a view 1000 wide and an image 800 wide with its left edge at 50 give dx
                // = 100 - 50 = 50, which centres the image with its left edge at 100.
                dx = (getWidth() - rect.width()) / 2f - rect.left;
            } else if (rect.left > 0) {
                // A wider image that leaves a gap on the left, say with its left edge at 30, is
                // moved back by 30 so its left edge meets the view's.
                dx = -rect.left;
            } else if (rect.right < getWidth()) {
                dx = getWidth() - rect.right;
            }
            if (rect.height() <= getHeight()) {
                dy = (getHeight() - rect.height()) / 2f - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < getHeight()) {
                dy = getHeight() - rect.bottom;
            }
            zoomMatrix.postTranslate(dx, dy);
        }

        private RectF imageRect() {
            Drawable drawable = getDrawable();
            if (drawable == null || fitMatrix == null) {
                return null;
            }
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            currentMatrix().mapRect(rect);
            return rect;
        }

        private Matrix currentMatrix() {
            Matrix matrix = new Matrix(fitMatrix);
            // The fit is applied first and the zoom after it, so zoom focus points and pan
            // distances are in view pixels.
            matrix.postConcat(zoomMatrix);
            return matrix;
        }

        private void applyMatrix() {
            setImageMatrix(currentMatrix());
        }
    }
}
