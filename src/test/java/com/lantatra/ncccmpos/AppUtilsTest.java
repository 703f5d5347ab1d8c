/*
 * Sets up a bare Robolectric activity and checks AppUtils and PrefStore without the app's own
 * start-up. It covers login-reply parameters turned into feature flags, reader replies parsed into
 * the stored serial, firmware and card fields, and encrypted preferences, including values written
 * the older way. It also covers amount, date and input checks, a dialog raised from a worker
 * thread, and point-call detection from the current intent. Each test relies on setUp having
 * installed the activity and the static application context in AppMain first.
 */
package com.lantatra.ncccmpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.lantatra.ncccmpos.messaging.MposMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's own Application class is replaced by the plain one, so nothing the app does at
 * start-up runs before setUp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUtilsTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppMain.setActivity(activity, false);
        // Set through reflection on every run so that static helpers reading the application
        // context find one before any test body runs.
        Field context = AppMain.class.getDeclaredField("appContext"); // AppMain.onCreate, which sets it, never returns
        context.setAccessible(true);
        context.set(null, activity.getApplication());
    }

    @Test
    public void loginReplyParametersDriveTheFeatureFlags() throws Exception {
        // The expected flags follow the parameters: TIP_PERCENT 15 becomes the fraction 0.15, and
        // TRANSACTION_FUNCTION YNYN lines up letter by letter with coupon, barcode, card and void
        // redemption as true, false, true, false.
        new MposMessage(null).parseResponse("<Reply><MPAParameters TMSVersion=\"4\" MertParaVersion=\"4\">"
                + "<MPAParameter Index=\"01\" Type=\"HostDef\" Name=\"FOURDBC_FUNCTION\">Y</MPAParameter>"
                + "<MPAParameter Index=\"01\" Type=\"HostDef\" Name=\"TIP_PERCENT\">15</MPAParameter>"
                + "<MPAParameter Index=\"03\" Type=\"HostDef\" Name=\"REFUND_PASSWORD\">2468</MPAParameter>"
                + "<MPAParameter Index=\"05\" Type=\"HostDef\" Name=\"TRANSACTION_FUNCTION\">YNYN</MPAParameter>"
                + "</MPAParameters></Reply>");
        assertTrue(AppUtils.isFourDbcEnabled());
        assertEquals(0.15f, AppUtils.getTipPercent(), 0.0001f);
        assertTrue(AppUtils.isRefundPasswordEnabled());
        assertEquals("2468", AppUtils.getRefundPassword());
        assertTrue(AppUtils.isCouponRedemptionEnabled());
        assertFalse(AppUtils.isBarcodeRedeemEnabled());
        assertTrue(AppUtils.isCardRedeemEnabled());
        assertFalse(AppUtils.isVoidRedeemEnabled());
        assertFalse(AppUtils.isConfirmRequired());
    }

    @Test
    public void readerRepliesGiveSerialFirmwareAndCardData() {
        // Builds an info reply from ASCII fields turned into hex by hex(). The firmware field
        // "FW02.15 " is expected back with its trailing space trimmed, and the serial is expected
        // in PrefStore rather than as a return value.
        StringBuilder info = new StringBuilder("0000");
        info.append(hex("VEND0001")).append(hex("PRODUCT-00000001")).append(hex("SN20240517000042"))
                .append(hex("HW01.00 ")).append(hex("FW02.15 ")).append("01").append("5A");
        AppUtils.parseReaderData(info.toString());
        assertEquals("SN20240517000042", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
        assertEquals("FW02.15", AppUtils.getFwVersion());

        // chip read: reply code 52, PAN, expiry 2027-12, entry mode 05
        String src = frame("52" + "5A084761739001010119" + "5F2403271231" + "9F390105");
        assertEquals("476173******0119", AppUtils.maskCardNo(src));
        assertEquals("12/27", AppUtils.extractValidDate(src));
        assertEquals("VISA", AppUtils.getCardBrand(null, AppUtils.maskCardNo(src)));
        assertEquals("051", AppUtils.extractCardTypeCode(src));
        // UnionPay card read by swipe: track 2 only
        String swipe = frame("53" + "570C" + "6212345678901234D2905101");
        assertEquals("6212345678901234", AppUtils.extractTrueCardNo(swipe, null));
        assertEquals("UnionPay", AppUtils.getCardBrand(null, AppUtils.maskCardNo(swipe)));
        assertEquals("901", AppUtils.extractCardTypeCode(swipe));
    }

    @Test
    public void equalSettingsAreStoredApartAndOldOnesStillRead() throws Exception {
        PrefStore.putPref(PrefStore.PrefKey.MerchantNo, "13990001");
        PrefStore.putPref(PrefStore.PrefKey.TerminalId, "13990001");
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // Equal plaintexts under two keys must give different stored strings, so a stored value
        // cannot be matched to another key's value by comparing ciphertexts.
        assertNotEquals(prefs.getString("MerchantNo", ""), prefs.getString("TerminalId", ""));
        assertEquals("13990001", PrefStore.getPref(PrefStore.PrefKey.TerminalId, ""));

        // a value that an earlier version stored (plain "AES" transformation)
        Field secret = PrefStore.class.getDeclaredField("secretKey");
        Method pad = PrefStore.class.getDeclaredMethod("padKey", String.class);
        secret.setAccessible(true);
        pad.setAccessible(true);
        Cipher old = Cipher.getInstance("AES");
        old.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(((String) pad.invoke(null, secret.get(null))).getBytes(), "AES"));
        // commit() writes synchronously, so the read below sees the value encrypted the old way.
        prefs.edit().putString("MerchantNo", Base64.encodeToString(old.doFinal("000812345678".getBytes()), Base64.NO_WRAP)).commit();
        assertEquals("000812345678", PrefStore.getPref(PrefStore.PrefKey.MerchantNo, ""));
    }

    @Test
    public void formatsAndInputRules() {
        assertEquals("1,234,567", AppUtils.formatAmount("1234567"));
        // The text "null" formats as "0" rather than failing.
        assertEquals("0", AppUtils.formatAmount("null"));
        assertEquals("2024/05/17 13:45:09", AppUtils.reformatDate("20240517134509", AppUtils.dateTimeFormat));
        assertTrue(AppUtils.isSequenceValid("804917", 3, 3));
        // The rejected codes hold a run 1-2-3 and a repeat 5-5-5; the accepted 804917 holds
        // neither.
        assertFalse(AppUtils.isSequenceValid("801237", 3, 3));
        assertFalse(AppUtils.isSequenceValid("805557", 3, 3));
        assertTrue(AppUtils.isValidMobile("0912345678"));
        // A 10-digit number passes and the same number one digit short fails.
        assertFalse(AppUtils.isValidMobile("091234567"));
    }

    @Test
    public void twoButtonDialogFromWorkerThreadRunsTheChosenButton() throws Exception {
        // A one-element array, because the anonymous listeners can capture only effectively final
        // locals but must record which button ran.
        final String[] pressed = {null};
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                AppUtils.showTwoButtonDialog("現在要結束程式嗎？", "確認", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pressed[0] = "ok";
                    }
                }, "取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pressed[0] = "cancel";
                    }
                });
            }
        });
        worker.start();
        worker.join();
        // Idling the main looper runs the work the call posted from the worker thread, and the
        // dialog is inspected only after that.
        shadowOf(Looper.getMainLooper()).idle();
        CustomDialog dialog = AppMain.getCurrentDialog();
        assertTrue(dialog.isShowing());
        assertEquals("現在要結束程式嗎？", ((TextView) dialog.findViewById(R.id.txt_dialog_message)).getText().toString());
        TextView cancel = (TextView) dialog.findViewById(R.id.btn_dialog_cancel);
        assertEquals("取消", cancel.getText().toString());
        cancel.performClick();
        assertEquals("cancel", pressed[0]);
        // Pressing cancel both runs its listener and dismisses the dialog.
        assertFalse(dialog.isShowing());

        // a later dialog replaces it as the current one
        AppUtils.showMessageDialog("OK?");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(dialog, AppMain.getCurrentDialog());
    }

    @Test
    public void aPaymentCallAfterAPointCallIsNoPointCall() {
        // Changing the intent between checks shows that isPointAction reads the activity's current
        // intent on every call instead of keeping the first one it saw.
        activity.setIntent(new Intent("pointquery"));
        assertTrue(AppUtils.isApiMode());
        assertTrue(LaunchRouter.isPointAction());
        activity.setIntent(new Intent("payment"));
        assertTrue(AppUtils.isApiMode());
        assertFalse(LaunchRouter.isPointAction());
    }

    /**
     * ASCII to upper-case hex, two digits per byte: "AB" becomes "4142".
     */
    private static String hex(String ascii) {
        StringBuilder sb = new StringBuilder();
        for (byte b : ascii.getBytes()) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** A reader frame: 2-byte length, content, XOR checksum. */
    private static String frame(String contentHex) {
        // The length prefix counts the content plus the checksum byte. For content bytes 01 02 the
        // XOR is 03, so the frame is "0003" + "0102" + "03".
        byte[] content = AppUtils.hexToBytes(contentHex);
        byte sum = 0;
        for (byte b : content) {
            sum ^= b;
        }
        return String.format("%04X", content.length + 1) + contentHex + String.format("%02X", sum);
    }
}
