package com.lantatra.ncccmpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import standin.server.PaymentServer;

/** J3: the terminal's reader was replaced: the manager moves the terminal to the new reader, which is then activated. */
public class RepairDeviceTest extends AppHarness {
    @Test
    public void wrongManagerPasswordOnceThenMoveAndActivate() throws Exception {
        String oldReader = "SN00000000000009";
        // The old reader holds terminal 13990001, which the new reader takes over.
        PaymentServer.start().host.addDevice(oldReader, "13990001", "a1b2c3d0");
        // The terminal's activation code moves with it to the new reader.
        PaymentServer.start().host.devices.get(oldReader).activeCode = ACTIVATION_CODE;
        toActivation();
        clickItem("[MPOS READER]");
        click(R.id.option_btn);
        click(R.id.btn_fix_device);
        waitForPage(FixDeviceFragment.class);
        type(R.id.edit_mng_passowrd, "13572460");
        type(R.id.edit_old_device_sn, oldReader);
        type(R.id.edit_old_terminal_id, "13990001");
        click(R.id.btn_ok);
        pressOk("管理密碼錯誤");
        // A wrong manager password changes nothing: the host still does not know the new reader.
        assertFalse(server.host.devices.containsKey(READER_SN));
        // Only the password is retyped; the serial number and terminal id stay in their fields.
        type(R.id.edit_mng_passowrd, server.host.managerPassword);
        click(R.id.btn_ok);
        pressOk("設備更換成功，請重新啟用");
        waitForPage(EnableDeviceFragment.class);
        assertEquals("13990001", server.host.devices.get(READER_SN).terminalId);
        // The move removes the old reader from the host.
        assertFalse(server.host.devices.containsKey(oldReader));

        // the new reader takes the terminal's activation code and a new password
        submitActivation(ACTIVATION_CODE, PASSWORD);
        pressOk("啟用成功");
        waitForPage(LoginFragment.class);
        assertEquals(PASSWORD, server.host.devices.get(READER_SN).password);
    }
}
