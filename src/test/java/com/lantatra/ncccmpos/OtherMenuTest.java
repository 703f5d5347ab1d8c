/*
 * Goes through each entry of the other-functions menu after activation. Robolectric shadows record
 * the intents the app starts, which lets the dial and browser intents be checked without leaving
 * the app. The change-PIN page is left with Back. The parameter reload is cancelled and then
 * confirmed, with the stored TMS version checked before, after and once the next login has
 * downloaded it again. Logout ends on the login page.
 */
package com.lantatra.ncccmpos;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;

import standin.server.MposHost;
import standin.server.PaymentServer;

/** J21: the other menu: customer tel, privacy, change PIN, TMS reload, logout. */
public class OtherMenuTest extends AppHarness {
    @Test
    public void telPrivacyPinTmsReloadLogout() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        activate();
        click(R.id.img_menu);
        MenuSteps.menu(this, MainMenuFragment2.class, "其他功能");

        MenuSteps.menu(this, OtherMenuFragment.class, "客服電話");
        // The dialog appears asynchronously, so the check polls until the shown dialog carries the
        // tel title; view reads run on the main thread through onMain.
        waitFor("the tel dialog", () -> AppMain.getCurrentDialog() != null && AppMain.getCurrentDialog().isShowing()
                && "客服電話".contentEquals(((TextView) AppMain.getCurrentDialog().findViewById(R.id.txt_dialog_title)).getText()));
        assertEquals("0800-000-000", onMain(() -> ((TextView) AppMain.getCurrentDialog().findViewById(R.id.txt_dialog_message)).getText().toString()));
        assertEquals("撥打", onMain(() -> ((TextView) AppMain.getCurrentDialog().findViewById(R.id.btn_dialog_ok)).getText().toString()));
        click(R.id.btn_dialog_ok);
        // getNextStartedActivity returns the intent the OK button started: the shown number with
        // its hyphens gone, as a tel URI.
        Intent dial = onMain(() -> Shadows.shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0800000000", dial.getDataString());

        MenuSteps.menu(this, OtherMenuFragment.class, "隱私權聲明");
        Intent view = onMain(() -> Shadows.shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://127.0.0.1:" + PaymentServer.PORT + "/mpos//LegalNotice.html", view.getDataString());

        MenuSteps.menu(this, OtherMenuFragment.class, "變更密碼");
        waitForPage(ChangePinFragment.class);
        // Back returns to OtherMenuFragment, which the next menu step waits for.
        onMain(() -> activity.onBackPressed());

        // TMS reload: cancel first, then confirm: the stored versions are cleared and the login downloads them again
        MenuSteps.menu(this, OtherMenuFragment.class, "參數重新下載");
        waitForText("您是否需要重新下載參數？");
        click(R.id.btn_dialog_cancel);
        assertEquals(OtherMenuFragment.class, AppMain.currentFragmentClass);
        assertEquals("1", onMain(() -> PrefStore.getPref(PrefStore.PrefKey.TMSVersion, "")));
        MposHost.Device device = server.host.devices.get(READER_SN);
        // The result is blanked here, so the later "OK" can only come from the reload's login.
        device.tmsResult = "";
        MenuSteps.menu(this, OtherMenuFragment.class, "參數重新下載");
        waitForText("您是否需要重新下載參數？");
        click(R.id.btn_dialog_ok);
        waitForPage(LoginFragment.class);
        assertEquals("0", onMain(() -> PrefStore.getPref(PrefStore.PrefKey.TMSVersion, "")));
        // The parameter map is emptied together with the version.
        assertEquals("", onMain(() -> PrefStore.getPref(PrefStore.PrefKey.MPAParameterHashMaps, "")));
        login(PASSWORD);
        assertEquals("OK", device.tmsResult);
        assertEquals("1", onMain(() -> PrefStore.getPref(PrefStore.PrefKey.TMSVersion, "")));

        click(R.id.img_menu);
        // The menu is reopened from the main page, because login lands on the payment input page.
        MenuSteps.menu(this, MainMenuFragment2.class, "其他功能");
        MenuSteps.menu(this, OtherMenuFragment.class, "登出");
        waitForPage(LoginFragment.class);
    }
}
