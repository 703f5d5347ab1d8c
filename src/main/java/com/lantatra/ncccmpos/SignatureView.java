/*
 * Captures a finger-drawn signature into an off-screen bitmap that callers read with
 * getCachebBitmap. Touch events build a path that onDraw paints over the bitmap while the finger
 * is down; lifting commits the path into the bitmap through the shared canvas and then resets the
 * path. onSizeChanged and onLayout create or grow that bitmap, so touching and drawing rely on the
 * view having been sized. hasSigned is set only by movement and is reset by clearSignature.
 */
package com.lantatra.ncccmpos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

public class SignatureView extends View {
    private Paint paint;
    private Path path;
    private float lastX;
    private float lastY;
    private Bitmap bitmap;
    private Canvas canvas;
    private boolean hasSigned;

    public SignatureView(Context context) {
        super(context);

        initPaint();
    }

    private void initPaint() {
        // In the layout editor, paint and path stay null; onDraw and the size callbacks return
        // early there too.
        if (isInEditMode()) {
            return;
        }

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(7f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);

        path = new Path();
    }

    public void clearSignature() {
        if (canvas != null) {
            // Paints the whole bitmap white, then restores black for the next strokes.
            paint.setColor(Color.WHITE);
            canvas.drawPaint(paint);

            paint.setColor(Color.BLACK);
            canvas.drawColor(Color.WHITE);

            invalidate();
        }

        // Reset even when no bitmap exists yet.
        hasSigned = false;
    }

    public boolean hasSignature() {
        return hasSigned;
    }

    public Bitmap getCachebBitmap() {
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            return;
        }

        // Committed strokes are drawn first, then the stroke still in progress on top.
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Helper.logDebug("onLayout.changed = " + changed);

        super.onLayout(changed, left, top, right, bottom);

        if (isInEditMode()) {
            Helper.logDebug("onLayout");
            return;
        }

        // A changed layout makes a fresh blank bitmap only when onSizeChanged has made none, so
        // strokes drawn before stay.
        if (changed && bitmap == null) {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
            canvas = new Canvas(bitmap);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Helper.logDebug("onSizeChanged");

        if (isInEditMode()) {
            return;
        }

        int curW = bitmap != null ? bitmap.getWidth() : 0;
        int curH = bitmap != null ? bitmap.getHeight() : 0;

        // The bitmap only grows. For a 400x200 bitmap and a new size of 300x250, the width stays
        // 400 and the height becomes 250; a size no larger in either direction keeps the old
        // bitmap.
        if (curW >= w && curH >= h) {
            return;
        }

        if (curW < w) curW = w;
        if (curH < h) curH = h;

        // Grow the backing bitmap, keeping what was already drawn
        Bitmap newBitmap = Bitmap.createBitmap(curW, curH, Bitmap.Config.ARGB_8888);
        Canvas newCanvas = new Canvas();
        newCanvas.setBitmap(newBitmap);

        if (bitmap != null) {
            newCanvas.drawBitmap(bitmap, 0, 0, null);
        }

        bitmap = newBitmap;
        canvas = newCanvas;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // The previous point is the control point and the current one is the end, which
                // smooths the line between touch samples.
                path.quadTo(lastX, lastY, x, y);
                lastX = x;
                lastY = y;
                // A tap with no movement does not count as a signature.
                hasSigned = true;
                break;
            case MotionEvent.ACTION_UP:
                // Commits the stroke into the bitmap so the next stroke starts from an empty path.
                canvas.drawPath(path, paint);
                path.reset();
                break;
        }

        invalidate();
        return true;
    }
}
