package com.lantatra.ncccmpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import standin.server.MposHost;

/**
 * J12: two card sales, then a partial refund of one with a signature (a too long amount and one over
 * the balance refused once); an end date picked before the start moves the start to it.
 */
public class RefundTest extends AppHarness {
    @Test
    public void partialRefundOfOneOfTwoSalesWithSignature() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        activate();
        MposHost.Txn first = SaleSteps.sale(this, "4000", "");
        click(R.id.btn_ok);
        MposHost.Txn second = SaleSteps.sale(this, "1500", "");
        click(R.id.btn_ok);

        SaleSteps.menu(this, "退貨交易");
        waitForPage(ReturnQueryFragment.class);
        // An end date eight days back is before the start date, so the start moves to it.
        String before = pickDate(this, R.id.txt_end_date, -8);
        assertEquals(before, ((TextView) view(R.id.txt_st_date)).getText().toString());
        // Back to today so both of today's sales fall in the range.
        pickDate(this, R.id.txt_end_date, 0);
        type(R.id.edit_last_4_card_number, "0010");
        click(R.id.btn_query);
        waitForPage(RefundListFragment.class);
        ListView list = (ListView) view(R.id.list_return_title);
        // Both sales match the last four digits, so both are listed.
        assertEquals(2, (int) onMain(list::getCount));
        first.settled = true; // the batch is settled meanwhile: a full-amount void is then refused (825)
        clickItem("NT$ 4,000");
        waitForPage(ReturnDetailFragment.class);
        waitForText("4,000");
        click(R.id.return_detial_btn_ok);
        waitForText("不允許取消，改以退貨交易");
        click(R.id.btn_dialog_cancel); // its second button, OK: go on as a refund
        waitForPage(ReturnDetailFragment.class);
        assertFalse(first.voided);

        click(R.id.return_detial_txt_update_amt_money);
        // Eleven digits is too long and is refused with the plain amount prompt.
        type(R.id.edit_dialog_input, "99999999999");
        click(R.id.btn_dialog_ok);
        pressOk("請輸入退貨金額");
        click(R.id.return_detial_txt_update_amt_money);
        // 4001 is one over the sale's 4000 balance.
        type(R.id.edit_dialog_input, "4001");
        click(R.id.btn_dialog_ok);
        pressOk("請勿超過最高退貨金額");
        click(R.id.return_detial_txt_update_amt_money);
        type(R.id.edit_dialog_input, "1200");
        click(R.id.btn_dialog_ok);
        waitForText("1,200");
        click(R.id.return_detial_btn_ok);
        waitForPage(ReturnConfirmFragment.class);

        click(R.id.lay_signature); // the signature area around the image
        waitForPage(SignatureFragment.class);
        SaleSteps.sign(this);
        click(R.id.btn_ok);
        waitForPage(ReturnConfirmFragment.class);
        String drawn = upload(this);
        click(R.id.btn_ok);
        waitForPage(ReturnFinishFragment.class);
        MposHost.Txn refund = SaleSteps.last(this);
        waitFor("the receipt QR", () -> ((ImageView) view(R.id.img_qrcode)).getDrawable() != null);

        assertEquals("REFUND", refund.code);
        assertEquals(first.id, refund.oriId);
        assertEquals(1200, refund.amount);
        // 4000 minus the 1200 refund leaves 2800; the other sale keeps its full 1500.
        assertEquals(2800, first.refundBalance);
        assertEquals(1500, second.refundBalance);
        assertFalse(first.voided);
        assertEquals(drawn, refund.signImage);
    }

    /** Opens the date picker from this field, picks today plus days and confirms; returns that date. */
    static String pickDate(AppHarness app, int field, int days) {
        // Calendar.MONTH is zero-based, as DatePicker.updateDate expects, so no conversion is
        // needed.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        app.click(field);
        DatePicker picker = (DatePicker) app.view(R.id.date_picker);
        app.onMain(() -> picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)));
        app.click(R.id.txt_ok);
        // The caller compares this with the date text the page shows.
        return new SimpleDateFormat("yyyy/MM/dd").format(day.getTime());
    }

    /** On a confirm page: the image the drawn signature (shown there) makes on the slip's signature background. */
    static String upload(AppHarness app) throws Exception {
        ImageView shown = (ImageView) app.view(R.id.img_signature);
        // The drawable may be set after the page shows; the cast below needs a BitmapDrawable.
        app.waitFor("the signature shown", () -> shown.getDrawable() instanceof BitmapDrawable);
        Bitmap drawn = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // Builds the expected upload: the background scaled to 384 wide, the signature laid over
        // it, JPEG, then hex.
        return app.onMain(() -> AppUtils.bytesToHex(AppUtils.bitmapToJpegBytes(AppUtils.overlayBitmap(AppUtils.scaleTo384Width(
                BitmapFactory.decodeResource(AppMain.getAppContext().getResources(), R.drawable.signature_background)), drawn))));
    }
}
