/*
 * Drives the change-PIN page twice, once from the other-functions menu and once from the login
 * page. The first attempt uses a wrong old password and must leave the server's password
 * unchanged. The final checks show that only the newest password logs in and that the server
 * logged each login's result in order.
 */
package com.lantatra.ncccmpos;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J5: change PIN from the other menu (a wrong old password once) and from the login page; only the newest logs in. */
public class ChangePinTest extends AppHarness {
    @Test
    public void changeFromOtherMenuAndLoginThenOnlyTheNewLogsIn() throws Exception {
        activate();
        click(R.id.img_menu);
        MenuSteps.menu(this, MainMenuFragment2.class, "其他功能");
        MenuSteps.menu(this, OtherMenuFragment.class, "變更密碼");
        changePin("a1b2c3d9", "b2c3d4e5");
        pressOk("密碼錯誤");
        // The rejected change must not touch the device's password on the server.
        assertEquals(PASSWORD, server.host.devices.get(READER_SN).password);
        changePin(PASSWORD, "b2c3d4e5");
        pressOk("變更成功");
        MenuSteps.menu(this, OtherMenuFragment.class, "登出");

        waitForLoginPage();
        click(R.id.btn_change_mima);
        changePin("b2c3d4e5", "c3d4e5f6");
        pressOk("變更成功");
        waitForPage(LoginFragment.class);
        assertEquals("c3d4e5f6", server.host.devices.get(READER_SN).password);
        // The original password now fails, since two changes have replaced it.
        typeLogin(PASSWORD);
        pressOk("密碼錯誤");
        login("c3d4e5f6");
        // Index 3 of each login record is its result text: a success, then the failed typed login,
        // then the final success.
        assertEquals("[登入成功, 登入失敗:密碼錯誤, 登入成功]", server.host.loginRecords.stream()
                .map(r -> r[3]).collect(java.util.stream.Collectors.toList()).toString());
    }

    /**
     * Assumes the change-PIN page is opening; the new PIN is typed into both new-password fields
     * before OK.
     */
    private void changePin(String old, String pin) throws Exception {
        waitForPage(ChangePinFragment.class);
        type(R.id.edit_old_mima, old);
        type(R.id.edit_new_mima, pin);
        type(R.id.edit_new_mima2, pin);
        click(R.id.btn_ok);
    }
}
