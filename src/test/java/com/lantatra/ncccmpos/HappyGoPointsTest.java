package com.lantatra.ncccmpos;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

/** J18: HappyGo's points menu: bonus points in cash, point change, return back (manager password), cut back,
 * add-buy and point cut in cash, query. */
public class HappyGoPointsTest extends AppHarness {
    /**
     * The server keys points by this masked card number.
     */
    static final String HG = "990000******5678";

    @Test
    public void pointsOperations() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        activate();
        // the card holds 1,000 points; bonus points paid in cash: 2,000 earns 20
        points("紅利積點", null, "2000", null);
        pressOk("交易成功");
        assertEquals(1020, (int) server.host.hgPoints.get(HG));
        // 1,020 minus the 300 points spent leaves 720.
        points("點數兌換", null, null, "300");
        finish("點數兌換", 720);
        // The return takes back the 20 points earned: 720 becomes 700.
        points("回饋退貨", "0000", null, "20");
        finish("回饋退貨", 700);
        // The cut back returns the 50 points: 700 becomes 750.
        points("扣抵退貨", null, null, "50");
        finish("扣抵退貨", 750);
        // add-buy: NT$300 and 100 points; point cut: NT$80 taken from the points
        points("加價購", null, "300", "100");
        finish("加價購", 650);
        // 80 points are cut: 650 becomes 570.
        points("點數扣抵", null, "80", null);
        finish("點數扣抵", 570);
        SaleSteps.menu(this, "HappyGo");
        waitForPage(MainMenuFragment.class);
        reader.setCard(SaleSteps.CHIP, SaleSteps.HAPPYGO);
        clickItem("點數查詢");
        waitForPage(HappyGoQueryFragment.class);
        waitForText(HG);
        waitForText("570");
    }

    /** HappyGo's menu, the operation (returns: the manager password, a wrong one first if given), the card,
     *  the amount and/or points; an amount is paid in cash. */
    void points(String op, String wrong, String money, String point) throws Exception {
        SaleSteps.menu(this, "HappyGo");
        waitForPage(MainMenuFragment.class);
        clickItem(op);
        // After a wrong password the operation is chosen again from the menu.
        if (wrong != null) {
            waitForText("請輸入管理密碼");
            type(R.id.edit_dialog_input, wrong);
            click(R.id.btn_dialog_ok);
            pressOk("密碼錯誤");
            clickItem(op);
        }
        // Only operations ending in 退貨 ask for the manager password.
        if (op.endsWith("退貨")) {
            waitForText("請輸入管理密碼");
            type(R.id.edit_dialog_input, "1234");
            click(R.id.btn_dialog_ok);
        }
        waitForPage(PaymentInputFragment.class);
        // The card is set before the inputs, so the reader holds it when the payment starts.
        reader.setCard(SaleSteps.CHIP, SaleSteps.HAPPYGO);
        if (money != null)
            type(R.id.edit_pay_money, money);
        if (point != null)
            type(R.id.edit_pay_point, point);
        click(R.id.btn_pay);
        // Only an amount leads to the payment menu, where cash is picked.
        if (money != null) {
            waitForPage(PaymentMenuFragment.class);
            clickItem("現金");
        }
        waitForPage(PaymentDetailFragment.class);
        click(R.id.btn_ok);
    }

    /** Confirms the operation; the finish page and the card's points on the server. */
    void finish(String op, int balance) throws Exception {
        waitForPage(PaymentConfirmFragment.class);
        click(R.id.payment_confirm_btn_ok);
        waitForText(op + "完成");
        assertEquals(balance, (int) server.host.hgPoints.get(HG));
        click(R.id.btn_ok);
    }
}
