package com.zalrario.android.zbar.scanner;

/**
 * Starts and stops the decoding of camera frames; scanning stops by itself after each result.
 */
public interface BarcodeScanner {
    void startScanning();
    void stopScanning();
    /**
     * True only between a successful start and the next stop or result.
     */
    boolean isScanning();
}
