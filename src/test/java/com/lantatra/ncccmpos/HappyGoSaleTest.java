/*
 * Runs a bonus sale with "+HappyGo": the HappyGo card is read on the input page, and then the
 * credit card is read from the payment menu. The server's transaction must carry the reward fields
 * and the added points. A second round with a different card type on the reader checks that it is
 * sent as a smart-pay authorisation instead of the general one.
 */
package com.lantatra.ncccmpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;

import standin.server.MposHost;

/** J9: "+HappyGo": the HappyGo card first, then the credit card from the payment menu; the sale earns points. */
public class HappyGoSaleTest extends AppHarness {
    @Test
    public void bonusSaleWithHappyGoPoints() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        activate();
        SaleSteps.menu(this, "紅利折抵");
        waitForText("紅利付款+HappyGo");
        // The HappyGo card must be on the reader before its pay button is pressed, and it is
        // swapped for the credit card before the credit-card item is picked.
        reader.setCard(SaleSteps.CHIP, SaleSteps.HAPPYGO);
        type(R.id.edit_pay_money, "1500");
        click(R.id.btn_happygo_pay);
        waitForPage(PaymentMenuFragment.class);
        waitForText("HGI");
        reader.setCard(SaleSteps.CHIP, SaleSteps.VISA);
        clickItem("信用卡");
        waitForPage(PaymentDetailFragment.class);
        waitForText("NT$ 1,500");
        SaleSteps.authorize(this);
        MposHost.Txn txn = SaleSteps.confirm(this, null);
        waitForText("紅利積點完成");
        assertEquals("Reward", txn.fegType);
        assertEquals("990000******5678", txn.fegCard);
        // A 1,500 sale earns 15 points, and the server's balance for that card ends at 1015.
        assertEquals(15, txn.fegPoint);
        assertEquals(1015, (int) server.host.hgPoints.get("990000******5678"));
        assertEquals(1500, txn.amount);
        assertEquals("Y", txn.status);
        assertFalse(txn.signImage.isEmpty());

        // the same with a smart-pay card: a smart-pay authorisation
        click(R.id.btn_ok);
        waitForPage(PaymentInputFragment.class);
        SaleSteps.menu(this, "紅利折抵");
        reader.setCard(SaleSteps.CHIP, SaleSteps.HAPPYGO);
        type(R.id.edit_pay_money, "800");
        click(R.id.btn_happygo_pay);
        waitForPage(PaymentMenuFragment.class);
        // Only the card type given to the reader differs from the first round.
        reader.setCard(0x51, SaleSteps.VISA);
        clickItem("信用卡");
        waitForPage(PaymentDetailFragment.class);
        SaleSteps.authorize(this);
        // The authorisation code becomes SP_AUTH_U020, against TXN_AUTH_U020 for the general sale.
        assertEquals("SP_AUTH_U020", SaleSteps.last(this).code);
    }
}
