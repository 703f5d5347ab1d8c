/*
 * Shows a confirmation screen for voiding a transaction record, with its card-holder image and
 * signature. Confirming either moves on directly or sends a void request to the server.
 * onCreateView picks which signature views to show from signRequired and the card brand, then
 * refreshSignature fills the images. Pressing OK runs continueCancel, which calls submitVoid on a
 * new thread; submitVoid builds an MposMessage and sends it synchronously through SoapClient. On
 * response code "000", goToNext copies response values into the record and fires event 4; every
 * screen change goes out through ActivityEventBus keyed by screenId.
 */
package com.lantatra.ncccmpos;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;
import com.lantatra.ncccmpos.model.TransactionRecord;
import com.lantatra.ncccmpos.model.TransactionRequest;

public class CancelConfirmFragment extends BaseFragment<TransactionRecord> implements OnClickListener 
{
	private Button btnOk;
	private TextView txtNoSign;
	private ImageView imgDetail;
	private TextView txtSignature;
	private View laySignature;
	/**
	 * The last void message sent. It is set only in submitVoid and read in goToNext, so it stays
	 * null when OK skips the server call.
	 */
	MposMessage request;
	private ImageView imgSignature;
	private View rootView = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	// Any exception while building the views is only logged, so the possibly half-configured
    	// rootView is still returned.
    	try {
			super.onCreateView(inflater, container, savedInstanceState);
			
			rootView = inflater.inflate(R.layout.cancel_confirm, container, false);

	        btnOk = (Button)rootView.findViewById(R.id.btn_ok);
	        btnOk.setOnClickListener(this);
	        
	        imgDetail = (ImageView) rootView.findViewById(R.id.img_detial);
	        imgSignature = (ImageView) rootView.findViewById(R.id.img_signature);
	        imgSignature.setImageBitmap(data.signatureBitmap);
	        imgSignature.setOnClickListener(this);

	        laySignature = rootView.findViewById(R.id.lay_signature);
	        txtSignature = (TextView) rootView.findViewById(R.id.cancel_confirm_txt_signature);
	        txtNoSign = (TextView)rootView.findViewById(R.id.txt_no_sign);
	        txtNoSign.setOnClickListener(this);
	        
	        // With a required signature, the signing prompt and image show and the no-sign label
	        // is hidden. Otherwise the no-sign label shows, and the signature layout is removed
	        // only for brand "smartpay" or "smart pay", compared case-insensitively.
	        if (data.signRequired) {
		        laySignature.setVisibility(View.VISIBLE);
		        txtNoSign.setVisibility(View.INVISIBLE);
		        rootView.findViewById(R.id.txt_sign).setVisibility(View.VISIBLE);
		        imgSignature.setVisibility(View.VISIBLE);
			} else {
				// 免簽區
				if (data.getCardBrand().equalsIgnoreCase("smartpay") || data.getCardBrand().equalsIgnoreCase("smart pay"))
					laySignature.setVisibility(View.GONE);
				rootView.findViewById(R.id.txt_sign).setVisibility(View.INVISIBLE);
		        txtNoSign.setVisibility(View.VISIBLE);
		        imgSignature.setVisibility(View.VISIBLE);
			}
	        
	        refreshSignature();

		} catch (Exception e) {
			Helper.logDebug(e);
		}
        
        return rootView;
    }
    
	/**
	 * Decodes a Base64 image from cardHolderName into imgDetail and re-applies a stored signature
	 * in the no-sign case. For voided records, Helper.updateVisibility then sets the signature
	 * label and layout from point operation and payment type, overriding onCreateView's choice.
	 */
	private void refreshSignature() {
		Helper.showBase64Image(imgDetail, data.cardHolderName);
		if (!data.signRequired && data.signatureBitmap != null) {
			imgSignature.setVisibility(View.VISIBLE);
			imgSignature.setImageBitmap(data.signatureBitmap);
		}
		if (data.voided) {
			Helper.updateVisibility(data.pointOperation, data.paymentType, txtSignature, laySignature);
		}
	}

	@Override
	public void goBack() {
		Helper.logDebug("onBackPressed");
        // Back fires event 1 with no payload.
        ActivityEventBus.getInstance().notifyListeners(screenId, CancelConfirmFragment.class, 1, null);
    }
	
	/**
	 * The progress dialog is shown on the caller's thread; submitVoid then runs on a new thread
	 * because SoapClient.execute blocks until the response arrives.
	 */
	protected void continueCancel() {
		Helper.logDebug("continueCancel");
        Helper.showProgressDialog("授權中");
        (new Thread(new Runnable() {
        	@Override 
        	public void run() {
        		submitVoid();
        	}
        })).start();
    }
    
	protected void submitVoid() {
		// A fresh message is built on each call: common header fields from preferences, time and
		// location first, then record fields.
		request = new MposMessage(KeyExchangeManager.getInstance());
		request.addField("TransactionCode", "TXN_VOID_U021");
		request.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
		request.addField("SendTime", Helper.currentTimestamp());
		request.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));
		request.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
		request.addField("LocalLongitude", Helper.getCurrentLocation().longitude);
		
		// The TransactionID field is filled from the record's cardNumber.
		request.addField("TransactionID", data.cardNumber);
		
		// SignImage has four cases. A required signature with no bitmap sends the blank signature
		// background, and with a bitmap sends extraData unchanged. A no-sign record sends nosign_s
		// alone, or overlays its bitmap on nosign_s. Every generated image is scaled to 384 width,
		// JPEG-encoded and hex-encoded.
		if (data.signRequired) {
			if (data.signatureBitmap == null) { // blank sign area
				Bitmap signBg = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.signature_background);
				Bitmap img = Helper.scaleTo384Width(signBg);
				request.addField("SignImage", Helper.bytesToHex(Helper.bitmapToJpegBytes(img)));
			} else { // original sign image
				request.addField("SignImage",  data.extraData);
			}
		} else {
			if (data.signatureBitmap == null) { // blank sign area
				Bitmap img = Helper.scaleTo384Width(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.nosign_s));
				request.addField("SignImage", Helper.bytesToHex(Helper.bitmapToJpegBytes(img)));
			} else { // stamp image upon sign image
				Bitmap signBg = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.nosign_s);
				Bitmap scaledSignBg = Helper.scaleTo384Width(signBg);
				Bitmap img = Helper.overlayBitmap(scaledSignBg, data.signatureBitmap);
				request.addField("SignImage", Helper.bytesToHex(Helper.bitmapToJpegBytes(img)));
			}
		}
		
		SoapClient client = new SoapClient();
		client.execute(request); //synchronized request
		
		// When handleResponseError reports a network error it has already handled, nothing further
		// is done here.
		if (handleResponseError(request)) // check network error
			return;
		
		String responseCode = request.getValue("ResponseCode");
		// Any code other than "000" shows the transaction result dialog with a single action that
		// dismisses it and fires event 2 with the record.
		if (responseCode.equals("000")) {
			goToNext();
		} else {
			OnClickListener[] actions = { 
					new OnClickListener() {
						@Override public void onClick(View v) {
							Helper.dismissDialog();
					        ActivityEventBus.getInstance().notifyListeners(screenId, CancelConfirmFragment.class, 2, data);
						}
					} };
			Helper.showTransactionResult(request, actions);
		}
	}

	private void goToNext() {
		Helper.dismissDialog();
		// QRCode replaces data.signature only when present and non-empty. cardExpiry takes the
		// response SendTime, or null when no message was sent.
		String qrCode =  request == null ? null : request.getValue("QRCode");
		if (qrCode!= null && !qrCode.isEmpty())
			data.signature = qrCode;
		data.cardExpiry = request == null ? null : request.getValue("SendTime");
    	ActivityEventBus.getInstance().notifyListeners(screenId, CancelConfirmFragment.class, 4, data);
	}

	@Override
    public void onClick(View v) {
        switch (v.getId()) {
	        case R.id.btn_ok:
				// OK skips the server call for voided point or cash transactions and for
				// ReturnBack or CutBack operations, going straight to goToNext.
				if ((data.voided && Helper.isPointOrCashTransaction(data.pointOperation, data.paymentType))
						|| (data.pointOperation == TransactionRequest.PointOperation.ReturnBack || data.pointOperation == TransactionRequest.PointOperation.CutBack))
		            goToNext();
				else
					continueCancel();
				break;
			case R.id.txt_no_sign:
			case R.id.img_signature:
				// Tapping the no-sign label or the signature image fires event 5 with the record,
				// except for no-sign smartpay records, which are left unchanged.
				if (data.signRequired == false && (data.getCardBrand().equalsIgnoreCase("smartpay") || data.getCardBrand().equalsIgnoreCase("smart pay")))
					break; // 免簽區，無法讓他改
				ActivityEventBus.getInstance().notifyListeners(screenId, CancelConfirmFragment.class, 5, data);
				break;
	    }
	}
}
