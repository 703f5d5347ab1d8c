/*
 * Tests ZBarFragment's scan loop under Robolectric's camera shadow. A host activity adds the
 * fragment, sets it up and starts scanning on resume. The test then pushes synthetic NV21 preview
 * frames into the camera's preview callback through show. A white frame gives no result and leaves
 * scanning on. A frame carrying a drawn CODE128, shown twice, is reported only once, and scanning
 * is off afterwards. Other tests also use show to put a barcode in front of the fragment's camera.
 */
package com.zalrario.android.zbar.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.lantatra.ncccmpos.AppMain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZBarFragmentTest {
    /**
     * show sets this preview size on the camera, and frame lays out its bytes for the same size,
     * so the two must change together.
     */
    private static final int W = 640, H = 480;

    /**
     * Public and static with a no-argument constructor so that Robolectric.buildActivity can
     * create it.
     */
    public static class Host extends FragmentActivity implements ZBarFragment.ScanListener {
        final List<String> scanned = new ArrayList<>();
        ZBarFragment fragment;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            AppMain.setActivity(this, false);
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            // The container id that the fragment transaction below adds into.
            root.setId(1);
            setContentView(root);
            fragment = new ZBarFragment();
            // commitNow attaches the fragment synchronously, so setupScanner and setSymbols run on
            // an attached fragment.
            getSupportFragmentManager().beginTransaction().add(1, fragment).commitNow();
            fragment.setupScanner();
            fragment.setSymbols(new int[]{128});
        }

        @Override
        protected void onResume() {
            super.onResume();
            // setup() drives the activity through onResume, so the fragment is already scanning
            // when the test's first frame arrives.
            fragment.startScanning();
        }

        @Override
        public void onBarcodeScanned(String result) {
            scanned.add(result);
        }
    }

    /** A blank NV21 frame, or one with a CODE128 standing upright, as a portrait phone sees it. */
    private static byte[] frame(String text) throws Exception {
        // NV21 is a W*H luma plane followed by a half-size interleaved chroma plane: 640*480*3/2 =
        // 460800 bytes. Filling every byte with 0xFF makes the luma white.
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF);
        if (text != null) {
            BitMatrix bars = new Code128Writer().encode(text, BarcodeFormat.CODE_128, 400, 120);
            for (int y = 0; y < bars.getHeight(); y++) {
                for (int x = 0; x < bars.getWidth(); x++) {
                    if (bars.get(x, y)) {
                        // Bar pixel (x, y) is written transposed, at luma row 40 + x and column
                        // 200 + y, so the bars lie sideways in the landscape frame and stand
                        // upright on a portrait display. With a 400x120 matrix the bars cover rows
                        // 40..439 and columns 200..319, inside the 480 by 640 frame.
                        nv21[(40 + x) * W + 200 + y] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    /** Holds a CODE128 of this text (a blank card for null) before the fragment's camera; app tests use it too. */
    public static void show(ZBarFragment fragment, String text) throws Exception {
        // Needs the fragment's view to be the CameraPreview set up by startScanning, with its
        // camera field set.
        Camera camera = ((CameraPreview) fragment.getView()).camera;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(W, H);
        camera.setParameters(parameters);
        // Robolectric's camera shadow passes these bytes to the preview callback that the fragment
        // registered.
        shadowOf(camera).invokePreviewCallback(frame(text));
    }

    @Test
    public void barcodeFrameReachesListenerAndBlankFrameDoesNot() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        show(host.fragment, null);
        assertTrue(host.scanned.isEmpty());
        assertTrue(host.fragment.isScanning());

        // The same barcode is shown twice, but the list below holds one entry: after the first
        // hit, scanning is off and the second frame gives nothing.
        show(host.fragment, "1112345678901234");
        show(host.fragment, "1112345678901234");
        assertEquals(Arrays.asList("1112345678901234"), host.scanned);
        assertFalse(host.fragment.isScanning());
    }
}
