package com.lantatra.ncccmpos;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import standin.server.MposHost;

/**
 * Card sales through the payment screens, for any logged-in app-start test: payment input, card
 * wait, detail, confirm with tip and signature, finish. Cards are the reader's TLV (5A PAN, 5F24
 * expiry).
 */
public class SaleSteps {
    /**
     * The entry mode passed to the reader with the card.
     */
    public static final int CHIP = 0x52;
    public static final String VISA = "5A0847617390010100105F2403271231";
    public static final String UNIONPAY = "5A0862123456789012345F2403271231";
    public static final String HAPPYGO = "5A0899000000123456785F2403271231";

    /** A general chip VISA sale from PaymentInputFragment to PaymentFinishFragment; the server's record. */
    public static MposHost.Txn sale(AppHarness app, String amount, String tip) throws Exception {
        pay(app, R.id.lay_pay, amount, "memo" + amount, CHIP, VISA);
        authorize(app);
        return confirm(app, tip);
    }

    /** Opens an item of the grid menu on screen (MainMenuFragment2 via img_menu, PaymentMenuFragment). */
    public static void menu(AppHarness app, String label) throws Exception {
        // From the payment page the grid opens through img_menu; on a grid page the item is tapped
        // directly.
        if (AppMain.currentFragmentClass == PaymentInputFragment.class) {
            app.click(R.id.img_menu);
            app.waitForPage(MainMenuFragment2.class);
        }
        app.clickItem(label);
    }

    /** On PaymentInputFragment: amount, memo, the card on the reader, then the pay control payId. */
    public static void pay(AppHarness app, int payId, String amount, String memo, int entry, String card) throws Exception {
        app.waitForPage(PaymentInputFragment.class);
        app.reader.setCard(entry, card);
        app.type(R.id.edit_pay_money, amount);
        app.type(R.id.edit_payment_notes, memo);
        app.click(payId);
        app.waitForPage(PaymentDetailFragment.class);
        // The detail page shows the amount formatted, which shows the typed amount was taken.
        app.waitForText("NT$ " + AppUtils.formatAmount(amount));
    }

    /** On PaymentDetailFragment: OK sends the authorisation; the reader then completes the card. */
    public static void authorize(AppHarness app) throws Exception {
        app.click(R.id.btn_ok);
        app.waitForPage(PaymentConfirmFragment.class);
    }

    /**
     * On PaymentConfirmFragment: with tip non-null, signs (and enters a non-empty tip) on
     * TipSignatureFragment first; then confirms. Returns the server's record of the sale.
     */
    public static MposHost.Txn confirm(AppHarness app, String tip) throws Exception {
        if (tip != null) {
            // Before signing, the no-sign text is the tap target; once signed, the signature image
            // is.
            app.click(((View) app.view(R.id.payment_confirm_txt_no_sign)).getVisibility() == View.VISIBLE
                    ? R.id.payment_confirm_txt_no_sign : R.id.payment_confirm_img_signature);
            app.waitForPage(TipSignatureFragment.class);
            // An empty tip signs without opening the tip dialog.
            if (!tip.isEmpty()) {
                app.click(R.id.btn_add_amt);
                app.waitForText("請輸入小費(TIPS AMOUNT)");
                app.type(R.id.edit_dialog_input, tip);
                app.click(R.id.btn_dialog_ok);
            }
            sign(app);
            app.click(R.id.btn_ok);
            app.waitForPage(PaymentConfirmFragment.class);
        }
        app.click(R.id.payment_confirm_btn_ok);
        app.waitForPage(PaymentFinishFragment.class);
        return last(app);
    }

    /** Draws a stroke on the signature pad. */
    public static void sign(AppHarness app) throws Exception {
        ViewGroup pad = (ViewGroup) app.view(R.id.lay_signature);
        // The pad's child has no size until laid out; touches before that draw nothing.
        app.waitFor("signature pad", () -> pad.getChildCount() > 0 && pad.getChildAt(0).getWidth() > 0);
        View view = pad.getChildAt(0);
        app.onMain(() -> {
            // One down, five moves and an up over 6 ms, from (20,20) to (170,70).
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
            for (int i = 1; i <= 5; i++) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 20 + 30 * i, 20 + 10 * i, 0));
            }
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 6, MotionEvent.ACTION_UP, 170, 70, 0));
        });
    }

    /** The server's latest transaction. */
    public static MposHost.Txn last(AppHarness app) {
        List<MposHost.Txn> txns;
        // Copied under the host's lock so the server's own additions cannot change the map
        // mid-copy.
        synchronized (app.server.host) {
            txns = new ArrayList<>(app.server.host.txns.values());
        }
        // Latest means last in the map's iteration order; with no transactions this throws.
        return txns.get(txns.size() - 1);
    }
}
