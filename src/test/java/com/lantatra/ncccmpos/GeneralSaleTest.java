/*
 * Runs three sales in a row from the payment input page and checks each one against the
 * transaction recorded on the server. The first is a general sale with a tip and a signature, and
 * the second is a UnionPay sale started from the finished screen. The third is a chip sale whose
 * continue step the reader answers with a chosen reply, after which the app must reverse it. Each
 * sale returns to the input page before the next begins.
 */
package com.lantatra.ncccmpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import standin.server.MposHost;

/** J6: general sale with tip and signature, then a UnionPay sale from the finished screen, then a chip decline. */
public class GeneralSaleTest extends AppHarness {
    @Test
    public void generalThenUnionPaySaleThenChipDecline() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        activate();
        waitForPage(PaymentInputFragment.class);
        // Paying with no amount only prompts, and no transaction reaches the server.
        click(R.id.lay_pay);
        waitForText("請輸入交易金額");
        click(R.id.btn_dialog_ok);
        assertTrue(server.host.txns.isEmpty());

        MposHost.Txn general = SaleSteps.sale(this, "4000", "300");
        waitForText("一般交易完成");
        android.widget.ImageView receiptQr = (android.widget.ImageView) view(R.id.img_qrcode);
        waitFor("receipt QR", () -> receiptQr.getDrawable() != null);
        assertEquals("TXN_AUTH_U020", general.code);
        assertEquals("Y", general.status);
        assertEquals(4000, general.amount);
        assertEquals(300, general.tip);
        assertTrue(general.signRequired);
        assertFalse(general.signImage.isEmpty());
        // The remark arrives Base64-encoded as UTF-8 and must read memo4000.
        assertEquals("memo4000", new String(java.util.Base64.getDecoder().decode(general.remark), "UTF-8"));

        click(R.id.btn_ok);
        SaleSteps.pay(this, R.id.lay_pay_union, "500", "cup", SaleSteps.CHIP, SaleSteps.UNIONPAY);
        SaleSteps.authorize(this);
        MposHost.Txn union = SaleSteps.confirm(this, null);
        waitForText("銀聯交易完成");
        assertEquals("CUP", union.cardType);
        assertEquals(500, union.amount);
        assertEquals(0, union.tip);
        assertFalse(union.signImage.isEmpty());
        assertEquals("Y", union.status);

        click(R.id.btn_ok);
        // Set before the third sale so the reader's reply to the continue step makes the sale fail
        // after authorisation.
        reader.setContinueReply(0x43);
        SaleSteps.pay(this, R.id.lay_pay, "800", "decline", SaleSteps.CHIP, SaleSteps.VISA);
        click(R.id.btn_ok);
        waitForText("取消刷卡");
        // The sale is reversed on the server, and the reversed transaction keeps its amount of
        // 800.
        waitFor("reversal", () -> SaleSteps.last(this).reversed);
        assertEquals(800, SaleSteps.last(this).amount);
        click(R.id.btn_dialog_ok);
        waitForPage(PaymentInputFragment.class);
    }
}
