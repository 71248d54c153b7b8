/*
 * Stand-in for com.bm.library.PhotoView (the bm-x PhotoView library), a library not served here.
 * A plain stand-in with only what the app's code uses (PictureShowActivity): an ImageView whose
 * enable() turns on pinch-to-zoom and double-tap zoom. A zoomed picture can be dragged; a single tap
 * still clicks the view.
 */
package com.bm.library;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private boolean enabled;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    // while zoomed: the scale type the caller set (restored on zooming out) and the image matrix
    private ScaleType baseScaleType;
    private final Matrix zoomMatrix = new Matrix();
    private float scale = 1f;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns on pinch-to-zoom and double-tap zoom.
     */
    public void enable() {
        enabled = true;
        if (scaleDetector != null) {
            return;
        }
        scaleDetector = new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (scale > 1f) {
                    resetZoom();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scale <= 1f) {
                    return false;
                }
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyZoom();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enabled || getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * A zoomed picture keeps horizontal drags (a ViewPager asks this before taking them) until its
     * edge is reached.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (scale <= 1f) {
            return super.canScrollHorizontally(direction);
        }
        RectF rect = displayRect();
        return direction < 0 ? rect.left < 0 : rect.right > getWidth();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // a new picture starts unzoomed (this also runs inside ImageView's constructor)
        if (baseScaleType != null) {
            resetZoom();
        }
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        if (baseScaleType == null) {
            // start from the picture as the caller's scale type shows it
            baseScaleType = getScaleType();
            zoomMatrix.set(getImageMatrix());
            scale = 1f;
        }
        float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        if (newScale == 1f) {
            resetZoom();
            return;
        }
        float f = newScale / scale;
        scale = newScale;
        zoomMatrix.postScale(f, f, focusX, focusY);
        applyZoom();
    }

    private void resetZoom() {
        if (baseScaleType == null) {
            return;
        }
        ScaleType type = baseScaleType;
        baseScaleType = null;
        scale = 1f;
        setScaleType(type);
    }

    /**
     * Keeps the picture over the view (or centred where it is smaller) and shows it.
     */
    private void applyZoom() {
        RectF rect = displayRect();
        float dx = 0, dy = 0;
        if (rect.width() <= getWidth()) {
            dx = (getWidth() - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = (getHeight() - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        zoomMatrix.postTranslate(dx, dy);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(zoomMatrix);
    }

    private RectF displayRect() {
        Drawable d = getDrawable();
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        zoomMatrix.mapRect(rect);
        return rect;
    }
}
