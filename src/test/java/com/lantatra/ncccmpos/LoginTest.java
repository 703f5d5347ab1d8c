package com.lantatra.ncccmpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

/** J4: login with a wrong password once, a parameter (TMS) update and a required firmware update. */
public class LoginTest extends AppHarness {
    @Test
    public void loginUpdatesParametersAndRequiredFirmware() throws Exception {
        activate();
        assertEquals("OK", server.host.devices.get(READER_SN).tmsResult);
        // the host changes the merchant's parameters (no installment, bonus or refund) and requires new firmware
        server.host.setParameter("01", "HostDef", "TRANSACTION_FUNCTION", "YNYNNNNNNNNN");
        server.host.publishFirmware("02.00.00", true);
        // Cleared so that the final "OK" shows this login's update reported back, not an earlier
        // one.
        server.host.devices.get(READER_SN).tmsResult = "";
        click(R.id.img_menu);
        clickItem("其他功能");
        clickItem("登出");
        typeLogin("a1b2c3d9");
        pressOk("密碼錯誤");
        type(R.id.edit_login_password, PASSWORD);
        click(R.id.btn_login);
        // Keeps every dialog text seen while polling, in order, so the passing progress messages
        // can be checked after they are gone.
        Set<String> shown = new LinkedHashSet<>();
        // add is true only for a text not seen before, so the wait ends on the poll that first
        // sees the finished text.
        waitFor("the parameter update", () -> shown.add(dialogText()) && dialogText().contains("參數更新成功")
                && dialogText().contains("OK"));
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("更新參數中...")));
        click(R.id.btn_dialog_ok); // OP_TMS_U080 reports it; the required firmware goes to the reader
        waitFor("the firmware update", () -> shown.add(dialogText()) && dialogText().contains("韌體更新完成"));
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("更新韌體中...")));
        pressOk("韌體更新完成，請重新登入");
        assertEquals("OK", server.host.devices.get(READER_SN).tmsResult);
        String config = new String(reader.receivedFile("tms_config.xml"), StandardCharsets.UTF_8);
        // The reader got the changed TRANSACTION_FUNCTION value in its config.
        assertTrue(config, config.contains("YNYNNNNNNNNN"));
        // The reader received the host's firmware file byte for byte.
        assertArrayEquals(server.host.firmwareFile("FW_02.00.00.zip"), reader.receivedFile("update.zip"));

        // the reader now runs the new firmware: the login goes through to the first page
        login(PASSWORD);
        click(R.id.img_menu);
        waitForText("一般交易");
        String menu = screenText();
        assertTrue(menu.contains("結帳"));
        // The new parameters hide installment, bonus and refund from the menu.
        assertFalse(menu, menu.contains("分期付款") || menu.contains("紅利折抵") || menu.contains("退貨交易"));
        // Field 3 of each login record, in order: the login before the changes, the wrong
        // password, the updating login, the last login.
        assertEquals("[登入成功, 登入失敗:密碼錯誤, 登入成功, 登入成功]", server.host.loginRecords.stream()
                .map(r -> r[3]).collect(java.util.stream.Collectors.toList()).toString());
    }
}
