/*
 * Plays a payment call with the wrong passcode: the app must finish cancelled with the login
 * error, without creating a token or a sale.
 */
package com.lantatra.ncccmpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class ApiWrongPasscodeTest extends ApiCall {
    @Test
    public void wrongPasscodeReturnsTheLoginError() throws Exception {
        activatedBefore("123456");
        call("payment", "passcode", "654321", "amount", "100");
        Intent result = result();
        // 0 is Activity.RESULT_CANCELED.
        assertEquals(0, resultCode());
        assertTrue(result.getStringExtra("msg"), result.getStringExtra("msg").contains("密碼錯誤"));
        // A failed login leaves no token and no transaction on the host.
        assertTrue(server.host.tokens.isEmpty());
        assertTrue(server.host.txns.isEmpty());
    }
}
