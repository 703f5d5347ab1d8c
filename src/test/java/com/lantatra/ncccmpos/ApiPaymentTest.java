package com.lantatra.ncccmpos;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.server.MposHost;

public class ApiPaymentTest extends ApiCall {
    @Test
    public void paymentReturnsTheSale() throws Exception {
        activatedBefore("123456");
        // Card data the reader presents. It is set before the call, since the sale reads it.
        System.setProperty("standin.card", "52:5A0847617390010100105F2403271231");
        // The grouped amount "1,250" reaches the server and the result as 1250.
        call("payment", "passcode", "123456", "amount", "1,250", "memo", "order7");
        // the app logs in with the passcode and presses pay itself; the merchant confirms the card and the sale
        waitForPage(PaymentDetailFragment.class);
        click(R.id.btn_ok);
        waitForPage(PaymentConfirmFragment.class);
        click(R.id.payment_confirm_btn_ok);
        waitForPage(PaymentFinishFragment.class);
        click(R.id.btn_ok);
        Intent result = result();
        assertEquals(-1, resultCode());
        MposHost.Txn sale = server.host.txns.values().iterator().next();
        assertEquals(1250, sale.amount);
        // The memo reaches the server Base64-encoded from its UTF-8 bytes.
        assertEquals("order7", new String(java.util.Base64.getDecoder().decode(sale.remark), "UTF-8"));
        assertEquals(sale.id, result.getStringExtra("TransactionID"));
        assertEquals(sale.approval, result.getStringExtra("ApproveCode"));
        assertEquals("1250", result.getStringExtra("AmtTransaction"));
        assertEquals("476173******0010", result.getStringExtra("MaskPAN"));
        assertEquals(server.host.tokens.keySet().iterator().next(), result.getStringExtra("tokenId"));

        // a HappyGo redemption call asking for cash, which that menu lacks: the menu waits for a choice
        Intent rpay = new Intent("rpayment").putExtra("passcode", "123456").putExtra("amount", "2000")
                .putExtra("isHappyGo", "1").putExtra("payType", "02");
        // A second call in the same app run, with no new start().
        callAgain(rpay);
        waitForPage(PaymentMenuFragment.class);

        // a bonus points call while the host has that function off: the points menu waits for a choice
        server.host.setParameter("03", "HostDef", "TRANSACTION_FUNCTION", "NYYYYYY");
        callAgain(new Intent("bonuspoints").putExtra("passcode", "123456").putExtra("amount", "2000"));
        // The changed parameter arrives at the next login as a parameter update.
        pressOk("參數更新成功");
        waitForPage(MainMenuFragment.class);
        waitForText("點數兌換");
    }

    /** Another call while the app runs: a new ActyMain, behind the signature check as the check page goes on. */
    private void callAgain(Intent call) throws Exception {
        // Replaces the activity field, so result() and the clicks target the new ActyMain.
        onMain(() -> activity = Robolectric.buildActivity(ActyMain.class, call).setup().get());
        waitForPage(SystemCheckFragment.class);
        // Routes directly, as the check page does when every check passes.
        onMain(() -> LaunchRouter.routeByIntent(call));
        // Runs the delayed step that follows routing.
        advanceClock(1000);
    }
}
