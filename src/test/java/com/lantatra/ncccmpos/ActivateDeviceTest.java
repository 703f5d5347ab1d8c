package com.lantatra.ncccmpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.HashSet;
import java.util.Set;

import standin.server.MposHost;

/**
 * Activation end to end: refreshing the reader list, a refused fix, a wrong code, then success,
 * the automatic login, logout and reconnect.
 */
public class ActivateDeviceTest extends AppHarness {
    @Test
    public void activateWithAWrongCodeOnceThenLoginAndReconnect() throws Exception {
        toActivation();
        waitForText("mPOS讀卡機[MPOS READER]");
        // the user pairs another reader in the system settings: the refresh button lists it
        onMain(() -> {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
            Shadows.shadowOf(other).setName("OTHER READER");
            // A copy of the bonded set with the new device, set back so the adapter reports both
            // readers.
            Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
            bonded.add(other);
            Shadows.shadowOf(adapter).setBondedDevices(bonded);
        });
        // The reader list does not update by itself, only through the refresh button.
        assertFalse(screenText().contains("OTHER READER"));
        click(R.id.option_btn);
        click(R.id.btn_refresh_reader_list);
        waitForText("mPOS讀卡機[OTHER READER]");
        click(R.id.option_btn);
        click(R.id.btn_fix_device); // no reader picked yet: refused, and the options close
        pressOk("請選擇卡機");
        // After the refusal the fix button is hidden again.
        assertEquals(View.INVISIBLE, (int) onMain(() -> view(R.id.btn_fix_device).getVisibility()));

        // The server does not know this code, so no device is registered.
        submitActivation("20249999", PASSWORD);
        pressOk("啟用碼錯誤");
        assertTrue(server.host.devices.isEmpty());
        // Only the code is retyped; the password fields keep their values.
        type(R.id.edit_act_code, ACTIVATION_CODE);
        click(R.id.btn_activation); // the terms were accepted at the first press
        waitFor("the receipt", () -> dialogText().contains("啟用成功") && dialogText().contains("13990001"));
        MposHost.Device device = server.host.devices.get(READER_SN);
        assertEquals("1.0", device.appVersion);   // the manifest's versionName, sent at activation and again at login
        // Cleared so the check after login proves the login sent the version again.
        device.appVersion = "";
        pressOk("啟用成功");
        assertEquals("13990001", device.terminalId);
        assertEquals(PASSWORD, device.password);
        assertEquals(ACTIVATION_CODE, device.activeCode);
        // Activation stores the chosen reader's address and the accepted code.
        assertEquals(READER_ADDRESS, onMain(() -> PrefStore.getPref(PrefStore.PrefKey.Address, "")));
        assertEquals(ACTIVATION_CODE, onMain(() -> PrefStore.getPref(PrefStore.PrefKey.activeCode, "")));
        // the login page logs in with the new password by itself
        waitForPage(LoginFragment.class);
        pressOk("參數更新成功");
        waitForPage(PaymentInputFragment.class);
        // Index 3 of a login record holds the result text.
        assertEquals("登入成功", server.host.loginRecords.get(0)[3]);
        assertEquals("1.0", device.appVersion);
        assertEquals("1.0", onMain(() -> ((TextView) activity.findViewById(R.id.txt_ver)).getText().toString()));

        // log out, back to activation from the login page, and reconnect the stored reader
        click(R.id.img_menu);
        clickItem("其他功能");
        clickItem("登出");
        waitForLoginPage();
        click(R.id.btn_re_activation);
        waitForPage(EnableDeviceFragment.class);
        click(R.id.option_btn);
        click(R.id.btn_reconnect);
        pressOk("重新連線成功");
        waitForPage(LoginFragment.class);
        // Reconnecting registers no second device.
        assertEquals(1, server.host.devices.size());
    }
}
