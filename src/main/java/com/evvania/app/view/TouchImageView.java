package com.evvania.app.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that fits its image to its width and zooms (pinch, up to setMaxZoom) and pans (drag).
 */
public class TouchImageView extends AppCompatImageView {
    /**
     * The width the image is shown at unzoomed, in pixels: the view's width.
     */
    public static float DISPLAY_WIDTH = 1;

    public float maxZoom = 3f;
    public float zoom = 1f;
    /**
     * Where the image's top left corner lies in the view.
     */
    public float transX = 0;
    public float transY = 0;
    public int imageWidth = 0;
    public int imageHeight = 0;
    public final PointF last = new PointF();
    public final ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /**
     * A new image of another size is shown whole again; the same size keeps zoom and pan.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        int w = drawable == null ? 0 : drawable.getIntrinsicWidth();
        int h = drawable == null ? 0 : drawable.getIntrinsicHeight();
        if (w != imageWidth || h != imageHeight) {
            imageWidth = w;
            imageHeight = h;
            zoom = 1f;
            center();
        }
        updateMatrix();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        zoom = 1f;
        center();
        updateMatrix();
    }

    public float baseScale() {
        return imageWidth <= 0 ? 1f : (float) getWidth() / imageWidth;
    }

    public void center() {
        transX = 0;
        transY = (getHeight() - imageHeight * baseScale()) / 2;
    }

    public void updateMatrix() {
        if (getWidth() > 0) {
            DISPLAY_WIDTH = getWidth();
        }
        Matrix matrix = new Matrix();
        matrix.setScale(baseScale() * zoom, baseScale() * zoom);
        matrix.postTranslate(transX, transY);
        setImageMatrix(matrix);
    }

    /**
     * Zooms to the given level (1 to maxZoom) keeping the view point x, y on the same image point.
     */
    public void zoomTo(float newZoom, float x, float y) {
        newZoom = Math.max(1f, Math.min(maxZoom, newZoom));
        transX = x - (x - transX) * newZoom / zoom;
        transY = y - (y - transY) * newZoom / zoom;
        zoom = newZoom;
        updateMatrix();
    }

    /**
     * Zooms in to a third of the maximum, at least twice, and centres bitmap point x, y.
     */
    public void focusOn(int x, int y) {
        zoom = Math.min(maxZoom, Math.max(2f, maxZoom / 3));
        float scale = baseScale() * zoom;
        transX = getWidth() / 2f - x * scale;
        transY = getHeight() / 2f - y * scale;
        updateMatrix();
    }

    /**
     * The view point x, y on the unzoomed image, whose width is DISPLAY_WIDTH; clip keeps it inside
     * the image.
     */
    public PointF toBitmapPoint(float x, float y, boolean clip) {
        float px = (x - transX) / zoom;
        float py = (y - transY) / zoom;
        if (clip) {
            px = Math.max(0, Math.min(px, getWidth() - 1));
            py = Math.max(0, Math.min(py, imageHeight * baseScale() - 1));
        }
        return new PointF(px, py);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
            transX += event.getX() - last.x;
            transY += event.getY() - last.y;
            updateMatrix();
        }
        last.set(event.getX(), event.getY());
        return true;
    }
}
