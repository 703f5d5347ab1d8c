/*
 * Lets the user re-bind the card reader by sending a device-fix request built from a manager
 * password, an old reader serial number and a terminal ID. onClick starts the flow only when
 * DeviceManager reports a connected reader. submitFixDevice then syncs, builds and sends the
 * message on a background thread and shows the server's reply. Navigation back, cancel and success
 * are all reported to ActivityEventBus with different event codes.
 */
package com.lantatra.ncccmpos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;
import app.worker.DeviceManager;

public class FixDeviceFragment extends BaseFragment<Void> implements View.OnClickListener {

	private View rootView = null;
	private MposMessage request;
	private EditText managerPasswordField, oldDeviceSnField, terminalIdField;

	/**
	 * The progress dialog is shown before the worker thread starts. SoapClient.execute is given
	 * the request object, and the response values are then read back from that same object, so
	 * request holds the reply once execute returns.
	 */
	private void submitFixDevice()
	{
		AppUtils.showProgressDialog("");
		new Thread(
				new Runnable() {
					@Override
					public void run()
					{
						try {
							runSyncTask();

							request = new MposMessage(KeyExchangeManager.getInstance());
							request.addField("TransactionCode", "OP_SERVICE_U020");
							request.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
							request.addField("SendTime", AppUtils.currentTimestamp());
							request.addField("LocalLatitude", AppUtils.getCurrentLocation().latitude);
							request.addField("LocalLongitude",
									AppUtils.getCurrentLocation().longitude);

							request.addField("TerminalID", terminalIdField.getText().toString());
							request.addField("ManagerPassword", managerPasswordField.getText()
									.toString());
							request.addField("APPCheckValue",
									getString(R.string.str_build_time));
							request.addField("OldReaderSN", oldDeviceSnField.getText().toString());

							new SoapClient().execute(request);

							String responseMsg = "", responseCode = "";

							responseMsg = request.getValue("ResponseMsg");
							responseCode = request.getValue("ResponseCode");
							AppUtils.logDebug(request.getValue("ResponseCode"));
							// When handleResponseError returns true, the thread stops here and
							// ResponseCode is not examined.
							if (handleResponseError(request) == true)
								return;

							// Code "000" shows the server message with a button that leads to
							// goToNextPage. Any other code is shown through showTransactionResult
							// with no extra button listeners.
							if (responseCode.equals("000")) {
								//Going to next screen
								AppUtils.showMessageDialog(responseMsg,
										new View.OnClickListener() {

											@Override
											public void onClick(View v)
											{
												goToNextPage();
											}
										});
							}
							else {
								AppUtils.showTransactionResult(request, new View.OnClickListener[] {});
							}
						} catch (Exception e) {
							AppUtils.logDebug(e);
							AppUtils.showMessageDialog("連線錯誤");
						}
					}
				}).start();
	}

	/**
	 * Dismisses the open dialog before posting event code 4 with no payload.
	 */
	private void goToNextPage()
	{
		AppUtils.dismissDialog();
		ActivityEventBus.getInstance().notifyListeners(screenId, FixDeviceFragment.class,
				4, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fix_device, container, false);
		rootView.findViewById(R.id.btn_ok).setOnClickListener(this);
		rootView.findViewById(R.id.txt_cancel).setOnClickListener(this);
		managerPasswordField = (EditText) rootView.findViewById(R.id.edit_mng_passowrd);
		oldDeviceSnField = (EditText) rootView.findViewById(R.id.edit_old_device_sn);
		terminalIdField = (EditText) rootView.findViewById(R.id.edit_old_terminal_id);

		// Copy/paste menus and long-press are turned off on all three input fields.
		AppUtils.disableTextSelectionMenu(managerPasswordField);
		managerPasswordField.setLongClickable(false);
		AppUtils.disableTextSelectionMenu(oldDeviceSnField);
		oldDeviceSnField.setLongClickable(false);
		AppUtils.disableTextSelectionMenu(terminalIdField);
		terminalIdField.setLongClickable(false);

		return rootView;
	}

	/**
	 * Back navigation posts event code 1 with no payload.
	 */
	@Override
	public void goBack()
	{
		AppUtils.logDebug("onBackPressed");
		ActivityEventBus.getInstance().notifyListeners(screenId, FixDeviceFragment.class,
				1, null);
	}

	@Override
	public void onClick(View v)
	{
		// OK submits only while the reader reports a connection and otherwise prompts for one;
		// cancel posts event code 3. The keyboard is hidden after either button.
		switch (v.getId()) {
			case R.id.btn_ok:
				if (DeviceManager.getExisting().isConnected())
					submitFixDevice();
				else
					AppUtils.showMessageDialog("請連線讀卡機");
				break;
			case R.id.txt_cancel:
				ActivityEventBus.getInstance().notifyListeners(screenId, FixDeviceFragment.class,
						3, null);
				break;
		}

		AppUtils.hideKeyboard();
	}
}
