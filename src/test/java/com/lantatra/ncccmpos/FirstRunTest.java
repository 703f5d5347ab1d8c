package com.lantatra.ncccmpos;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class FirstRunTest extends AppHarness {
    @Test
    public void privacyPermissionCheckLandingThenActivation() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        waitForPage(PrivacyInfoFragment.class);
        // The send button does nothing until the notice box is ticked.
        click(R.id.btn_send); // the notice is not ticked yet: the page stays
        assertEquals(PrivacyInfoFragment.class, AppMain.currentFragmentClass);
        click(R.id.btn_check);
        click(R.id.btn_send);
        // permissions are granted: the system check runs and stops at the signing-certificate check
        waitForPage(SystemCheckFragment.class);
        waitForText("版本檢查錯誤");
        // The flag is stored as the text "true" and is read on the main thread.
        assertEquals("true", onMain(() -> PrefStore.getPref(PrefStore.PrefKey.isShowPrivacy, "")));
        passSystemCheck();
        waitForPage(LandingFragment.class);
        // The landing page moves on only when the clock advances.
        advanceClock(1000);
        // nothing is stored yet: activation comes next, listing the bonded reader
        waitForPage(EnableDeviceFragment.class);
        waitForText("MPOS READER");
    }
}
