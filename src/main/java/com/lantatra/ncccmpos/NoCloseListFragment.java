/*
 * Shows the rows in data.detailRows as a list, lets the user pick one, and queries the server for
 * that transaction's details on a worker thread. onCreateView builds a SimpleAdapter over itemList
 * and fills it. onItemClick stores the chosen row in data.receiptFields and then calls
 * findTransaction. A reply code of "000" copies the reply into data and posts event 4, while any
 * other code shows a result dialog whose button posts event 2. Leaving the screen posts event 1
 * from goBack, or event 3 or an exit prompt from the back image.
 */
package com.lantatra.ncccmpos;

import android.app.Activity;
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
import com.lantatra.ncccmpos.model.TransactionReceipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Works on the TransactionReceipt held in the inherited data field, and serves as its own click
 * and item-click listener.
 */
public class NoCloseListFragment extends BaseFragment<TransactionReceipt> implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private ListView listView;
	private SimpleAdapter adapter;

	private View rootView = null;
	
    /**
     * Each map is keyed by BaseItemField names so the adapter can match values to row views. The
     * adapter holds this same list object, so rows added later appear after notifyDataSetChanged.
     */
    List<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);    		

		rootView = inflater.inflate(R.layout.query_noclose_list, container, false);

		//bind events
		rootView.findViewById(R.id.img_back).setOnClickListener(this);

		listView = (ListView)rootView.findViewById(R.id.list_view);	
		listView.setOnItemClickListener(this);
		
		//set adapter for list view
		adapter = new SimpleAdapter(getActivity(), itemList, R.layout.base_title_list_item, itemFieldNames(), itemViewIds());
		listView.setAdapter(adapter);
		
		// Runs only after the adapter is assigned, because populateList calls notifyDataSetChanged
		// on it.
		populateList();

		return rootView;
	}
	
    /**
     * Populate list items
     */
	private void populateList()
	{
		AppUtils.logDebug("mInput.queryNocloseList = " + data.detailRows);
		
		// Adds one map per detail row, in order. Only HappyGo rows get the logo and points keys,
		// so other rows leave those views unfilled.
		for (Map<String, String> row : data.detailRows)
		{
	        Map<String, Object> map = new HashMap<String, Object>();

			boolean happyGo = AppUtils.isHappyGoRow(row);
			String txnType = AppUtils.formatTwoLines(happyGo, row.get("TransactionType"));

	        if (happyGo)
	        {
	        	map.put(BaseItemField.base_item_img_happygo.name(), R.drawable.logo_happygo);
		        
		        AppUtils.putFegPoint(BaseItemField.base_item_txt_hg_point.name(), 
		        		map, BaseItemField.base_item_txt_hg_point.name(), row);
	        }
	        
	        map.put(BaseItemField.base_item_txt_type.name(), txnType);
	        map.put(BaseItemField.base_txt_card_no.name(), row.get("MaskPAN"));
	        map.put(BaseItemField.base_txt_date.name(), AppUtils.formatTransactionDateTime(row, AppUtils.dateTimeFormat));
	        // The amount is formatted by AppUtils and shown with an "NT$ " prefix.
	        map.put(BaseItemField.base_item_txt_nt.name(), "NT$ " + AppUtils.formatAmount(row.get("AmtTransaction")));
	        
	        itemList.add(map);
		}
 
        adapter.notifyDataSetChanged();
	} 
	
	/**
	 * Set on the worker thread in findTransaction. It carries the fields sent and, once
	 * SoapClient.execute returns, the reply values read through getValue.
	 */
	MposMessage request;

	/**
	 * Open result page
	 */
	private void openResultPage()
	{
		// Closes the progress dialog opened in findTransaction before the event bus moves on to
		// the next page.
		AppUtils.dismissDialog();

		//next page
		ActivityEventBus.getInstance().notifyListeners(screenId, NoCloseListFragment.class, 4, data);
	}
	
	@Override
	public void goBack()
	{
		AppUtils.logDebug("onBackPressed");

		// Posts event 1 with the current data.
		ActivityEventBus.getInstance().notifyListeners(screenId, NoCloseListFragment.class, 1, data);
	}

	/**
	 * Query the details of the selected transaction
	 */
	protected void findTransaction()
	{
		// The dialog stays up until a success, an error dialog, or handleResponseError takes over.
		AppUtils.showProgressDialog(getString(R.string.str_querying));

		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{	
				//connect to server
				request = new MposMessage(KeyExchangeManager.getInstance());
				request.addField("TransactionCode", "OP_FIND_U027");
				request.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
				request.addField("SendTime", AppUtils.currentTimestamp());	
				request.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));
				request.addField("LocalLatitude", AppUtils.getCurrentLocation().latitude);
				request.addField("LocalLongitude", AppUtils.getCurrentLocation().longitude);
				
				request.addField("TransactionID", data.traceNumber);
				// TransactionID sends data.traceNumber, while FindTxn@TransactionID names the
				// selected row's transaction.
				request.addField("FindTxn@TransactionID", data.receiptFields.get("TransactionID"));

				// Reply values are read from the same request object right after execute returns.
				new SoapClient().execute(request);
				
				// When this returns true the thread ends without posting an event, so the outcome
				// depends on handleResponseError.
				if (handleResponseError(request))
				{
					return;
				}
				
				//handle transaction result
				if (request.getValue("ResponseCode").equals("000"))
				{
					// Reached only when ResponseCode is "000". Reply values are copied into the
					// fields of data shown below, then the result page opens.
					data.transactionId = request.getValue("TransactionID");
					data.amount = request.getValue("AmtTransaction");
					data.cardNumber = request.getValue("ApproveCode");
					data.authResponseCode = request.getValue("AuthResponseCode");
					// An empty CardType in the selected row gives the brand "HappyGo"; any other
					// value is used as the brand itself.
					if(data.receiptFields.get("CardType").isEmpty())
						data.setCardBrand("HappyGo");
					else
						data.setCardBrand(data.receiptFields.get("CardType"));
					data.hostName = request.getValue("HostName");
					data.receiptNumber = data.receiptFields.get("MaskPAN");
					data.refundBalance = request.getValue("RefundBalance");
					data.memo = request.getValue("Remark");			
					data.requiredSign = request.getValue("RequiredSign");	
					data.cardType = request.getValue("RRN");
					// If RRN is null or empty, SPRRN is used instead.
					if(data.cardType == null || data.cardType.isEmpty())
						data.cardType = request.getValue("SPRRN");
					data.terminalId = request.getValue("TerminalID");
					data.transactionDate = request.getValue("TransactionDateTime");
					data.transactionMode = request.getValue("TransactionMode");
					data.setStatus(request.getValue("TransactionStatus"));
					data.invoiceNumber = request.getValue("TransactionType");
					data.bankName = request.getValue("TotalAmt");
					data.productCode = request.getValue("AdditionalAmt");
					data.memo = request.getValue("DownPayment");
					data.signature = request.getValue("InstallmetPayment");
					data.terminalSerial = request.getValue("InstallmetPeriod");
					data.merchantId = request.getValue("PointOfRedemption");
					data.pointBalance = request.getValue("PointOfBalance");
					data.batchNumber = request.getValue("PaidCreditAmt");
					
					openResultPage();
				} 	
				else
				{
					// Any code other than "000" shows the result dialog. Its button closes the
					// dialog and posts event 2.
					AppUtils.showTransactionResult(request, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) 
						{
							AppUtils.dismissDialog();
							
							ActivityEventBus.getInstance().notifyListeners(screenId, NoCloseListFragment.class, 2, data);
						}
						
					});
				}
			}
		}).start();
	}

	@Override
	public void onClick(View view) 
	{			
		AppUtils.hideKeyboard();

		// Only the img_back view is handled; clicks on any other view do nothing.
		int id = view.getId();

		if (id == R.id.img_back)
		{
			// The exit prompt appears only in API mode and when the activity was started
			// with the "noclosetxn" action; otherwise the back button just sends event 3.
			if (AppUtils.isApiMode() && AppUtils.getIntentAction().equals("noclosetxn"))
			{
				//AlertDialog exit
				AppUtils.showTwoButtonDialog("現在要結束程式嗎？", "確認", new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0)
					{
						AppUtils.logDebug("finish");
						
						// The confirm button closes the prompt before finishing the activity.
						AppMain.getCurrentDialog().dismiss();
						
						//add result message {key, msg}
						List<String[]> msgList = new ArrayList<String[]>();
					    // Each entry is a {key, message} pair that is returned with RESULT_OK to
					    // the caller of the activity.
					    msgList.add( new String[]{"msg", "未結帳交易查詢結束"} );
					    
						AppUtils.finishWithResult(getActivity(), Activity.RESULT_OK,
								msgList);
					}
				}, "取消", new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) 
					{
						// Cancel only closes the prompt and keeps the list open.
						AppMain.getCurrentDialog().dismiss();
					}
				});
			}
			else
			{
				//back
				ActivityEventBus.getInstance().notifyListeners(screenId, NoCloseListFragment.class, 3, data);
			}
		} 
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		// Only passes the change to the superclass.
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index, long id)
	{
		//select the clicked row, then query its details
		data.receiptFields = data.detailRows.get(index);
		
		// The click index is used directly on detailRows. This works because populateList adds
		// exactly one list item per detail row, in the same order.
		findTransaction();
	}
}
