/*
 * Drives activation of an mPOS card reader. The user enters an eight-character activation code, a
 * password and its confirmation, and an optional mobile number, then picks a reader from the
 * discovered list and accepts the terms dialog. Activation connects the reader through
 * DeviceManager, and this class, registered as its PacketCallback, chains each successful step:
 * connect, then SendF2, then runSyncTask on a worker thread, then the OP_REG_U080 SOAP request in
 * activateTerminal. A successful reply stores merchant and terminal data in PrefStore and, once
 * the user confirms, saves the reader address and passes a result on through ActivityEventBus. A
 * separate fixed-device path, and a reconnect path with a three-attempt limit and a 30 s timeout,
 * reuse the same callbacks.
 */
package com.lantatra.ncccmpos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import app.worker.DeviceDiscovery;
import app.worker.DeviceInfo;
import app.worker.DeviceManager;
import app.worker.PacketCallback;

import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;
import com.lantatra.ncccmpos.model.ResultStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to its own buttons, field focus, reader-list clicks and reader packets. The UI state
 * lives in the fields below and is shared between the UI callbacks and the threads started here,
 * which read the form fields directly.
 */
public class EnableDeviceFragment extends BaseFragment<Void> implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener, PacketCallback {
    private EditText loginPasswordEdit;
    private EditText confirmPasswordEdit;
    private EditText mobilePhoneEdit;
    private EditText activeCodeEdit;
    private ListView deviceListView;
    /**
     * Reader chosen in the list, null until a row is clicked. submitActivation and the
     * fixed-device option refuse to run while it is null, and finishActivation saves its address.
     */
    DeviceInfo curDevice;
    /**
     * Discovered readers, kept index-aligned with readerItems so a list position maps straight to
     * a device.
     */
    private ArrayList<DeviceInfo> deviceItems;
    private MposMessage activationRequest; // 啟動交易請求物件
    private SimpleAdapter deviceAdapter;
    /**
     * Content of the latest SendF2 or SendF2ForFixedDevice reply.
     */
    private String lastResult;
    private View rootView = null;
    /**
     * Starts true, so the updateButtons call in onCreateView hides the option buttons at first.
     */
    private boolean buttonsVisible = true;
    /**
     * Set by the reconnect button. While it is set, a successful SendF2 reports a reconnect
     * instead of starting activation.
     */
    private boolean reconnecting = false;

    /**
     * The flag is a toggle: a true argument hides the option buttons and stores false, so the next
     * call with the stored value shows them again.
     */
    private void updateButtons(boolean buttonsVisible) {
        if (buttonsVisible) {
            rootView.findViewById(R.id.btn_fix_device).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.btn_reconnect).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.btn_refresh_reader_list).setVisibility(View.INVISIBLE);
            this.buttonsVisible = false;
        } else {
            rootView.findViewById(R.id.btn_fix_device).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btn_reconnect).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btn_refresh_reader_list).setVisibility(View.VISIBLE);
            this.buttonsVisible = true;
        }
    }

    /**
     * Handed to the progress dialog shown by the reconnect button.
     */
    private TextViewHandler progressHolder = new TextViewHandler();
    /**
     * Set at the start of every submitActivation, even when validation then fails, so later
     * activation clicks skip the terms dialog.
     */
    private boolean activating = false;

    /**
     * Validates the form in order and stops at the first failure with a message dialog. The order
     * is: activation code length, password against its confirmation, password format through
     * Helper.isSequenceValid, a chosen reader, then the mobile number. Only when all of these pass
     * does it start the reader connection; the SOAP request is sent later from notifySuccess.
     */
    private void submitActivation() {
        activating = true;
        String phone = mobilePhoneEdit.getText().toString();
        if (activeCodeEdit.getText().length() != 8) {
            Helper.showMessageDialog(getString(R.string.str_please_check_act_code));
            return;
        }
        if (!loginPasswordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString())) {
            if (loginPasswordEdit.getText().toString().length() >= 6) {
                Helper.showMessageDialog(getString(R.string.str_please_check_password));
                return;
            }
        }
        if (!Helper.isSequenceValid(loginPasswordEdit.getText().toString(), 3, 3)) {
            Helper.showMessageDialog(getString(R.string.str_please_check_password_format));
            return;
        }
        if (curDevice == null) {
            Helper.showMessageDialog("請選擇卡機");
            return;
        }
        // The mobile number is optional: an empty field passes, and only a non-empty one must
        // satisfy Helper.isValidMobile.
        if (!phone.isEmpty() && Helper.isValidMobile(phone) == false) {
            Helper.showMessageDialog(getString(R.string.str_please_input_mobile));
            return;
        }
        startDeviceConnection();
    }

    /**
     * Shows the progress dialog on the calling thread and runs the device call on a new thread. A
     * reader that is already connected goes straight to SendF2. Otherwise connect is tagged
     * ConnectDevice, and its success in notifySuccess issues the SendF2, so both routes meet in
     * the same SendF2 branch.
     */
    private void startDeviceConnection() {
        Helper.showProgressDialog("啟用中");
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (DeviceManager.getExisting().isConnected()) {
                    DeviceManager.getExisting().continuePayment(LabelMap.PaymentAction.SendF2.ordinal());
                } else {
                    DeviceManager.getExisting().connect(getActivity(), curDevice, LabelMap.PaymentAction.ConnectDevice.ordinal());
                }
            }
        }).start();
    }

    /**
     * Always connects with the ConnectDeviceForFixedDevice tag, so notifySuccess follows with
     * SendF2ForFixedDevice and never reaches activation.
     */
    private void connectFixedDevice() {
        Helper.showProgressDialog("連線中");
        new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceManager.getExisting().connect(getActivity(), curDevice, LabelMap.PaymentAction.ConnectDeviceForFixedDevice.ordinal());
            }
        }).start();
    }

    /**
     * Each press disconnects, counts an attempt and re-arms the timers before checking the limit,
     * so the timer's count check can report the timeout even when no connect is tried. Example:
     * presses one to three try to connect; the fourth makes connectCount 4 and returns here, and
     * the posted check then calls showBluetoothTimeout.
     */
    private void reconnectToDevice() {
        DeviceManager.getExisting().disconnect();
        connectCount++;
        armDisconnectTimer();
        Helper.logDebug("connectToDevice");
        if (connectCount > 3) return;
        final String address = PrefStore.getPref(PrefStore.PrefKey.Address, "");
        // With no saved reader address nothing connects, and the 30 s timeout armed above ends the
        // attempt.
        if (address == null || address.isEmpty()) return;
        // Lookup and connect run off the calling thread, and any exception is only logged, which
        // leaves the pending timeout to report the failure. The connect is tagged ConnectDevice,
        // so success flows into the SendF2 branch, where the reconnecting flag stops it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DeviceInfo device = DeviceDiscovery.findByAddress(address);
                    Helper.logDebug("connect to:" + device.getAddress(), address);
                    DeviceManager.getExisting().connect(getActivity(), device, LabelMap.PaymentAction.ConnectDevice.ordinal());
                } catch (Exception ex) {
                    Helper.logDebug(ex);
                }
            }
        }).start();
    }

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the fragment. Only the reconnect timers are posted to it here, so
     * removeCallbacksAndMessages(null) cancels just those.
     */
    private Handler handler = new Handler();

    /**
     * Clears every pending callback on this handler, then queues an immediate attempt-count check
     * and a 30000 ms (30 s) timeout. Either ends in showBluetoothTimeout (the count check drops the
     * timeout) unless a successful SendF2 during reconnect removes them first.
     */
    private void armDisconnectTimer() {
        Helper.logDebug("finishConnect");
        // Dropping earlier callbacks restarts the 30 s window on each attempt instead of letting
        // an older timeout fire.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Helper.logDebug("connectCounts = " + connectCount);
                if (connectCount > 3) {
                    handler.removeCallbacksAndMessages(null);
                    showBluetoothTimeout();
                    return;
                }
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Helper.logDebug("showDisconnected");
                showBluetoothTimeout();
            }
        }, 30000);
    }

    /**
     * When Helper.isApiMode() holds, the activation code, mobile number and password come from
     * the launching intent, and the fields are locked so the values cannot be edited. The cancel
     * and option buttons are hidden in this mode.
     */
    private void prefillFromIntent() {
        loadReaderList();
        if (Helper.isApiMode()) {
            String pass_code = getActivity().getIntent().getStringExtra("regpasscode");
            activeCodeEdit.setText(pass_code);
            String mobile = getActivity().getIntent().getStringExtra("mobile");
            mobilePhoneEdit.setText(mobile);
            String pass = getActivity().getIntent().getStringExtra("passcode");
            loginPasswordEdit.setText(pass);
            confirmPasswordEdit.setText(pass);
            activeCodeEdit.setEnabled(false);
            activeCodeEdit.clearFocus();
            mobilePhoneEdit.setEnabled(false);
            mobilePhoneEdit.clearFocus();
            loginPasswordEdit.setEnabled(false);
            loginPasswordEdit.clearFocus();
            confirmPasswordEdit.setEnabled(false);
            confirmPasswordEdit.clearFocus();
            rootView.findViewById(R.id.txt_cancel).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.option_btn).setVisibility(View.INVISIBLE);
            Helper.hideKeyboard();
        } else {
            Helper.simulateTouch(activeCodeEdit);
        }
    }

    /**
     * Rebuilds readerItems in place rather than replacing the list, because the adapter holds this
     * list instance; the refresh button follows the rebuild with notifyDataSetChanged. Each new
     * map has no image entry, so a refresh clears the tick from every row.
     */
    private void loadReaderList() {
        deviceItems = DeviceDiscovery.listAvailableDevices(getActivity());
        readerItems.clear();
        for (int i = 0; i < deviceItems.size(); i++) {
            DeviceInfo bd = deviceItems.get(i);
            Map<String, Object> readerItem = new HashMap<String, Object>();
            // The row text at index i describes deviceItems at index i, and onItemClick depends on
            // this order.
            readerItem.put(textKey, "mPOS讀卡機[" + bd.getDisplayName() + "]");
            readerItems.add(readerItem);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.enable_device, container, false);
        rootView.findViewById(R.id.btn_activation).setOnClickListener(this);
        rootView.findViewById(R.id.txt_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.option_btn).setOnClickListener(this);
        rootView.findViewById(R.id.btn_fix_device).setOnClickListener(this);
        rootView.findViewById(R.id.btn_reconnect).setOnClickListener(this);
        rootView.findViewById(R.id.btn_refresh_reader_list).setOnClickListener(this);
        activeCodeEdit = (EditText) rootView.findViewById(R.id.edit_act_code);
        loginPasswordEdit = (EditText) rootView.findViewById(R.id.edit_login_password);
        loginPasswordEdit.setOnFocusChangeListener(this);
        confirmPasswordEdit = (EditText) rootView.findViewById(R.id.edit_confirm_password);
        confirmPasswordEdit.setOnFocusChangeListener(this);
        mobilePhoneEdit = (EditText) rootView.findViewById(R.id.edit_mobile_phone);
        mobilePhoneEdit.setOnFocusChangeListener(this);
        // In this class Address is written only by finishActivation, so an empty value marks a
        // first activation, and the cancel link is hidden.
        boolean isFirstEnableDevice = PrefStore.getPref(PrefStore.PrefKey.Address, "").isEmpty();
        Helper.logDebug("isFirstEnableDevice = " + isFirstEnableDevice);
        if (isFirstEnableDevice) {
            rootView.findViewById(R.id.txt_cancel).setVisibility(View.INVISIBLE);
        } else {
            rootView.findViewById(R.id.txt_cancel).setVisibility(View.VISIBLE);
        }
        deviceListView = (ListView) rootView.findViewById(R.id.device_list);
        deviceListView.setOnItemClickListener(this);
        // Each row map binds textKey to the txt_device view and imageKey to img_device, so putting
        // a drawable id under imageKey shows the tick.
        deviceAdapter = new SimpleAdapter(getActivity(), readerItems,/*数据源*/
                R.layout.enable_device_list_item,/*listItem复用的界面XML*/
                new String[]{textKey, imageKey},/*动态数组中的Map存入的键数组*/
                new int[]{R.id.txt_device, R.id.img_device}/*对应的XML里面的控件Id数组*/
        );
        deviceListView.setAdapter(deviceAdapter);
        // The listener is registered here and removed in onDestroyView(), so packet callbacks only reach this
        // fragment while its view exists.
        DeviceManager.getExisting().addListener(this);
        prefillFromIntent();
        // With the initial true value, this call hides the option buttons and leaves
        // buttonsVisible false.
        updateButtons(buttonsVisible);
        Helper.disableTextSelectionMenu(confirmPasswordEdit);
        confirmPasswordEdit.setLongClickable(false);
        Helper.disableTextSelectionMenu(loginPasswordEdit);
        loginPasswordEdit.setLongClickable(false);
        Helper.disableTextSelectionMenu(mobilePhoneEdit);
        mobilePhoneEdit.setLongClickable(false);
        Helper.disableTextSelectionMenu(activeCodeEdit);
        activeCodeEdit.setLongClickable(false);
        // Starting disconnected means the first activation goes through connect with ConnectDevice
        // rather than straight to SendF2.
        DeviceManager.getExisting().disconnect();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DeviceManager.getExisting().removeListener(this);
    }

    @Override
    public void notifySuccess(int type, String returnCode, HashMap<String, String> result) {
        Helper.logDebug("returnCode = " + returnCode);
        // Two chains run through this callback. A connect for the fixed-device flow is followed by
        // SendF2ForFixedDevice, and a plain connect is followed by SendF2. The type value is the
        // ordinal of LabelMap.PaymentAction.
        if (type == LabelMap.PaymentAction.ConnectDeviceForFixedDevice.ordinal()) {
            Helper.logDebug("SendF2ForFixedDevice");
            DeviceManager.getExisting().continuePayment(LabelMap.PaymentAction.SendF2ForFixedDevice.ordinal());
        } else if (type == LabelMap.PaymentAction.SendF2ForFixedDevice.ordinal()) {
            Helper.logDebug("returnCode = " + returnCode);
            // src is only logged; Content is kept in lastResult and handed to
            // Helper.parseReaderData.
            String source = result.get("src");
            String rdata = result.get("Content");
            Helper.logDebug("src = " + source);
            Helper.logDebug("result = " + rdata);
            lastResult = rdata;
            Helper.parseReaderData(rdata);
            Helper.dismissDialog();
            // The fixed-device flow ends here: the dialog closes and the event bus receives code
            // 11, and activation does not run.
            ActivityEventBus.getInstance().notifyListeners(screenId, EnableDeviceFragment.class, 11, null);
        } else if (type == LabelMap.PaymentAction.ConnectDevice.ordinal()) {
            Helper.logDebug("Agent.getInstance().getInfo(); st");
            DeviceManager.getExisting().continuePayment(LabelMap.PaymentAction.SendF2.ordinal());
            Helper.logDebug("Agent.getInstance().getInfo(); end");
        } else if (type == LabelMap.PaymentAction.SendF2.ordinal()) {
            Helper.logDebug("returnCode = " + returnCode);
            String source = result.get("src");
            String rdata = result.get("Content");
            Helper.logDebug("src = " + source);
            Helper.logDebug("result = " + rdata);
            lastResult = rdata;
            Helper.parseReaderData(rdata);
            // A reconnect stops at this point: the pending timers are cancelled, and confirming
            // the message posts code 4 with an empty ResultStatus.
            if (reconnecting) {
                handler.removeCallbacksAndMessages(null);
                Helper.showMessageDialog("重新連線成功", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ResultStatus result = new ResultStatus();
                        ActivityEventBus.getInstance().notifyListeners(screenId, EnableDeviceFragment.class, 4, result);
                        Helper.dismissDialog();
                    }
                });
                return;
            }
            // runSyncTask and the SOAP request block, so they run on a new thread kept in worker.
            // Each interrupt check lets the thread stop between steps without showing any message.
            worker = new Thread(new Runnable() {
                public void run() {
                    if (runSyncTask() == false) {
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        // A false runSyncTask result ends the flow: API callers get
                        // RESULT_CANCELED with the create-key failure message, and other users see
                        // that message in a dialog.
                        if (Helper.isApiMode()) {
                            List<String[]> results = new ArrayList<String[]>();
                            results.add(new String[]{"msg", getString(R.string.str_create_key_fail)});
                            Helper.finishWithResult(getActivity(), Activity.RESULT_CANCELED, results);
                        } else {
                            Helper.showMessageDialog(getString(R.string.str_create_key_fail));
                        }
                        return;
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    // 啟動交易
                    activateTerminal();
                }
            });
            worker.start();
        }
    }

    @Override
    public void notifyReply(int type, HashMap<String, String> result) {
        Helper.logDebug("onNotify");
    }

    @Override
    public void notifyFailure(int type, String returnCode, HashMap<String, String> result) {
        Helper.logDebug("returnCode = " + returnCode);
        String message = Helper.appendErrorMessage(getString(R.string.str_connect_fail), returnCode);
        // When Helper.isApiMode() holds, the failure is returned to the caller as a
        // RESULT_CANCELED result with a "msg" entry, instead of being shown as a dialog.
        if (Helper.isApiMode()) {
            List<String[]> results = new ArrayList<String[]>();
            results.add(new String[]{"msg", message});
            Helper.finishWithResult(getActivity(), Activity.RESULT_CANCELED, results);
        } else {
            Helper.showMessageDialog(message);
        }
    }

    @Override
    public void goBack() {
        Helper.logDebug("onBackPressed");
        ActivityEventBus.getInstance().notifyListeners(screenId, EnableDeviceFragment.class, 1, null);
    }

    /**
     * Reconnect attempts since the timeout dialog was last confirmed; only that dialog's button
     * resets it to 0.
     */
    int connectCount = 0;

    /**
     * Reached from the 30 s timeout or from the attempt-limit check, and it disconnects first. In
     * API mode the activity finishes with RESULT_CANCELED. Otherwise, confirming the dialog resets
     * the attempt count and sends code 3 to the LoginFragment listeners.
     */
    protected void showBluetoothTimeout() {
        DeviceManager.getExisting().disconnect();
        if (Helper.isApiMode()) {
            List<String[]> results = new ArrayList<String[]>();
            results.add(new String[]{"msg", "藍芽連線逾時，請重新啟用藍芽功能"});
            Helper.finishWithResult(getActivity(), Activity.RESULT_CANCELED, results);
        } else {
            Helper.showMessageDialog("藍芽連線逾時，請重新啟用藍芽功能", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    connectCount = 0;
                    ActivityEventBus.getInstance().notifyListeners(screenId, LoginFragment.class, 3, null);
                    Helper.dismissDialog();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_activation: {
                Helper.hideKeyboard();
                // Clearing focus fires onFocusChange for the focused field, so its tick indicator
                // is updated before validation.
                if (rootView.findFocus() != null) {
                    rootView.findFocus().clearFocus();
                }
                // Once a submission has begun, the terms dialog is not shown again.
                if (activating) {
                    submitActivation();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                builder.setMessage(R.string.rule);
                // Only the positive button submits; the negative one just closes the dialog.
                builder.setPositiveButton(R.string.assept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        submitActivation();
                    }
                });
                builder.setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setNeutralButton(R.string.seeTheRule, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens LegalNotice.html under the configured namespace through
                        // ACTION_VIEW. The dialog closes with this button, so activation needs
                        // another press.
                        Uri uri = Uri.parse(getString(R.string.config_namespace) + "LegalNotice.html");
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return;
            }
            case R.id.btn_fix_device: {
                if (curDevice == null) {
                    Helper.showMessageDialog("請選擇卡機");
                    // Every option action ends with a click on option_btn, whose updateButtons
                    // call toggles the option panel closed; the action then returns before the
                    // toggle after the switch.
                    rootView.findViewById(R.id.option_btn).performClick();
                    return;
                }
                // A connected reader skips the connect and sends SendF2ForFixedDevice directly;
                // otherwise connectFixedDevice connects first.
                if (DeviceManager.getExisting().isConnected()) {
                    Helper.logDebug("SendF2ForFixedDevice");
                    DeviceManager.getExisting().continuePayment(LabelMap.PaymentAction.SendF2ForFixedDevice.ordinal());
                    rootView.findViewById(R.id.option_btn).performClick();
                    return;
                }
                Helper.logDebug("connectDevieToFixedDevice");
                connectFixedDevice();
                rootView.findViewById(R.id.option_btn).performClick();
                return;
            }
            case R.id.btn_reconnect: {
                reconnecting = true;
                Helper.showProgressDialog(getString(R.string.str_connecting), progressHolder);
                reconnectToDevice();
                rootView.findViewById(R.id.option_btn).performClick();
                return;
            }
            case R.id.btn_refresh_reader_list: {
                // Refresh rebuilds and redraws the list, then breaks out to the toggle below, as
                // option_btn does.
                loadReaderList();
                deviceAdapter.notifyDataSetChanged();
                break;
            }
            case R.id.option_btn: {
                break;
            }
            case R.id.txt_cancel: {
                // Cancel sends code 3 with a fresh ResultStatus and leaves the option panel as it
                // is.
                ResultStatus result = new ResultStatus();
                ActivityEventBus.getInstance().notifyListeners(screenId, EnableDeviceFragment.class, 3, result);
                return;
            }
            default:
                return;
        }
        // 切換選項按鈕的顯示狀態
        updateButtons(buttonsVisible);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
            case R.id.edit_login_password:
            case R.id.edit_confirm_password: {
                String password = loginPasswordEdit.getText().toString();
                if (password.equals(confirmPasswordEdit.getText().toString()) && password.length() >= 6) {
                    rootView.findViewById(R.id.img_login_password).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.img_confirm_password).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.img_login_password).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.img_confirm_password).setVisibility(View.INVISIBLE);
                }
                break;
            }
            case R.id.edit_mobile_phone: {
                if (mobilePhoneEdit.getText().toString().length() > 0) {
                    rootView.findViewById(R.id.img_phone).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.img_phone).setVisibility(View.INVISIBLE);
                }
                break;
            }
        }
    }

    /**
     * Row maps backing the adapter: textKey holds the label, and imageKey holds a drawable id, or
     * null for no tick. The list is created at construction, so it exists when onCreateView builds
     * the adapter.
     */
    List<Map<String, Object>> readerItems = new ArrayList<Map<String, Object>>();
    String textKey = "txt";
    String imageKey = "img";

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // All ticks are cleared first, so after the click only the selected row carries one.
        for (Map<String, Object> i : readerItems) {
            i.put(imageKey, null);
        }
        if (readerItems.get(position).get(imageKey) == null) {
            readerItems.get(position).put(imageKey, R.drawable.tick);
        } else {
            readerItems.get(position).put(imageKey, null);
        }
        deviceAdapter.notifyDataSetChanged();
        // Dropping a live connection makes the next activation connect to the newly chosen reader.
        if (DeviceManager.getExisting().isConnected()) {
            DeviceManager.getExisting().disconnect();
        }
        curDevice = deviceItems.get(position);
    }

    /**
     * Runs on the worker thread. Success is ResponseCode "000", which stores the merchant and
     * terminal identifiers and the activation code. Any other code is shown to the user, and so is
     * an exception, as a connection error.
     */
    private void activateTerminal() {
        activationRequest = new MposMessage(KeyExchangeManager.getInstance());
        activationRequest.addField("TransactionCode", "OP_REG_U080");
        activationRequest.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
        activationRequest.addField("SendTime", Helper.currentTimestamp());
        activationRequest.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
        activationRequest.addField("LocalLongitude", Helper.getCurrentLocation().longitude);
        activationRequest.addField("UniversalUniqueID", Helper.buildDeviceInfo());
        activationRequest.addField("DevicePlatform", Helper.getPlatformName());
        activationRequest.addField("APPVersion", Helper.getAppVersionName());
        activationRequest.addField("APPName", Helper.getPackageNameSafe());
        activationRequest.addField("MessageVersion", "1.0");
        // The form fields are read here on the worker thread, at request time, not when they were
        // validated.
        activationRequest.addField("ActiveCode", activeCodeEdit.getText().toString());
        putMobileNo(activationRequest, mobilePhoneEdit.getText().toString());
        activationRequest.addField("UserPassword", loginPasswordEdit.getText().toString());
        activationRequest.addField("APPCheckValue", getString(R.string.str_build_time));
        try {
            SoapClient client = new SoapClient();
            client.execute(activationRequest);
            // The reply is read back from the same MposMessage through getValue.
            Helper.logDebug(activationRequest.getValue("ResponseCode"));
            // A missing ResponseCode reads as "" and is shown as a failure below.
            if (activationRequest.getValue("ResponseCode").equals("000")) {
                // Merchant and terminal data are stored before the user confirms; the reader
                // address is stored only in finishActivation.
                PrefStore.putPref(PrefStore.PrefKey.MerchantName, activationRequest.getValue("MerchantName"));
                PrefStore.putPref(PrefStore.PrefKey.MerchantNo, activationRequest.getValue("MerchantNo"));
                PrefStore.putPref(PrefStore.PrefKey.TerminalId, activationRequest.getValue("TerminalId"));
                PrefStore.putPref(PrefStore.PrefKey.activeCode, activeCodeEdit.getText().toString());
                Helper.showTitleDialog("啟用成功", Helper.buildReceiptText(activationRequest), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finishActivation();
                    }
                });
            } else {
                Helper.showTransactionResult(activationRequest);
            }
        } catch (Exception ex) {
            Helper.logDebug(ex);
            Helper.showMessageDialog("連線錯誤");
        }
    }

    /**
     * Runs from the success dialog's button. The saved address is what makes a later onCreateView
     * show the cancel link, and it is the address reconnectToDevice connects to. The result asks
     * for automatic login with the entered password, and code 4 passes it on.
     */
    private void finishActivation() {
        Helper.dismissDialog();
        // The login page asks the reader at once, before this view is gone: stop listening first.
        DeviceManager.getExisting().removeListener(this);
        Helper.logDebug("curDevice.getAddress() = " + curDevice.getAddress());
        PrefStore.putPref(PrefStore.PrefKey.Address, curDevice.getAddress());
        ResultStatus result = new ResultStatus();
        result.isAutoLogin = true;
        result.password = loginPasswordEdit.getText().toString();
        PrefStore.putPref(PrefStore.PrefKey.TMSVersion, "0");  //重置下傳參數
        PrefStore.putPref(PrefStore.PrefKey.MertParaVersion, "0");
        ActivityEventBus.getInstance().notifyListeners(screenId, EnableDeviceFragment.class, 4, result);
    }
}
