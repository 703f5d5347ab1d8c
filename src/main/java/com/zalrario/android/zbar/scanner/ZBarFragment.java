/*
 * Runs a camera preview whose frames are decoded with the zxing MultiFormatReader while scanning
 * is on, and hands the first decoded text to the attached activity. setupScanner must be called
 * before setSymbols or any frame arrives, since both use the reader it creates. startScanning
 * opens the camera on first use and registers for frames. Each frame is checked against the
 * scanning flag and the listener, then decoded as shot and, failing that, turned 90 degrees. A hit
 * clears the flag before the listener runs, and onPause stops scanning and releases the camera.
 */
package com.zalrario.android.zbar.scanner;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the camera preview and decodes its frames with zxing. Each decoded text goes to the
 * hosting activity, which must implement ScanListener; scanning then stops until startScanning is
 * called again. Symbol ids are those of ZBar.
 */
public class ZBarFragment extends Fragment implements BarcodeScanner, ScanCallback, Camera.PreviewCallback {
    public static final int QRCODE = 64;
    public static final int CODE39 = 39;
    public static final int CODE128 = 128;

    public interface ScanListener {
        void onBarcodeScanned(String result);
    }

    private ScanListener scanListener;
    private CameraPreview cameraPreview;
    private Camera camera;
    private MultiFormatReader reader;
    /**
     * True from onScanStart until onScanStop; read by isScanning and isEnabled.
     */
    private boolean scanning;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement ScanListener leaves this null, and isEnabled then keeps
        // every frame from being decoded.
        if (context instanceof ScanListener) {
            scanListener = (ScanListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cameraPreview = new CameraPreview(getActivity(), this);
        return cameraPreview;
    }

    /**
     * Prepares the decoder for all symbols the scanner knows; setSymbols narrows them.
     */
    public void setupScanner() {
        reader = new MultiFormatReader();
        setSymbols(new int[]{CODE39, CODE128, QRCODE});
    }

    /**
     * Ids other than the three constants are ignored; for example {39, 5} yields only CODE_39.
     */
    public void setSymbols(int[] symbols) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int symbol : symbols) {
            if (symbol == CODE39) {
                formats.add(BarcodeFormat.CODE_39);
            } else if (symbol == CODE128) {
                formats.add(BarcodeFormat.CODE_128);
            } else if (symbol == QRCODE) {
                formats.add(BarcodeFormat.QR_CODE);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    @Override
    public void startScanning() {
        if (camera == null) {
            // Camera.open returns null when the device has no back-facing camera, and scanning
            // then stays off.
            camera = Camera.open();
            if (camera == null) {
                return;
            }
            cameraPreview.setCamera(camera);
        }
        onScanStart();
    }

    @Override
    public void stopScanning() {
        onScanStop();
    }

    @Override
    public boolean isScanning() {
        return scanning;
    }

    @Override
    public void onPause() {
        super.onPause();
        onScanStop();
        // The camera is released and cleared so that the next startScanning opens it again after
        // the fragment resumes.
        if (camera != null) {
            cameraPreview.releaseCamera();
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public boolean isEnabled() {
        return scanning && scanListener != null;
    }

    @Override
    public void onScanStart() {
        scanning = true;
        // Registered here as well as when the preview surface changes, since frames are only
        // wanted while scanning.
        camera.setPreviewCallback(this);
    }

    @Override
    public void onScanStop() {
        scanning = false;
    }

    @Override
    public void onDataReceived(int[] data) {
        // The flag is cleared before the listener runs, so frames still arriving are dropped and
        // the listener gets one result per startScanning.
        onScanStop();
        scanListener.onBarcodeScanned(new String(data, 0, data.length));
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!isEnabled() || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The preview is shown turned by 90 degrees, so a barcode upright on screen lies across
        // the frame: the frame is tried as it is and then turned.
        Result result = decode(data, size.width, size.height);
        if (result == null) {
            // Width and height swap for the turned frame.
            result = decode(rotate(data, size.width, size.height), size.height, size.width);
        }
        if (result != null) {
            String text = result.getText();
            // The text is copied char by char into ints, which onDataReceived turns back into the
            // same String.
            int[] chars = new int[text.length()];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = text.charAt(i);
            }
            onDataReceived(chars);
        }
    }

    private Result decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            // The reader is reset after every attempt, hit or miss, so state kept by
            // decodeWithState does not carry into the next frame.
            reader.reset();
        }
    }

    /**
     * Turns the luminance plane of a frame 90 degrees clockwise.
     */
    private static byte[] rotate(byte[] data, int width, int height) {
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixel (x, y) lands in row x, column height-1-y of an image height wide. With
                // width 4 and height 2, (0,0) goes to index 1 and (3,1) to index 6. Only the first
                // width*height bytes, the luminance plane, are read.
                rotated[x * height + height - 1 - y] = data[y * width + x];
            }
        }
        return rotated;
    }
}
