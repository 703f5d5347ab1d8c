/*
 * Fetches the award records tied to the current payment input and lets the user redeem one by its
 * barcodes. onCreateView binds a SimpleAdapter to displayList and starts queryAwards, which sends
 * an OP_FIND_U025 message on a worker thread and copies the returned transaction maps into
 * awardList. refreshAwardList then turns each map into a display row on the UI thread. A tapped
 * row is confirmed in a dialog and passed to redeemAward, which reads the TransactionID from
 * queryRequest, so a query must have completed first. Outcomes are shown in dialogs, and their
 * buttons post numbered events for this screen to ActivityEventBus.
 */
package com.lantatra.ncccmpos;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;
import com.lantatra.ncccmpos.model.PaymentInput;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarcodeAwardListFragment extends BaseFragment<PaymentInput> implements View.OnClickListener, AdapterView.OnItemClickListener {
	private View rootView = null;
	/**
	 * Raw response maps. onItemClick indexes this list by row position, so it must stay in the
	 * same order as displayList, which refreshAwardList fills by appending in iteration order.
	 */
	List<Map<String, String>> awardList = new ArrayList<Map<String, String>>();
	List<Map<String, Object>> displayList = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;
	private ListView awardListView;

	/**
	 * Kept as a field because redeemAward reads the TransactionID that the query response left in
	 * this message.
	 */
	MposMessage queryRequest;
	MposMessage redeemRequest;

	/**
	 * Each constant's name is also the adapter key for the view with the same id, so getFieldNames
	 * and getViewIds must list them in the same order.
	 */
	private enum BarcodeField {
		barcode_txt_title,
		barcode_txt_data,
	};

	/**
	 * Key names for the adapter, in enum order, so they pair one-to-one with the view ids from
	 * getViewIds.
	 */
	private String[] getFieldNames() {
		String[] ret = new String[BarcodeField.values().length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = BarcodeField.values()[i].name();
		}
		return ret;
	}

	private int[] getViewIds() {
		// The order must match BarcodeField, because SimpleAdapter pairs keys and ids by index.
		int[] ret = new int[] {R.id.barcode_txt_title, R.id.barcode_txt_data};
		return ret;
	};

	/**
	 * Runs the whole request on a new thread and reports the result through Helper dialogs, which
	 * close the progress dialog opened here.
	 */
	private void queryAwards() {
		Helper.showProgressDialog(getString(R.string.str_querying));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The location lookups, field building and SOAP call all stay off the UI thread.
				// After execute returns, the reply values are read back from the same message
				// object.
				queryRequest = new MposMessage(KeyExchangeManager.getInstance());
				queryRequest.addField("TransactionCode", "OP_FIND_U025");
				queryRequest.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
				queryRequest.addField("SendTime", Helper.currentTimestamp());
				queryRequest.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));
				queryRequest.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
				queryRequest.addField("LocalLongitude", Helper.getCurrentLocation().longitude);
				queryRequest.addField("EMVTagData", data.emvData);
		        queryRequest.addField("ListTxn", "award");
				// Adding -1 month in January rolls back into December of the previous year, and a day
				// past the end of the shorter month becomes its last day.
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.MONTH, -1);
				Date oneMonthAgo = calendar.getTime();
				// Both bounds use the pattern yyyyMMdd in the default locale and time zone, so the
				// window runs from the same calendar day last month through today.
				String txnSDate = new SimpleDateFormat("yyyyMMdd").format(oneMonthAgo);
				String txnEDate = new SimpleDateFormat("yyyyMMdd").format(new Date());

				Helper.logDebug("txnSDate = " + txnSDate);
				Helper.logDebug("txnEDate = " + txnEDate);

				queryRequest.addField("txnSDate", txnSDate);
		        queryRequest.addField("txnEDate", txnEDate);

				new SoapClient().execute(queryRequest);
				String responseCode = queryRequest.getValue("ResponseCode");
				String responseMsg =  queryRequest.getValue("ResponseMsg");
				// ResponseCode is checked only when handleResponseError returns false, and "000"
				// is the one code treated as success.
				if(!handleResponseError(queryRequest)) {
					if(responseCode.equals("000")){
						awardList.addAll(queryRequest.getTransactionMsgs());
						// A successful but empty result shows a message, and its button leads to
						// returnToMenu instead of showing an empty list.
						if(awardList.size() == 0) {
							Helper.showMessageDialog("無記錄", new View.OnClickListener[]{
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										returnToMenu();
									}
								},

							});
						} else {
							// The progress dialog is closed before the rows are added, because the
							// list is then the only content.
							Helper.dismissDialog();
							refreshAwardList();
						}
					} else {
			    		// A non-success code shows the transaction result, and its button posts
			    		// event code 2 with the payment data.
			    		Helper.showTransactionResult(queryRequest, new View.OnClickListener[]{
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Helper.dismissDialog();
										ActivityEventBus.getInstance().notifyListeners(screenId, BarcodeAwardListFragment.class, 2, data);
						    		}
						    	},
			    		});
					}
				}
			}
		}).start();
	}

	/**
	 * Posts event code 3, the same code the back text sends from onClick.
	 */
	private void returnToMenu() {
		Helper.dismissDialog();
		ActivityEventBus.getInstance().notifyListeners(screenId, BarcodeAwardListFragment.class, 3, data);
	}

	private void refreshAwardList() {
		// Adapter data and notifyDataSetChanged must run on the UI thread, and the caller is the
		// query worker thread. Each call appends a row for every map in awardList.
		AppMain.getCurrentActivity().runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	Helper.logDebug("fromData = " + awardList);
				for(Map<String, String> map : awardList) {
					HashMap<String, Object> item = new HashMap<String, Object>();
		    		// AwardTitle fills the title view and AwardContent the data view. A missing
		    		// key puts null in the row.
		    		item.put(BarcodeField.barcode_txt_title.name(), map.get("AwardTitle"));
		    		item.put(BarcodeField.barcode_txt_data.name(), map.get("AwardContent"));
		    		displayList.add(item);
		    	}
		    	adapter.notifyDataSetChanged();
		    }
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Helper.logDebug("onCreateView");
		rootView = inflater.inflate(R.layout.barcode_list, container, false);
		rootView.findViewById(R.id.txt_back).setOnClickListener(this);

		awardListView = (ListView) rootView.findViewById(R.id.list_barcode_title);
		awardListView.setOnItemClickListener(this);

		// The adapter is created before queryAwards starts, so refreshAwardList can notify it when
		// the worker finishes.
		adapter = new SimpleAdapter(getActivity(), displayList, R.layout.barcode_list_item,
									getFieldNames(), getViewIds());
		awardListView.setAdapter(adapter);

        // A new query starts each time the view is created.
        queryAwards();
		return rootView;
	}

	/**
	 * Sends LOY_REDEEM_U020 for the chosen award on a worker thread, using the same request fields
	 * and reply handling as queryAwards.
	 */
	protected void redeemAward(final Map<String, String> map) {
		Helper.logDebug("map = " + map);
		Helper.showProgressDialog(getString(R.string.str_authing));

		new Thread(new Runnable() {
			@Override
			public void run() {
				redeemRequest = new MposMessage(KeyExchangeManager.getInstance());
				redeemRequest.addField("TransactionCode", "LOY_REDEEM_U020");
				redeemRequest.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
				redeemRequest.addField("SendTime", Helper.currentTimestamp());
				redeemRequest.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));
				redeemRequest.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
				redeemRequest.addField("LocalLongitude", Helper.getCurrentLocation().longitude);
				// Links the redemption to the earlier query through the TransactionID from its
				// response.
				redeemRequest.addField("TransactionID", queryRequest.getValue("TransactionID"));
		        redeemRequest.addField("ASMRedeemType", "ByBarcode");
		        // The first barcode must be present in the map, because its value is dereferenced
		        // directly.
		        String _ASMRedeemBarcode1 = map.get("ASMRedeemBarcode1").toString();
		        redeemRequest.addField("ASMRedeemBarcode1", _ASMRedeemBarcode1);
		        // the second barcode is optional
		        String _ASMRedeemBarcode2 = map.get("ASMRedeemBarcode2");
		        // The second barcode is sent only when it is non-null and non-empty.
		        if(_ASMRedeemBarcode2 != null && _ASMRedeemBarcode2.isEmpty() == false) {
		        	redeemRequest.addField("ASMRedeemBarcode2", _ASMRedeemBarcode2);
		        }

				new SoapClient().execute(redeemRequest);
				String responseCode = redeemRequest.getValue("ResponseCode");
				String responseMsg =  redeemRequest.getValue("ResponseMsg");
				if(!handleResponseError(redeemRequest)) {
					if(responseCode.equals("000")){
						// On success the server's ResponseMsg is shown, and confirming it returns
						// to the menu through event code 3.
						Helper.showMessageDialog(responseMsg, new View.OnClickListener[]{
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									returnToMenu();
								}
							},

						});
					} else {
			    		Helper.showTransactionResult(redeemRequest, new View.OnClickListener[]{
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Helper.dismissDialog();
										ActivityEventBus.getInstance().notifyListeners(screenId, BarcodeAwardListFragment.class, 2, data);
						    		}
						    	},
			    		});
					}
				}
			}
		}).start();
	}

	/**
	 * The hardware back action posts event code 1, which differs from the back text's code 3.
	 */
	@Override
	public void goBack() {
		Helper.logDebug("onBackPressed");
		ActivityEventBus.getInstance().notifyListeners(screenId, BarcodeAwardListFragment.class, 1, data);
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any click is handled.
		Helper.hideKeyboard();
		switch (v.getId()) {
		case R.id.txt_back:
			ActivityEventBus.getInstance().notifyListeners(screenId, BarcodeAwardListFragment.class, 3, data);
			break;
		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
		// The prompt shows the AwardContent of the row at this position, read directly from
		// awardList.
		Helper.showTwoButtonDialog("是否進行兌換\r\n" + awardList.get(position).get("AwardContent"),
				"兌換", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Redemption starts only after the user confirms in the dialog.
						redeemAward(awardList.get(position));
					}
				},
				"取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Helper.dismissDialog();
					}
				});


	}
}
