/*
 * Shows the completion screen for a payment. onCreateView sets the title from the payment type's
 * label, and showResult may replace it with the request code when data is a TransactionRequest.
 * showResult also fills the detail text with the award description or a QR hint, then starts
 * QrCodeLoadTask to render data.qrCode off the UI thread. The OK button either hands the
 * transaction fields back through finishWithResult or posts event code 4.
 */
package com.lantatra.ncccmpos;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantatra.ncccmpos.model.PaymentInput;
import com.lantatra.ncccmpos.model.TransactionRequest;

import java.util.List;

public class PaymentFinishFragment extends BaseFragment<PaymentInput> implements View.OnClickListener {
	private View rootView = null;
	private Button okButton;
	private TextView titleText;
	private TextView detailText;
	private ImageView qrImage;
	private TransactionRequest result;
	private boolean hasResult;

	private void showResult() {
		// data is declared as PaymentInput. Only the TransactionRequest subtype supplies the
		// requestCode title.
		if(data instanceof TransactionRequest) {
			result = (TransactionRequest)data;
			hasResult = true;
		}
		if(hasResult) {
			titleText.setText(result.requestCode + "完成");
		}

		// An award takes precedence over the QR hint. append keeps any existing detail text and
		// switches to a 14sp font.
		if(data.hasAward) {
			detailText.append(data.awardDescription);
			detailText.setTextSize(14.0F);
		} else if(data.paymentType == PaymentInput.PaymentType.QRCODE){
			detailText.setText("持卡人可使用一般掃碼功能軟體掃碼本行動條碼以連結至持卡人存根聯");
		}

		// The QR bitmap is built in the background so the UI thread is not blocked.
		new QrCodeLoadTask().execute();
	}



	private void onOkClicked() {
		// When parseAction succeeds, the transaction fields of data become params returned with
		// RESULT_OK. Otherwise the screen flow continues through event code 4.
		if(LaunchRouter.parseAction()) {
			Helper.logDebug("apiAction = " + LaunchRouter.action);
			List<String[]> params = Helper.buildTransactionParams(data);
			Helper.finishWithResult(getActivity(), Activity.RESULT_OK, params);
		} else {
			ActivityEventBus.getInstance().notifyListeners(screenId, PaymentFinishFragment.class,
					4, data);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.payment_finish ,container, false);

		okButton = (Button)rootView.findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);
		titleText = (TextView)rootView.findViewById(R.id.txt_title);
		titleText.setText(LabelMap.payTypeNames.get(data.paymentType) + "完成");

		detailText = (TextView)rootView.findViewById(R.id.txt_detial);
		qrImage = (ImageView)rootView.findViewById(R.id.img_qrcode);

		showResult();
		return rootView;
	}

	@Override
	public void goBack() {
		Helper.logDebug("onBackPressed");
		ActivityEventBus.getInstance().notifyListeners(screenId, PaymentFinishFragment.class, 1, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			onOkClicked();
			break;
		default:
			break;
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	/**
	 * The bitmap is built in doInBackground, and onPostExecute sets it on the UI thread. A null
	 * result leaves the image empty.
	 */
	private class QrCodeLoadTask extends AsyncTask<Object, Object, Bitmap> {
		@Override
		protected Bitmap doInBackground(Object... params) {
			Helper.logDebug("st");
			return Helper.buildQrBitmap(data.qrCode);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if(result != null)
				qrImage.setImageBitmap(result);
			Helper.logDebug("end");
		}
	}
}
