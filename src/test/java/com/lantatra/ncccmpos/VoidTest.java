package com.lantatra.ncccmpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import standin.server.MposHost;

/**
 * J11: two card sales, then another app asks for a void (cancelpayment with the login's token):
 * a query without amount or card digits is refused, the card's last 4 lists both sales, one is
 * voided with a signature and the receipt QR is shown and returned.
 */
public class VoidTest extends AppHarness {
    @Test
    public void voidOneOfTwoSalesWithSignature() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        activate();
        MposHost.Txn first = SaleSteps.sale(this, "4000", "");
        click(R.id.btn_ok);
        MposHost.Txn second = SaleSteps.sale(this, "1500", "");

        // The call carries the token saved at login, as another app would send it.
        Intent call = new Intent("cancelpayment").putExtra("tokenId", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));
        // The rebuilt activity replaces the one later waits and the result check read.
        onMain(() -> activity = Robolectric.buildActivity(ActyMain.class, call).setup().get());
        waitForPage(SystemCheckFragment.class);
        // behind the signature check, as the check page goes on for another app's call
        onMain(() -> {
            if (AppUtils.isApiMode()) {
                LaunchRouter.routeByIntent(call);
            }
        });
        advanceClock(1000);
        waitForPage(CancelQueryFragment.class);
        // OK with neither card digits nor amount filled is refused with this message.
        pressOk("請填選 卡片末四碼 或 原交易金額");
        type(R.id.edit_last_4_card_number, "0010");
        click(R.id.btn_query);
        waitForPage(CancelListFragment.class);
        ListView list = (ListView) view(R.id.list_cancel_title);
        // The count is read on the main thread.
        assertEquals(2, (int) onMain(list::getCount));
        clickItem("NT$ 4,000");
        waitForPage(CancelDetailFragment.class);
        waitForText("4,000");
        click(R.id.cancel_detial_btn_ok);
        waitForPage(CancelConfirmFragment.class);

        click(R.id.img_signature);
        waitForPage(SignatureFragment2.class);
        SaleSteps.sign(this);
        click(R.id.btn_ok);
        waitForPage(CancelConfirmFragment.class);
        // The signature image sent is kept to compare with the one the host stores for the void.
        String drawn = RefundTest.upload(this);
        click(R.id.btn_ok);
        waitForPage(CancelFinishFragment.class);
        waitFor("the receipt QR", () -> ((ImageView) view(R.id.img_qrcode)).getDrawable() != null);
        assertTrue(first.voided);
        // Only the chosen sale is voided; the other stays as it was.
        assertFalse(second.voided);
        assertEquals(drawn, first.voidSignImage);

        click(R.id.btn_ok);
        waitFor("the result", () -> activity.isFinishing());
        // The caller gets back the voided sale's receipt QR text.
        assertEquals(first.qrCode, Shadows.shadowOf(activity).getResultIntent().getStringExtra("receipt"));
    }
}
