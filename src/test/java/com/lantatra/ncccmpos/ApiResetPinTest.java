/*
 * Plays a resetpin call with the old and the new passcode, and expects a success message and the
 * new password stored on the host.
 */
package com.lantatra.ncccmpos;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class ApiResetPinTest extends ApiCall {
    @Test
    public void resetPinChangesThePassword() throws Exception {
        activatedBefore("123456");
        call("resetpin", "passcode", "123456", "passcodeNew", "246810");
        Intent result = result();
        assertEquals(-1, resultCode());
        assertEquals("變更成功", result.getStringExtra("msg"));
        assertEquals(14, result.getStringExtra("tdate").length());
        // The new password is checked on the host side, not in the app.
        assertEquals("246810", server.host.devices.get(READER_SN).password);
    }
}
