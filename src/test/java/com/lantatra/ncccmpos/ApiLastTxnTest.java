/*
 * Plays a lasttxn call with the login passcode and checks that the result intent carries the
 * latest sale's amount, approval code, masked card number, time, terminal, merchant and token,
 * with no screen touched.
 */
package com.lantatra.ncccmpos;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

import standin.server.MposHost;
import standin.server.PaymentServer;

public class ApiLastTxnTest extends ApiCall {
    @Test
    public void lastTxnReturnsTheLatestSale() throws Exception {
        activatedBefore("123456");
        // An earlier sale, so the test shows that the latest sale is returned and not the first
        // one.
        PaymentServer.start().host.addSale(READER_SN, 300, "4761739001010010");
        MposHost.Txn last = PaymentServer.start().host.addSale(READER_SN, 450, "5412345678901234");
        call("lasttxn", "passcode", "123456");
        Intent result = result();
        assertEquals(-1, resultCode());
        assertEquals("", result.getStringExtra("msg"));
        assertEquals("450", result.getStringExtra("AmtTransaction"));
        assertEquals(last.approval, result.getStringExtra("ApproveCode"));
        // The masked PAN keeps the first six and last four digits: 5412345678901234 becomes
        // 541234******1234.
        assertEquals("541234******1234", result.getStringExtra("MaskPAN"));
        assertEquals(last.dateTime, result.getStringExtra("TransactionDateTime"));
        assertEquals(TERMINAL, result.getStringExtra("TerminalID"));
        assertEquals(server.host.merchantNo, result.getStringExtra("MerchantNo"));
        // The token expected is the host's first token key, which the passcode login is expected
        // to create.
        assertEquals(server.host.tokens.keySet().iterator().next(), result.getStringExtra("tokenId"));
    }
}
