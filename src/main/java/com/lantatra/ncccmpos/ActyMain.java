/*
 * Hosts every page of the app as a fragment in R.id.frag_main and turns each page event from
 * ActivityEventBus into the next page to open. onEvent hands the sending page class and a numeric
 * event type to routeByClass. That method handles a few types for all pages, then calls one route
 * method per page class, which picks the next fragment and what data to pass on. Startup goes from
 * the privacy notice to the permission page. A type 4 event from the permission page starts
 * certificates, location, Bluetooth and firmware listeners, then shows the system check page,
 * which Bluetooth on/off and location provider changes reopen later. A finished firmware download
 * prompts for an update on chosen pages, and the header info panel is refreshed on every page
 * change.
 */
package com.lantatra.ncccmpos;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.worker.DeviceManager;
import app.worker.PacketCallback;

import com.lantatra.ncccmpos.messaging.SslCertificates;
import com.lantatra.ncccmpos.model.ClassHolder;
import com.lantatra.ncccmpos.model.DefaultRequest;
import com.lantatra.ncccmpos.model.ResultStatus;
import com.lantatra.ncccmpos.model.TransactionRecord;
import com.lantatra.ncccmpos.model.TransactionRequest;
import com.lantatra.ncccmpos.model.TypedFlagValue;
import com.lantatra.ncccmpos.model.TypedPair;
import com.lantatra.ncccmpos.model.TypedRequest;
import com.lantatra.ncccmpos.model.TypedValue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActyMain extends FragmentHostActivity implements ActivityEventBus.Listener, LocationListener, GpsStatus.Listener,
        View.OnClickListener {
    /**
     * Pages on which openFragment shows the full info header (version, store, reader number and,
     * when set, the sell number). It is filled once in the static initializer and only read after
     * that.
     */
    private static List<Class> appInfoScreens = new ArrayList();
    /**
     * Pages on which openFragment shows the header with only the version, hiding the store name.
     * It is checked before appInfoScreens, so a class in both lists would get the reduced header.
     */
    private static List<Class> appInfoHiddenScreens;
    private Button userInfoButton;
    /**
     * Non-null only after initBluetooth has run. onDestroy uses it as the sign that
     * bluetoothReceiver was registered and fwUpdateListener added.
     */
    private IntentFilter btFilter;
    /**
     * Set only by initGps. onDestroy removes location updates only when it is non-null.
     */
    private LocationManager locationManager;
    /**
     * Shared progress target: the "update now" button opens the progress dialog on it, and
     * fwUpdateListener.notifyReply writes the percentage through it.
     */
    private TextViewHandler fwProgress = new TextViewHandler();
    /**
     * Pages on which the firmware download prompt may appear. registerFwReceivers fills it before
     * it registers fwDownloadReceiver, so the polling thread always sees the full list.
     */
    private List<Class> updatedScreens = new ArrayList();
    /**
     * Registered with LocalBroadcastManager in registerFwReceivers, so only broadcasts sent inside
     * this process reach it. Any other action is ignored.
     */
    BroadcastReceiver fwDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getAction().equals("ACTION_FW_DOWNLOAD_FINISH")) {
                // Runs on a worker thread because the loop below sleeps. It polls once a second
                // while Helper.isApiMode() is false. In API mode the loop
                // ends without showing any prompt.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (!Helper.isApiMode()) {
                            Helper.logDebug("Thread.sleep(1000);");
                            // Waits until the user is on one of updatedScreens.
                            // AppMain.currentFragmentClass is read again on each pass. For
                            // example, if the download ends while CancelQueryFragment is shown,
                            // the thread keeps sleeping until PaymentInputFragment or
                            // MainMenuFragment2 is opened.
                            if (updatedScreens.contains(AppMain.currentFragmentClass)) {
                                // The dialog is built on the UI thread because this loop runs on
                                // its own worker thread.
                                ActyMain.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Helper.showTwoButtonDialog("韌體下載成功", "稍後更新", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Helper.dismissDialog();
                                            }
                                        }, "馬上更新", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The dialog starts at 1% and is bound to
                                                // fwProgress. From then on, only
                                                // fwUpdateListener.notifyReply moves it forward.
                                                Helper.showProgressDialog("更新韌體中...1%", fwProgress);
                                                // The file path is read from the intent captured
                                                // when the broadcast arrived. It is read only when
                                                // the button is pressed, not when the dialog is
                                                // shown.
                                                String path = intent.getStringExtra("ACTION_FW_DOWNLOAD_FINISH_DATA");
                                                // The job is tagged with the UpdateFWInBackground
                                                // ordinal, which is the only transaction type
                                                // fwUpdateListener reacts to.
                                                DeviceManager.getExisting().queueUpdateFile(LabelMap.PaymentAction.UpdateFWInBackground.ordinal(), new File(path));
                                            }
                                        });
                                    }
                                });
                                // Returning ends the thread, so each download broadcast shows the
                                // prompt at most once.
                                return;
                            }
                            // An interrupt is swallowed and the loop goes on polling, so
                            // interrupting the thread does not stop it.
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }).start();
            }
        }
    };
    /**
     * Added to DeviceManager in registerFwReceivers and removed in onDestroy. Each callback
     * ignores every transaction type except UpdateFWInBackground. The progress field keeps the
     * last value shown, so notifyFailure can tell a failure at the very end from one partway
     * through.
     */
    PacketCallback fwUpdateListener = new PacketCallback() {
        private int progress = 0;

        @Override
        public void notifySuccess(int transactionType, String message, HashMap<String, String> params) {
            if (transactionType == LabelMap.PaymentAction.UpdateFWInBackground.ordinal()) {
                Helper.logDebug("UpdateFWInBackground");
                Helper.showFirmwareUpdateDoneDialog();
            }
        }

        @Override
        public void notifyReply(int transactionType, HashMap<String, String> params) {
            if (transactionType == LabelMap.PaymentAction.UpdateFWInBackground.ordinal()) {
                // The displayed value is the reported one plus 1, capped at 100. A reported 42
                // shows 43, 99 shows 100, and 100 stays 100. A missing or non-numeric "progress"
                // entry makes Integer.parseInt throw NumberFormatException.
                progress = Integer.parseInt(params.get("progress"));
                if (progress + 1 <= 100) {
                    progress += 1;
                } else {
                    progress = 100;
                }
                Helper.updateProgressText(fwProgress, "更新韌體中...", progress);
            }
        }

        @Override
        public void notifyFailure(int transactionType, String message, HashMap<String, String> params) {
            if (transactionType == LabelMap.PaymentAction.UpdateFWInBackground.ordinal()) {
                Helper.logDebug("UpdateFWInBackground");
                // A failure after the progress has reached 100 is shown as a finished update. Any
                // earlier failure offers the return-to-main dialog instead.
                if (progress == 100) {
                    Helper.showFirmwareUpdateDoneDialog();
                } else {
                    Helper.showReturnToMainDialog();
                }
            }
        }
    };
    /**
     * Registered by initBluetooth with btFilter. Of the four actions in that filter, only adapter
     * STATE_CHANGED is acted on; the other three reach onReceive and are ignored.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
                // Every other state, including the -1 default for a missing extra, returns without
                // reopening the check page.
                switch (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1)) {
                    case BluetoothAdapter.STATE_OFF:
                        // When the adapter turns off, the existing DeviceManager is disconnected,
                        // and then getInstance is called with the application context.
                        DeviceManager.getExisting().disconnect();
                        DeviceManager.getInstance(getApplicationContext());
                        Helper.logDebug("bt STATE_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Helper.logDebug("bt STATE_ON");
                        break;
                    default:
                        return;
                }
                // Both STATE_OFF and STATE_ON reach this line, so each of these changes replaces
                // the current page with the system check page.
                openSystemCheckPage();
            }
        }
    };

    static {
        // Fills the two header lists used by openFragment once, when the class is loaded.
        appInfoScreens.add(MainMenuFragment2.class);
        appInfoScreens.add(MainMenuFragment.class);
        appInfoScreens.add(BarcodeMenuFragment.class);
        appInfoScreens.add(PaymentInputFragment.class);
        appInfoScreens.add(OtherMenuFragment.class);
        appInfoScreens.add(QueryMenuFragment.class);
        appInfoHiddenScreens = new ArrayList();
        appInfoHiddenScreens.add(LoginFragment.class);
    }

    @Override
    public int getContainerId() {
        return 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // AppMain.setActivity runs before super.onCreate, so AppMain already refers to this
        // instance while the base class sets itself up.
        AppMain.setActivity(this, true);
        Helper.logDebug("onCreate." + "this = " + this);
        super.onCreate(savedInstanceState);
        if (!Helper.isTestEnvironment()) {
            // FLAG_SECURE stops screenshots and display on non-secure screens. It is skipped only
            // when Helper.isTestEnvironment() is true.
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout must be set before findViewById on btn_user_info and before any page is
        // opened into R.id.frag_main.
        setContentView(R.layout.activity_main);
        logDeclaredActivities();
        // The listener is added before the first page opens, so events from that page reach
        // onEvent. onDestroy removes it.
        ActivityEventBus.getInstance().addListener(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Only the exact string "true" leads to the permission page. A missing pref defaults to
        // "false" and opens the privacy notice, whose type 4 event later opens the permission
        // page.
        if (PrefStore.getPref(PrefStore.PrefKey.isShowPrivacy, "false").equals("true")) {
            openPermissionPage();
        } else {
            openPrivacyInfoPage();
        }
        adjustNavigationBar();
        userInfoButton = (Button) findViewById(R.id.btn_user_info);
        userInfoButton.setOnClickListener(this);
        // Settings.Global.ADB_ENABLED reads 1 when USB debugging is on. A missing setting defaults
        // to 0 and shows no reminder.
        final int adbEnabled = Settings.Global.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        if (adbEnabled == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            builder.setMessage(R.string.remind_adb);
            // The handler is empty; the dialog closes on the button press, and the app carries on
            // as usual.
            builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            builder.create().show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Helper.logDebug("onDestroy." + "this = " + this);
        ActivityEventBus.getInstance().removeListener(this);
        // Pending progress updates on fwProgress are dropped so none run after the activity is
        // destroyed.
        fwProgress.removeCallbacksAndMessages(null);
        // bluetoothReceiver is registered only in initBluetooth (which sets btFilter), and the
        // firmware listener right after it, once the permission page has reported success.
        if (btFilter != null) {
            // Both teardowns depend on initBluetooth having run, because that is the only place
            // btFilter is set. fwUpdateListener is added in registerFwReceivers, which runs right
            // after initBluetooth.
            unregisterReceiver(bluetoothReceiver);
            DeviceManager.getExisting().removeListener(fwUpdateListener);
        }
        if (locationManager != null) {
            // Stops both the network and GPS updates that initGps requested with this activity as
            // listener.
            locationManager.removeUpdates(this);
        }
        // LocalBroadcastManager treats unregistering a receiver that was never registered as a
        // no-op. This call is made even when registerFwReceivers never ran.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(fwDownloadReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Helper.logDebug("onPause");
        // Tells AppMain the activity is no longer in the foreground. onResume marks it visible
        // again.
        AppMain.setInactive();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppMain.setActivityVisible();
    }

    @Override
    public void finish() {
        // Helper.isApiMode() here affects only logging; finish proceeds the same either way.
        if (Helper.isApiMode()) {
            Helper.logDebug("return apis");
        }
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            // Only logs; the event still goes to the default handling through super.
            Helper.logDebug("home key");
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Prints every activity declared in the manifest. GET_ACTIVITIES fills the activities array.
     */
    private synchronized void logDeclaredActivities() {
        try {
            // GET_ACTIVITIES fills the activities array with the activities declared in the
            // manifest. The log label says "running", but every declared activity is printed.
            ActivityInfo[] activities = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (int i = 0; i < activities.length; i++) {
                System.out.println("List of running activities" + activities[i].name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initBluetooth() {
        Helper.logDebug("initBT");
        // The filter lists ACL connect and disconnect and connection-state changes as well as
        // adapter state. bluetoothReceiver acts only on adapter STATE_CHANGED.
        btFilter = new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED");
        btFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        btFilter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
        btFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        // Registered on the activity context, so onDestroy must unregister it. It does so because
        // btFilter is non-null from this point on.
        registerReceiver(bluetoothReceiver, btFilter);
    }

    @SuppressLint("MissingPermission")
    private void initGps() {
        Helper.logDebug("initGPS");
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both the network and GPS providers report to onLocationChanged at most every 2000 ms and
        // only after a move of at least 10 m. Turning either provider on or off calls
        // onProviderEnabled or onProviderDisabled.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 10, this);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, this);
        // The last known GPS fix is only logged. It is not passed to Helper.updateLocation.
        Helper.logDebug("lm.getLastKnownLocation(LocationManager.GPS_PROVIDER); = " + locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * On confirm, in API mode, the activity finishes with result code 0 and the message
     * and timestamp pairs. Otherwise it just finishes.
     */
    private void showExitDialog() {
        Helper.showTwoButtonDialog("現在要結束程式嗎？", "確認", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.logDebug("finish");
                // The dialog is closed through AppMain.getCurrentDialog(), which must still return
                // the dialog shown here.
                AppMain.getCurrentDialog().dismiss();
                if (Helper.isApiMode()) {
                    // Each entry is a key and value pair handed to Helper.finishWithResult: a
                    // message and the current timestamp.
                    List<String[]> data = new ArrayList<String[]>();
                    data.add(new String[]{"msg", "使用者結束程式"});
                    data.add(new String[]{"tdate", Helper.currentTimestamp()});
                    Helper.finishWithResult(AppMain.getCurrentActivity(), 0, data);
                } else {
                    finish();
                }
            }
        }, "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain.getCurrentDialog().dismiss();
            }
        });
    }

    /**
     * Opens PermissionFragment. Its events are routed to initStartupServices.
     */
    private void openPermissionPage() {
        try {
            // Any exception, including a failed newInstance, is only logged, and the current page
            // stays on screen.
            openFragment(R.id.frag_main, PermissionFragment.class.newInstance(), null);
        } catch (Exception e) {
            Helper.logDebug(e);
        }
    }

    private void openPrivacyInfoPage() {
        try {
            // Same error handling as openPermissionPage: on failure the current page is kept.
            openFragment(R.id.frag_main, PrivacyInfoFragment.class.newInstance(), null);
        } catch (Exception e) {
            Helper.logDebug(e);
        }
    }

    private void openSystemCheckPage() {
        try {
            // Called by initStartupServices, the Bluetooth receiver and both provider callbacks.
            // Each call replaces whatever page is showing.
            openFragment(R.id.frag_main, SystemCheckFragment.class.newInstance(), null);
        } catch (Exception e) {
            Helper.logDebug(e);
        }
    }

    @Override
    public boolean onEvent(int id, Class clazz, int type, Object data) {
        Helper.logDebug(id, clazz, type, data);
        // The return value is routeByClass's result, which is false except for a type 3 event from
        // LandingFragment.
        return routeByClass(clazz, type, data);
    }

    // Picks the next page from the page that raised the event and the event type.
    private boolean routeByClass(Class clazz, int type, Object data) {
        boolean result = false;
        Helper.logDebug("doActyMain");
        // These two steps run for every event before any routing, including types 1 and 9, so the
        // user-info button becomes visible after any page event.
        Helper.prepareNavigation();
        setUserInfoVisible(true);
        // Type 1 opens the exit dialog whatever page sent it, and no per-page route method sees
        // it.
        if (type == 1) {
            showExitDialog();
            return result;
        }
        // Type 2 queues CancelPayment on the device and then falls through to the per-page
        // routing, so the page also moves on. For example, type 2 from PaymentWaitFragment queues
        // the cancel and then opens PaymentInputFragment with the data cleared.
        if (type == 2) {
            DeviceManager.getExisting().queueGetDevices(LabelMap.PaymentAction.CancelPayment.ordinal());
        } else if (type == 9) {
            openFragment(R.id.frag_main, new LoginFragment(), new ResultStatus());
            return result;
        }
        // Class.equals matches only the exact class, so a subclass of a listed page is not routed.
        // A page class not in this chain leaves result false and opens nothing.
        if (clazz.equals(HappyGoQueryFragment.class)) {
            result = routeFromHappyGoQuery(type, data);
        } else if (clazz.equals(QrAmountFragment.class)) {
            result = routeFromQrAmount(type, data);
        } else if (clazz.equals(QrCodeWaitFragment.class)) {
            result = routeFromQrCodeWait(type, data);
        } else if (clazz.equals(PaymentMenuFragment.class)) {
            result = routeFromPaymentMenu(type, data);
        } else if (clazz.equals(MainMenuFragment.class)) {
            result = routeFromMainMenu(type, data);
        } else if (clazz.equals(BarcodeAwardListFragment.class)) {
            result = routeFromBarcodeAwardList(type, data);
        } else if (clazz.equals(FixDeviceFragment.class)) {
            result = routeFromFixDevice(type, data);
        } else if (clazz.equals(BarcodeMenuFragment.class)) {
            result = routeFromBarcodeMenu(type, data);
        } else if (clazz.equals(LoginFragment.class)) {
            result = routeFromLogin(type, data);
        } else if (clazz.equals(ResendConfirmFragment.class)) {
            result = routeFromResendConfirm(type, data);
        } else if (clazz.equals(ResendListFragment.class)) {
            result = routeFromResendList(type, data);
        } else if (clazz.equals(ResendQueryFragment.class)) {
            result = routeFromResendQuery(type, data);
        } else if (clazz.equals(OtherMenuFragment.class)) {
            result = routeFromOtherMenu(type, data);
        } else if (clazz.equals(CheckOutFragment.class)) {
            result = routeFromCheckOut(type, data);
        } else if (clazz.equals(NoCloseDetailFragment.class)) {
            result = routeFromNoCloseDetail(type, data);
        } else if (clazz.equals(NoCloseListFragment.class)) {
            result = routeFromNoCloseList(type, data);
        } else if (clazz.equals(UnclosedTxnQueryFragment.class)) {
            result = routeFromUnclosedTxnQuery(type, data);
        } else if (clazz.equals(QueryHistoryDetailFragment.class)) {
            result = routeFromQueryHistoryDetail(type, data);
        } else if (clazz.equals(QueryHistoryFragment2.class)) {
            result = routeFromQueryHistoryList(type, data);
        } else if (clazz.equals(QueryHistoryFragment.class)) {
            result = routeFromQueryHistory(type, data);
        } else if (clazz.equals(ReturnConfirmFragment.class)) {
            result = routeFromReturnConfirm(type, data);
        } else if (clazz.equals(RefundListFragment.class)) {
            result = routeFromRefundList(type, data);
        } else if (clazz.equals(ReturnFinishFragment.class)) {
            result = routeFromReturnFinish(type, data);
        } else if (clazz.equals(ReturnQueryFragment.class)) {
            result = routeFromReturnQuery(type, data);
        } else if (clazz.equals(ReturnDetailFragment.class)) {
            result = routeFromReturnDetail(type, data);
        } else if (clazz.equals(SignatureFragment.class)) {
            result = routeFromReturnSignature(type, data);
        } else if (clazz.equals(SignatureFragment2.class)) {
            result = routeFromCancelSignature(type, data);
        } else if (clazz.equals(CancelConfirmFragment.class)) {
            result = routeFromCancelConfirm(type, data);
        } else if (clazz.equals(CancelFinishFragment.class)) {
            result = routeFromCancelFinish(type, data);
        } else if (clazz.equals(CancelListFragment.class)) {
            result = routeFromCancelList(type, data);
        } else if (clazz.equals(CancelDetailFragment.class)) {
            result = routeFromCancelDetail(type, data);
        } else if (clazz.equals(CancelQueryFragment.class)) {
            result = routeFromCancelQuery(type, data);
        } else if (clazz.equals(MainMenuFragment2.class)) {
            result = routeFromMainMenu2(type, data);
        } else if (clazz.equals(QueryMenuFragment.class)) {
            result = routeFromQueryMenu(type, data);
        } else if (clazz.equals(SystemCheckFragment.class)) {
            result = routeFromSystemCheck(type, data);
        } else if (clazz.equals(PrivacyInfoFragment.class)) {
            result = routeFromPrivacyInfo(type, data);
        } else if (clazz.equals(PermissionFragment.class)) {
            result = initStartupServices(type, data);
        } else if (clazz.equals(LandingFragment.class)) {
            result = routeFromLanding(type, data);
        } else if (clazz.equals(EnableDeviceFragment.class)) {
            result = routeFromEnableDevice(type, data);
        } else if (clazz.equals(PaymentInputFragment.class)) {
            result = routeFromPaymentInput(type, data);
        } else if (clazz.equals(PaymentDetailFragment.class)) {
            result = routeFromPaymentDetail(type, data);
        } else if (clazz.equals(PaymentConfirmFragment.class)) {
            result = routeFromPaymentConfirm(type, data);
        } else if (clazz.equals(PaymentWaitFragment.class)) {
            result = routeFromPaymentWait(type, data);
        } else if (clazz.equals(PaymentFinishFragment.class)) {
            result = routeFromPaymentFinish(type, data);
        } else if (clazz.equals(TipSignatureFragment.class)) {
            result = routeFromTipSignature(type, data);
        } else if (clazz.equals(ChangePinFragment.class)) {
            result = routeFromChangePin(type, data);
        }
        return result;
    }

    /**
     * Types 2, 3 and 4 all go back to MainMenuFragment with the data unchanged. Any other type
     * opens nothing.
     */
    private boolean routeFromHappyGoQuery(int type, Object data) {
        switch (type) {
            case 2:
            case 3:
            case 4:
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, new MainMenuFragment(), data);
        return false;
    }

    /**
     * Types 2 and 3 return to MainMenuFragment2. Type 4 moves on to QrCodeWaitFragment with the
     * same data.
     */
    private boolean routeFromQrAmount(int type, Object data) {
        BaseFragment next;
        switch (type) {
            case 2:
            case 3:
                next = new MainMenuFragment2();
                break;
            case 4:
                next = new QrCodeWaitFragment();
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, data);
        return false;
    }

    /**
     * Type 4 moves on to PaymentFinishFragment with the data from the wait page. Types 2 and 3
     * return to MainMenuFragment2.
     */
    private boolean routeFromQrCodeWait(int type, Object data) {
        BaseFragment next;
        switch (type) {
            case 2:
            case 3:
                next = new MainMenuFragment2();
                break;
            case 4:
                next = new PaymentFinishFragment();
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, data);
        return false;
    }

    /**
     * For type 4 the next page is chosen at run time from request.responseType, and the whole
     * request is passed on. The cast is inside the try, so a wrong payload or a class that is not
     * a BaseFragment is only logged and the page stays.
     */
    private boolean routeFromPaymentMenu(int type, Object data) {
        switch (type) {
            case 3:
                openFragment(R.id.frag_main, new MainMenuFragment2(), data);
                break;
            case 4:
                try {
                    TransactionRequest request = (TransactionRequest) data;
                    openFragment(R.id.frag_main, (BaseFragment) request.responseType.newInstance(), request);
                } catch (Exception e) {
                    Helper.logDebug(e);
                }
                break;
            default:
                break;
        }
        return false;
    }

    private boolean routeFromMainMenu(int type, Object data) {
        switch (type) {
            case 3:
                openFragment(R.id.frag_main, new MainMenuFragment2(), data);
                break;
            case 4:
                // This cast is outside the try, so a payload that is not a TypedRequest throws
                // ClassCastException out of onEvent instead of being logged. A null payload fails
                // at typedRequest.dataClass.
                TypedRequest typedRequest = (TypedRequest) data;
                try {
                    // The new page receives typedRequest.operation, not the wrapper object.
                    openFragment(R.id.frag_main, (BaseFragment) typedRequest.dataClass.newInstance(), typedRequest.operation);
                } catch (Exception e) {
                    Helper.logDebug(e);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Only type 3 does anything here: it returns to BarcodeMenuFragment.
     */
    private boolean routeFromBarcodeAwardList(int type, Object data) {
        if (type == 3) {
            openFragment(R.id.frag_main, new BarcodeMenuFragment(), data);
        }
        return false;
    }

    /**
     * Types 3 and 4 both go to EnableDeviceFragment. Since EnableDeviceFragment's type 11 opens
     * this page, the two pages can move back and forth.
     */
    private boolean routeFromFixDevice(int type, Object data) {
        switch (type) {
            case 3:
            case 4:
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, new EnableDeviceFragment(), data);
        return false;
    }

    private boolean routeFromBarcodeMenu(int type, Object data) {
        switch (type) {
            case 3:
                openFragment(R.id.frag_main, new MainMenuFragment2(), data);
                break;
            case 4:
                // This cast is outside the try, like the one in routeFromMainMenu. The page is
                // made from typedValue.valueClass and receives typedValue.value.
                TypedValue typedValue = (TypedValue) data;
                try {
                    openFragment(R.id.frag_main, (BaseFragment) typedValue.valueClass.newInstance(), typedValue.value);
                } catch (Exception e) {
                    Helper.logDebug(e);
                }
                break;
            default:
                break;
        }
        return false;
    }

    private boolean routeFromLogin(int type, Object data) {
        BaseFragment next;
        switch (type) {
            case 3:
                next = new EnableDeviceFragment();
                // Going back to device activation clears the data, so EnableDeviceFragment opens
                // with null.
                data = null;
                break;
            case 4:
                // The LaunchRouter flags are checked in this order and the first true one wins. If
                // isCancelPayment and isSettlePayment are both set, CancelQueryFragment opens. The
                // four payment flags and the final else all lead to PaymentInputFragment.
                if (LaunchRouter.isPayment) {
                    next = new PaymentInputFragment();
                } else if (LaunchRouter.isIpayment) {
                    next = new PaymentInputFragment();
                } else if (LaunchRouter.isRpayment) {
                    next = new PaymentInputFragment();
                } else if (LaunchRouter.isUpayment) {
                    next = new PaymentInputFragment();
                } else if (LaunchRouter.isCancelPayment) {
                    next = new CancelQueryFragment();
                } else if (LaunchRouter.isRefundPayment) {
                    next = new ReturnQueryFragment();
                } else if (LaunchRouter.isSettlePayment) {
                    next = new CheckOutFragment();
                } else if (LaunchRouter.isBonusPoints || LaunchRouter.isPointChange || LaunchRouter.isAddBuy || LaunchRouter.isPointCut || LaunchRouter.isPointQuery || LaunchRouter.isReturnBack || LaunchRouter.isCutBack) {
                    next = new MainMenuFragment();
                } else if (LaunchRouter.isLastTxn || LaunchRouter.isNoCloseTxn) {
                    next = new UnclosedTxnQueryFragment();
                } else {
                    next = new PaymentInputFragment();
                }
                break;
            case 12:
                // The cast succeeds for null or a TypedFlagValue. Any other payload throws
                // ClassCastException before ChangePinFragment is made.
                data = (TypedFlagValue) data;
                next = new ChangePinFragment();
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, data);
        return false;
    }

    /**
     * Types 4 and 8 both return to ResendQueryFragment. Type 3 goes to the main menu.
     */
    private boolean routeFromResendConfirm(int type, Object data) {
        BaseFragment next;
        switch (type) {
            case 3:
                next = new MainMenuFragment2();
                break;
            case 4:
            case 8:
                next = new ResendQueryFragment();
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, data);
        return false;
    }

    /**
     * This page sits between ResendQueryFragment (type 3 goes back) and ResendConfirmFragment
     * (type 4 goes forward).
     */
    private boolean routeFromResendList(int type, Object data) {
        BaseFragment next;
        switch (type) {
            case 3:
                next = new ResendQueryFragment();
                break;
            case 4:
                next = new ResendConfirmFragment();
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, data);
        return false;
    }

    /**
     * This is the first page of the resend flow: type 4 moves to the list, and type 3 leaves to
     * MainMenuFragment2.
     */
    private boolean routeFromResendQuery(int type, Object data) {
        BaseFragment next;
        switch (type) {
            case 3:
                next = new MainMenuFragment2();
                break;
            case 4:
                next = new ResendListFragment();
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, data);
        return false;
    }

    private boolean routeFromOtherMenu(int type, Object data) {
        // The cast runs before the switch, so every event from OtherMenuFragment needs a
        // TypedFlagValue or null payload. That includes type 3, which then discards it.
        TypedFlagValue flagValue = (TypedFlagValue) data;
        BaseFragment next;
        switch (type) {
            case 3:
                next = new MainMenuFragment2();
                // Going back to the main menu passes null, not the flag value.
                flagValue = null;
                break;
            case 4:
                try {
                    // For type 4 the target page and its data come from the flag value: elementType
                    // and element.
                    openFragment(R.id.frag_main, (BaseFragment) flagValue.elementType.newInstance(), flagValue.element);
                } catch (Exception e) {
                    Helper.logDebug(e);
                }
                return false;
            case 12:
                // ChangePinFragment receives the same flag value. Its own type 4 event comes back
                // to OtherMenuFragment.
                next = new ChangePinFragment();
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, flagValue);
        return false;
    }

    /**
     * Types 3 and 4 both return to MainMenuFragment2 with the data unchanged.
     */
    private boolean routeFromCheckOut(int type, Object data) {
        switch (type) {
            case 3:
            case 4:
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, new MainMenuFragment2(), data);
        return false;
    }

    /**
     * Only type 3 is handled here, going back one step to NoCloseListFragment.
     */
    private boolean routeFromNoCloseDetail(int type, Object data) {
        if (type == 3) {
            openFragment(R.id.frag_main, new NoCloseListFragment(), data);
        }
        return false;
    }

    /**
     * The middle of the unclosed-transaction flow: UnclosedTxnQueryFragment leads to
     * NoCloseListFragment, which leads to NoCloseDetailFragment. Type 3 steps back one level on
     * each.
     */
    private boolean routeFromNoCloseList(int type, Object data) {
        BaseFragment next;
        switch (type) {
            case 3:
                next = new UnclosedTxnQueryFragment();
                break;
            case 4:
                next = new NoCloseDetailFragment();
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, data);
        return false;
    }

    private boolean routeFromUnclosedTxnQuery(int type, Object data) {
        BaseFragment next;
        switch (type) {
            case 1:
                showExitDialog();
                return false;
            case 3:
                next = new MainMenuFragment2();
                break;
            case 4:
                // UnclosedTxnQueryFragment is also where routeFromLogin sends the LaunchRouter
                // isLastTxn and isNoCloseTxn launches.
                next = new NoCloseListFragment();
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, data);
        return false;
    }

    /**
     * Only type 3 is handled, returning to the history list QueryHistoryFragment2 with the same
     * data.
     */
    private boolean routeFromQueryHistoryDetail(int type, Object data) {
        if (type == 3) {
            openFragment(R.id.frag_main, new QueryHistoryFragment2(), data);
        }
        return false;
    }

    /**
     * QueryHistoryFragment2 is the list: type 3 goes back to the QueryHistoryFragment query page,
     * and type 4 opens a detail page.
     */
    private boolean routeFromQueryHistoryList(int type, Object data) {
        BaseFragment next;
        switch (type) {
            case 3:
                next = new QueryHistoryFragment();
                break;
            case 4:
                next = new QueryHistoryDetailFragment();
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, data);
        return false;
    }

    /**
     * The history query page: type 4 opens the list, and type 3 returns to the main menu.
     */
    private boolean routeFromQueryHistory(int type, Object data) {
        BaseFragment next;
        switch (type) {
            case 3:
                next = new MainMenuFragment2();
                break;
            case 4:
                next = new QueryHistoryFragment2();
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, data);
        return false;
    }

    /**
     * Type 3 here opens the exit dialog instead of going back. Type 5 opens SignatureFragment,
     * whose type 4 comes back to this page with the same data.
     */
    private boolean routeFromReturnConfirm(int type, Object data) {
        BaseFragment next;
        switch (type) {
            case 3:
                showExitDialog();
                return false;
            case 4:
                next = new ReturnFinishFragment();
                break;
            case 5:
                next = new SignatureFragment();
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, data);
        return false;
    }

    /**
     * Types 2 and 3 go back to ReturnQueryFragment, and type 4 opens the detail for the data
     * given.
     */
    private boolean routeFromRefundList(int type, Object data) {
        BaseFragment next;
        switch (type) {
            case 2:
            case 3:
                next = new ReturnQueryFragment();
                break;
            case 4:
                next = new ReturnDetailFragment();
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, data);
        return false;
    }

    /**
     * Type 4 begins another refund at ReturnQueryFragment with the same data, and type 3 opens the
     * exit dialog.
     */
    private boolean routeFromReturnFinish(int type, Object data) {
        switch (type) {
            case 3:
                showExitDialog();
                break;
            case 4:
                openFragment(R.id.frag_main, new ReturnQueryFragment(), data);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * This is where the refund flow begins: type 4 opens RefundListFragment, and type 3 leaves to
     * MainMenuFragment2.
     */
    private boolean routeFromReturnQuery(int type, Object data) {
        BaseFragment next;
        switch (type) {
            case 3:
                next = new MainMenuFragment2();
                break;
            case 4:
                next = new RefundListFragment();
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, data);
        return false;
    }

    /**
     * Types 2 and 8 restart at ReturnQueryFragment, type 3 goes back to the list, and type 4 goes
     * on to ReturnConfirmFragment.
     */
    private boolean routeFromReturnDetail(int type, Object data) {
        BaseFragment next;
        switch (type) {
            case 2:
            case 8:
                next = new ReturnQueryFragment();
                break;
            case 3:
                next = new RefundListFragment();
                break;
            case 4:
                next = new ReturnConfirmFragment();
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, data);
        return false;
    }

    /**
     * The signature page for refunds. Type 4 hands the data back to ReturnConfirmFragment.
     */
    private boolean routeFromReturnSignature(int type, Object data) {
        switch (type) {
            case 3:
                showExitDialog();
                break;
            case 4:
                openFragment(R.id.frag_main, new ReturnConfirmFragment(), data);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * The signature page for cancels. Type 4 hands the data back to CancelConfirmFragment.
     */
    private boolean routeFromCancelSignature(int type, Object data) {
        switch (type) {
            case 3:
                showExitDialog();
                break;
            case 4:
                openFragment(R.id.frag_main, new CancelConfirmFragment(), data);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Type 2 goes back to CancelQueryFragment, type 3 opens the exit dialog, type 4 finishes, and
     * type 5 opens SignatureFragment2. That page's type 4 comes back here.
     */
    private boolean routeFromCancelConfirm(int type, Object data) {
        BaseFragment next;
        switch (type) {
            case 2:
                next = new CancelQueryFragment();
                break;
            case 3:
                showExitDialog();
                return false;
            case 4:
                next = new CancelFinishFragment();
                break;
            case 5:
                next = new SignatureFragment2();
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, data);
        return false;
    }

    private boolean routeFromCancelFinish(int type, Object data) {
        switch (type) {
            case 3:
                showExitDialog();
                break;
            case 4:
                BaseFragment next;
                // In API mode the next transaction starts at the cancel query;
                // otherwise it starts at the refund query.
                if (Helper.isApiMode()) {
                    next = new CancelQueryFragment();
                } else {
                    next = new ReturnQueryFragment();
                }
                openFragment(R.id.frag_main, next, data);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Types 2 and 3 go back to CancelQueryFragment, and type 4 opens the detail for the data
     * given.
     */
    private boolean routeFromCancelList(int type, Object data) {
        BaseFragment next;
        switch (type) {
            case 2:
            case 3:
                next = new CancelQueryFragment();
                break;
            case 4:
                next = new CancelDetailFragment();
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, data);
        return false;
    }

    private boolean routeFromCancelDetail(int type, Object data) {
        BaseFragment next;
        switch (type) {
            case 2:
            case 8:
                next = new CancelQueryFragment();
                break;
            case 3:
                next = new CancelListFragment();
                break;
            case 4:
                // For type 4 the payload must be a TransactionRecord. Another type throws
                // ClassCastException, and null fails at record.approved. An approved record goes
                // back to the query; otherwise the cancel confirmation opens.
                TransactionRecord record = (TransactionRecord) data;
                if (record.approved) {
                    next = new CancelQueryFragment();
                } else {
                    next = new CancelConfirmFragment();
                }
                break;
            // Type 10 crosses into the refund flow, opening ReturnDetailFragment with the same
            // record.
            case 10:
                next = new ReturnDetailFragment();
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, data);
        return false;
    }

    private boolean routeFromCancelQuery(int type, Object data) {
        BaseFragment next;
        switch (type) {
            case 3:
                next = new MainMenuFragment2();
                // Going back to the main menu clears the data. Type 4 passes the query data on to
                // CancelListFragment.
                data = null;
                break;
            case 4:
                next = new CancelListFragment();
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, data);
        return false;
    }

    /**
     * From this menu, type 3 opens the exit dialog and type 4 opens the page named by the
     * TypedPair. The cast is outside the try, so a wrong payload throws out of onEvent.
     */
    private boolean routeFromMainMenu2(int type, Object data) {
        switch (type) {
            case 3:
                showExitDialog();
                break;
            case 4:
                TypedPair typedPair = (TypedPair) data;
                try {
                    openFragment(R.id.frag_main, (BaseFragment) typedPair.type.newInstance(), typedPair.content);
                } catch (Exception e) {
                    Helper.logDebug(e);
                }
                break;
            default:
                break;
        }
        return false;
    }

    private boolean routeFromQueryMenu(int type, Object data) {
        switch (type) {
            case 3:
                openFragment(R.id.frag_main, new MainMenuFragment2(), data);
                break;
            case 4:
                ClassHolder holder = (ClassHolder) data;
                try {
                    // The page chosen from holder.type always opens with null data. The holder
                    // itself carries only the class.
                    openFragment(R.id.frag_main, (BaseFragment) holder.type.newInstance(), null);
                } catch (Exception e) {
                    Helper.logDebug(e);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Type 4 moves from the system check to LandingFragment, and type 3 opens the exit dialog.
     */
    private boolean routeFromSystemCheck(int type, Object data) {
        switch (type) {
            case 3:
                showExitDialog();
                break;
            case 4:
                openFragment(R.id.frag_main, new LandingFragment(), data);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Type 4 opens PermissionFragment with the same data, and type 3 opens the exit dialog.
     */
    private boolean routeFromPrivacyInfo(int type, Object data) {
        switch (type) {
            case 3:
                showExitDialog();
                break;
            case 4:
                openFragment(R.id.frag_main, new PermissionFragment(), data);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Handles PermissionFragment events. Type 4 starts the device-side services in the order
     * below, and type 3 opens the exit dialog. Each type 4 event runs every step again, so a
     * second one adds the screens to updatedScreens and registers the receivers and listener once
     * more.
     */
    private boolean initStartupServices(int type, Object data) {
        switch (type) {
            case 4:
                Helper.logDebug("doCheckPermission");
                // Certificates are installed before any page after the permission check opens.
                SslCertificates.installCertificates();
                initGps();
                // initBluetooth sets btFilter before registerFwReceivers adds fwUpdateListener.
                // onDestroy relies on btFilter to remove both.
                initBluetooth();
                registerFwReceivers();
                // The system check page opens only after the location and Bluetooth receivers are
                // in place, so a change while it is showing reopens it.
                openSystemCheckPage();
                Helper.resendPendingCrashLogs();
                break;
            case 3:
                showExitDialog();
                return false;
            default:
                return false;
        }
        return false;
    }

    private boolean routeFromLanding(int type, Object data) {
        switch (type) {
            case 3:
                showExitDialog();
                // This is the only route method that returns true. The exit dialog is shown first.
                return true;
            case 4:
                BaseFragment next;
                ResultStatus status;
                // Go to login only when the device has already been activated.
                if (!PrefStore.getPref(PrefStore.PrefKey.Address, "").isEmpty()
                        && !PrefStore.getPref(PrefStore.PrefKey.activeCode, "").isEmpty()) {
                    next = new LoginFragment();
                    // LoginFragment gets a new ResultStatus, and the incoming data is dropped.
                    // With an address but an empty activeCode, EnableDeviceFragment opens with
                    // null.
                    status = new ResultStatus();
                } else {
                    next = new EnableDeviceFragment();
                    status = null;
                }
                openFragment(R.id.frag_main, next, status);
                return false;
            default:
                return false;
        }
    }

    /**
     * Types 3 and 4 both lead to LoginFragment with the same data. Type 11 opens
     * FixDeviceFragment, whose types 3 and 4 come back here.
     */
    private boolean routeFromEnableDevice(int type, Object data) {
        BaseFragment next;
        switch (type) {
            case 3:
            case 4:
                next = new LoginFragment();
                break;
            case 11:
                next = new FixDeviceFragment();
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, data);
        return false;
    }

    /**
     * Type 4 hands the entered payment to PaymentWaitFragment, and type 3 goes back to
     * MainMenuFragment2.
     */
    private boolean routeFromPaymentInput(int type, Object data) {
        BaseFragment next;
        switch (type) {
            case 3:
                next = new MainMenuFragment2();
                break;
            case 4:
                next = new PaymentWaitFragment();
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, data);
        return false;
    }

    private boolean routeFromPaymentDetail(int type, Object data) {
        BaseFragment next;
        switch (type) {
            case 2:
            case 3:
                next = new PaymentInputFragment();
                // Going back to payment input clears the data, so the input page starts empty.
                data = null;
                break;
            case 4:
                if (data instanceof TransactionRequest) {
                    TransactionRequest request = (TransactionRequest) data;
                    TransactionRequest.PointOperation pointOperation = request.pointOperation;
                    TransactionRequest.PaymentType paymentType = request.paymentType;
                    // AddBuy or PointCut paid by Cash or GiftCertificate always goes to
                    // confirmation. Other operations with those two payment types confirm only
                    // when Helper.isConfirmRequired() is true. For example, BounsPoints with Cash
                    // and no confirm required returns to an empty input page, while any operation
                    // paid by GeneralCard goes to confirmation.
                    if (pointOperation == TransactionRequest.PointOperation.AddBuy && (paymentType == TransactionRequest.PaymentType.Cash || paymentType == TransactionRequest.PaymentType.GiftCertificate)) {
                        next = new PaymentConfirmFragment();
                    } else if (pointOperation == TransactionRequest.PointOperation.PointCut && (paymentType == TransactionRequest.PaymentType.Cash || paymentType == TransactionRequest.PaymentType.GiftCertificate)) {
                        next = new PaymentConfirmFragment();
                    } else if (Helper.isConfirmRequired() || (paymentType != TransactionRequest.PaymentType.Cash && paymentType != TransactionRequest.PaymentType.GiftCertificate)) {
                        next = new PaymentConfirmFragment();
                    } else {
                        next = new PaymentInputFragment();
                        data = null;
                    }
                } else {
                    // A payload that is not a TransactionRequest, including null, goes straight to
                    // confirmation with the data unchanged.
                    next = new PaymentConfirmFragment();
                }
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, data);
        return false;
    }

    /**
     * Types 2 and 3 go back to an empty input page, type 4 finishes, and type 5 opens
     * TipSignatureFragment. That page's types 3 and 4 return here.
     */
    private boolean routeFromPaymentConfirm(int type, Object data) {
        BaseFragment next;
        switch (type) {
            case 2:
            case 3:
                next = new PaymentInputFragment();
                data = null;
                break;
            case 4:
                next = new PaymentFinishFragment();
                break;
            case 5:
                next = new TipSignatureFragment();
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, data);
        return false;
    }

    private boolean routeFromPaymentWait(int type, Object data) {
        BaseFragment next;
        switch (type) {
            case 2:
            case 3:
                next = new PaymentInputFragment();
                data = null;
                break;
            case 4:
                Helper.logDebug("value = " + data);
                // DefaultRequest is checked first, so it goes to BarcodeAwardListFragment whatever
                // else it holds. A payload that is neither type, including null, goes to
                // PaymentDetailFragment.
                if (data instanceof DefaultRequest) {
                    next = new BarcodeAwardListFragment();
                } else if (data instanceof TransactionRequest) {
                    TransactionRequest request = (TransactionRequest) data;
                    TransactionRequest.PointOperation pointOperation = request.pointOperation;
                    TransactionRequest.PaymentType paymentType = request.paymentType;
                    // BounsPoints, AddBuy and PointCut go to the detail page for the five listed
                    // payment types and to PaymentMenuFragment for any other. PointQuery opens
                    // HappyGoQueryFragment, and ReturnBack, CutBack and PointChange go to the
                    // detail page.
                    if (pointOperation == TransactionRequest.PointOperation.BounsPoints || pointOperation == TransactionRequest.PointOperation.AddBuy || pointOperation == TransactionRequest.PointOperation.PointCut) {
                        // A switch on a null enum throws NullPointerException, so such a request
                        // with no paymentType fails here.
                        switch (paymentType) {
                            case Cash:
                            case GiftCertificate:
                            case GeneralCard:
                            case UnionPay:
                            case Hgi:
                                next = new PaymentDetailFragment();
                                break;
                            default:
                                next = new PaymentMenuFragment();
                                break;
                        }
                    } else if (pointOperation == TransactionRequest.PointOperation.PointQuery) {
                        next = new HappyGoQueryFragment();
                    } else if (pointOperation == TransactionRequest.PointOperation.ReturnBack || pointOperation == TransactionRequest.PointOperation.CutBack || pointOperation == TransactionRequest.PointOperation.PointChange) {
                        next = new PaymentDetailFragment();
                    } else {
                        // Any other point operation, including null, opens nothing and leaves the
                        // wait page showing.
                        return false;
                    }
                } else {
                    next = new PaymentDetailFragment();
                }
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, data);
        return false;
    }

    private boolean routeFromPaymentFinish(int type, Object data) {
        switch (type) {
            case 3:
                showExitDialog();
                break;
            case 4:
                // Type 4 starts another payment on an empty input page, dropping the finished
                // transaction's data.
                openFragment(R.id.frag_main, new PaymentInputFragment(), null);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Types 3 and 4 both return to PaymentConfirmFragment with the data, which carries the
     * signature step's result.
     */
    private boolean routeFromTipSignature(int type, Object data) {
        switch (type) {
            case 3:
            case 4:
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, new PaymentConfirmFragment(), data);
        return false;
    }

    /**
     * Type 3 returns to LoginFragment and type 4 to OtherMenuFragment. These match the two pages
     * that open ChangePinFragment.
     */
    private boolean routeFromChangePin(int type, Object data) {
        BaseFragment next;
        switch (type) {
            case 3:
                next = new LoginFragment();
                break;
            case 4:
                next = new OtherMenuFragment();
                break;
            default:
                return false;
        }
        openFragment(R.id.frag_main, next, data);
        return false;
    }

    public void setUserInfoVisible(final boolean visible) {
        // runOnUiThread runs the change at once on the UI thread and posts it from any other
        // thread, so routeByClass can call this from either. INVISIBLE keeps the button's space in
        // the layout.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                userInfoButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    private void adjustNavigationBar() {
        try {
            int navigationBarHeight = 0;
            // getIdentifier returns 0 when the system dimension is missing, and then the height
            // stays 0.
            int resourceId = this.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
                Helper.logDebug("navigationBarHeight=" + navigationBarHeight);
            }

            String osName = Build.VERSION.RELEASE;
            String[] osNames = osName.split("\\.");
            // The major version is the part of Build.VERSION.RELEASE before the first dot. "8.1.0"
            // gives 8 and hides the bar, while "11" gives 11 and shows it unless
            // Helper.isEmulatorModel() is true. A release that is not numeric throws
            // NumberFormatException, which is caught below.
            int osMajor = osNames.length == 0 ? Integer.parseInt(osName) : Integer.parseInt(osNames[0]);
            if (osMajor >= 9 && !Helper.isEmulatorModel()) {
                findViewById(R.id.lay_btn_system).setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams p = findViewById(R.id.lay_btn_system).getLayoutParams();
                // The bar's height is the system navigation bar height minus 32 pixels. A 126 px
                // navigation bar gives 94 px.
                p.height = navigationBarHeight - 32;
                findViewById(R.id.lay_btn_system).setLayoutParams(p);
            } else {
                findViewById(R.id.lay_btn_system).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any failure, including a version parse error, is only logged. lay_btn_system keeps
            // whatever visibility and size the layout gave it.
            Helper.logDebug(e);
        }
    }

    @Override
    protected void openFragment(int containerId, final BaseFragment fragment, Object data) {
        // The base class opens the fragment first, and then the header is refreshed on the UI
        // thread for the page just opened.
        super.openFragment(containerId, fragment, data);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The header text is re-read from PrefStore on every page change, so values saved
                // on one page appear when the next page opens. The store-name field is filled from
                // MerchantNo.
                String version = Helper.getAppVersionName();
                // Only when config_namespace contains "mposnewtest" is the version code appended.
                // For example, name 1.2.3 with code 45 shows "1.2.3(45)".
                if (getString(R.string.config_namespace).contains("mposnewtest")) {
                    version += "(" + Helper.getAppVersionCode() + ")";
                }
                ((TextView) findViewById(R.id.txt_ver)).setText(version);
                ((TextView) findViewById(R.id.txt_reader_no)).setText(PrefStore.getPref(PrefStore.PrefKey.TerminalId, ""));
                ((TextView) findViewById(R.id.txt_store_name)).setText(PrefStore.getPref(PrefStore.PrefKey.MerchantNo, ""));
                ((TextView) findViewById(R.id.txt_sell_no)).setText(PrefStore.getPref(PrefStore.PrefKey.SubStNo, ""));
                // Hidden screens show the panel with only the version. The store name stays
                // hidden, and the reader-number and sell-number rows are hidden further down.
                if (appInfoHiddenScreens.contains(fragment.getClass())) {
                    findViewById(R.id.lay_appinfo).setVisibility(View.VISIBLE);
                    findViewById(R.id.txt_store_name_title).setVisibility(View.INVISIBLE);
                    findViewById(R.id.txt_store_name).setVisibility(View.INVISIBLE);
                    findViewById(R.id.txt_ver_title).setVisibility(View.VISIBLE);
                    findViewById(R.id.txt_ver).setVisibility(View.VISIBLE);
                } else if (appInfoScreens.contains(fragment.getClass())) {
                    findViewById(R.id.lay_appinfo).setVisibility(View.VISIBLE);
                    findViewById(R.id.txt_store_name_title).setVisibility(View.VISIBLE);
                    findViewById(R.id.txt_store_name).setVisibility(View.VISIBLE);
                    findViewById(R.id.txt_ver_title).setVisibility(View.VISIBLE);
                    findViewById(R.id.txt_ver).setVisibility(View.VISIBLE);
                    findViewById(R.id.txt_reader_no_title).setVisibility(View.VISIBLE);
                    findViewById(R.id.txt_reader_no).setVisibility(View.VISIBLE);
                    // The sell-number row is removed from the layout (GONE) when SubStNo is empty
                    // and shown otherwise.
                    if (PrefStore.getPref(PrefStore.PrefKey.SubStNo, "").isEmpty()) {
                        findViewById(R.id.lay_sell_no).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.lay_sell_no).setVisibility(View.VISIBLE);
                    }
                    // Returning early skips the three hides below, which apply only to the other
                    // two cases.
                    return;
                } else {
                    findViewById(R.id.lay_appinfo).setVisibility(View.INVISIBLE);
                    findViewById(R.id.txt_store_name_title).setVisibility(View.INVISIBLE);
                    findViewById(R.id.txt_store_name).setVisibility(View.INVISIBLE);
                    findViewById(R.id.txt_ver_title).setVisibility(View.INVISIBLE);
                    findViewById(R.id.txt_ver).setVisibility(View.INVISIBLE);
                }
                // On hidden screens and on pages in neither list, the reader number and
                // sell-number row are made INVISIBLE, so they keep their space in the layout.
                findViewById(R.id.txt_reader_no_title).setVisibility(View.INVISIBLE);
                findViewById(R.id.txt_reader_no).setVisibility(View.INVISIBLE);
                findViewById(R.id.lay_sell_no).setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix from either provider is logged and handed to Helper.updateLocation.
        Helper.logDebug("onLocationChanged = " + location.getLatitude(), location.getLongitude());
        Helper.updateLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Helper.logDebug("onProviderDisabled = " + provider);
        // Disabling a provider replaces the page that is showing with the system check page.
        openSystemCheckPage();
    }

    @Override
    public void onProviderEnabled(String provider) {
        Helper.logDebug("onProviderEnabled = " + provider);
        // Enabling a provider also reopens the system check page, replacing whatever page is
        // showing.
        openSystemCheckPage();
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Each GPS status event is only logged, and unknown event codes are logged as numbers.
        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                Helper.logDebug("GPS_EVENT_FIRST_FIX");
                break;
            case GpsStatus.GPS_EVENT_STARTED:
                Helper.logDebug("GPS_EVENT_STARTED");
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                Helper.logDebug("GPS_EVENT_STOPPED");
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                Helper.logDebug("GPS_EVENT_SATELLITE_STATUS");
                break;
            default:
                Helper.logDebug(event);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_user_info) {
            // The address is config_namespace with "LegalNotice.html" appended, opened with
            // ACTION_VIEW. If no app can handle it, startActivity throws
            // ActivityNotFoundException.
            Uri loadUri = Uri.parse(getString(R.string.config_namespace) + "LegalNotice.html");
            startActivity(new Intent("android.intent.action.VIEW", loadUri));
        }
    }

    private void registerFwReceivers() {
        // These are the pages on which fwDownloadReceiver's polling thread may show the update
        // prompt. They are added before the receiver is registered.
        updatedScreens.add(MainMenuFragment2.class);
        updatedScreens.add(PaymentInputFragment.class);
        IntentFilter fwDownloadFinishFilter = new IntentFilter();
        fwDownloadFinishFilter.addAction("ACTION_FW_DOWNLOAD_FINISH");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(fwDownloadReceiver, fwDownloadFinishFilter);
        // onDestroy removes this listener only when btFilter is set. initStartupServices calls
        // initBluetooth, which sets it, just before this method.
        DeviceManager.getExisting().addListener(fwUpdateListener);
    }
}
