/*
 * Callback for scan data, the enabled state, and scan start and stop.
 */
package com.zalrario.android.zbar.scanner;

public interface ScanCallback {
    void onDataReceived(int[] data);
    boolean isEnabled();
    void onScanStart();
    void onScanStop();
}
