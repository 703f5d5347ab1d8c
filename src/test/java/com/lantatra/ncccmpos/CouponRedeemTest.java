/*
 * Redeems coupons twice: by holding barcodes before the scanner activity's camera fragment and by
 * picking an award from the list of the card on the reader. It then cancels the last redemption.
 * Awards are registered on the server first, and the server's redeemed flags confirm each step.
 * The scanner activity is built by hand from the intent the app started, and it is torn down
 * before the card-based steps.
 */
package com.lantatra.ncccmpos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zalrario.android.zbar.scanner.ZBarFragment;
import com.zalrario.android.zbar.scanner.ZBarFragmentTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** J19: a coupon held before the camera, an award picked from a card's list, the last redemption cancelled. */
public class CouponRedeemTest extends AppHarness {
    @Test
    public void redeemCouponAndAward() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        activate();
        server.host.addAward("9900000099990001", "折價券", "NT$100 off", "1100000000000123");
        // Both card awards are keyed by the 16 characters at positions 4 to 19 of SaleSteps.VISA,
        // so the card put on the reader later lists them.
        server.host.addAward(SaleSteps.VISA.substring(4, 20), "咖啡券", "Coffee", "AW0000000001");
        server.host.addAward(SaleSteps.VISA.substring(4, 20), "蛋糕券", "Cake", "AW0000000002");
        SaleSteps.menu(this, "優惠兌換");
        waitForPage(BarcodeMenuFragment.class);
        clickItem("條碼兌換");
        // Built from the next started activity's intent so the scanner receives exactly what the
        // app asked for.
        ActivityController<ActyScanBarcode> scan = onMain(() -> Robolectric.buildActivity(ActyScanBarcode.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup());
        ZBarFragment camera = onMain(() -> (ZBarFragment) scan.get().getSupportFragmentManager().findFragmentById(R.id.scan_fragment));
        hold(camera, "1100000000000123");
        waitForText("是否進行兌換");
        click(R.id.btn_dialog_cancel);
        hold(camera, "2200000000000456"); // a pair's second half alone, after the cancelled coupon: nothing to redeem yet
        assertFalse(dialogText().contains("是否進行兌換"));
        hold(camera, "1100000000000123");
        pressOk("是否進行兌換");
        pressOk("折價券 NT$100 off");
        onMain(() -> scan.pause().stop().destroy());
        // Award 0 is the barcode coupon added first.
        assertTrue(server.host.awards.get(0).redeemed);
        awards("過卡兌換");
        clickItem("咖啡券");
        pressOk("是否進行兌換");
        pressOk("兌換成功");
        awards("優惠兌換查詢");
        // The redeemed coffee award no longer appears, while the cake award keeps the list
        // non-empty.
        assertFalse(screenText().contains("咖啡券"));
        click(R.id.txt_back);
        waitForPage(BarcodeMenuFragment.class);
        clickItem("取消前一筆兌換");
        pressOk("是否取消前一筆兌換");
        pressOk("已取消兌換: 咖啡券");
        // Cancelling the previous redemption clears the redeemed flag of award 1, the coffee
        // award.
        assertFalse(server.host.awards.get(1).redeemed);
    }

    /**
     * The lambda returns null only because onMain takes a value-returning block.
     */
    void hold(ZBarFragment camera, String code) {
        onMain(() -> {
            ZBarFragmentTest.show(camera, code);
            return null;
        });
    }

    /** From the coupon menu, the card on the reader: its award list. */
    void awards(String item) throws Exception {
        waitForPage(BarcodeMenuFragment.class);
        reader.setCard(SaleSteps.CHIP, SaleSteps.VISA);
        clickItem(item);
        waitForPage(BarcodeAwardListFragment.class);
        waitForText("蛋糕券");
    }
}
