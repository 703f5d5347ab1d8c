/*
 * Captures a customer signature in landscape and stores it in the shared TransactionRecord before
 * moving on. onCreateView forces landscape, adds a SignatureView to the layout, registers with
 * DeviceManager and clears any earlier signature fields, and onPause removes that listener and
 * returns the activity to portrait. The OK button saves the drawing only when something was drawn,
 * but it always raises event 4.
 */
package com.lantatra.ncccmpos;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import app.worker.DeviceManager;
import app.worker.PacketCallback;

import com.lantatra.ncccmpos.model.TransactionRecord;

import java.util.HashMap;

public class SignatureFragment2 extends BaseFragment<TransactionRecord> implements View.OnClickListener, PacketCallback {

	private View rootView = null;

	private Button confirmButton, cleanButton;
	private RelativeLayout signatureContainer;
	private SignatureView signatureView;

	private void clearSignatureData() {
		// Clearing all three fields when the view is created means that a confirm with no drawing
		// passes data on with these fields null.
		data.extraData = null;
		data.signatureBitmap = null;
		data.receiptImage = null;
	}

	private void confirmSignature() {
		Helper.logDebug("signatureView.isSignatured() = "
				+ signatureView.hasSignature());
		if (signatureView.hasSignature()) {
			// The full drawing is kept as receiptImage, a copy from scaleTo384Width becomes
			// signatureBitmap, and composeSignature builds extraData from that scaled copy, so all
			// three come from the same drawing.
			data.receiptImage = signatureView.getCachebBitmap();
			data.signatureBitmap = Helper.scaleTo384Width(data.receiptImage);
			data.extraData = composeSignature(data.signatureBitmap);
			Helper.logDebug("mInput.SignImage = " + data.extraData);
		}
		// Sent whether or not a signature exists; with no drawing, the three fields stay null as
		// clearSignatureData left them.
		ActivityEventBus.getInstance().notifyListeners(screenId, SignatureFragment2.class,
				4, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		DeviceManager.getExisting().removeListener(this);

		// Undoes the landscape request made in onCreateView, so the activity leaves this screen in
		// portrait.
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Initialize
		rootView = inflater.inflate(R.layout.cancel_signature, container,
				false);

		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Setup widgets
		confirmButton = (Button) rootView
				.findViewById(R.id.btn_ok);
		confirmButton.setOnClickListener(this);
		cleanButton = (Button) rootView
				.findViewById(R.id.btn_clean);
		cleanButton.setOnClickListener(this);
		signatureContainer = (RelativeLayout) rootView
				.findViewById(R.id.lay_signature);
		signatureView = new SignatureView(getActivity());
		signatureContainer.addView(signatureView);

		// Paired with removeListener in onPause.
		DeviceManager.getExisting().addListener(this);

		clearSignatureData();

		return rootView;
	}

	@Override
	public void goBack() {
		Helper.logDebug("onBackPressed");
		ActivityEventBus.getInstance().notifyListeners(screenId, SignatureFragment2.class,
				1, null);
	}

	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		case R.id.btn_clean:
			signatureView.clearSignature();
			break;
		case R.id.btn_ok:
			confirmSignature();
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void notifyReply(int id, HashMap<String, String> values) {
	}

	@Override
	public void notifySuccess(int id, String token, HashMap<String, String> values) {
	}

	@Override
	public void notifyFailure(int id, String message, HashMap<String, String> values) {
	}
}
