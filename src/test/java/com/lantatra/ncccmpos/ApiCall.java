package com.lantatra.ncccmpos;

import android.app.Activity;
import android.content.Intent;

import com.lantatra.ncccmpos.messaging.MposMessage;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.Map;

import standin.server.MposHost;
import standin.server.PaymentServer;

/**
 * Another app's call: ActyMain started with an action and extras on a device activated before;
 * behind the signature check it goes on as the check page does on success (LaunchRouter).
 */
public abstract class ApiCall extends AppHarness {
    public static final String TERMINAL = "13990001";
    /**
     * Non-null until the device storage is written. It is cleared on first use, so the storage is
     * written once.
     */
    private String password;
    /**
     * Makes passCheck act at most once per test.
     */
    private boolean checked;

    /**
     * Plays a device activated before with this login password: the stand-in server knows the
     * device, and the device storage holds what activation and the first login stored (written
     * before ActyMain starts).
     */
    protected void activatedBefore(String password) {
        this.password = password;
        PaymentServer.start().host.addDevice(READER_SN, TERMINAL, password);
    }

    /** start() first comes here to create ActyMain: the stored state is written just before. */
    @Override
    protected void onMain(Runnable action) {
        // Only the first onMain before ActyMain exists (the one start() makes) writes the storage.
        // Later calls pass straight through.
        if (password != null && activity == null) {
            password = null;
            MposHost host = PaymentServer.start().host;
            super.onMain(() -> {
                // Gives AppMain a current activity before ActyMain exists, while the storage is
                // written.
                AppMain.setActivity(Robolectric.buildActivity(Activity.class).get(), false);
                PrefStore.putPref(PrefStore.PrefKey.isShowPrivacy, "true");
                PrefStore.putPref(PrefStore.PrefKey.ReaderSN, READER_SN);
                PrefStore.putPref(PrefStore.PrefKey.MerchantName, host.merchantName);
                PrefStore.putPref(PrefStore.PrefKey.MerchantNo, host.merchantNo);
                PrefStore.putPref(PrefStore.PrefKey.TerminalId, TERMINAL);
                PrefStore.putPref(PrefStore.PrefKey.activeCode, ACTIVATION_CODE);
                PrefStore.putPref(PrefStore.PrefKey.Address, READER_ADDRESS);
                // the first login after activation loaded the server's parameters (version 1)
                PrefStore.putPref(PrefStore.PrefKey.TMSVersion, "1");
                PrefStore.putPref(PrefStore.PrefKey.MertParaVersion, "1");
                PrefStore.putPref(PrefStore.PrefKey.SPMertMCCCode, host.mccCode);
                Map<String, Map<String, String>> parameters = new HashMap<>();
                for (String[] p : host.parameters) {
                    // Groups rows by their first two fields joined. For example, a row
                    // {"A","B","K","V"} puts K=V in group "AB".
                    parameters.computeIfAbsent(p[0] + p[1], group -> new HashMap<>()).put(p[2], p[3]);
                }
                MposMessage.saveMpaParameters(parameters);
            });
        }
        super.onMain(action);
    }

    /** Starts the app with the action and extras (key, value, ...) and passes the system check. */
    protected void call(String action, String... extras) throws Exception {
        Intent intent = new Intent(action);
        // Extras are read as key/value pairs; a trailing key with no value is dropped.
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        start(intent);
        // Either page may be shown first.
        waitFor("the check page", () -> AppMain.currentFragmentClass == SystemCheckFragment.class
                || AppMain.currentFragmentClass == PrivacyInfoFragment.class);
        passCheck();
    }

    /** On the check page (once): goes on as the page does when every check passes. */
    protected void passCheck() throws Exception {
        // Does nothing unless the check page is showing, and only the first time.
        if (!checked && AppMain.currentFragmentClass == SystemCheckFragment.class) {
            checked = true;
            // In API mode the intent is routed directly, as the check page does on success.
            // Otherwise the normal check event leads to the landing page.
            if (onMain(AppUtils::isApiMode)) {
                onMain(() -> LaunchRouter.routeByIntent(activity.getIntent()));
            } else {
                passSystemCheck();
                waitForPage(LandingFragment.class); // its delayed step is set before the clock moves
            }
            // Runs the delayed step that leaves the page.
            advanceClock(1000);
        }
    }

    /** Waits until the app finishes and returns the result intent the caller gets. */
    protected Intent result() throws Exception {
        // The result intent is read only after the activity is finishing.
        waitFor("the result", () -> activity.isFinishing());
        return Shadows.shadowOf(activity).getResultIntent();
    }

    protected int resultCode() {
        return Shadows.shadowOf(activity).getResultCode();
    }
}
