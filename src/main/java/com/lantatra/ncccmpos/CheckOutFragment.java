/*
 * Loads and displays the totals of the card reader's unclosed batch, then sends the batch close
 * for it. onCreateView starts a worker thread that connects the reader, refreshes session keys,
 * sends an OP_FIND_U028 query and posts showBatchSummary to the UI thread on success. The OK
 * button then runs submitCheckOut, which sends TXN_CLOSE_U050 on another worker thread using the
 * TransactionID from the query's response. The close therefore always depends on a finished query,
 * and the two message fields carry that state between threads and callbacks.
 */
package com.lantatra.ncccmpos;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.worker.DeviceManager;
import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Screen that loads the unclosed batch totals for this reader, shows them, and submits the batch
 * close. Results go back either through Helper.finishWithResult when Helper.isApiMode() is
 * true, or through ActivityEventBus codes 1 to 4 otherwise.
 */
public class CheckOutFragment extends BaseFragment<Void> implements View.OnClickListener {
	/**
	 * Written on the UI thread in onCreateView and read by the worker threads only through post or
	 * inside UI callbacks.
	 */
	private View rootView = null;

	public CheckOutFragment() {
	}

	private void startLoadBatch() {
		// Starts the device connection and the unclosed-batch query on a background thread.
		connectAndQueryBatch();

	}
	/**
	 * Set by sendBatchQuery on the worker thread. onClick tests it for null, and submitCheckOut
	 * reads its TransactionID, so a close is only possible after a query was sent.
	 */
	MposMessage queryRequest;
	/**
	 * Kept as a field so finishCheckOut, which runs later from the success dialog, can read its
	 * SendTime.
	 */
	MposMessage closeRequest;

	/**
	 * Builds and sends the close on a new thread so the network call stays off the UI thread. The
	 * result is handled in one of three ways: a success dialog, a cancelled API result, or an
	 * error dialog.
	 */
	private void submitCheckOut() {
		Helper.showProgressDialog(getString(R.string.str_check_out_ing));
		new Thread(new Runnable() {
			@Override
			public void run() {
				closeRequest = new MposMessage(KeyExchangeManager.getInstance());
				closeRequest.addField("TransactionCode", "TXN_CLOSE_U050");
				closeRequest.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
				closeRequest.addField("SendTime", Helper.currentTimestamp());
				closeRequest.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));
				closeRequest.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
				closeRequest.addField("LocalLongitude", Helper.getCurrentLocation().longitude);
				// Links the close to the batch returned by the query, using the TransactionID
				// value that came back in that query's response.
				closeRequest.addField("TransactionID", queryRequest.getValue("TransactionID"));

				SoapClient client = new SoapClient();
				client.execute(closeRequest);

				// "000" is the only response code treated as success here. Any other code goes to
				// the API-mode or dialog branch.
				if (closeRequest.getValue("ResponseCode").equals("000")) {
					Helper.showMessageDialog("結帳成功", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The outcome is reported only after the user dismisses the success
							// dialog.
							finishCheckOut();
						}
					});
				} else
				if (Helper.isApiMode()) {
					String title = Helper.buildErrorMessage(closeRequest);

					List<String[]> pairs = new ArrayList<String[]>();

					pairs.add(new String[] { "msg", title });
					if (closeRequest.getValue("SendTime") != null
							&& !closeRequest.getValue("SendTime").isEmpty()) {
						// tdate is added only when SendTime holds text, so the caller may get a
						// failure result that has just msg.
						pairs.add(new String[] { "tdate", closeRequest.getValue("SendTime") });
					}
					// RESULT_CANCELED: the caller sees the close as failed.
					Helper.finishWithResult(getActivity(), Activity.RESULT_CANCELED, pairs);
				} else {
					Helper.showTransactionResult(closeRequest, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Helper.dismissDialog();
							// Event code 2 is sent once the user dismisses the error result
							// dialog.
							ActivityEventBus.getInstance().notifyListeners(screenId, CheckOutFragment.class, 2, data);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Runs from the success dialog's click. In API mode it returns RESULT_OK with an empty msg,
	 * the stored token and the close's SendTime; otherwise it sends event code 4.
	 */
	private void finishCheckOut() {
		Helper.dismissDialog();
		if (Helper.isApiMode()) {
			Helper.logDebug("SendTime = "+ closeRequest.getValue("SendTime"));
			List<String[]> pairs = new ArrayList<String[]>();

			pairs.add(new String[] { "msg", "" });

			pairs.add(new String[] { "tokenId", PrefStore.getPref(PrefStore.PrefKey.TokenID, "") });
			pairs.add(new String[] { "tdate", closeRequest.getValue("SendTime") });

			Helper.finishWithResult(getActivity(), Activity.RESULT_OK, pairs);
		} else {
			ActivityEventBus.getInstance().notifyListeners(screenId, CheckOutFragment.class, 4, data);
		}
	}

	private void showBatchSummary() {
		Helper.logDebug("queryPacketWSDL.getTransactionData() = " + queryRequest.getTransactionMsgs());
		// Requires at least one entry in each of the transaction, ASM and FEG lists, because
		// get(0) throws on an empty list. Only the QR list may be empty.
		Map<String, String> trans = queryRequest.getTransactionMsgs().get(0);
		Map<String, String> asm = queryRequest.getAsmMsgs().get(0);
		Map<String, String> feg = queryRequest.getFegMsgs().get(0);
		Map<String, String> qr;
		if (queryRequest.getQrMsgs().size() > 0) {
			qr = queryRequest.getQrMsgs().get(0);
		} else {
			qr = null;
		}
		((TextView) rootView.findViewById(R.id.txt_batch_no)).setText(trans.get("BatchNo"));
		((TextView) rootView.findViewById(R.id.txt_batch_sale_count)).setText(trans.get("BatchSaleCount"));
		((TextView) rootView.findViewById(R.id.txt_batch_sale)).setText(Helper.formatAmount("" + trans.get("BatchSale")));

		((TextView) rootView.findViewById(R.id.txt_batch_refund_count)).setText(trans.get("BatchRefundCount"));
		((TextView) rootView.findViewById(R.id.txt_batch_refund)).setText(Helper.formatAmount("" + trans.get("BatchRefund")));
		
		((TextView) rootView.findViewById(R.id.txt_batch_count)).setText(trans.get("BatchCount"));
		((TextView) rootView.findViewById(R.id.txt_batch_amout)).setText(Helper.formatAmount("" + trans.get("BatchAmount")));
		
		((TextView) rootView.findViewById(R.id.txt_RewardCount)).setText(feg.get("RewardCount"));
		((TextView) rootView.findViewById(R.id.txt_RewardAmount)).setText(Helper.formatAmount("" + feg.get("RewardAmount")));
		// The parsed values are not used; parsing only fails on non-numeric data
		int RewardAmount = Integer.parseInt(feg.get("RewardAmount"));
		int RedeemAmount = Integer.parseInt(feg.get("RedeemAmount"));
		int PointCertainAmount = Integer.parseInt(feg.get("PointCertainAmount"));

		((TextView) rootView.findViewById(R.id.txt_point_RedeemCount)).setText(feg.get("RedeemCount"));
		((TextView) rootView.findViewById(R.id.txt_point_RedeemPoint)).setText(Helper.formatAmount("" + feg.get("RedeemPoint")));
		((TextView) rootView.findViewById(R.id.txt_point_RedeemAmout)).setText(Helper.formatAmount("" + feg.get("RedeemAmount")));

		((TextView) rootView.findViewById(R.id.txt_point_PointCertainCount)).setText(feg.get("PointCertainCount"));
		((TextView) rootView.findViewById(R.id.txt_point_PointCertainPoint)).setText(Helper.formatAmount("" + feg.get("PointCertainPoint")));
		((TextView) rootView.findViewById(R.id.txt_point_PointCertainAmount)).setText(Helper.formatAmount("" + feg.get("PointCertainAmount")));

		((TextView) rootView.findViewById(R.id.txt_point_RedemptionCount)).setText(feg.get("RedemptionCount"));
		((TextView) rootView.findViewById(R.id.txt_point_RedemptionPoint)).setText(Helper.formatAmount("" + feg.get("RedemptionPoint")));
		int RedeemPoint = Integer.parseInt(feg.get("RedeemPoint"));
		int PointCertainPoint = Integer.parseInt(feg.get("PointCertainPoint"));
		int RedemptionPoint = Integer.parseInt(feg.get("RedemptionPoint"));

	

		((TextView) rootView.findViewById(R.id.txt_r_RefundRewardCount)).setText(feg.get("RefundRewardCount"));
		((TextView) rootView.findViewById(R.id.txt_r_RefundRewardPoint)).setText(Helper.formatAmount("" + feg.get("RefundRewardPoint")));

		((TextView) rootView.findViewById(R.id.txt_r_RefundRedeemCount)).setText(feg.get("RefundRedeemCount"));
		((TextView) rootView.findViewById(R.id.txt_r_RefundRedeemPoint)).setText(Helper.formatAmount("" + feg.get("RefundRedeemPoint")));

	

		((TextView) rootView.findViewById(R.id.txt_point_RedemptionCount)).setText(feg.get("RedemptionCount"));
		((TextView) rootView.findViewById(R.id.txt_point_RedemptionPoint)).setText(Helper.formatAmount("" + feg.get("RedemptionPoint")));
		int RefundRewardPoint = Integer.parseInt(feg.get("RefundRewardPoint"));
		int RefundRedeemPoint = Integer.parseInt(feg.get("RefundRedeemPoint"));

		
		// If there is no QR entry, or it is empty, both fields show zero, so the labels never keep
		// stale layout text.
		if (qr != null && !qr.isEmpty()) {
			((TextView) rootView.findViewById(R.id.txt_qr_count)).setText( Helper.formatAmount("" + qr.get("QrCount")) + "筆");
			((TextView) rootView.findViewById(R.id.txt_qr_amount)).setText(Helper.formatAmount("" + qr.get("QrAmount")) + "元");
		}else {
			((TextView) rootView.findViewById(R.id.txt_qr_count)).setText("0筆");
			((TextView) rootView.findViewById(R.id.txt_qr_amount)).setText("0元");
		}
		
		
		((TextView) rootView.findViewById(R.id.txt_e_RedeemCount)).setText(Helper.formatAmount("" + asm.get("RedeemCount")));

		((TextView) rootView.findViewById(R.id.txt_e_VoidRedeemCount)).setText(Helper.formatAmount("" + asm.get("VoidRedeemCount")));
		// The last field shows the net count, RedeemCount minus VoidRedeemCount; for example 12
		// and 2 display as 10. Both values must parse as integers.
		int RedeemCount = Integer.parseInt(asm.get("RedeemCount"));
		int VoidRedeemCount = Integer.parseInt(asm.get("VoidRedeemCount"));
		((TextView) rootView.findViewById(R.id.txt_e_RedeemCount_cut_VoidRedeemCount)).setText(Helper.formatAmount("" + (RedeemCount - VoidRedeemCount)));

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The view is not attached to the container here; the fragment framework attaches the
		// returned view.
		rootView = inflater.inflate(R.layout.check_out, container, false);

		rootView.findViewById(R.id.img_menu).setOnClickListener(this);
		rootView.findViewById(R.id.btn_ok).setOnClickListener(this);
		
		// The batch query starts each time the view is created, which shows the progress dialog at
		// once.
		startLoadBatch();
		
		return rootView;
	}


	@Override
	public void goBack() {
		Helper.logDebug("onBackPressed");
		// Event code 1 is the back action; the listener decides what screen follows.
		ActivityEventBus.getInstance().notifyListeners(screenId, CheckOutFragment.class, 1, data);
	}


	/**
	 * Runs on a worker thread: connect, wait for the reader, check the connection, refresh keys,
	 * then query. If the reader fails the check, the thread returns before any query, so
	 * queryRequest stays null.
	 */
	protected void connectAndQueryBatch() {
		Helper.showProgressDialog(getString(R.string.str_querying));
		new Thread(new Runnable() {
			@Override
			public void run() {
				Helper.connectDevice();
				// Wait up to three seconds for the card reader to connect
				for (int i = 0; !DeviceManager.getExisting().isConnected() && i < 3; i++) {
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						// An interrupt is only logged, and the loop carries on with its next
						// check.
						Helper.logDebug(e);
					}
				}
				// When the device is not connected, the failure is reported and the query is
				// skipped. In API mode the screen finishes with "check the card reader";
				// otherwise only a dialog is shown.
				if (Helper.isApiMode()) {
					if (!DeviceManager.getExisting().isConnected()) {
						List<String[]> pairs = new ArrayList<String[]>();
						pairs.add(new String[] { "msg", "請檢查讀卡機" });
						Helper.finishWithResult(getActivity(), Activity.RESULT_CANCELED, pairs);
						return;
					}
				} else {
					if (!DeviceManager.getExisting().isConnected()) {
						Helper.showMessageDialog("請檢查讀卡機");
						return;
					}
				}

				// Fresh session keys, as the other query screens make: with a caller's token no
				// login has made any.
				runSyncTask();
				sendBatchQuery();
			}

			// Sends the query on the worker thread and reads the reply fields synchronously after
			// execute returns.
			private void sendBatchQuery() {
				queryRequest = new MposMessage(KeyExchangeManager.getInstance());

				queryRequest.addField("TransactionCode", "OP_FIND_U028");
				queryRequest.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
				queryRequest.addField("SendTime", Helper.currentTimestamp());
				queryRequest.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));
				queryRequest.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
				queryRequest.addField("LocalLongitude", Helper.getCurrentLocation().longitude);
				// "unclose" asks for the batch not yet closed, as opposed to the "close" listing
				// used by the history screen.
				queryRequest.addField("ListBatch", "unclose");

				SoapClient client = new SoapClient();
				client.execute(queryRequest);

				// When handleResponseError returns true, this method does nothing more in this
				// branch.
				if (handleResponseError(queryRequest)) {
				} else if (queryRequest.getValue("ResponseCode").equals("000")) {
					Map<String, String> msg = queryRequest.getTransactionMsgs().get(0);
					Helper.dismissDialog();
					// Views may only be touched on the UI thread, so the summary is posted to the
					// root view.
					rootView.post(new Runnable() {
						@Override
						public void run() {
							showBatchSummary();
						}
					});
				} else {

					if (Helper.isApiMode()) {

						List<String[]> pairs = new ArrayList<String[]>();

						pairs.add(new String[] { "msg", Helper.buildErrorMessage(queryRequest) });

						pairs.add(new String[] { "tdate", queryRequest.getValue("SendTime") });

						Helper.finishWithResult(getActivity(), Activity.RESULT_CANCELED, pairs);
					} else {
						Helper.showTransactionResult(queryRequest, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Helper.dismissDialog();
								ActivityEventBus.getInstance().notifyListeners(screenId, CheckOutFragment.class, 2, data);
							}
						});
					}
				}

				// In API mode the close is submitted automatically by clicking OK, once the
				// query has succeeded.
				if (Helper.isApiMode() && queryRequest.getValue("ResponseCode").equals("000")) {
					rootView.post(new Runnable() {
						@Override
						public void run() {
							// Because this is posted after the summary post, the batch values are
							// on screen before the click runs submitCheckOut through onClick.
							rootView.findViewById(R.id.btn_ok).performClick();
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any click is handled.
		Helper.hideKeyboard();
		switch (v.getId()) {
			case R.id.img_menu:
				// Event code 3 is sent for the menu icon along with the current data.
				ActivityEventBus.getInstance().notifyListeners(screenId, CheckOutFragment.class, 3, data);
				break;
			case R.id.btn_ok:
				// Without a query (the reader did not connect) there is no batch to close.
				if (queryRequest != null) {
					submitCheckOut();
				}
				break;
		}
	}

}
