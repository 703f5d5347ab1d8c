package com.lantatra.ncccmpos;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import app.worker.DeviceManager;
import standin.AndroidKeyStoreStandIn;
import standin.CardReader;
import standin.ShadowReaderDevice;
import standin.server.PaymentServer;

/**
 * Plays the device for a test: starts the stand-in server and reader, grants what a user grants,
 * creates AppMain on the main looper (its onCreate runs the loop) and ActyMain inside it, and
 * drives the screens from the test thread. One app start per JVM.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowReaderDevice.class)
public abstract class AppHarness {
    /**
     * The address the reader is attached at in start(), and the one activation stores.
     */
    public static final String READER_ADDRESS = "00:11:22:33:44:55";
    public static final String READER_SN = "SN00000000000001";
    /** The stand-in server's seed activation code (terminal 13990001) and the password the shared steps set. */
    public static final String ACTIVATION_CODE = "20240001";
    public static final String PASSWORD = "a1b2c3d4";
    protected PaymentServer server;
    protected CardReader reader;
    protected ActyMain activity;

    /**
     * Order matters. The server and keystore come first, then the app on the main looper. The
     * reader must be attached before ActyMain lists bonded devices.
     */
    protected ActyMain start(Intent intent) throws Exception {
        server = PaymentServer.start();
        AndroidKeyStoreStandIn.install();
        // AppMain.onCreate never returns: it is created on the main looper and serves it from then on.
        new Handler(Looper.getMainLooper()).post(RuntimeEnvironment::getApplication);
        // Polls until the app's onCreate has set its context. It has no timeout.
        while (AppMain.getAppContext() == null) {
            Thread.sleep(20);
        }
        Application app = (Application) AppMain.getAppContext();
        // Makes Robolectric use the app instance created above.
        RuntimeEnvironment.application = app;
        reader = new CardReader(READER_SN);
        ShadowReaderDevice.attach(reader, READER_ADDRESS, "MPOS READER");
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.CAMERA,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.DISABLE_KEYGUARD, Manifest.permission.INTERNET,
                Manifest.permission.WAKE_LOCK, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        LocationManager locations = (LocationManager) app.getSystemService(LocationManager.class);
        // Turns both location providers on, as a device with location enabled reports.
        Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Built on the main thread, which the app's looper serves.
        onMain(() -> activity = Robolectric.buildActivity(ActyMain.class, intent).setup().get());
        return activity;
    }

    /** From the app's start (started here unless a test did) through privacy, permissions and landing to activation. */
    protected void toActivation() throws Exception {
        // A test may have started the app itself with its own intent.
        if (activity == null) {
            start(new Intent(Intent.ACTION_MAIN));
        }
        waitForPage(PrivacyInfoFragment.class);
        click(R.id.btn_check);
        click(R.id.btn_send);
        waitForPage(SystemCheckFragment.class);
        passSystemCheck();
        waitForPage(LandingFragment.class);
        advanceClock(1000);
        waitForPage(EnableDeviceFragment.class);
    }

    /** On the activation page: picks the bonded reader, fills the form and accepts the terms. */
    protected void submitActivation(String code, String password) throws Exception {
        // Matches the bonded reader's row by the name it was attached with.
        clickItem("[MPOS READER]");
        type(R.id.edit_act_code, code);
        type(R.id.edit_login_password, password);
        type(R.id.edit_confirm_password, password);
        click(R.id.btn_activation);
        // The terms dialog shows only on the first press, so a missing or closed one is skipped.
        AlertDialog terms = onMain(() -> ShadowAlertDialog.getLatestAlertDialog());
        if (terms != null && terms.isShowing()) {
            onMain(() -> terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        }
    }

    /**
     * First run through the activation page with ACTIVATION_CODE and PASSWORD. The app then goes to
     * the login page and logs in by itself with the new password (downloading the parameters into
     * the reader): this ends on the first page after login, PaymentInputFragment.
     */
    protected void activate() throws Exception {
        toActivation();
        submitActivation(ACTIVATION_CODE, PASSWORD);
        pressOk("啟用成功");
        waitForPage(LoginFragment.class);
        pressOk("參數更新成功");
        waitForPage(PaymentInputFragment.class);
    }

    /** On the login page: logs in with this password and ends on the first page, PaymentInputFragment. */
    protected void login(String password) throws Exception {
        typeLogin(password);
        // Either dialog may come first. The parameter update shows only when parameters were
        // downloaded.
        waitFor("login", () -> dialogText().contains("登入成功") || dialogText().contains("參數更新成功"));
        if (dialogText().contains("參數更新成功")) {
            pressOk("參數更新成功");
        }
        pressOk("登入成功");
        pressOk("未結帳交易"); // the host's notice
        waitForPage(PaymentInputFragment.class);
    }

    /** On the login page, once the page has asked the reader: types this password and taps login. */
    protected void typeLogin(String password) throws Exception {
        waitForLoginPage();
        type(R.id.edit_login_password, password);
        click(R.id.btn_login);
    }

    /** Waits for the login page to have connected and asked the reader, as a user waits for it. */
    protected void waitForLoginPage() throws Exception {
        waitForPage(LoginFragment.class);
        // Waits until the reader is connected and no dialog is open.
        waitFor("the reader", () -> DeviceManager.getExisting().isConnected() && shownDialog() == null);
        // A fixed pause, not a condition: the page's own reader query must be answered before the
        // test types.
        Thread.sleep(1000); // a user's moment: the page's own reader query (F2) is answered first
    }

    /** Taps the first row (of a list or grid on screen, scrolled to if need be) that shows this text. */
    protected void clickItem(String text) throws Exception {
        AtomicReference<Runnable> tap = new AtomicReference<>();
        waitFor("a row with \"" + text + "\"", () -> {
            // Searched again on each poll, because rows may not be laid out yet.
            tap.set(findItem(AppMain.getCurrentActivity().getWindow().getDecorView(), text));
            return tap.get() != null;
        });
        onMain(tap.get());
    }

    private static Runnable findItem(View view, String text) {
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int position = 0; position < list.getCount(); position++) {
                // Matches on the item's string form containing the text.
                if (String.valueOf(list.getItemAtPosition(position)).contains(text)) {
                    int at = position;
                    // The row is the child at the position minus the first visible position. For
                    // example, position 5 with 3 first visible is child 2.
                    View row = list.getChildAt(position - list.getFirstVisiblePosition());
                    return () -> list.performItemClick(row, at, list.getItemIdAtPosition(at));
                }
            }
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Runnable found = findItem(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for a message dialog (with an OK button) showing this text and presses OK. */
    protected void pressOk(String text) throws Exception {
        // Requires an OK button, so a matching dialog without one is not pressed.
        waitFor("a dialog with \"" + text + "\"", () -> shownDialog() != null
                && shownDialog().findViewById(R.id.btn_dialog_ok) != null && dialogText().contains(text));
        click(R.id.btn_dialog_ok);
    }

    /** The texts of the open dialog, "" when none is open. */
    protected String dialogText() {
        return onMain(() -> {
            List<String> texts = new ArrayList<>();
            if (shownDialog() != null) {
                collect(shownDialog().getWindow().getDecorView(), texts);
            }
            return String.join("\n", texts);
        });
    }

    private static Dialog shownDialog() {
        // Only a showing dialog counts.
        Dialog dialog = AppMain.getCurrentDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected void onMain(Runnable action) {
        // Runs the action on the main thread and waits for it without idling the looper.
        ShadowInstrumentation.runOnMainSyncNoIdle(action);
    }

    protected <T> T onMain(Callable<T> action) {
        AtomicReference<T> result = new AtomicReference<>();
        onMain(() -> {
            try {
                result.set(action.call());
            } catch (Exception e) {
                // Checked exceptions from the action are rethrown unchecked on the main thread.
                throw new RuntimeException(e);
            }
        });
        return result.get();
    }

    /** The view with this id in the open dialog, else in the current activity. */
    protected View view(int id) {
        return onMain(() -> {
            Dialog dialog = AppMain.getCurrentDialog();
            // The open dialog is searched first, so an id present in both resolves to the dialog's
            // view.
            View found = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
            return found != null ? found : AppMain.getCurrentActivity().findViewById(id);
        });
    }

    protected void click(int id) {
        // Looked up before the click. A null view fails with NullPointerException on the main
        // thread.
        View target = view(id);
        onMain(() -> target.performClick());
    }

    protected void type(int id, String text) {
        View target = view(id);
        onMain(() -> ((TextView) target).setText(text));
    }

    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 30 s of wall time, polling every 50 ms. The timeout message includes the screen text.
        long end = System.currentTimeMillis() + 30000;
        // A null result counts as false.
        while (!Boolean.TRUE.equals(onMain(condition))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; on screen: " + screenText());
            }
            Thread.sleep(50);
        }
    }

    /** The app names the page before its switch runs, so this also waits for the page to be resumed. */
    protected void waitForPage(Class<?> page) throws Exception {
        // Fragments are looked up by the page class's full name as tag.
        waitFor(page.getSimpleName(), () -> AppMain.currentFragmentClass == page
                && AppMain.getCurrentActivity() instanceof FragmentActivity
                && isResumed(((FragmentActivity) AppMain.getCurrentActivity()).getSupportFragmentManager()
                        .findFragmentByTag(page.getName())));
    }

    private static boolean isResumed(Fragment fragment) {
        return fragment != null && fragment.isResumed();
    }

    protected void waitForText(String text) throws Exception {
        waitFor("\"" + text + "\"", () -> screenText().contains(text));
    }

    /** Moves the device clock on, as time passing would (delayed messages then run). */
    protected void advanceClock(long millis) {
        // Moves SystemClock, so delayed messages that are now due run.
        ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(millis));
    }

    /** Sends the event the system check page sends when every check passes. */
    protected void passSystemCheck() {
        onMain(() -> ActivityEventBus.getInstance().notifyListeners(0, SystemCheckFragment.class, 4, null));
    }

    /** Every text shown: the current activity's, then the open dialog's. */
    protected String screenText() {
        return onMain(() -> {
            List<String> texts = new ArrayList<>();
            // Activity texts come before dialog texts.
            collect(AppMain.getCurrentActivity().getWindow().getDecorView(), texts);
            Dialog dialog = AppMain.getCurrentDialog();
            if (dialog != null && dialog.isShowing()) {
                collect(dialog.getWindow().getDecorView(), texts);
            }
            return String.join("\n", texts);
        });
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view and all its children are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    protected void screenshot(File file) throws Exception {
        onMain(() -> {
            Activity current = AppMain.getCurrentActivity();
            View root = current.getWindow().getDecorView();
            // At least 1×1, since Bitmap.createBitmap rejects a zero width or height.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            Dialog dialog = AppMain.getCurrentDialog();
            if (dialog != null && dialog.isShowing()) {
                View content = dialog.getWindow().getDecorView();
                Canvas canvas = new Canvas(bitmap);
                // Draws the dialog centred. For example, a root 1080 wide and content 900 wide
                // shift it by 90.
                canvas.translate((root.getWidth() - content.getWidth()) / 2f, (root.getHeight() - content.getHeight()) / 2f);
                content.draw(canvas);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
