/*
 * Queries a card's remaining points from the server as soon as the screen is created and shows the
 * masked card number and balance. onCreateView binds the views and calls startQuery, which casts
 * the input to TransactionRequest, sets the title from requestCode, hides the result layout and
 * calls sendQuery. sendQuery fills the message with either a card number from the launching intent
 * or the input's EMV data. queryInBackground then sends it on a worker thread and posts success
 * results to the UI, or shows a result dialog on failure. The menu icon fires event 4 through
 * ActivityEventBus.
 */
package com.lantatra.ncccmpos;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.worker.DeviceManager;

import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;
import com.lantatra.ncccmpos.model.PaymentInput;
import com.lantatra.ncccmpos.model.TransactionRequest;

import java.util.ArrayList;
import java.util.List;

public class HappyGoQueryFragment extends BaseFragment<PaymentInput> implements OnClickListener
{
    private TextView txtCardNo;
    private TextView txtPoint;
    private View layView;
	private View imgMenu;
	/**
	 * The input seen as a TransactionRequest; data must be one or the cast in startQuery throws.
	 */
	private TransactionRequest transaction;
	MposMessage request;
    private TextView txtTitle;
	private View rootView = null;

    @Override
    public void onResume() {
    	super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.payment_happygo_query, container, false);

        txtTitle = (TextView) rootView.findViewById(R.id.txt_title);
        txtCardNo = (TextView) rootView.findViewById(R.id.txt_hg_card_no);
        txtPoint = (TextView) rootView.findViewById(R.id.txt_point);
        layView = rootView.findViewById(R.id.lay_view);
		imgMenu = rootView.findViewById(R.id.img_menu);
		imgMenu.setOnClickListener(this);

		// The query starts before the view is returned; layView stays invisible until a successful
		// response arrives.
		startQuery();


		ScrollView scrollview = (ScrollView) rootView.findViewById(R.id.scrollView1);
		// Posting defers fullScroll until after layout, when the ScrollView has its content
		// height, so it can scroll to the bottom.
		scrollview.post(new Runnable() { 
		    public void run() { 
		    	ScrollView scrollview1 = (ScrollView) rootView.findViewById(R.id.scrollView1);
		    	scrollview1.fullScroll(View.FOCUS_DOWN);  
		    } 
		});
        
        return rootView;
    }
    
	@Override
	public void goBack() {
		Helper.logDebug("onBackPressed");
        // Back fires event 1 with no payload.
        ActivityEventBus.getInstance().notifyListeners(screenId, HappyGoQueryFragment.class, 1, null);
    }
	
	@Override
    public void onClick(View v) {
        switch (v.getId()) 
		{
        	case R.id.img_menu: 
        		goToMenu(); 
        		break;
        }
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void startQuery() {
		transaction = (TransactionRequest) data;
		txtTitle.setText(transaction.requestCode);
		layView.setVisibility(View.INVISIBLE);
		sendQuery();
	}

	/**
     * 主要是給查詢用
     */
	private void sendQuery() {
		Helper.logDebug("sendHappyGoQuery");
		request = new MposMessage(KeyExchangeManager.getInstance());
		request.addField("TransactionCode", "FEG_INQUIRY_U080");
		request.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
		request.addField("SendTime", Helper.currentTimestamp());
		request.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));
		request.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
		request.addField("LocalLongitude", Helper.getCurrentLocation().longitude);

		// With a card number in the launching intent, the query is sent as ActionType "cross" with
		// that number as FEGQueryString. Without one, the reader's EMV tag data from the input is
		// used.
		if(Helper.hasHgCardNumExtra()) {
            request.addField("ActionType", "cross");
            request.addField("FEGQueryString", Helper.getHgCardNumFromIntent());
        }else{
            request.addField("FEGEMVTagData", data.emvData);
        }

		queryInBackground();
	}
	
	private void queryInBackground() {
		// The dialog is shown on the calling UI thread before the worker starts; success and
		// failure paths dismiss it.
		Helper.showProgressDialog("");
        (new Thread(new Runnable() {
        	@Override public void run() {
        		SoapClient client = new SoapClient();
    			client.execute(request);

				// The code is read before the network-error check, but it is compared only when
				// handleResponseError returns false.
				String responseCode = request.getValue("ResponseCode");
				// This return value is discarded; the message is read again inside the failure
				// action.
				request.getValue("ResponseMsg");

				if (!handleResponseError(request)) { // check network error
					if (responseCode.equals("000")) {
						// run ui thread
	                    rootView.post(new Runnable() {
	                        public void run() {
	                            Helper.dismissDialog();
	                            txtCardNo.setText(request.getValue("FEGMaskCardNo"));
	                            txtPoint.setText(request.getValue("RemainingPoint"));
	                            layView.setVisibility(View.VISIBLE);
	                        }
	                    });
					} else {
						OnClickListener[] actions = { 
								new OnClickListener() {
									@Override public void onClick(View v) {
										// In API mode the activity finishes with result
										// 0 and the response message as the "msg" extra; otherwise
										// screen event 2 is fired with the input.
										if (Helper.isApiMode()) {
					    					List<String[]> extras = new ArrayList<String[]>();
					    					extras.add(new String[] { "msg", request.getValue("ResponseMsg") });
					    					Helper.finishWithResult(getActivity(), 0, extras);
					    				} else {
					    					Helper.dismissDialog();
					    					ActivityEventBus.getInstance().notifyListeners(screenId, HappyGoQueryFragment.class, 2, data);
					    				}
									}
								} };
						Helper.showTransactionResult(request, actions);
					}
				}

				// Runs after every outcome, including network errors. When the query used EMV data
				// rather than an intent card number, the device gets a payload carrying
				// ContinuePayment's ordinal.
				if (!Helper.hasHgCardNumExtra())
					DeviceManager.getExisting().sendPayload(null, true, LabelMap.PaymentAction.ContinuePayment.ordinal());
        	}
        }	)).start();
	}

	private void goToMenu() {
		Helper.dismissDialog();
		// The menu icon dismisses any dialog and fires event 4 with the input.
		ActivityEventBus.getInstance().notifyListeners(screenId, HappyGoQueryFragment.class, 4, data);
	}
	
}
