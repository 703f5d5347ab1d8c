/*
 * Lets the user change the PIN held on the server. onClick checks the three inputs, then
 * submitPinChange sends the old and new PIN on a background thread and reports the response. In
 * API mode, waitForReaderAndPrefill (called from onCreateView) fills the inputs from data and
 * clicks OK itself, and every outcome, including input errors, ends the activity through
 * Helper.finishWithResult with a "msg" entry. Otherwise outcomes appear in dialogs and leaveScreen
 * posts an event to ActivityEventBus. The inputs and rootView must be set in onCreateView before
 * either path runs.
 */
package com.lantatra.ncccmpos;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.worker.DeviceManager;

import com.lantatra.ncccmpos.model.ResultStatus;
import com.lantatra.ncccmpos.model.TypedFlagValue;
import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes the user PIN on the server. In API mode the PINs come from the input data
 * and the outcome is returned to the calling activity instead of shown in a dialog.
 */
public class ChangePinFragment extends BaseFragment<TypedFlagValue> implements View.OnClickListener {

    /**
     * Read by onClick for validation and by submitPinChange for the request; in API mode
     * waitForReaderAndPrefill writes into them.
     */
    private EditText oldPinInput;
    private EditText newPinInput;
    private EditText confirmPinInput;

    /**
     * Built and sent inside the worker thread of submitPinChange; after SoapClient.execute,
     * ResponseCode and SendTime are read back from this same object.
     */
    private MposMessage transactionRequest;
    private View rootView = null;

    /**
     * Leaves the screen with event 4 when opened from the other menu, otherwise with event 3 and an
     * empty result.
     */
    private void leaveScreen() {
    	if (data.fromOtherMenu) {
    		ActivityEventBus.getInstance().notifyListeners(screenId, ChangePinFragment.class, 4, new TypedFlagValue<>());
    	} else {
    		ActivityEventBus.getInstance().notifyListeners(screenId, ChangePinFragment.class, 3, new ResultStatus());
    	}
    }
    
    /**
     *  Waits up to three seconds for the reader to connect, then fills in
     *  the current and new PIN from the input and submits them.
     *  If the reader does not connect, finishes with an error result.
     */
    private void waitForReaderAndPrefill() {
        // Outside API mode the user types the PINs by hand.
        if (!Helper.isApiMode()) return;
        // The connect request comes first so the loop has something to wait for. The loop checks
        // before each sleep, so a reader that is already connected causes no wait at all.
        Helper.connectDevice();
    	for (int i = 0; !DeviceManager.getExisting().isConnected() && i < 3; i++) {
    		// An interrupt is only logged; the counter still advances, so the loop never runs more
    		// than three passes.
    		try {Thread.sleep(1000);} catch (InterruptedException e) {
    			Helper.log(e);
    		}
    	}
    	
    	if (DeviceManager.getExisting().isConnected()) {
    		// The confirm input also gets the new PIN, so the match check in onClick passes for
    		// prefilled data.
    		oldPinInput.setText(data.passcode);
    		newPinInput.setText(data.newPasscode);
    		confirmPinInput.setText(data.newPasscode);
    		
    		// Going through the button sends prefilled PINs through the same checks in onClick, so
    		// bad input data ends as a RESULT_CANCELED result instead of reaching the server.
    		rootView.findViewById(R.id.btn_ok).performClick();//Same action as tapping on button
    	} else {
    		List<String[]> resultData = new ArrayList<String[]>();
    		resultData.add(new String[] {"msg", "請檢查讀卡機"});

    		Helper.finishWithResult(getActivity(), Activity.RESULT_CANCELED, resultData);
    	}
    }

    private void submitPinChange() {
        Helper.showProgressDialog("");
        
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // runSyncTask is called before the request is built, and an exception from it
                    // ends in the connection-error branch below like any network failure.
                    runSyncTask();

                    // A new message is built on every submission. Only the old and new PIN are
                    // sent; the confirm input is used only by the checks in onClick.
                    transactionRequest = new MposMessage(KeyExchangeManager.getInstance());
                    transactionRequest.addField("TransactionCode", "OP_RESETPIN_U020");
                    transactionRequest.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
                    transactionRequest.addField("SendTime", Helper.currentTimestamp());
                    transactionRequest.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
                    transactionRequest.addField("LocalLongitude", Helper.getCurrentLocation().longitude);
                    transactionRequest.addField("UserPassword", oldPinInput.getText().toString());
                    transactionRequest.addField("NewUserPassword", newPinInput.getText().toString());

                    SoapClient instance = new SoapClient();
                    instance.execute(transactionRequest);
                    String responseCode = transactionRequest.getValue("ResponseCode");
                    Helper.log(transactionRequest.getValue("ResponseCode"));

                    // Stop if the response was already handled
                	if (handleResponseError(transactionRequest)) return;
                	
                	if (responseCode.equals("000")) {//Transaction success
                		// Outside API mode the result is shown in a dialog; in it, the
                		// activity finishes and returns the message and send time.
                		if (!Helper.isApiMode()) {
                			Helper.showMessageDialog("變更成功",
                					new View.OnClickListener() {
                						@Override
                						public void onClick(View v) {
                							leaveScreen();
                						}
                					}
                			);
                		} else {
                			// The SendTime this request carried is returned as "tdate" next to the
                			// message, so the caller can match the result to the request.
                			Helper.log("SendTime = " + transactionRequest.getValue("SendTime"));
                			List<String[]> resultData = new ArrayList<String[]>();
                    		resultData.add(new String[] {"msg", "變更成功"});
                    		resultData.add(new String[] {"tdate", transactionRequest.getValue("SendTime")});
                    		Helper.finishWithResult(getActivity(), Activity.RESULT_OK, resultData);
                		}
                	} else {//Transaction failed
                		if (!Helper.isApiMode()) {
                			// An empty listener array is passed, so no click handling for the
                			// result dialog is supplied from here.
                			Helper.showTransactionResult(transactionRequest, new View.OnClickListener[0]);
                		} else {
                			// In API mode the failure text comes from Helper.buildErrorMessage on
                			// the response and is returned with RESULT_CANCELED plus the send
                			// time.
                			List<String[]> resultData = new ArrayList<String[]>();
                    		resultData.add(new String[] {"msg", Helper.buildErrorMessage(transactionRequest)});
                    		resultData.add(new String[] {"tdate", transactionRequest.getValue("SendTime")});
                    		Helper.finishWithResult(getActivity(), Activity.RESULT_CANCELED, resultData);
                		}
                	}
                    
                } catch(Exception e) {
                    // Any exception from syncing, building, sending or reading the response lands
                    // here. API mode still ends the activity, so the caller gets a result instead
                    // of waiting.
                    Helper.log(e);
                    if (!Helper.isApiMode()) {
                        Helper.showMessageDialog("連線錯誤");
                    } else {
                        List<String[]> resultData = new ArrayList<String[]>();
                        resultData.add(new String[] {"msg", "連線錯誤"});
                        Helper.finishWithResult(getActivity(), Activity.RESULT_CANCELED, resultData);
                    }
                }
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

    	super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.change_pin, container, false);
        
        rootView.findViewById(R.id.btn_ok).setOnClickListener(this);
        rootView.findViewById(R.id.txt_cancel).setOnClickListener(this);
        
        oldPinInput = (EditText) rootView.findViewById(R.id.edit_old_mima);
        newPinInput = (EditText) rootView.findViewById(R.id.edit_new_mima);
        confirmPinInput = (EditText) rootView.findViewById(R.id.edit_new_mima2);

        Helper.disableTextSelectionMenu(oldPinInput);
        //Disable long hold to enable selection => paste from clipboard not allowed !!!
        oldPinInput.setLongClickable(false);
        Helper.disableTextSelectionMenu(newPinInput);
        //Disable long hold to enable selection => paste from clipboard not allowed !!!
        newPinInput.setLongClickable(false);
        Helper.disableTextSelectionMenu(confirmPinInput);
        confirmPinInput.setLongClickable(false);
        
        // Fill in and submit automatically when a reader is connected
        waitForReaderAndPrefill();
        
        return rootView;
    }

    @Override
    public void goBack() {
        Helper.log("onBackPressed");
        // Back navigation leaves the screen the same way as the cancel link.
        leaveScreen();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        boolean isValid = true;
        String errorMsg = "";
        switch (viewId) {
        case R.id.btn_ok:
            // A PIN counts as missing when the old or new input is empty. An empty confirm input
            // counts here only when the new PIN has six or more characters; otherwise it fails the
            // match check next. For example, new "123" with an empty confirm gives the match
            // error, while new "123456" with an empty confirm gives the missing-input error.
            if (oldPinInput.getText().toString().length() == 0 || newPinInput.getText().toString().length() == 0 || (confirmPinInput.getText().toString().length() == 0 && (newPinInput.getText().toString().length() >= 6))) {
            	errorMsg = "請正確輸入密碼";
            	isValid = false;
            } else if (!newPinInput.getText().toString().equals(confirmPinInput.getText().toString())) {
                errorMsg = "請確認密碼一致";
                isValid = false;
            } else if (!Helper.isSequenceValid(newPinInput.getText().toString(), 3, 3))
                {
                    // The new PIN is passed to Helper.isSequenceValid with the arguments 3 and 3;
                    // if that fails, the password-format string resource is shown.
                    errorMsg = getString(R.string.str_please_check_password_format);
                    isValid = false;
                }

            // Input errors follow the same split as server results: a dialog in manual use, or
            // RESULT_CANCELED with the message in API mode, where a prefilled PIN failing these
            // checks ends the call.
            if (!isValid) {
            	if (!Helper.isApiMode()) {
            		Helper.showMessageDialog(errorMsg);
            	} else {
            		List<String[]> resultData = new ArrayList<String[]>();
            		resultData.add(new String[] {"msg", errorMsg});
            		
            		Helper.finishWithResult(getActivity(), Activity.RESULT_CANCELED, resultData);
            	}
            } else {
                // Only input that passed all three checks reaches the server.
                submitPinChange();
            }
            
            break;
        case R.id.txt_cancel:
        	leaveScreen();
            break;
        }
        // Runs after either button, so the keyboard is hidden whether the screen stays or leaves.
        Helper.hideKeyboard();
    }
}
