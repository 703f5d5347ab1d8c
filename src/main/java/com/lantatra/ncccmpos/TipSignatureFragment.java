/*
 * Collects an optional tip and the customer's signature for the payment held in data, in a
 * landscape layout. showTipAndClearSignature shows the current tip and wipes earlier signature
 * images. The add-amount button opens an input dialog whose value validateTipAmount checks against
 * a percentage of the sale. OK runs submitTransaction, which sends the tip on a worker thread when
 * tips apply; only then, on response 000, does it store the signature images in data and post
 * event 4. A failed response shows a dialog that posts event 2 under PaymentConfirmFragment, and
 * back navigation posts event 3 with data.
 */
package com.lantatra.ncccmpos;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantatra.ncccmpos.model.PaymentInput;
import com.lantatra.ncccmpos.model.TransactionRequest;
import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;

import java.text.NumberFormat;

public class TipSignatureFragment extends BaseFragment<PaymentInput> implements View.OnClickListener {

    private Button okButton;
    private Button addAmountButton;
    private Button clearButton;
    private TextView tipAmountText;
    private RelativeLayout signatureContainer;
    private SignatureView signatureView;
    private View rootView = null;

    /**
     * Built on the calling thread in submitTransaction and sent on the worker thread. It is set
     * only when tips apply, which is also the only case in which run() sends it.
     */
    private MposMessage transactionRequest;
    /**
     * One-element array handed to the tip input dialog; validateTipAmount reads element 0 as the
     * tip, treating an empty string as 0.
     */
    private String[] tipAmountHolder = new String[]{"0"};

    private void showTipAndClearSignature() {
    	boolean isRedo = data instanceof TransactionRequest;

    	// The raw additionalAmount is written first, then reparsed with commas removed and shown
    	// with grouping separators. For example, "1500" and "1,500" both end as "1,500" in a
    	// locale that groups by thousands.
    	tipAmountText.setText(data.additionalAmount);
    	// Show the amount with thousand separators
    	NumberFormat formatter = NumberFormat.getInstance();
    	tipAmountText.setText(formatter.format(Long.parseLong(tipAmountText.getText().toString().replaceAll(",", ""))));
    	
        // Clear any signature left from a previous attempt
        data.signImage = null;
        data.smallSignImage = null;
        data.signatureBitmap = null;
    }

    private boolean validateTipAmount() {
    	// Treat an empty input as zero
    	tipAmountHolder[0] = tipAmountHolder[0].isEmpty() ? "0" : tipAmountHolder[0];
    	// Remove thousand separator (,)
        int addAtm = Integer.parseInt(tipAmountHolder[0].replaceAll(",", ""));

    	// The limit applies only when tips are enabled for this payment; otherwise any amount
    	// passes and the display is left as it is.
    	if (Helper.isTipEnabled(data)) {
            Helper.log("Utility.getMaxAddAmt() = " + Helper.getTipPercent());
            Helper.log("addAtm = " + addAtm);
            Helper.log("Integer.parseInt(mInput.money) = " + Integer.parseInt(data.amount.replaceAll(",", "")));
            Helper.log("(float) (addAtm / Integer.parseInt(mInput.money)) = " + Integer.parseInt(data.amount) * Helper.getTipPercent());

			// The sale amount is parsed without removing commas, so data.amount must hold plain
			// digits here. With a money of 1000 and a tip percent of 0.3, any tip above 300 is
			// rejected.
			if (addAtm > Integer.parseInt(data.amount) * Helper.getTipPercent()) {
    			Helper.showMessageDialog("小費高於30% TIPS OVER LIMIT",
    	                new View.OnClickListener() {

    	                    @Override
    	                    public void onClick(View v) {
    	                        Helper.dismissDialog();
    	                        // Ask for the tip amount again
    	                        showTipInputDialog();
    	                    }
    	                }
    	        );

                return false;
            }

			// Format number with thousand separator (,) after validation
			tipAmountText.setText(Helper.formatAmount(tipAmountHolder[0]));
    	}

    	return true;
    }

    private void submitTransaction() {
        // A rejected tip stops here. The limit dialog reopens the tip input, so OK must be pressed
        // again after the amount is corrected.
        if (!validateTipAmount()) {
            return;
        }

        // The stored tip is taken from the displayed text, not from tipAmountHolder, with commas
        // removed; for example, "1,200" becomes "1200".
        data.additionalAmount = tipAmountText.getText().toString().replaceAll(",", "");

        Helper.showProgressDialog("");
        
        if (Helper.isTipEnabled(data)) {
            // Built here, before the thread starts, so that run() only has to send it.
            transactionRequest = new MposMessage(KeyExchangeManager.getInstance());
            transactionRequest.addField("TransactionCode", "TXN_AUTH_U022");
            transactionRequest.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
            transactionRequest.addField("SendTime", Helper.currentTimestamp());
            transactionRequest.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));
            transactionRequest.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
            transactionRequest.addField("LocalLongitude", Helper.getCurrentLocation().longitude);
            transactionRequest.addField("TransactionID", data.transactionId);
            transactionRequest.addField("AdditionalAmt", data.additionalAmount);
        }
        
        new Thread(new Runnable() {
            private void saveSignatureAndNotify() {
                Helper.dismissDialog();
                Helper.log("signatureView.isSignatured() = " + signatureView.hasSignature());
                // Without a signature the images stay null, as showTipAndClearSignature left them, and
                // the event is still sent.
                if (signatureView.hasSignature()) {
                    data.signatureBitmap = signatureView.getCachebBitmap();
                    // The full bitmap is kept, a copy scaled to 384 wide is made, and
                    // composeSignature builds signImage from that scaled copy.
                    data.smallSignImage = Helper.scaleTo384Width(data.signatureBitmap);
                    data.signImage = composeSignature(data.smallSignImage);
                    Helper.log("mInput.SignImage = " + data.signImage);
                }
                
                ActivityEventBus.getInstance().notifyListeners(screenId, TipSignatureFragment.class, 4, data);
            }
            
            @Override
            public void run() {
                // Without tips, no server call is made and the signature is saved straight away.
                if (Helper.isTipEnabled(data)) {
                    SoapClient instance = new SoapClient();
                    instance.execute(transactionRequest);
                    String responseCode = transactionRequest.getValue("ResponseCode");
                    // When handleResponseError returns true, the response was already dealt with,
                    // so neither the failure dialog nor the signature step runs.
                    if (handleResponseError(transactionRequest)) {
                        return;
                    }
                    if (!responseCode.equals("000")) {
                        // On any code other than 000 the signature is not saved; dismissing the
                        // result dialog posts event 2 with data, under
                        // PaymentConfirmFragment.class rather than this class.
                        Helper.showTransactionResult(transactionRequest, new View.OnClickListener[] {
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        Helper.dismissDialog();
                                        ActivityEventBus.getInstance().notifyListeners(screenId, PaymentConfirmFragment.class, 2, data);
                                    }
                                }
                        });
                        
                        return;
                    } else {
                    	// AuthConfirmImage from an approved tip is copied into data before the
                    	// signature step sends data on with event 4.
                    	data.authConfirmImage = transactionRequest.getValue("AuthConfirmImage");
                    }
                }

                saveSignatureAndNotify();
            }
        }).start();
    }
    
    private void showTipInputDialog() {
    	// The dialog starts from the amount currently shown, separators included;
    	// validateTipAmount strips them when the dialog is dismissed.
    	tipAmountHolder[0] = tipAmountText.getText().toString();
    	Helper.showInputDialog(tipAmountHolder, "請輸入小費(TIPS AMOUNT)", new DialogInterface.OnDismissListener[]{
    				new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							// Every dismissal runs the check, so an amount over the limit brings
							// this dialog back through the limit message's button.
							validateTipAmount();
						}
					}
				});
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Activity activity = getActivity();
        // Sets portrait again when the view goes away, undoing the landscape request made in
        // onCreateView.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.payment_signature, container, false);
        
        Activity activity = getActivity();
        // Landscape is requested for as long as this screen's view exists; onDestroyView sets
        // portrait back.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        //Confirm button
        okButton = (Button) rootView.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);
        
        addAmountButton = (Button) rootView.findViewById(R.id.btn_add_amt);
        addAmountButton.setOnClickListener(this);
        
        clearButton = (Button) rootView.findViewById(R.id.btn_clean);
        clearButton.setOnClickListener(this);
        
        tipAmountText = (TextView) rootView.findViewById(R.id.txt_add_amt);
        // Without tips, the tip button, the amount and the label next to them are hidden, but
        // INVISIBLE keeps their space in the layout.
        if (!Helper.isTipEnabled(data)) {
        	addAmountButton.setVisibility(View.INVISIBLE);
        	tipAmountText.setVisibility(View.INVISIBLE);
        	rootView.findViewById(R.id.cancel_item_txt_nt).setVisibility(View.INVISIBLE);
        }
        
        signatureContainer = (RelativeLayout) rootView.findViewById(R.id.lay_signature);
        // Created in code and added to the container; submitTransaction reads it later, so it must
        // exist before OK can be pressed.
        signatureView = new SignatureView(getActivity());
        signatureContainer.addView(signatureView);
        
        // Runs after tipAmountText is found, because it writes into it.
        showTipAndClearSignature();
        return rootView;
    }

    @Override
    public void goBack() {
        Helper.log("onBackPressed");
        ActivityEventBus.getInstance().notifyListeners(screenId, TipSignatureFragment.class, 3, data);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
        case R.id.btn_ok:
            submitTransaction();
            break;
        case R.id.btn_add_amt:
        	showTipInputDialog();
            break;
        case R.id.btn_clean:
            // Clearing only affects the drawing; the images in data are taken from it only when
            // the transaction is submitted.
            signatureView.clearSignature();
            break;
        }
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
