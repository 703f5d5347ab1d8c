/*
 * Plays a caller that asks the app to void a sale by token and amount. The app queries by itself
 * and shows only the matching sale, and the test confirms the void through the cancel pages. It
 * then checks the result intent and that the host marked the sale voided.
 */
package com.lantatra.ncccmpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

import standin.server.MposHost;
import standin.server.PaymentServer;

public class ApiCancelPaymentTest extends ApiCall {
    @Test
    public void cancelWithTokenVoidsTheSale() throws Exception {
        activatedBefore("123456");
        // the caller holds the token of an earlier login
        PaymentServer.start().host.tokens.put("40518273645546372819", READER_SN);
        // A 300 sale on the same reader, so the list must leave out sales whose amount differs
        // from the requested 620.
        PaymentServer.start().host.addSale(READER_SN, 300, "4761739001010010");
        MposHost.Txn sale = PaymentServer.start().host.addSale(READER_SN, 620, "5412345678901234");
        // Extras go in key-value pairs, and the call authorises by tokenId, with no passcode.
        call("cancelpayment", "tokenId", "40518273645546372819", "amount", "620");
        // the app queries by itself; the merchant picks the one sale found and confirms the void
        waitForPage(CancelListFragment.class);
        ListView list = (ListView) view(R.id.list_cancel_title);
        // Exactly one row: the 300 sale is filtered out.
        assertEquals(1, (int) onMain(list::getCount));
        onMain(() -> list.performItemClick(list.getChildAt(0), 0, 0));
        waitForPage(CancelDetailFragment.class);
        click(R.id.cancel_detial_btn_ok);
        waitForPage(CancelConfirmFragment.class);
        click(R.id.btn_ok);
        waitForPage(CancelFinishFragment.class);
        click(R.id.btn_ok);
        Intent result = result();
        // -1 is Activity.RESULT_OK.
        assertEquals(-1, resultCode());
        // On success the msg extra is empty.
        assertEquals("", result.getStringExtra("msg"));
        assertEquals("40518273645546372819", result.getStringExtra("tokenId"));
        assertEquals(sale.qrCode, result.getStringExtra("receipt"));
        // Only the length of tdate is checked, not its value.
        assertEquals(14, result.getStringExtra("tdate").length());
        assertTrue(sale.voided);
    }
}
