/*
 * Plays a settlepayment call authorised by a token held from an earlier login. The settlement
 * dialog must be dismissed before the app finishes. The test then checks the result extras and
 * that both added sales are settled on the host.
 */
package com.lantatra.ncccmpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import standin.server.MposHost;
import standin.server.PaymentServer;

public class ApiSettlePaymentTest extends ApiCall {
    @Test
    public void settleWithTokenClosesTheBatch() throws Exception {
        activatedBefore("123456");
        // the caller holds the token of an earlier login
        PaymentServer.start().host.tokens.put("40518273645546372819", READER_SN);
        // Two sales on the reader, so the test can check that settlement closes more than one.
        MposHost.Txn first = PaymentServer.start().host.addSale(READER_SN, 500, "4761739001010010");
        MposHost.Txn second = PaymentServer.start().host.addSale(READER_SN, 800, "5412345678901234");
        call("settlepayment", "tokenId", "40518273645546372819");
        // The app finishes with its result only after this dialog is dismissed.
        waitForText("結帳成功");
        click(R.id.btn_dialog_ok);
        Intent result = result();
        assertEquals(-1, resultCode());
        assertEquals("", result.getStringExtra("msg"));
        assertEquals("40518273645546372819", result.getStringExtra("tokenId"));
        assertEquals(14, result.getStringExtra("tdate").length());
        // Both sales are marked settled on the host.
        assertTrue(first.settled && second.settled);
    }
}
