package com.lantatra.ncccmpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import standin.server.MposHost;

/**
 * J13 settle and J14 history: a VISA and a UnionPay sale (and HappyGo operations), an empty history,
 * the open batch shown and closed, a second batch closed, then both batches in the history and the
 * first one's totals per card type and its HappyGo points.
 */
public class SettleHistoryTest extends AppHarness {
    @Test
    public void settleTwoBatchesThenQueryHistory() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        activate();
        SaleSteps.sale(this, "4000", "300");
        click(R.id.btn_ok);
        SaleSteps.pay(this, R.id.lay_pay_union, "500", "cup", SaleSteps.CHIP, SaleSteps.UNIONPAY);
        SaleSteps.authorize(this);
        SaleSteps.confirm(this, null);
        click(R.id.btn_ok);
        waitForPage(PaymentInputFragment.class);
        click(R.id.img_menu);
        // HappyGo operations are added straight on the host, into the open batch.
        happyGo("TXN_FEG_U020", "Exchange", 120);
        happyGo("FEG_REFREWARD_U020", "", 30);
        happyGo("FEG_REFREDEEM_U020", "", 45);

        // With no batch closed yet, the history finds nothing.
        history();
        pressOk("查無資料");
        click(R.id.img_menu);

        // 4000 + 300 tip + 500 = 4,800 over two sales; the HappyGo-only rows add neither count nor
        // amount.
        settle("2", "4,800");
        assertTrue(SaleSteps.last(this).settled);
        MenuSteps.menu(this, MainMenuFragment2.class, "一般交易");
        SaleSteps.sale(this, "700", null);
        click(R.id.btn_ok);
        waitForPage(PaymentInputFragment.class);
        click(R.id.img_menu);
        // The second batch holds only the 700 sale.
        settle("1", "700");

        history();
        waitForPage(QueryHistoryFragment2.class);
        ListView list = (ListView) view(R.id.list_view);
        waitFor("two batches", () -> list.getCount() == 2);
        assertTrue(screenText().contains("4,800"));
        assertTrue(screenText().contains("700"));
        clickItem("4,800");
        waitForPage(QueryHistoryDetailFragment.class);
        ListView detail = (ListView) view(R.id.query_history_detial_list);
        // Four rows: all cards, VISA, UnionPay, HappyGo.
        waitFor("card type rows", () -> detail.getCount() == 4);
        assertRow(detail, 0, "全部卡別", "batch_sale=4,800", "batch_sale_count=2", "batch_tip=300");
        // VISA's 4,300 is the 4000 sale plus its 300 tip.
        assertRow(detail, 1, "VISA", "batch_sale=4,300", "batch_sale_count=1", "batch_tip=300");
        assertRow(detail, 2, "UnionPay", "batch_sale=500", "batch_sale_count=1", "batch_tip=0");
        assertRow(detail, 3, "HappyGo", "qr_count=0筆", "points_change=1筆 120點", "return_back=1筆 30點",
                "cut_back=1筆 45點");
    }

    /** A HappyGo-only operation in the open batch, as the server records one. */
    private void happyGo(String code, String type, int points) {
        // Amount 0 keeps the batch's sale totals unchanged.
        MposHost.Txn t = server.host.addSale(READER_SN, 0, "9900000012345678");
        t.code = code;
        t.fegType = type;
        t.fegCard = t.maskPan;
        t.fegOnly = true;
        t.fegPoint = points;
    }

    private void assertRow(ListView list, int position, String... parts) {
        String row = String.valueOf(list.getItemAtPosition(position));
        for (String part : parts) {
            // Each part is matched as a substring of the row's string form.
            assertTrue(row + " lacks " + part, row.contains(part));
        }
    }

    /** Main menu → 結帳: the open batch's sale count and amount, then the close. */
    private void settle(String count, String amount) throws Exception {
        MenuSteps.menu(this, MainMenuFragment2.class, "結帳");
        waitForPage(CheckOutFragment.class);
        // Waits on the sale total, since the totals can fill in after the page shows.
        waitFor("batch totals", () -> amount.equals(((TextView) view(R.id.txt_batch_sale)).getText().toString()));
        assertEquals(count, ((TextView) view(R.id.txt_batch_sale_count)).getText().toString());
        assertEquals(amount, ((TextView) view(R.id.txt_batch_amout)).getText().toString());
        click(R.id.btn_ok);
        pressOk("結帳成功");
    }

    /** Main menu → 帳務查詢 → 歷史帳務查詢 → query today's range. */
    private void history() throws Exception {
        MenuSteps.menu(this, MainMenuFragment2.class, "帳務查詢");
        MenuSteps.menu(this, QueryMenuFragment.class, "歷史帳務查詢");
        waitForPage(QueryHistoryFragment.class);
        click(R.id.btn_query);
    }
}
