/*
 * Drives an installment sale from the main menu to the finish page with a chip VISA card, then
 * checks the host's record of it. The amount is entered before the period prompt appears.
 * Authorization follows the accepted period, and the installment notice comes before confirmation.
 */
package com.lantatra.ncccmpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;

import standin.server.MposHost;

/** J7: installment sale; a period out of 2-99 is refused, then 6 periods. */
public class InstallmentSaleTest extends AppHarness {
    @Test
    public void installmentSaleInSixPeriods() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        activate();
        SaleSteps.menu(this, "分期付款");
        SaleSteps.pay(this, R.id.btn_pay, "6000", "ipay", SaleSteps.CHIP, SaleSteps.VISA);
        waitForText("請輸入分期期數");
        // A single period is refused, and OK on that error brings the period prompt back.
        type(R.id.edit_dialog_input, "1");
        click(R.id.btn_dialog_ok);
        waitForText("請輸入正確分期期數");
        click(R.id.btn_dialog_ok);
        waitForText("請輸入分期期數");
        type(R.id.edit_dialog_input, "6");
        click(R.id.btn_dialog_ok);
        SaleSteps.authorize(this);
        waitForText("分期付款注意事項");
        click(R.id.btn_dialog_ok);
        // An empty tip still goes through the signature page but adds no tip, so the record
        // carries a signature.
        MposHost.Txn txn = SaleSteps.confirm(this, "");
        waitForText("分期付款完成");
        assertEquals("分期交易", txn.type);
        assertEquals(6000, txn.amount);
        assertEquals(6, txn.period);
        // 6000 over 6 periods gives 1000 per installment.
        assertEquals(1000, txn.installment);
        assertEquals("Y", txn.status);
        assertFalse(txn.signImage.isEmpty());
    }
}
