package com.lantatra.ncccmpos;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

import java.io.File;

import standin.server.MposHost;

/** J18: HappyGo's points menu: bonus points, point change, add-buy, point cut, query, return back, cut back. */
public class HappyGoPointsTest extends AppHarness {
    static final String HG = "990000******5678";

    @Test
    public void pointsOperations() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        activate();
        // bonus points paid in cash: 2,000 earns 20 points
        points("紅利積點", "2000", null);
        waitForPage(PaymentMenuFragment.class);
        System.out.println("MENU: " + screenText());
        clickItem("現金");
        waitForPage(PaymentDetailFragment.class);
        System.out.println("DETAIL: " + screenText());
        click(R.id.btn_ok);
        Thread.sleep(3000);
        System.out.println("AFTER: " + AppMain.currentActivityClass + screenText());
        finish("紅利積點", 1020);
        query(1020);
    }

    /** From the main menu through HappyGo's menu to the input page: amount and/or points, then the card. */
    void points(String op, String amount, String points) throws Exception {
        SaleSteps.menu(this, "HappyGo");
        waitForPage(MainMenuFragment.class);
        clickItem(op);
        waitForPage(PaymentInputFragment.class);
        reader.setCard(SaleSteps.CHIP, SaleSteps.HAPPYGO);
        if (amount != null) {
            type(R.id.edit_pay_money, amount);
        }
        if (points != null) {
            type(R.id.edit_pay_point, points);
        }
        click(R.id.btn_pay);
    }

    void finish(String op, int balance) throws Exception {
        waitForText(op + "完成");
        assertEquals(balance, (int) server.host.hgPoints.get(HG));
    }

    void query(int balance) throws Exception {
        SaleSteps.menu(this, "HappyGo");
        waitForPage(MainMenuFragment.class);
        clickItem("點數查詢");
        waitForPage(HappyGoQueryFragment.class);
        waitForText(HG);
        waitForText(String.valueOf(balance));
        screenshot(new File("target/happygo-query.png"));
    }
}
