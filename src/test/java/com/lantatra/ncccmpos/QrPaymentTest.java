package com.lantatra.ncccmpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import standin.server.MposHost;

/** J10: a QR payment that the payer pays by scanning the code, then one left to time out. */
@RunWith(AppTestRunner.class)
public class QrPaymentTest extends AppHarness {
    @Test
    public void paidThenTimedOut() throws Exception {
        // A half-hour offset catches countdown or expiry maths that assume a whole-hour zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // a zone half an hour off UTC
        start(new Intent(Intent.ACTION_MAIN));
        activate();
        click(R.id.img_menu);
        MenuSteps.menu(this, MainMenuFragment2.class, "QR Code交易");
        waitForPage(QrAmountFragment.class);
        click(R.id.lay_pay);
        waitForText("請輸入交易金額");
        click(R.id.btn_dialog_ok);
        // Counted from here to show that exactly the two QR transactions are added.
        int before = server.host.txns.size();

        MposHost.Txn paid = showQr("1200");
        waitForText("有效時間 0"); // 05:00, or 04:59 once a drawn frame has moved the clock on
        // 60.5 s moves the countdown on past one full minute.
        advanceClock(60500);
        waitForText("有效時間 03:59");
        // the screen goes off and on again (paused and resumed as Robolectric's controller does it): the countdown and the poll go on
        onMain(() -> {
            // Calling performPause and performResume directly pauses and resumes the same activity
            // without recreating it.
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                    ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "resume"));
        });
        advanceClock(60000);
        waitForText("有效時間 02:59");
        for (int logo : new int[] {R.id.img_visa, R.id.img_master, R.id.img_jcb, R.id.img_union}) {
            assertEquals(View.VISIBLE, view(logo).getVisibility());
        }
        Thread.sleep(5500); // a poll or two: the servlet answers "N", the code stays on screen
        assertEquals(QrCodeWaitFragment.class, AppMain.currentFragmentClass);
        assertEquals("N", paid.status);
        // the payer scans the code and opens it: the server marks the payment paid
        String scanned = scan();
        try (InputStream in = new URL(scanned).openStream()) {
            assertEquals("PAID", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        waitForPage(PaymentFinishFragment.class);
        waitForText("QR Code交易完成");
        waitForText("持卡人可使用一般掃碼功能軟體掃碼本行動條碼以連結至持卡人存根聯");
        assertTrue(paid.qrPaid);
        assertEquals("Y", paid.status);
        assertEquals(1200, paid.amount);
        // The scanned code carries the transaction id and the amount.
        assertTrue(scanned.contains("TransactionID=" + paid.id + "&Amount=1200"));
        waitFor("the receipt QR", () -> qrImage() != null);
        // The receipt code differs from the payment code: it must match the host's qrCode.
        assertEquals(paid.qrCode, scan());

        click(R.id.btn_ok);
        waitForPage(PaymentInputFragment.class);
        click(R.id.img_menu);
        MenuSteps.menu(this, MainMenuFragment2.class, "QR Code交易");
        waitForPage(QrAmountFragment.class);
        MposHost.Txn late = showQr("350");
        waitForText("有效時間 0");
        // Five minutes runs the countdown out, and the app leaves for the main menu.
        advanceClock(5 * 60 * 1000);
        waitForPage(MainMenuFragment2.class);
        // Never scanned, it stays unpaid.
        assertFalse(late.qrPaid);
        assertEquals("N", late.status);
        assertEquals(before + 2, server.host.txns.size());
    }

    /** Types the amount, asks for the code and waits for the code on screen; the host's new QR transaction. */
    private MposHost.Txn showQr(String amount) throws Exception {
        type(R.id.edit_pay_money, amount);
        click(R.id.lay_pay);
        waitForPage(QrCodeWaitFragment.class);
        waitFor("the QR image", () -> qrImage() != null);
        MposHost.Txn txn = SaleSteps.last(this);
        // OP_QRTXN_U030 is the code the host records for a QR transaction.
        assertEquals("OP_QRTXN_U030", txn.code);
        assertEquals(Integer.parseInt(amount), txn.amount);
        assertTrue(scan().contains("TransactionID=" + txn.id));
        return txn;
    }

    /** Reads the QR code shown on screen as a payer's phone would. */
    private String scan() throws Exception {
        Bitmap bitmap = onMain(() -> ((BitmapDrawable) qrImage()).getBitmap());
        // getPixels fills ARGB ints row by row with a stride of the width, the layout
        // RGBLuminanceSource reads.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    private static Drawable qrImage() {
        // Null until the code is drawn; callers poll for it.
        return ((ImageView) AppMain.getCurrentActivity().findViewById(R.id.img_qrcode)).getDrawable();
    }
}
