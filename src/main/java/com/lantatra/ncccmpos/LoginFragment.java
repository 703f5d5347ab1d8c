/*
 * Runs the login screen for a Bluetooth card reader: when the view is created it makes sure the
 * reader is connected, retrying a limited number of times under a 30-second timeout, and then asks
 * the reader for its data with the F2 action. Login runs runSyncTask and then a SOAP login message
 * on a worker thread. The response code decides whether the flow finishes, starts a foreground
 * firmware download, or runs a TMS parameter update followed by a result report. Device callbacks
 * arrive by action ordinal and move the flow forward. The fields loginRequest, progress,
 * connectCount and the auto-login flags carry state between threads, handlers and callbacks.
 * Results leave through ActivityEventBus screen events or, in API mode, by finishing the activity
 * with result rows.
 */
package com.lantatra.ncccmpos;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.worker.DeviceDiscovery;
import app.worker.DeviceInfo;
import app.worker.DeviceManager;
import app.worker.PacketCallback;

import com.lantatra.ncccmpos.LabelMap.PaymentAction;
import com.lantatra.ncccmpos.PrefStore.PrefKey;
import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;
import com.lantatra.ncccmpos.model.ResultStatus;
import com.lantatra.ncccmpos.model.TypedFlagValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the click listener for its own buttons and as the device PacketCallback. It registers
 * with DeviceManager in onCreateView and removes itself in onDestroyView, so device callbacks
 * reach it only while its view exists.
 */
public class LoginFragment extends BaseFragment<ResultStatus> implements View.OnClickListener, PacketCallback {
    private EditText passwordInput;
    private Button loginButton;
    private View reActivationButton;
    private View changeMimaButton;
    private Button userInfoButton;

    /**
     * Holds the sent login message, and after SoapClient.execute also its response values. The TMS
     * update, the TMS report, the receipt, the alert and navigation all read from it, so it stays
     * null until sendLoginRequest has run once.
     */
    private MposMessage loginRequest;
    MposMessage tmsRequest;
    /**
     * Set only when login answers 860. After the TMS report succeeds, it makes sendTmsUpdate start
     * the foreground firmware download instead of finishing login.
     */
    private boolean needFirmwareUpdate;
    /**
     * Set by the login button once the password length check passes. Together with
     * data.isAutoLogin it makes the F2 reply start login and keeps the connecting dialog open.
     */
    private boolean autoLogin;
    private String content;

    /**
     * Becomes true when TMS progress reaches 100, and is sent as TMSResult OK or Fail in the
     * report.
     */
    private boolean tmsUpdated;

    private View rootView = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * Clears both auto-login flags first, so a reconnect after a dropped link does not start login
     * on its own, then reopens the connecting dialog and reconnects on the UI thread.
     */
    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ACTION_BT_DISCONNECTED")) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        data.isAutoLogin = false;
                        autoLogin = false;
                        Helper.showProgressDialog(getString(R.string.str_connecting), connectHandler);
                        connectDevice();
                    }
                });
            }
        }
    };


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the global TMS-updating flag and cancels every pending post, so a delayed
        // 30-second timeout cannot fire after the view is gone; the receiver and listener
        // registrations from onCreateView are undone here.
        LabelMap.tmsUpdating = false;
        Helper.dismissDialog();
        connectHandler.removeCallbacksAndMessages(null);
        tmsUpdateHandler.removeCallbacksAndMessages(null);
        firmwareHandler.removeCallbacksAndMessages(null);
        broadcastManager.unregisterReceiver(disconnectReceiver);
        handler.removeCallbacksAndMessages(null);
        DeviceManager.getExisting().removeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.login, container, false);

        passwordInput = (EditText) rootView.findViewById(R.id.edit_login_password);
        View customerServiceTextView = rootView.findViewById(R.id.txt_cutsomer_tel);
        customerServiceTextView.setOnClickListener(this);

        loginButton = (Button) rootView.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);

        reActivationButton = (Button) rootView.findViewById(R.id.btn_re_activation);
        reActivationButton.setOnClickListener(this);

        changeMimaButton = (Button) rootView.findViewById(R.id.btn_change_mima);
        changeMimaButton.setOnClickListener(this);

        userInfoButton = (Button) rootView.findViewById(R.id.btn_user_info);
        userInfoButton.setOnClickListener(this);

        // Must come before refreshConnectionState, which may send F2 or start connecting at once;
        // those replies only arrive through this listener.
        DeviceManager.getExisting().addListener(this);
        refreshConnectionState();

        // Both the selection menu and long click are turned off on the password field.
        Helper.disableTextSelectionMenu(passwordInput);
        passwordInput.setLongClickable(false);

        broadcastManager = LocalBroadcastManager.getInstance(getContext());
        broadcastManager.registerReceiver(disconnectReceiver, new IntentFilter("ACTION_BT_DISCONNECTED"));
        return rootView;
    }


    private void startFirmwareDownload(String url) {
        Helper.startFirmwareDownload(url, true);
    }


    /**
     * Each of the three TextViewHandlers is handed to a progress dialog (firmware, TMS,
     * connecting) and receives that dialog's text updates; the plain handler carries the
     * connection timeout runnables.
     */
    private TextViewHandler firmwareHandler = new TextViewHandler();
    private TextViewHandler tmsUpdateHandler = new TextViewHandler();
    private TextViewHandler connectHandler = new TextViewHandler();
    private Handler handler = new Handler();

    @Override
    public void notifySuccess(int action, String message, HashMap<String, String> params) {
        Helper.logDebug("returnCode = " + message, "status = " + action);

        // Connection success path; the reader is asked for F2 data right away.
        if (action == PaymentAction.ConnectDevice.ordinal()) {
            // The reader has connected, so the pending Bluetooth timeout is cancelled and the
            // attempt count starts again before the F2 request goes out.
            handler.removeCallbacksAndMessages(null);
            connectCount = 0;

            Helper.logDebug("send f2");
            DeviceManager.getExisting().continuePayment(PaymentAction.SendF2.ordinal());

            // The connecting dialog is closed only for a manual login; in auto-login it stays up
            // because login follows the F2 reply.
            if (data.isAutoLogin == false && autoLogin == false) {
                Helper.dismissDialog();
            }
        }

        else if (action == PaymentAction.SendF2.ordinal()) {

            // The F2 reply's Content hex string is kept as text, stored as bytes in
            // AppMain.payloadBuffer and parsed into reader data before login can use it.
            String result = params.get("Content");
            Helper.logDebug("returnCode = " + message);
            Helper.logDebug("src = " + params.get("src"));
            Helper.logDebug("result = " + result);

            content = result;

            AppMain.payloadBuffer = Helper.hexToBytes(result);
            Helper.parseReaderData(content);

            Helper.logDebug("mInput.isAutoLogin = " + data.isAutoLogin, autoLogin);

            // Without either auto-login flag the flow stops here and waits for the login button.
            if (data.isAutoLogin || autoLogin) {
                login();
            }
        }

        else if (action == PaymentAction.UpdateTMS.ordinal()) {
            Helper.logDebug("UpdateTMS");

            // Stores the versions from the login response, so the next login sends them and the
            // TMS version check in sendLoginRequest matches and skips the update.
            PrefKey key = PrefKey.TMSVersion;
            PrefStore.putPref(key, loginRequest.getValue(key.name()));

            PrefKey mertParaKey = PrefKey.MertParaVersion;
            PrefStore.putPref(mertParaKey, loginRequest.getValue(mertParaKey.name()));

            Helper.showMessageDialog(
                    "參數更新成功",
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // LabelMap.tmsUpdating is released only after the result report has been started from
                    // the dialog button.
                    sendTmsUpdate();

                    LabelMap.tmsUpdating = false;
                }
            }, "OK");
        }

        else if (action == PaymentAction.UpdateFWInFront.ordinal()) {
            Helper.logDebug("UpdateFWInFront");

            Helper.showFirmwareUpdateDoneDialog();
        }
    }

    /**
     * Counts connect attempts since the last successful connection or the timeout dialog's button;
     * both of those reset it to 0.
     */
    int connectCount = 0;

    private void connectDevice() {
        // Drops any existing link first, then counts the attempt. The timeout is armed before the
        // limit check, so calls one to three go on to connect, while the fourth returns early and
        // its immediate check sees 4 and shows the timeout.
        DeviceManager.getExisting().disconnect();
        connectCount++;

        startConnectTimeout();
        Helper.logDebug("connectToDevice");
        // Gives up after three connection attempts
        if (connectCount > 3) {
            return;
        }
        // With no stored reader address nothing is connected, but the timeout armed above still
        // reports later.
        final String address = PrefStore.getPref(PrefKey.Address, "");
        if (address == null || address.isEmpty()) {
            return;
        }


        // Lookup and connect run off the UI thread; exceptions are only logged, which leaves the
        // armed timeout to report. The outcome comes back through notifySuccess or notifyFailure
        // with the ConnectDevice ordinal.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DeviceInfo device = DeviceDiscovery.findByAddress(address);
                    Helper.logDebug("connect to:" + device.getAddress(), address);
                    DeviceManager.getExisting().connect(getActivity(), device, PaymentAction.ConnectDevice.ordinal());
                } catch (Exception e) {
                    Helper.logDebug(e);
                }
            }
        }).start();
    }

    private void startConnectTimeout() {
        Helper.logDebug("finishConnect");
        handler.removeCallbacksAndMessages(null);

        // The immediate runnable runs after the current work on the handler's looper, so it sees
        // the already incremented count; above 3 it drops the delayed timeout and reports at once.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Helper.logDebug("connectCounts = " + connectCount);
                if (connectCount > 3) {
                    handler.removeCallbacksAndMessages(null);
                    showBluetoothTimeout();
                }
            }
        });

        // Each call to startConnectTimeout clears the earlier timer first. Every reconnect attempt
        // therefore restarts the full 30-second window, and only a connected reply in
        // notifySuccess or the fourth-attempt check above stops it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Helper.logDebug("showDisconnected");
                showBluetoothTimeout();
            }
        }, 30000);
    }

    @Override
    public void notifyReply(int action, HashMap<String, String> params) {
        Helper.logDebug("onNotify = " + params);

        if (action == PaymentAction.UpdateTMS.ordinal()) {
            tmsUpdateHandler.post(new Runnable() {
                public void run() {
                    // The reported progress is raised by one and capped at 100, so 98 gives 99,
                    // while 99 or 100 gives 100 and completes the update.
                    progress = Integer.parseInt(params.get("progress"));
                    progress = (progress + 1 > 100) ? 100 : progress + 1;

                    // At 100 the success text is shown, the global flag is cleared and pending
                    // posts are dropped; below it the flag stays set while the percentage is
                    // displayed.
                    if (progress == 100) {

                        tmsUpdated = true;
                        tmsUpdateHandler.getTextView().setText("參數更新成功");

                        LabelMap.tmsUpdating = false;

                        tmsUpdateHandler.removeCallbacksAndMessages(null);
                    } else {

                        LabelMap.tmsUpdating = true;
                        tmsUpdateHandler.getTextView().setText("更新參數中..." + progress + "%");
                    }
                }
            });
        }

        else if (action == PaymentAction.UpdateFWInFront.ordinal()) {
            // Runs on the calling thread without posting, using the same +1 cap; notifyFailure
            // later reads this shared value to decide whether the firmware had finished.
            progress = Integer.parseInt(params.get("progress"));
            progress = progress + 1 > 100 ? 100 : progress + 1;

            Helper.updateProgressText(firmwareHandler, "更新韌體中...", progress);
        }

    }

    @Override
    public void notifyFailure(int action, String message, HashMap<String, String> params) {
        Helper.logDebug(action, message);

        if (action == PaymentAction.ConnectDevice.ordinal()) {
            // On S004 the link is dropped and connectDevice retried, which counts toward the
            // three-attempt limit; any other code only shows an error dialog, with no retry.
            if (message.equals("S004")) {
                Helper.logDebug("Agent.getInstance().disconnect();");
                DeviceManager.getExisting().disconnect();

                connectHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectHandler.getTextView().setText("請檢查讀卡機");
                        connectDevice();
                    }
                });
            } else {
                Helper.showMessageDialog(Helper.appendErrorMessage("刷卡機連線錯誤", message));
            }
        }

        else if (action == PaymentAction.UpdateFWInFront.ordinal()) {
            Helper.logDebug("UpdateFWInFront");

            // A failure report that arrives after progress reached 100 is still treated as a
            // finished firmware update.
            if (progress == 100) {
                Helper.showFirmwareUpdateDoneDialog();
            }
            else {
                Helper.showReturnToMainDialog();
            }
        }
    }

    private void refreshConnectionState() {

        if (Helper.isApiMode()) {

            Helper.hideKeyboard();
        }

        // In auto-login the stored password is filled in and the keyboard hidden; otherwise a
        // simulated touch puts focus on the field for typing.
        if (data.isAutoLogin) {

            passwordInput.setText(data.password);

            Helper.hideKeyboard();
        }
        else {

            Helper.simulateTouch(passwordInput);
        }

        Helper.logDebug("Agent.getInstance().isConnected() = " + DeviceManager.getExisting().isConnected());

        // A reader that is already connected is asked for F2 directly; otherwise connecting
        // starts, and its success callback sends F2.
        if (DeviceManager.getExisting().isConnected()) {
            Helper.logDebug("send f2");
            DeviceManager.getExisting().continuePayment(PaymentAction.SendF2.ordinal());
        }
        else {
            Helper.showProgressDialog(getString(R.string.str_connecting), connectHandler);
            connectDevice();
        }

        ActyMain activityMain = (ActyMain)AppMain.getCurrentActivity();
        if (activityMain != null) {
            activityMain.setUserInfoVisible(false);
        }
    }

    private void login() {
        // When not connected, login reconnects and returns; login then resumes only through the F2
        // reply, which needs one of the auto-login flags.
        if (!DeviceManager.getExisting().isConnected()) {
            Helper.showProgressDialog(getString(R.string.str_connecting), connectHandler);
            connectDevice();

            return;
        }

        if (PrefStore.getPref(PrefKey.Address, "").isEmpty()) {
            Helper.showMessageDialog(getString(R.string.str_please_enable_credit_card_machine));

            return;
        }

        // A stored TMS version of "0", the default when none was saved, selects the
        // TMS-downloading text instead of the logging-in text.
        String tmsVersion = PrefStore.getPref(PrefKey.TMSVersion, "0");
        if (tmsVersion.equals("0")) {
            Helper.showProgressDialog(getString(R.string.str_tms_downloading));
        }
        else {
            Helper.showProgressDialog(getString(R.string.str_logining));
        }

        // The network work runs on the worker thread. runSyncTask must succeed before the login
        // request is sent, and an interrupted thread returns without touching the UI.
        worker = new Thread(new Runnable() {
            @Override
            public void run() {

                if (runSyncTask()) {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    sendLoginRequest();
                }
                else {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    Helper.showMessageDialog("建立金鑰失敗，請重新配對");
                }
            }
        });

        worker.start();
    }

    private void onLoginSuccess() {
        // Cancels any connection timeout still pending. Auto-login goes straight to navigation; a
        // manual login shows a receipt dialog, then the alert, then navigates.
        handler.removeCallbacksAndMessages(null);
        if (data.isAutoLogin) {
            navigateAfterLogin();
        } else {

            final String message = Helper.buildReceiptText(loginRequest);
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showLoginAlert();
                }
            };

            Helper.showTitleDialog("登入成功", message, new View.OnClickListener[]{onClickListener});
        }
    }

    private void sendTmsUpdate() {
        // Reports the TMS result, reusing TokenID and TransactionID from the login response. It is
        // called from the success dialog button, so loginRequest is already filled.
        tmsRequest = new MposMessage(KeyExchangeManager.getInstance());

        tmsRequest.addField("TransactionCode", "OP_TMS_U080");
        tmsRequest.addField("ReaderSN", PrefStore.getPref(PrefKey.ReaderSN, ""));
        tmsRequest.addField("SendTime", Helper.currentTimestamp());
        tmsRequest.addField("TokenID", loginRequest.getValue("TokenID"));
        tmsRequest.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
        tmsRequest.addField("LocalLongitude", Helper.getCurrentLocation().longitude);

        tmsRequest.addField("TransactionID", loginRequest.getValue("TransactionID"));
        tmsRequest.addField("TMSResult", tmsUpdated ? "OK" : "Fail");

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                new SoapClient().execute(tmsRequest);

                String responseCode = tmsRequest.getValue("ResponseCode");
                Helper.logDebug("responseCode = " + responseCode);
                Helper.logDebug("isNeedDoUpdateFW = " + needFirmwareUpdate);

                // On 000 the flow goes on to the firmware download or to login success; any other
                // code shows the transaction result and stops.
                if (responseCode.equals("000")) {
                    if (needFirmwareUpdate) {

                        // The TMS update left progress at 100; the firmware update counts anew.
                        progress = 0;
                        String url = loginRequest.getValue("FirmwareDownloadLink");
                        Helper.downloadFirmwareInFront(url, firmwareHandler);
                    } else {

                        onLoginSuccess();
                    }
                } else {

                    Helper.showTransactionResult(tmsRequest, new View.OnClickListener[0]);
                }
            }
        });

        thread.start();
    }

    /**
     * Runs on the login worker thread; the response code is read right after execute, so the call
     * is expected to have filled loginRequest when it returns.
     */
    protected void sendLoginRequest() {

        String tmsVersion = PrefStore.getPref(PrefKey.TMSVersion, "0");
        String mertParaVersion = PrefStore.getPref(PrefKey.MertParaVersion, "0");

        loginRequest = new MposMessage(KeyExchangeManager.getInstance());

        loginRequest.addField("TransactionCode", "OP_LOGIN_U080");
        loginRequest.addField("ReaderSN", PrefStore.getPref(PrefKey.ReaderSN, ""));
        loginRequest.addField("SendTime", Helper.currentTimestamp());
        loginRequest.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
        loginRequest.addField("LocalLongitude", Helper.getCurrentLocation().longitude);
        loginRequest.addField("UniversalUniqueID", Helper.buildDeviceInfo());
        loginRequest.addField("DevicePlatform", Helper.getPlatformName());
        loginRequest.addField("APPVersion", Helper.getAppVersionName());
        loginRequest.addField("APPName", Helper.getPackageNameSafe());
        loginRequest.addField("MessageVersion", "1.0");
        loginRequest.addField("TMSVersion", tmsVersion);
        loginRequest.addField("MertParaVersion", mertParaVersion);
        loginRequest.addField("FirmwareVersion", Helper.getFwVersion());
        loginRequest.addField("UserPassword", passwordInput.getText().toString());
        loginRequest.addField("APPCheckValue", getString(R.string.str_build_time));
        String pushTokenId = PrefStore.getPref(PrefKey.GcmRegID, "");
        // PushTokenID is added only when a push registration ID has been stored.
        if (pushTokenId.isEmpty() == false) {
            loginRequest.addField("PushTokenID", pushTokenId);
        }

        new SoapClient().execute(loginRequest);
        String responseCode = loginRequest.getValue("ResponseCode");
        Helper.logDebug("responseCode = " + responseCode);

        // On 000 an optional firmware link starts a background download, the merchant and terminal
        // values are stored, and the supported card types are kept in AppMain.
        if (responseCode.equals("000")) {
            String url = loginRequest.getValue("FirmwareDownloadLink");

            if (url != null && url.isEmpty() == false) {
                startFirmwareDownload(url);
            }

            String companyName = loginRequest.getValue(PrefKey.MerchantName.name());
            String companyId = loginRequest.getValue(PrefKey.MerchantNo.name());
            String storeID = loginRequest.getValue(PrefKey.TerminalId.name());

            String qrSupCardType = loginRequest.getValue("QrSupCardType");
            AppMain.qrSupCardType = qrSupCardType;

            String supCardType = loginRequest.getValue("SupCardType");
            AppMain.supCardType = supCardType;

            PrefStore.putPref(PrefKey.MerchantName, companyName);
            PrefStore.putPref(PrefKey.MerchantNo, companyId);
            PrefStore.putPref(PrefKey.TerminalId, storeID);

            // A matching TMS version means the parameters are current and login finishes here;
            // otherwise control falls through to the TMS update below.
            if (tmsVersion.equals(loginRequest.getValue("TMSVersion"))) {

                onLoginSuccess();
                return;
            }
        }
        else {
            // On 860 the merchant values are still stored and the firmware is marked as needed.
            // With a current TMS version the firmware downloads now; otherwise it waits until the
            // TMS report has succeeded.
            if (responseCode.equals("860")) {

                String url = loginRequest.getValue("FirmwareDownloadLink");
                needFirmwareUpdate = true;

                String companyName = loginRequest.getValue(PrefKey.MerchantName.name());
                String companyId = loginRequest.getValue(PrefKey.MerchantNo.name());
                String storeID = loginRequest.getValue(PrefKey.TerminalId.name());
                PrefStore.putPref(PrefKey.MerchantName, companyName);
                PrefStore.putPref(PrefKey.MerchantNo, companyId);
                PrefStore.putPref(PrefKey.TerminalId, storeID);

                if (tmsVersion.equals(loginRequest.getValue("TMSVersion"))) {

                    Helper.downloadFirmwareInFront(url, firmwareHandler);
                    return;
                }
            }
            else {

                // Any other code ends the flow: API mode finishes the activity as cancelled with
                // the error message and, when present, the send time; otherwise the result screen
                // is shown.
                if (Helper.isApiMode()) {
                    List<String[]> contents = new ArrayList<String[]>();
                    contents.add(new String[]{"msg", Helper.buildErrorMessage(loginRequest)});

                    if (loginRequest.getValue("SendTime") != null && loginRequest.getValue("SendTime").isEmpty() == false) {
                        contents.add(new String[]{"tdate", loginRequest.getValue("SendTime")});
                    }

                    Helper.finishWithResult(getActivity(), Activity.RESULT_CANCELED, contents);
                }
                else {

                    Helper.showTransactionResult(loginRequest, new View.OnClickListener[0]);
                }

                return;
            }
        }

        // Reached only when the response TMS version differs from the stored one, for example
        // stored "0" and returned "5". Progress and completion come back through the UpdateTMS
        // callbacks.
        Helper.updateTms(loginRequest, tmsUpdateHandler);
    }

    protected void showLoginAlert() {
        Helper.showMessageDialog(loginRequest.getValue("AlertMsg"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateAfterLogin();
            }
        });
    }

    private void navigateAfterLogin() {
        // Saves the MCC code and TokenID for later screens. In API mode with the "reg" intent
        // action the activity finishes OK with the token; otherwise screen event 4 is raised.
        Helper.dismissDialog();

        String sPMertMCCCode = loginRequest.getValue("SPMertMCCCode");
        PrefStore.putPref(PrefKey.SPMertMCCCode, sPMertMCCCode);
        PrefStore.putPref(PrefKey.TokenID, loginRequest.getValue("TokenID"));

        if (Helper.isApiMode() == true && Helper.getIntentAction().equals("reg")) {
            List<String[]> contents = new ArrayList<String[]>();
            contents.add(new String[]{"msg", ""});
            contents.add(new String[]{"tokenId", PrefStore.getPref(PrefKey.TokenID, "")});
            contents.add(new String[]{"tdate", loginRequest.getValue("SendTime")});
            Helper.finishWithResult(getActivity(), Activity.RESULT_OK, contents);
        }
        else {

            ActivityEventBus.getInstance().notifyListeners(screenId, LoginFragment.class,
                    4, null);
        }
    }

    protected void showBluetoothTimeout() {
        // Drops the link first. API mode finishes the activity as cancelled; otherwise the dialog
        // button resets the attempt count and raises event 3, the same event as the re-activation
        // button.
        DeviceManager.getExisting().disconnect();

        if (Helper.isApiMode()) {
            List<String[]> contents = new ArrayList<String[]>();
            contents.add(new String[]{"msg", "藍芽連線逾時，請重新啟用藍芽功能"});

            Helper.finishWithResult(getActivity(), Activity.RESULT_CANCELED, contents);
        }
        else {
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    connectCount = 0;
                    ActivityEventBus.getInstance().notifyListeners(screenId, LoginFragment.class,
                            3, null);
                    Helper.dismissDialog();
                }
            };

            Helper.showMessageDialog("藍芽連線逾時，請重新啟用藍芽功能", onClickListener);
        }
    }

    /**
     * Shared by the TMS and firmware phases; sendTmsUpdate resets it to 0 before the foreground
     * firmware download.
     */
    int progress = 0;

    @Override
    public void goBack() {
        Helper.logDebug("onBackPressed");

        ActivityEventBus.getInstance().notifyListeners(screenId, LoginFragment.class,
                1, null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txt_cutsomer_tel:
                Helper.showContactServiceDialog();
                break;
            case R.id.btn_login:

                String password = passwordInput.getText().toString();
                // The password must be non-empty and 6 to 12 characters inclusive, so 5 characters
                // show the hint and 12 are accepted. autoLogin is set first, so a reconnect
                // started by login resumes through the F2 reply.
                if (password.isEmpty()) {
                    Helper.showMessageDialog("請輸入密碼");

                    return;
                }

                if (password.length() >= 6 && password.length() <= 12) {
                    autoLogin = true;
                    login();
                }
                else {
                    Helper.showMessageDialog(getString(R.string.str_please_input_6_12_number_for_login_password));
                }
                break;
            case R.id.btn_re_activation:
                ActivityEventBus.getInstance().notifyListeners(screenId, LoginFragment.class,
                        3, null);
                break;
            case R.id.btn_change_mima: {
                // The password-change screen is opened with event 12 and fromOtherMenu set to
                // false.
                TypedFlagValue typedFlagValue = new TypedFlagValue<>();
                typedFlagValue.fromOtherMenu = false;
                ActivityEventBus.getInstance().notifyListeners(screenId, LoginFragment.class,
                        12, typedFlagValue);
                break;
            }
            case R.id.btn_user_info:

                // The legal notice address is the config_namespace prefix plus LegalNotice.html,
                // opened in a viewer through ACTION_VIEW.
                String legalNoticeHtml = getString(R.string.config_namespace) + "LegalNotice.html";
                Uri uri = Uri.parse(legalNoticeHtml);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
