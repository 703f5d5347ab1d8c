package com.lantatra.ncccmpos;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.File;

/**
 * Starts the app as a device would (see the README): -Daction=NAME and -Dextras=key=value,... give
 * the launching intent of another app; -Dshot=FILE is the screenshot. Behind the signature check it
 * goes on as the check page does on success. It prints the texts on screen and the result intent.
 */
public class AppLauncher extends AppHarness {
    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN));
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.contains("=")) {
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        start(intent);
        Thread.sleep(2000);
        if (AppMain.currentActivityClass == SystemCheckFragment.class) {
            if (onMain(AppUtils::isDeviceReady)) {
                onMain(() -> LaunchRouter.routeByIntent(activity.getIntent()));
            } else {
                passSystemCheck();
            }
            advanceClock(1000);
        }
        Thread.sleep(Long.getLong("settle", 5000));
        screenshot(new File(System.getProperty("shot", "target/screen.png")));
        System.out.println("== page: " + AppMain.currentActivityClass.getSimpleName() + "\n== screen:\n" + screenText());
        if (activity.isFinishing()) {
            Intent result = Shadows.shadowOf(activity).getResultIntent();
            System.out.println("== result code " + Shadows.shadowOf(activity).getResultCode() + ": "
                    + (result == null ? "none" : result.getExtras()));
        }
    }
}
