package com.lantatra.ncccmpos;

import org.junit.Test;

/** J23: ten idle minutes after login bring the expiry notice, then the login page. */
public class IdleLogoutTest extends AppHarness {
    @Test
    public void tenIdleMinutesLeadToLogin() throws Exception {
        activate();
        // 600000 ms is exactly ten minutes, the idle span this test covers.
        advanceClock(600000);
        pressOk("登入逾期，請重新登入");
        waitForPage(LoginFragment.class);
    }
}
