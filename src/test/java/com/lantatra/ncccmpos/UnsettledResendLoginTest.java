package com.lantatra.ncccmpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import standin.server.MposHost;

/**
 * J15 unsettled query, J16 resend and J17 login records: a failed and a good login, two VISA
 * sales, both listed as unsettled with the first one's details, both found by the card's last 4
 * for resending and the second one's slip resent (refused once without mobile or email), then
 * the three logins in their columns.
 */
public class UnsettledResendLoginTest extends AppHarness {
    @Test
    public void unsettledListResendAndLoginRecords() throws Exception {
        // The one failed and two good logins this test expects in J17 come from activate(), the
        // wrong password and login(); nothing else in it logs in.
        start(new Intent(Intent.ACTION_MAIN));
        activate();
        click(R.id.img_menu);
        MenuSteps.menu(this, MainMenuFragment2.class, "其他功能");
        MenuSteps.menu(this, OtherMenuFragment.class, "登出");
        // A wrong password is tried first so the login records hold exactly one 登入失敗 row.
        typeLogin("wrong999");
        pressOk("密碼錯誤");
        login(PASSWORD);

        MposHost.Txn visa = SaleSteps.sale(this, "4000", "300");
        click(R.id.btn_ok);
        MposHost.Txn other = SaleSteps.sale(this, "500", null);
        click(R.id.btn_ok);
        waitForPage(PaymentInputFragment.class);

        // J15: 帳務查詢 → 未結帳交易查詢 → the list → the VISA sale's details
        click(R.id.img_menu);
        MenuSteps.menu(this, MainMenuFragment2.class, "帳務查詢");
        MenuSteps.menu(this, QueryMenuFragment.class, "未結帳交易查詢");
        waitForPage(UnclosedTxnQueryFragment.class);
        click(R.id.btn_query);
        waitForPage(NoCloseListFragment.class);
        ListView list = (ListView) view(R.id.list_view);
        // The count is polled rather than asserted at once, so the test waits until both unsettled
        // sales have come in.
        waitFor("two unsettled sales", () -> list.getCount() == 2);
        // The 500 sale, made second, is expected at position 1, so the list keeps the order of the
        // sales.
        assertTrue(String.valueOf(list.getItemAtPosition(1)).contains("NT$ 500"));
        clickItem("NT$ 4,000");
        waitForPage(NoCloseDetailFragment.class);
        waitForText(visa.maskPan);
        // The detail page shows the bare amount with a thousands separator, without the "NT$ " the
        // list rows carry.
        assertEquals("4,000", text(R.id.query_noclose_detial_txt_pay_money));
        assertEquals(visa.approval, text(R.id.query_noclose_detial_txt_act_code));
        assertEquals(AppUtils.formatTransactionDateTime(visa.dateTime, AppUtils.dateTimeFormat),
                text(R.id.query_noclose_detial_txt_pay_date));
        // If the formatter gave an empty string, both sides would still match; this check makes
        // sure a date starting with the year is shown.
        assertTrue(text(R.id.query_noclose_detial_txt_pay_date).startsWith("20"));
        click(R.id.query_noclose_detial_img_back);
        waitForPage(NoCloseListFragment.class);
        click(R.id.img_back);
        waitForPage(UnclosedTxnQueryFragment.class);
        click(R.id.img_menu);

        // J16: 其他功能 → 簽單重發 → card 0010 → the list → the 500 sale → resend by email
        MenuSteps.menu(this, MainMenuFragment2.class, "其他功能");
        MenuSteps.menu(this, OtherMenuFragment.class, "簽單重發");
        waitForPage(ResendQueryFragment.class);
        // Both sales were made with a card ending 0010, so both slips are listed.
        type(R.id.edit_last_4_card_number, "0010");
        click(R.id.btn_query);
        waitForPage(ResendListFragment.class);
        ListView slips = (ListView) view(R.id.list_cancel_title);
        waitFor("two slips", () -> slips.getCount() == 2);
        clickItem("NT$ 500");
        waitForPage(ResendConfirmFragment.class);
        waitForText(other.maskPan);
        assertEquals("NT$ 500", text(R.id.resend_confirm_txt_pay_money));
        click(R.id.resend_confirm_btn_ok);
        pressOk("請輸入行動電話 或 電子信箱");
        // The refused press sends nothing, so no resend is recorded.
        assertTrue(server.host.resends.isEmpty());
        type(R.id.resend_confirm_edit_email, "shop@example.com");
        click(R.id.resend_confirm_btn_ok);
        pressOk("簽單已重發");
        // A resend is recorded as {transaction id, mobile, email}; the untouched mobile field
        // gives "".
        assertArrayEquals(new String[]{other.id, "", "shop@example.com"}, server.host.resends.get(0));
        waitForPage(ResendQueryFragment.class);
        click(R.id.img_menu);

        // J17: 其他功能 → 登入紀錄查詢: two good logins and the failed one
        MenuSteps.menu(this, MainMenuFragment2.class, "其他功能");
        MenuSteps.menu(this, OtherMenuFragment.class, "登入紀錄查詢");
        waitForPage(LoginRecordFragment.class);
        ListView logins = (ListView) view(R.id.list_login_record);
        waitFor("three logins", () -> logins.getCount() == 3);
        int ok = 0, no = 0;
        for (int i = 0; i < 3; i++) {
            String row = String.valueOf(logins.getItemAtPosition(i));
            // A row's string form holds "view id=text" pairs, so each row counts once at most for
            // each status.
            ok += row.contains("base_item_txt_status_ok=登入成功") ? 1 : 0;
            no += row.contains("base_item_txt_status_no=登入失敗") ? 1 : 0;
        }
        assertEquals(2, ok);
        assertEquals(1, no);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
