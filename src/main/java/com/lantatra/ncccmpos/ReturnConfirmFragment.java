/*
 * Shows a refund confirmation with a detail image and signature area, and submits the refund when
 * OK is tapped. continueReturn shows a progress dialog and runs sendReturnRequest on a new thread.
 * That method builds an MposMessage with a SignImage chosen from the signature state, executes it,
 * then reads the response from the same object. On response code "000", goToNext copies the QRCode
 * and SendTime values into data and posts event code 4. Other codes show the result with a button
 * that posts code 2. Back posts code 1, and tapping the signature area posts code 5.
 */
package com.lantatra.ncccmpos;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantatra.ncccmpos.model.ExtendedTransactionRecord;
import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;

public class ReturnConfirmFragment extends BaseFragment<ExtendedTransactionRecord>
        implements View.OnClickListener {

	private View rootView = null;
	private Button confirmButton;
	private ImageView detailImage;
	private ImageView signatureImage;
	private View signatureLayout;
	private TextView noSignText;

	/**
	 * The detail image is built from data.cardHolderName via AppUtils.showBase64Image; the
	 * captured signature is drawn only when signing is not required and a bitmap exists.
	 */
	private void showSignature() {
		AppUtils.showBase64Image(detailImage, data.cardHolderName);

		if (!data.signRequired && data.signatureBitmap != null) {
			signatureImage.setVisibility(View.VISIBLE);
			signatureImage.setImageBitmap(data.signatureBitmap);
		}
	}

	/**
	 * Written by sendReturnRequest on the worker thread and later read by goToNext, so goToNext
	 * relies on a request having been sent first.
	 */
	MposMessage request;

	/**
	 * Called from the worker thread after a "000" response; the progress dialog is dismissed
	 * before the event is posted.
	 */
	private void goToNext() {
		AppUtils.dismissDialog();
		data.signature = request.getValue("QRCode");
		data.transactionDate = request.getValue("SendTime");
		ActivityEventBus.getInstance().notifyListeners(
				screenId,
				ReturnConfirmFragment.class,
				4,
				data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.return_confirm, container, false);
		confirmButton = (Button) rootView.findViewById(R.id.btn_ok);
		confirmButton.setOnClickListener(this);
		
		detailImage = (ImageView) rootView.findViewById(R.id.img_detial);

		signatureImage = (ImageView) rootView.findViewById(R.id.img_signature);
		signatureImage.setOnClickListener(this);
		signatureImage.setImageBitmap(data.signatureBitmap);
		signatureLayout = rootView.findViewById(R.id.lay_signature);
		noSignText = (TextView) rootView.findViewById(R.id.txt_no_sign);
		signatureLayout.setOnClickListener(this);

		if (data.signRequired) {
			rootView.findViewById(R.id.lay_signature).setVisibility(View.VISIBLE);
			noSignText.setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.txt_sign).setVisibility(View.VISIBLE);
		}
		else {
			// For smart pay cards that need no signature, the signature area is hidden; onClick
			// ignores taps for the same case.
			if(data.getCardBrand().equalsIgnoreCase("smartpay") || data.getCardBrand().equalsIgnoreCase("smart pay"))
				signatureLayout.setVisibility(View.GONE);
			rootView.findViewById(R.id.txt_sign).setVisibility(View.VISIBLE);
			noSignText.setVisibility(View.INVISIBLE);
		}
		signatureImage.setVisibility(View.VISIBLE);

		showSignature();

		return rootView;
	}

	@Override
	public void goBack() {
		AppUtils.logDebug("onBackPressed");
		ActivityEventBus.getInstance().notifyListeners(
				screenId,
				ReturnConfirmFragment.class,
				1,
				null);
	}

	protected void continueReturn() {
		AppUtils.logDebug("continueReturn");
		AppUtils.showProgressDialog("\u6388\u6b0a\u4e2d");
		new Thread(
    		new Runnable() {
					@Override
					public void run() {
						sendReturnRequest();
					}
			}).start();
	}

	/**
	 * Runs off the UI thread. The record's cardNumber field is sent as TransactionID.
	 */
	protected void sendReturnRequest() {
		request = new MposMessage(KeyExchangeManager.getInstance());
		request.addField("TransactionCode", "TXN_REFUND_U021");
		request.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
		request.addField("SendTime", AppUtils.currentTimestamp());
		request.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));

		request.addField("LocalLatitude", AppUtils.getCurrentLocation().latitude);
		request.addField("LocalLongitude", AppUtils.getCurrentLocation().longitude);

		request.addField("TransactionID", data.cardNumber);

		// SignImage has three sources. When signing is required and no bitmap exists, a scaled
		// background image is sent. When signing is required and a bitmap exists, data.extraData
		// is sent as is. When signing is not required, the no-sign image is scaled and overlaid
		// with the bitmap if present. Generated images are scaled to 384 width and sent as
		// hex-encoded JPEG bytes.
		Bitmap bitmap = null;
		if (data.signRequired) {
			if (data.signatureBitmap == null) {
				bitmap = BitmapFactory.decodeResource(getActivity().getResources(),
						R.drawable.signature_background);
				bitmap = AppUtils.scaleTo384Width(bitmap);
				request.addField(
						"SignImage",
						AppUtils.bytesToHex(AppUtils.bitmapToJpegBytes(bitmap)));
			}
			else {
				request.addField("SignImage", data.extraData);
			}
		}

		else {
			if (data.signatureBitmap == null) {
				bitmap = BitmapFactory.decodeResource(getActivity().getResources(),
						R.drawable.nosign_s);
				bitmap = AppUtils.scaleTo384Width(bitmap);
				request.addField(
						"SignImage",
						AppUtils.bytesToHex(AppUtils.bitmapToJpegBytes(bitmap)));
			}
			else {
				bitmap = BitmapFactory.decodeResource(getActivity().getResources(),
						R.drawable.nosign_s);
				bitmap = AppUtils.scaleTo384Width(bitmap);
				bitmap = AppUtils.overlayBitmap(bitmap, data.signatureBitmap);
				request.addField(
						"SignImage",
						AppUtils.bytesToHex(AppUtils.bitmapToJpegBytes(bitmap)));
			}
		}

		new SoapClient().execute(request);

		// If handleResponseError returns true, the method stops and the response code is not read.
		if (handleResponseError(request)) {
			return;
		}

		if (!request.getValue("ResponseCode")
				.equals("000")) {
			AppUtils.showTransactionResult(request, new View.OnClickListener[] {
	            new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	    				AppUtils.dismissDialog();

	    				ActivityEventBus.getInstance().notifyListeners(
	    						screenId,
	    						ReturnConfirmFragment.class,
	    						2,
	    						data);
	        }}});
		} else {
			goToNext();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_ok:
			continueReturn();
			break;
		case R.id.img_signature:
		case R.id.lay_signature:
		case R.id.txt_no_sign:
			// Taps are ignored for smart pay cards that need no signature, matching the hidden
			// signature area in onCreateView; all other taps post code 5 with the record.
			if (!data.signRequired && (data.getCardBrand().equalsIgnoreCase("smartpay") || data.getCardBrand().equalsIgnoreCase("smart pay")))
				break;
			ActivityEventBus.getInstance().notifyListeners(
					screenId,
					ReturnConfirmFragment.class,
					5,
					data);
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
