/*
 * Runs device checks each time the screen resumes and continues only when all of them pass.
 * runDeviceChecks writes any failure text into the error view and returns it. An empty result
 * moves the app on: in API mode the launching intent is routed, otherwise event 4 is posted. On a
 * failure the message stays on screen and nothing else happens.
 */
package com.lantatra.ncccmpos;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.worker.ByteUtils;
import app.worker.DeviceDiscovery;

public class SystemCheckFragment extends BaseFragment<Void> {

	private View rootView = null;

	/**
	 * Extra Bluetooth notice, shown only when no USB device is present and Bluetooth is off.
	 */
	private TextView bleMessage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.frag_alert, container, false);

		bleMessage = (TextView) rootView.findViewById(R.id.txt_error_ble_msg);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Checks run on every resume, so coming back after turning on GPS or Bluetooth tests the
		// device again.
		String errorMessage = runDeviceChecks();
		boolean startedByApp = Helper.isApiMode();
		boolean allChecksPassed = errorMessage.isEmpty();

		if (startedByApp) {
			if (allChecksPassed) {
				// When another app started this one, its intent decides the destination. Otherwise
				// event 4 is sent instead.
				LaunchRouter.routeByIntent(this.getActivity().getIntent());
			}
		}
		else {
			if (allChecksPassed) {
				ActivityEventBus.getInstance().notifyListeners(screenId, SystemCheckFragment.class, 4, null);
			}
		}
	}

	@Override
	public void goBack() {
		super.goBack();

		ActivityEventBus.getInstance().notifyListeners(screenId, SystemCheckFragment.class, 1, null);
	}

	// Shows the first failed device check and returns its message; empty when all checks pass.
	private String runDeviceChecks() {

		// Hidden first so a notice from an earlier run does not stay visible.
		bleMessage.setVisibility(View.INVISIBLE);

		// Signature, root and GPS checks are exclusive: the first one that fails sets the text,
		// and passing all three clears it.
		if (!Helper.verifySignature()) {
			TextView errorMessageView = (TextView) rootView.findViewById(R.id.txt_error_message);
			errorMessageView.setText("版本檢查錯誤");
		}
		else if (Helper.isRooted()) {
			TextView errorMessageView = (TextView) rootView.findViewById(R.id.txt_error_message);
			errorMessageView.setText("不支援已ROOT的行動裝置");
		}
		else {
			if (!Helper.isGpsEnabled(getActivity())) {
				TextView errorMessageView = (TextView) rootView.findViewById(R.id.txt_error_message);
				errorMessageView.setText("請開啟GPS");
			}
			else {
				TextView errorMessageView = (TextView) rootView.findViewById(R.id.txt_error_message);
				errorMessageView.setText("");
			}
		}

		Log.d(SystemCheckFragment.class.getName(), "Utility.hasUsbDevice");

		// Reader checks run only when no USB device is present. Their message overwrites any text
		// set above, so the later failure is the one shown and returned.
		if (!ByteUtils.hasUsbDevice(getActivity())) {

			if (!Helper.isBluetoothEnabled()) {
				bleMessage.setVisibility(View.VISIBLE);
				TextView errorMessageView = (TextView) rootView.findViewById(R.id.txt_error_message);
				errorMessageView.setText("請開啟藍芽連線");
			}
			else {
				// An empty bonded-device list means no card reader has been paired yet.
				if (DeviceDiscovery.listBondedDevices().size() == 0) {
					TextView errorMessageView = (TextView) rootView.findViewById(R.id.txt_error_message);
					errorMessageView.setText("請先與刷卡機配對");
				}
			}
		}

		// The result is the view's text itself, so whatever was written last is what onResume
		// tests.
		return ((TextView) rootView.findViewById(R.id.txt_error_message)).getText().toString();
	}
}
