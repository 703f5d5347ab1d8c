package com.lantatra.ncccmpos;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import standin.server.PaymentServer;

/**
 * Starts the app as a device would (see the README): -Daction=NAME and -Dextras=key=value,... give
 * the launching intent of another app; -Dactivated=PASSWORD plays a device activated before with
 * that login password (and, with it, -Dsales=amount,... its earlier card sales, -Dsettled=true settled, and a tokenId extra an
 * earlier login's token); -Dtaps=id,... are the merchant's taps, each on the next shown view of that
 * id (a list: its first row; lay_signature: a stroke on it; id=text types the text); -Dsettle=MILLIS
 * is the longest wait for the result after them (5000); -Dshot=FILE is the screenshot. Behind the
 * signature check it goes on as the check page does on success. It prints the texts on screen and
 * the result intent.
 */
public class AppLauncher extends ApiCall {
    @Test
    public void launch() throws Exception {
        // Whitespace is dropped and the string is split on both "," and "=", so keys and values
        // alternate: "a=1,b=2" gives [a, 1, b, 2]. An empty property gives one empty element,
        // which forms no pair.
        String[] extras = System.getProperty("extras", "").replaceAll("\\s", "").split("[,=]");
        if (System.getProperty("activated") != null) {
            activatedBefore(System.getProperty("activated"));
            // Steps in pairs. A trailing key with no value is skipped.
            for (int i = 0; i + 1 < extras.length; i += 2) {
                if (extras[i].equals("tokenId")) { // the token an earlier login gave the caller
                    // Binds the given token to the reader's serial, so the server takes it as one
                    // it issued at an earlier login.
                    PaymentServer.start().host.tokens.put(extras[i + 1], READER_SN);
                }
            }
            // Splitting an empty property yields a single empty string, hence the isEmpty check.
            for (String amount : System.getProperty("sales", "").split(",")) {
                if (!amount.isEmpty()) {
                    // A non-numeric amount throws NumberFormatException. Boolean.getBoolean is
                    // true only when "settled" equals "true", ignoring case.
                    PaymentServer.start().host.addSale(READER_SN, Integer.parseInt(amount), "4761739001010010")
                            .settled = Boolean.getBoolean("settled");
                }
            }
        }
        call(System.getProperty("action", android.content.Intent.ACTION_MAIN), extras);
        View last = null;
        for (String tap : System.getProperty("taps", "").split(",")) {
            // For "id=text" the id is the part before the first "=". An empty taps property gives
            // one empty name, which is skipped.
            String name = tap.split("=")[0];
            if (!name.isEmpty()) {
                // A tap needs a different view object from the previous tap's, so two taps on one
                // id wait for that view to be recreated.
                View before = last;
                long end = System.currentTimeMillis() + 30000;
                do {
                    // The signature check is passed on every poll, whenever it comes up.
                    passCheck();
                    Thread.sleep(100);
                    if (System.currentTimeMillis() > end) {
                        throw new AssertionError("no " + name + " on screen: " + screenText());
                    }
                    last = onMain(() -> shown(name));
                } while (last == null || last == before || !onMain(last::isShown));
                if (last instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) last;
                    onMain(() -> list.performItemClick(list.getChildAt(0), 0, 0));
                } else if (name.equals("lay_signature")) {
                    SaleSteps.sign(this);
                } else if (tap.contains("=")) {
                    View target = last;
                    // Only the part between the first and second "=" is typed, so the text must be
                    // non-empty and must not contain "=".
                    onMain(() -> ((android.widget.TextView) target).setText(tap.split("=")[1]));
                } else {
                    View target = last;
                    onMain(() -> target.performClick());
                }
            }
        }
        long end = System.currentTimeMillis() + Long.getLong("settle", 5000);
        // Ends early once the activity is finishing, because the result is set by then.
        while (System.currentTimeMillis() < end && !activity.isFinishing()) {
            Thread.sleep(100);
        }
        screenshot(new File(System.getProperty("shot", "target/screen.png")));
        System.out.println("== page: " + AppMain.currentFragmentClass.getSimpleName() + "\n== screen:\n" + screenText());
        if (activity.isFinishing()) {
            System.out.println("== result code " + resultCode() + ": "
                    + (result() == null ? "none" : result().getExtras()));
        }
    }

    /** The view of this id (the app's, else Android's) in an alert dialog, a dialog or the screen. */
    private View shown(String name) {
        // getIdentifier returns 0 when the name is unknown in that package.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        int systemId = activity.getResources().getIdentifier(name, "id", "android");
        Dialog alert = ShadowAlertDialog.getLatestAlertDialog();
        Dialog dialog = AppMain.getCurrentDialog();
        // An alert dialog is searched first, with the app's id, else Android's. The app's own
        // dialog comes next, then the current activity.
        View found = alert != null && alert.isShowing() ? alert.findViewById(id != 0 ? id : systemId) : null;
        found = found == null && dialog != null && dialog.isShowing() ? dialog.findViewById(id) : found;
        return found != null ? found : AppMain.getCurrentActivity().findViewById(id);
    }
}
