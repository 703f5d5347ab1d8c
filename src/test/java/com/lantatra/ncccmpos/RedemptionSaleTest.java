package com.lantatra.ncccmpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;

import standin.server.MposHost;

/** J8: redemption (bonus) sale: the card's bonus points pay part of it. */
public class RedemptionSaleTest extends AppHarness {
    @Test
    public void redemptionSaleUsesBonusPoints() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        activate();
        SaleSteps.menu(this, "紅利折抵");
        waitForText("紅利付款");
        click(R.id.btn_happygo_pay); // no amount yet: refused, and the plain redemption below stays one
        pressOk("請輸入交易金額");
        // "rpay" is only the memo text.
        SaleSteps.pay(this, R.id.btn_pay, "2000", "rpay", SaleSteps.CHIP, SaleSteps.VISA);
        SaleSteps.authorize(this);
        MposHost.Txn txn = SaleSteps.confirm(this, null);
        waitForText("紅利折抵完成");
        assertEquals("紅利交易", txn.type);
        assertEquals(2000, txn.amount);
        // The host records 200 points redeemed for the 2000 sale.
        assertEquals(200, txn.redeemPoints);
        assertEquals("Y", txn.status);
        assertFalse(txn.signImage.isEmpty());
    }
}
