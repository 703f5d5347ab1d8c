/*
 * Shows a camera preview in a single full-screen SurfaceView and keeps the camera focusing.
 * setCamera supplies the camera and its supported preview sizes, and onMeasure picks a preview
 * size for the measured view. The surface callbacks then drive the camera: surfaceCreated attaches
 * the display, surfaceChanged applies size, rotation and frame callback before starting preview
 * and focus, and surfaceDestroyed stops them. Each completed focus posts another attempt one
 * second later through the handler. The loop ends once releaseCamera clears the camera or disables
 * focusing.
 */
package com.zalrario.android.zbar.scanner;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.lantatra.ncccmpos.AppMain;
import com.lantatra.ncccmpos.AppUtils;

import java.io.IOException;
import java.util.List;

class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    List<Camera.Size> supportedSizes;
    Camera.Size previewSize;
    Camera camera;
    Camera.PreviewCallback previewCallback;
    Handler handler;

    private boolean autoFocusEnabled = true;

    CameraPreview(Context context, Camera.PreviewCallback previewCb) {
        super(context);
        previewCallback = previewCb;

        surfaceView = new SurfaceView(context);
        addView(surfaceView);

        // The handler is bound to the looper of the thread building the view, so the focus retries
        // run there.
        handler = new Handler();
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(CameraPreview.this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }


    /**
     * The result is ignored, so focus is retried one second after every attempt, whether it
     * succeeded or not.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            handler.postDelayed(autoFocusRunnable, 1000);
        }

    };

    private Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked on each run, so clearing the camera or disabling focus ends the loop at its
            // next step.
            if(camera == null || !autoFocusEnabled) return;
            camera.autoFocus(autoFocusCallback);
        }
    };

    /**
     * Prefers sizes within 0.1 of the w/h ratio and, among those, the height nearest h. For a
     * 1280x720 view, 640x480 (ratio 1.33) is skipped, and 1280x720 (height gap 0) beats 1920x1080
     * (gap 360). With no size within tolerance it falls back to nearest height alone; ties keep
     * the earlier size.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        if (sizes == null)
            return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeight = h;

        // Try to find an size that matches aspect ratio and size
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find an size that matches aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Only the reference is dropped; the Camera object is neither stopped nor released here.
     */
    public void releaseCamera() {
        camera = null;
        surfaceView.setVisibility(View.INVISIBLE);
        autoFocusEnabled = false;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
        if (this.camera != null) {
            supportedSizes = this.camera.getParameters().getSupportedPreviewSizes();
            requestLayout();
        }
        surfaceView.setVisibility(View.VISIBLE);
        autoFocusEnabled = true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed && getChildCount() > 0 ) {
            final View child = getChildAt(0);

            DisplayMetrics mDisplayMetrics = new DisplayMetrics();
            AppMain.getCurrentActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
            int height = mDisplayMetrics.heightPixels;
            int width = mDisplayMetrics.widthPixels;

            // Sizes the surface to the whole display of the current activity, ignoring the bounds
            // passed in.
            child.layout(0, 0, width, height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Without a camera there are no sizes yet; setCamera requests a new layout so this runs
        // again.
        if (supportedSizes != null) {
            previewSize = getOptimalPreviewSize(supportedSizes, width, height);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (holder.getSurface() == null){
          // preview surface does not exist return directly;
          return;
        }else if(camera == null){
            return;
        }else {

            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            requestLayout();

            // Rotates the displayed preview by 90 degrees; the frames passed to previewCallback
            // are not rotated.
            camera.setDisplayOrientation(90);
            camera.setParameters(parameters);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            camera.autoFocus(autoFocusCallback);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if(camera != null){
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            AppUtils.logDebug("IOException caused by setPreviewDisplay()", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(camera != null) {
            // Cancels focus, and a focus retry already scheduled, before stopping the preview;
            // surfaceChanged starts focusing again with the preview.
            handler.removeCallbacks(autoFocusRunnable);
            camera.cancelAutoFocus();
            camera.stopPreview();
        }
    }
}
