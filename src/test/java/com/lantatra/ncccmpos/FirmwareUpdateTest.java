package com.lantatra.ncccmpos;

import static org.junit.Assert.assertArrayEquals;

import android.content.Intent;

import org.junit.Test;

/** J20: firmware offered in the login reply, downloaded in the background and sent to the reader. */
public class FirmwareUpdateTest extends AppHarness {
    @Test
    public void downloadOfferUpdateOnceCutOffThenDone() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        server.host.publishFirmware("02.00.00", false);
        byte[] firmware = server.host.firmwareFile("FW_02.00.00.zip");

        // the login of the first run gets the link; the finished download is offered on the first page
        activate();
        waitForText("韌體下載成功");
        // Armed before the update starts, so the first 10 chunks get good replies and the 11th a
        // garbled one.
        reader.garbleReplyAfterChunks(10);
        click(R.id.btn_dialog_cancel); // 馬上更新
        // Requires the progress to pass 2%, so the failure comes after chunks have been sent and
        // not at the start.
        waitFor("progress", () -> screenText().matches("(?s).*更新韌體中\\.\\.\\.([2-9]|[1-9][0-9])%.*"));
        waitForText("韌體更新失敗，請返回主選單"); // the reply to the 11th chunk arrives garbled
        click(R.id.btn_dialog_ok);

        // log out and in again: the next login downloads it again and the update goes through
        MenuSteps.menu(this, MainMenuFragment2.class, "其他功能");
        MenuSteps.menu(this, OtherMenuFragment.class, "登出");
        login(PASSWORD);
        waitForText("韌體下載成功");
        click(R.id.btn_dialog_cancel); // 馬上更新
        waitForText("韌體更新完成，請重新登入");
        // The reader must receive the downloaded file byte for byte.
        assertArrayEquals(firmware, reader.receivedFile("update.zip"));
        click(R.id.btn_dialog_ok);
        waitForPage(LoginFragment.class);
    }
}
