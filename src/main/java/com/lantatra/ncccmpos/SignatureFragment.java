/*
 * Captures a handwritten signature in landscape for an ExtendedTransactionRecord. onCreateView
 * locks landscape, adds a SignatureView to lay_signature and nulls the record's three signature
 * fields. Confirm fills them from the drawn bitmap and sends code 4 with the record through
 * ActivityEventBus, clear only wipes the view, and back sends code 1. onDestroyView returns the
 * activity to portrait.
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

import com.lantatra.ncccmpos.model.ExtendedTransactionRecord;

public class SignatureFragment extends BaseFragment<ExtendedTransactionRecord> implements View.OnClickListener {
	private View rootView = null;
	private Button confirmButton,clearButton;
	private SignatureView signatureView;
	private RelativeLayout signatureLayout;
	/**
	 * Runs on every view creation, so a record reused after an earlier signature starts without
	 * stale images.
	 */
	private void clearSignatureData() {
		data.extraData = null;
		data.signatureBitmap = null;
		data.receiptImage = null;
	}

	private void submitSignature() {
		Helper.logDebug("signatureView.isSignatured() = " + signatureView.hasSignature());
		// Event 4 is sent even without a signature; in that case the three fields stay null from
		// clearSignatureData.
		if (signatureView.hasSignature()) {
			// If has signature
			data.receiptImage = signatureView.getCachebBitmap();
			// Order matters: receiptImage keeps the unscaled bitmap, signatureBitmap is the scaled
			// copy, and extraData is composed from the scaled one, so scaling must come first.
			data.signatureBitmap = Helper.scaleTo384Width(data.receiptImage);
			data.extraData = composeSignature(data.signatureBitmap);
			Helper.logDebug("mInput.SignImage = " + data.extraData);
		}
		ActivityEventBus.getInstance().notifyListeners(screenId, SignatureFragment.class, 4, data);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Undoes the landscape request made in onCreateView for whichever screen comes next.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The last two arguments ensure LayoutParams are inflated
		// properly.
		rootView = inflater.inflate(R.layout.return_signature, container, false);
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		confirmButton = (Button) rootView.findViewById(R.id.btn_ok);
		confirmButton.setOnClickListener(this);
		clearButton = (Button) rootView.findViewById(R.id.btn_clean);
		clearButton.setOnClickListener(this);
		signatureLayout = (RelativeLayout) rootView.findViewById(R.id.lay_signature);
		signatureView = new SignatureView(getActivity());
		signatureLayout.addView(signatureView);
		clearSignatureData();
		return rootView;
	}

	@Override
	public void goBack() {
		Helper.logDebug("onBackPressed");
		ActivityEventBus.getInstance().notifyListeners(screenId, SignatureFragment.class, 1, null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_clean:
				// Only the view is cleared; the record fields stay as last set, which before any
				// confirm is null.
				signatureView.clearSignature();
				break;
			case R.id.btn_ok:
				submitSignature();
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
