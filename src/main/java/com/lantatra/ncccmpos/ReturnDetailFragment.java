/*
 * Shows a past transaction and lets the user send it back in full or in part, then submits a
 * refund or a void to the server and routes the user onward. onCreateView inflates the layout,
 * wires the click targets and fills every field through bindDetails. The OK button checks the
 * amount, records pendingAction and starts a worker thread that runs runSyncTask and then either
 * voidTransaction or refundTransaction. Both build an MposMessage, send it with SoapClient and, on
 * response code 000, call navigateToSign, which reads pendingAction and API mode to pick which
 * screen's event to raise on ActivityEventBus. Other outcomes either finish the activity with
 * result values in API mode or show a dialog whose button raises an event.
 */
package com.lantatra.ncccmpos;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;
import com.lantatra.ncccmpos.model.ExtendedTransactionRecord;

import java.util.ArrayList;
import java.util.List;

public class ReturnDetailFragment extends BaseFragment<ExtendedTransactionRecord> implements View.OnClickListener {

	private View rootView = null;
	/**
	 * Last message sent by voidTransaction or refundTransaction; navigateToSign reads SignRequired
	 * and AuthConfirmImage from it, so it must hold the response of the request that just
	 * succeeded.
	 */
	MposMessage request;
	private TextView amountText;
	// "refund" or "void", decides where navigateToSign() goes
	private String pendingAction = "";
	/**
	 * One-element array so the input dialog can write the entered text back and the dismiss
	 * listener can read it after the dialog closes.
	 */
	String[] amountHolder = new String[]{"0"};
	
	/**
	 * Runs the void on a background thread assigned to worker; the interruption checks let a
	 * stopped worker return without showing a dialog or sending the void. A false result from
	 * runSyncTask shows the auth-failure message instead.
	 */
	private void startCancelPayment() {
		Helper.logDebug("cancelPayment");
		Helper.showProgressDialog(getString(R.string.str_canceling));
		worker = new Thread( new Runnable() {
			@Override
			public void run() {
				if (runSyncTask() == false) {
					if (Thread.currentThread().isInterrupted()) {
						return;
					}
					Helper.showMessageDialog(getString(R.string.str_auth_fail));
					return;
				}
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				voidTransaction();
			}
		});
		worker.start();	
	}

	/**
	 * Same flow as startCancelPayment, with the authorizing progress text, ending in
	 * refundTransaction.
	 */
	private void startRefundAuth() {
		Helper.logDebug("cancelPayment");
		Helper.showProgressDialog(getString(R.string.str_authing));
		worker = new Thread( new Runnable() {
			@Override
			public void run() {
				if (runSyncTask() == false) {
					if (Thread.currentThread().isInterrupted()) {
						return;
					}
					Helper.showMessageDialog(getString(R.string.str_auth_fail));
					return;
				}
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				refundTransaction();
			}
		});
		worker.start();
			
	}
	/**
	 * Needs rootView inflated and data set; rows for installment, bonus and the extra amounts are
	 * hidden when their source fields say they do not apply.
	 */
	private void bindDetails() {
		((TextView)rootView.findViewById(R.id.return_detial_txt_return_amt_money))
			.setText(Helper.formatAmount(data.settlementFlag));
		((TextView)rootView.findViewById(R.id.return_detial_txt_name))
			.setText(PrefStore.getPref(PrefStore.PrefKey.MerchantName,""));
		((TextView)rootView.findViewById(R.id.return_detial_txt_name_no))
			.setText(PrefStore.getPref(PrefStore.PrefKey.MerchantNo,""));
		((TextView)rootView.findViewById(R.id.return_detial_txt_terminal_id))
			.setText(PrefStore.getPref(PrefStore.PrefKey.TerminalId,""));
		// The lookup number shows transactionSubType when it has text, otherwise
		// originalReference.
		if(data.transactionSubType !=null && !data.transactionSubType.isEmpty() )
			((TextView)rootView.findViewById(R.id.return_detial_txt_look_no)).setText(data.transactionSubType);
		else
			((TextView)rootView.findViewById(R.id.return_detial_txt_look_no)).setText(data.originalReference);

		((TextView)rootView.findViewById(R.id.return_detial_txt_pay_type)).setText(data.acquirerResponse);
		TextView cardBrandText = ((TextView)rootView.findViewById(R.id.return_detial_txt_card_type));
		setCardBrand(cardBrandText, data.getCardBrand());
		
		((TextView)rootView.findViewById(R.id.return_detial_txt_card_no)).setText(data.issuerResponse);
		((TextView)rootView.findViewById(R.id.return_detial_txt_server_type)).setText(data.stanNumber);
		((TextView)rootView.findViewById(R.id.return_detial_txt_pay_date))
			.setText(Helper.reformatDate(data.productCode,Helper.dateTimeFormat));
		((TextView)rootView.findViewById(R.id.return_detial_txt_pay_money))
			.setText(Helper.formatAmount(data.invoiceNumber));
		((TextView)rootView.findViewById(R.id.return_detial_txt_pay_status)).setText(data.getStatus());	
		((TextView)rootView.findViewById(R.id.return_detial_txt_note)).setText(data.cardType);
		// Installment rows stay visible only when acquirerResponse contains 分期, and then show
		// merchantId, terminalId and batchNumber.
		if (data.acquirerResponse.indexOf("分期")==-1){
			rootView.findViewById(R.id.return_detial_txt_installment_first_pay_money_label).setVisibility(View.GONE);
			rootView.findViewById(R.id.return_detial_txt_installment_one_pay_money_label).setVisibility(View.GONE);
			rootView.findViewById(R.id.return_detial_txt_installment_pay_count_label    ).setVisibility(View.GONE);
			rootView.findViewById(R.id.return_detial_lay_installment_first_pay_money).setVisibility(View.GONE);
			rootView.findViewById(R.id.return_detial_lay_installment_one_pay_money   ).setVisibility(View.GONE);
			rootView.findViewById(R.id.return_detial_txt_installment_pay_count  ).setVisibility(View.GONE);
		}else {
			((TextView)rootView.findViewById(R.id.return_detial_txt_installment_first_pay_money))
				.setText(Helper.formatAmount(data.merchantId));
			((TextView)rootView.findViewById(R.id.return_detial_txt_installment_one_pay_money))
				.setText(Helper.formatAmount(data.terminalId));
			((TextView)rootView.findViewById(R.id.return_detial_txt_installment_pay_count))
				.setText(data.batchNumber);
		}
		// Bonus rows stay visible only when acquirerResponse contains 紅利; empty source values are
		// shown as "0", and the bonus money gets an "NT$ " prefix.
		if (data.acquirerResponse.indexOf("紅利")==-1){
			rootView.findViewById(R.id.return_detial_txt_bonus_money_label).setVisibility(View.GONE);
			rootView.findViewById(R.id.return_detial_txt_use_bonus_piont_label).setVisibility(View.GONE);
			rootView.findViewById(R.id.return_detial_txt_free_bonus_piont_label).setVisibility(View.GONE);

			rootView.findViewById(R.id.return_detial_txt_bonus_money).setVisibility(View.GONE);
			rootView.findViewById(R.id.return_detial_txt_use_bonus_piont).setVisibility(View.GONE);
			rootView.findViewById(R.id.return_detial_txt_free_bonus_piont).setVisibility(View.GONE);

		}else {
			((TextView)rootView.findViewById(R.id.return_detial_txt_bonus_money))
					.setText("NT$ "+Helper.formatAmount(data.transactionDate.isEmpty()? "0" : data.transactionDate));
			((TextView)rootView.findViewById(R.id.return_detial_txt_use_bonus_piont))
					.setText(data.referenceNumber.isEmpty()? "0" : data.referenceNumber);
			((TextView)rootView.findViewById(R.id.return_detial_txt_free_bonus_piont))
					.setText(data.amount.isEmpty()? "0" : data.amount);
		}
		// An empty traceNumber hides both extra amount rows; otherwise they show traceNumber and
		// authCode formatted.
		if(data.traceNumber.isEmpty()){
			rootView.findViewById(R.id.return_detial_txt_amt_money_label).setVisibility(View.GONE);
			rootView.findViewById(R.id.return_detial_txt_amt_total_money_label).setVisibility(View.GONE);
			rootView.findViewById(R.id.return_detial_lay_amt_money).setVisibility(View.GONE);
			rootView.findViewById(R.id.return_detial_lay_amt_total_money).setVisibility(View.GONE);
		}
		else {
			((TextView)rootView.findViewById(R.id.return_detial_txt_amt_money)).setText(Helper.formatAmount(data.traceNumber));
			((TextView)rootView.findViewById(R.id.return_detial_txt_amt_total_money)).setText(Helper.formatAmount(data.authCode));
		}


	}

	/**
	 * Runs on the worker thread; client.execute is called in line, so the response fields are read
	 * right after it. Unlike the refund, it sends the KSN4CSK and E-CSK values from
	 * KeyExchangeManager and no amount.
	 */
	protected void voidTransaction() {
		request = new MposMessage(KeyExchangeManager.getInstance());

		request.addField("TransactionCode", "TXN_VOID_U020");
		request.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN,""));
		request.addField("SendTime", Helper.currentTimestamp());
		request.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID,""));
		request.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
		request.addField("LocalLongitude", Helper.getCurrentLocation().longitude);
		request.addField("TransactionID", data.cardNumber);
		request.addField("OriTransactionID", data.receiptNumber);
		
		request.addField("KSN4CSK", KeyExchangeManager.getInstance().ksn4CskString);
		request.addField("E-CSK", KeyExchangeManager.getInstance().encryptedCskString);
		SoapClient client = new SoapClient();
		client.execute(request);
		// A true result from handleResponseError ends the method with no further dialog or
		// navigation.
		if (handleResponseError(request)) {
			return;
		}
		// On 000 an approved transaction first shows a title dialog and navigates when it is
		// tapped; otherwise the QRCode value goes into data.signature and navigation is immediate.
		if (request.getValue("ResponseCode").equals("000")) {
			if (data.approved) {
				Helper.showTitleDialog("取消成功", ((TextView)rootView.findViewById(R.id.cancel_detial_txt_pay_type)).getText().toString(),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								navigateToSign();
							}

						});

			} else {
				data.signature = request.getValue("QRCode");
				navigateToSign();	
			}
		} else if (request.getValue("ResponseCode").equals("825")) {
			// void not allowed: the transaction has to be refunded instead
			if (Helper.isApiMode()) {
				// In API mode a 825 response finishes the activity with RESULT_CANCELED and only a
				// msg value.
				List<String[]> returnValues = new ArrayList<String[]>();
				returnValues.add(new String[]{"msg", "不允許取消，改以退貨交易"});
				Helper.finishWithResult(ReturnDetailFragment.this.getActivity(), Activity.RESULT_CANCELED, returnValues);
			} else {
				// The first button raises event 8 and the second event 10 on CancelDetailFragment,
				// both carrying data.
				Helper.showTwoButtonDialog("不允許取消，改以退貨交易",
						getString(R.string.str_cancel), new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								Helper.dismissDialog();
								ActivityEventBus.getInstance().notifyListeners( screenId,
										CancelDetailFragment.class, 8, data);

							}
						}, getString(R.string.str_ok), new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								Helper.dismissDialog();
								ActivityEventBus.getInstance().notifyListeners(screenId,
										CancelDetailFragment.class, 10, data);

							}

						});
			}
		} else if(Helper.isApiMode()) {
			// Any other response code in API mode returns the built error message plus a tdate
			// timestamp.
			List<String[]> returnValues = new ArrayList<String[]>();
			returnValues.add(new String[]{"msg", Helper.buildErrorMessage(request)});
			returnValues.add(new String[]{"tdate", Helper.currentTimestamp()});
			Helper.finishWithResult(ReturnDetailFragment.this.getActivity(), Activity.RESULT_CANCELED, returnValues);
		
		} else {			
			// Outside API mode the result dialog raises event 2 on CancelDetailFragment when
			// tapped.
			Helper.showTransactionResult(request, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Helper.dismissDialog();
					ActivityEventBus.getInstance().notifyListeners( screenId, CancelDetailFragment.class, 2, data);
				}
			});
		}
	}
	
	/**
	 * Runs on the worker thread and sends the amount field with commas removed, for example
	 * "1,200" becomes "1200".
	 */
	protected void refundTransaction() {
		request = new MposMessage(KeyExchangeManager.getInstance());
		request.addField("TransactionCode", "TXN_REFUND_U020");
		request.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN,""));
		request.addField("SendTime", Helper.currentTimestamp());
		request.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID,""));
		request.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
		request.addField("LocalLongitude", Helper.getCurrentLocation().longitude);
		request.addField("TransactionID", data.cardNumber);
		request.addField("OriTransactionID", data.receiptNumber);
		request.addField("AmtTransaction", amountText.getText().toString()
				.replaceAll(",", ""));
		SoapClient client = new SoapClient();
		client.execute(request);
		
		if (handleResponseError(request)) {
			return;
		}
		// Success stores the QRCode value in data.signature before navigating; a failure dialog
		// raises event 2 on ReturnDetailFragment.
		if (request.getValue("ResponseCode").equals("000")) {
	
				data.signature = request.getValue("QRCode");
				navigateToSign();
		} else {				
			Helper.showTransactionResult(request, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Helper.dismissDialog();
					ActivityEventBus.getInstance().notifyListeners( screenId, ReturnDetailFragment.class, 2, data);
				}

			});					
		}
	}
	
	private void navigateToSign() {
		// SignRequired is compared case-insensitively; any value other than "true" clears
		// data.signRequired.
		data.signRequired = request.getValue("SignRequired").equalsIgnoreCase("true");
		// The AuthConfirmImage response value is stored in data.cardHolderName for the next
		// screen.
		data.cardHolderName = request.getValue("AuthConfirmImage");
		Helper.dismissDialog();
		
		// API mode always raises event 4 on ReturnDetailFragment, even after a void; with an empty
		// pendingAction outside API mode the dialog is dismissed but no event is raised.
		if (Helper.isApiMode() || pendingAction.equals("refund")) {
			ActivityEventBus.getInstance().notifyListeners( screenId,
					ReturnDetailFragment.class, 4, data);
		} else if (pendingAction.equals("void")) {
			ActivityEventBus.getInstance().notifyListeners( screenId,
					CancelDetailFragment.class, 4, data);		
		}	
	}
	
	/**
	 * Seeds the dialog with the current amount without commas, using "0" when the field is empty.
	 */
	private void showRefundAmountDialog() {
		amountHolder[0] = amountText.getText()
				.toString().replaceAll(",", "");
		amountHolder[0] = amountHolder[0].isEmpty() ? "0"
				: amountHolder[0];
		Helper.showInputDialog(amountHolder,"請輸入退貨金額",
				new DialogInterface.OnDismissListener[]{new DialogInterface.OnDismissListener() {					
					@Override
					public void onDismiss(DialogInterface dialog) {
						String amount = amountHolder[0]
								.replaceAll(",", "");
						// On dismiss the entry must be positive and not above settlementFlag; with
						// settlementFlag "1000", entering "1,500" gives 1500 and the over-limit
						// message, while "800" is written back to amountText formatted.
						if (amount.length() == 0 || Helper.parseIntSafe(amount) <= 0) {
							Helper.showMessageDialog("請輸入退貨金額");

						} else if (Helper.parseIntSafe(amount) > Integer
								.parseInt(data.settlementFlag)) {
							Helper.showMessageDialog("請勿超過最高退貨金額");
						} else {
							amountText.setText(Helper
									.formatAmount(amount));
						}

					}
				}});	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Must come before bindDetails and the listener wiring, which all look up views in
		// rootView.
		rootView = inflater.inflate(R.layout.return_detial, container, false);

		rootView.findViewById(R.id.return_detial_txt_cancel).setOnClickListener(this);
		rootView.findViewById(R.id.return_detial_btn_ok).setOnClickListener(this);
		// This is the same view bindDetails fills from settlementFlag, so the refund amount starts
		// at that full value.
		amountText = ((TextView)rootView.findViewById(R.id.return_detial_txt_return_amt_money));
		rootView.findViewById(R.id.return_detial_txt_update_amt_money).setOnClickListener(this);
		// installment and bonus transactions can only be refunded in full
		if(data.memo.equals("1") || data.memo.equals("2"))
		    rootView.findViewById(R.id.return_detial_txt_update_amt_money).setVisibility(View.GONE);
		bindDetails();
		return rootView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only delegates, so configuration changes get the base behaviour.
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
		// Hides the keyboard first so it does not stay over any dialog this click opens.
		Helper.hideKeyboard();
		int id = v.getId();
		if ( id == R.id.return_detial_txt_cancel) {
			// Cancelling in API mode finishes with RESULT_CANCELED and a msg value; otherwise
			// event 8 is raised on ReturnDetailFragment.
			if (Helper.isApiMode()) {
				List<String[]> returnValues = new ArrayList<String[]>();
				returnValues.add(new String[]{"msg", "使用者取消退貨"});
				Helper.finishWithResult(ReturnDetailFragment.this.getActivity(),  Activity.RESULT_CANCELED, returnValues);
				
			} else {
				ActivityEventBus.getInstance().notifyListeners(
						screenId,
						ReturnDetailFragment.class, 8, data );

			}
		} else if (id == R.id.return_detial_btn_ok) {
			String amount = amountText.getText().toString()
					.replaceAll(",", "");
			if (amount.length() == 0 || Integer.parseInt(amount) <= 0) {
				Helper.showMessageDialog( "請輸入退貨金額");
				return;
			} else if (data.memo.equals("1") && !amount.equals(data.settlementFlag)) {
				Helper.showMessageDialog( "分期交易不可部份退貨");
				return;
			} else if (data.memo.equals("2") && !amount.equals(data.settlementFlag)) {
				Helper.showMessageDialog( "紅利交易不可部份退貨");
				return;
			}

			// a full-amount return on a transaction that allows both is sent as a void
			if (Helper.isApiMode()
					|| !data
							.receiptFields.get("AvlTransType").equals("both") || !data.invoiceNumber.equals(amount)) {
				// With AvlTransType "both", invoiceNumber "500" and an amount of "500" outside API
				// mode, the branch below sends a void; an amount of "300" sends a refund.
				// pendingAction is set before the thread starts so navigateToSign sees it.
				pendingAction = "refund";
				startRefundAuth();
			} else {
				pendingAction = "void";
				startCancelPayment();
			}
		} else if (id == R.id.return_detial_txt_update_amt_money) {
			showRefundAmountDialog();
		}
	}
	
	@Override
	public void goBack() {
		Helper.logDebug("onBackPressed");
		ActivityEventBus.getInstance().notifyListeners(
				screenId,
				ReturnDetailFragment.class, 1, data );
	}
	
}
