/*
 * Collects a QR payment amount, validates it, and then on a worker thread runs `runSyncTask`
 * before sending an `OP_QRTXN_U030` request. On a `"000"` response it stores the amount,
 * transaction id and decoded QR text in `data` and posts event 4. Otherwise the result dialog's
 * button posts event 2. The merchant name, merchant number and terminal id are read from
 * `PrefStore` for display. The menu button posts event 3 and the back action posts event 1, both
 * with null data.
 */
package com.lantatra.ncccmpos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;
import com.lantatra.ncccmpos.model.PaymentInput;
import com.lantatra.ncccmpos.PrefStore.PrefKey;

public class QrAmountFragment extends BaseFragment<PaymentInput> implements View.OnClickListener {

	private EditText amountInput;
	private TextView storeInfoText;
	private View menuButton;
	private View cnLayout;
	private View cnLayoutDup;
	private MposMessage request;

	private View rootView = null;

	/**
	 * Keeps the thread in `worker` so it can be interrupted. The interrupt checks after
	 * `runSyncTask` stop any request or dialog once the screen has cancelled.
	 */
	private void startPaymentFlow(final String amount) {
		AppUtils.showProgressDialog("");
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				if (runSyncTask()) {
					if (Thread.currentThread().isInterrupted()) return;
					sendQrPayment(amount);
				}
				else
				{
					if (Thread.currentThread().isInterrupted()) return;
					// Shown when `runSyncTask` returns false, and no payment request is sent.
					AppUtils.showMessageDialog("建立金鑰失敗，請重新配對");
				}
			}
		});
		worker.start();
	}

	/**
	 * Runs on the worker thread, where `SoapClient.execute` blocks until the response arrives.
	 */
	private void sendQrPayment(String amount) {
		PrefStore.getPref(PrefKey.TMSVersion, "0");
		PrefStore.getPref(PrefKey.MertParaVersion, "0");


		// initiate a request
		request = new MposMessage(KeyExchangeManager.getInstance());
		request.addField("TransactionCode", "OP_QRTXN_U030");
		request.addField("ReaderSN", PrefStore.getPref(PrefKey.ReaderSN, ""));
		request.addField("SendTime", AppUtils.currentTimestamp());
		request.addField("TokenID", PrefStore.getPref(PrefKey.TokenID, ""));
		request.addField("LocalLatitude", AppUtils.getCurrentLocation().latitude);
		request.addField("LocalLongitude", AppUtils.getCurrentLocation().longitude);
		// The amount has already had its separators removed, e.g. `"1,200"` is sent as `"1200"`.
		request.addField("QrAmount", amount);

		// send the request and wait for the response
		new SoapClient().execute(request);

		// get response code
		String responseCode = request.getValue("ResponseCode");
		AppUtils.logDebug("responseCode = " + responseCode);

		// branch on result
		if (responseCode.equals("000")) {
			// Only the success path closes the progress dialog here; on failure the result
			// dialog's button closes it.
			AppUtils.dismissDialog();
			// update data and go to the next screen
			showResult();
		} else {
			AppUtils.showTransactionResult(request, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.dismissDialog();
					ActivityEventBus.getInstance().notifyListeners(screenId, QrAmountFragment.class, 2, data);
				}
			});
		}
	}

	/**
	 * Strips the commas that `addThousandsSeparator` inserts, then rejects empty or zero input.
	 * For example `"0,000"` becomes `"0000"`, which parses to 0 and is rejected.
	 */
	private void validateAndPay() {
		boolean validInput = true;
		String amount = amountInput.getText().toString().replaceAll(",", "");
		if (amount.length() == 0) {
			AppUtils.showMessageDialog("請輸入交易金額");
			validInput = false;
		} else if (Long.parseLong(amount) == 0) {
			AppUtils.showMessageDialog("請輸入交易金額");
			validInput = false;
		}
		if (validInput) {
			startPaymentFlow(amount);
		}
	}

	private void showStoreInfo() {
		// Three labelled lines joined with CRLF.
		String strStore = "特店名稱:" + PrefStore.getPref(PrefKey.MerchantName, "") + "\r\n";
		strStore += "特店代號:" + PrefStore.getPref(PrefKey.MerchantNo,"") + "\r\n";
		strStore += "端末機代號:" + PrefStore.getPref(PrefKey.TerminalId,"");
		storeInfoText.setText(strStore);
	}

	private void showResult() {
		// Reads the amount from the field again, stripped of commas the same way `validateAndPay`
		// strips it.
		data.amount = amountInput.getText().toString().replaceAll(",", "");
		data.transactionId = request.getValue("TransactionID");
		String hexResult = request.getValue("QRCode");
		byte[] encodedQrCodeData = AppUtils.hexToBytes(hexResult);
		// The hex text is converted to bytes by `AppUtils.hexToBytes`, then to a `String` with the
		// platform default charset.
		data.qrCode = new String(encodedQrCodeData);
		ActivityEventBus.getInstance().notifyListeners(screenId, QrAmountFragment.class, 4, data);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.payment_qrcode_input_money, container, false);
		menuButton = rootView.findViewById(R.id.img_menu);
		menuButton.setOnClickListener(this);

		TextView titleView = (TextView) rootView.findViewById(R.id.txt_title);
		rootView.findViewById(R.id.lay_money);
		cnLayout = rootView.findViewById(R.id.lay_pay);
		cnLayout.setOnClickListener(this);
		cnLayoutDup = rootView.findViewById(R.id.lay_pay);
		cnLayoutDup.setOnClickListener(this);

		amountInput = (EditText) rootView.findViewById(R.id.edit_pay_money);
		// Because this inserts separators while typing, every read of the field strips commas
		// before use.
		AppUtils.addThousandsSeparator(amountInput);

		storeInfoText = (TextView) rootView.findViewById(R.id.txt_store_info);
		showStoreInfo();

		// Together with disabling long clicks, this blocks the selection and paste menu on the
		// amount field.
		AppUtils.disableTextSelectionMenu(amountInput);
		amountInput.setLongClickable(false);

		return rootView;
	}

	@Override
	public void goBack() {
		AppUtils.logDebug("onBackPressed");
		ActivityEventBus.getInstance().notifyListeners(screenId, QrAmountFragment.class, 1, null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.img_menu:
				ActivityEventBus.getInstance().notifyListeners(screenId, QrAmountFragment.class,
						3, null);
				break;
			// A click on the `lay_pay` view runs validation and, if it passes, the payment flow.
			case R.id.lay_pay:
				validateAndPay();
				break;
		}

	}

}
