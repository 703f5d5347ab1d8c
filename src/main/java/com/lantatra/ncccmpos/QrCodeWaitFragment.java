/*
 * Shows a QR code for a pending payment, counts down its validity and polls the server until the
 * payment is reported complete, then fetches the QR transaction result and passes it on.
 * onCreateView starts the countdown, a background bitmap build and the poll thread. Each poll
 * posts readerSN and transactionID, and a "Y" reply calls onPaymentConfirmed. That method stops
 * the timer and polling and signals a main-looper handler, which calls startQrTransaction. A
 * worker then runs runSyncTask and sendQrTransaction; a "000" response fills data and raises event
 * 4, while a timeout or a failed response raises event 2. onPause halts polling and the timer, and
 * onResume restarts both with the time that was left.
 */
package com.lantatra.ncccmpos;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantatra.ncccmpos.PrefStore.PrefKey;
import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;
import com.lantatra.ncccmpos.model.PaymentInput;
import com.lantatra.ncccmpos.model.PaymentInput.PaymentType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class QrCodeWaitFragment extends BaseFragment<PaymentInput> implements View.OnClickListener {

	private View menuImg, rootView = null;
	private TextView timerText;
	private EditText amountEdit;
	private ImageView qrImageView;
	private CountDownTimer countTimer;
	private MposMessage request;
	
	/**
	 * Built with the fragment and started in onCreateView; a Thread can be started only once, so
	 * creating the view a second time on the same instance would throw. onResume starts a new one
	 * after a pause.
	 */
	final Runnable pollTask = new Runnable() {
		// Poll whether this QR code payment has been completed
		@Override
		public void run() {
			Helper.logDebug("isRunning");
			// The loop ends when threadRunning becomes false, set by onPause or by a confirmed
			// payment, or when onResume has started a newer thread; an interrupt is logged and
			// polling goes on.
			while (threadRunning && pollThread == Thread.currentThread()) {
				try {
					pollPaymentStatus();
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					Helper.logDebug(e);
				}
			}
		}
	};
	Thread pollThread = new Thread(pollTask);
	
	/**
	 * pollingActive turns false only when a payment is confirmed; it keeps later "Y" replies from
	 * confirming again and stops onResume from restarting polling, while threadRunning only
	 * decides whether the current poll loop keeps going.
	 */
	boolean pollingActive = true;
	boolean threadRunning = true;

	/**
	 * The poll thread does not start the transaction itself; this message moves startQrTransaction
	 * onto the main thread, so the check and set of queryStarted always happen on that one thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Helper.logDebug("handleMessage");
			startQrTransaction();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		rootView = inflater.inflate(R.layout.payment_qrcode_wait_data, container, false);
		Helper.logDebug("onCreateView");
		menuImg = rootView.findViewById(R.id.img_menu);
		menuImg.setOnClickListener(this);
		TextView titleView = (TextView) rootView.findViewById(R.id.txt_title);
		//----金額
		rootView.findViewById(R.id.lay_money);
		amountEdit = (EditText) rootView.findViewById(R.id.edit_pay_money);
		Helper.addThousandsSeparator(amountEdit);
		amountEdit.setText(data.amount);
		amountEdit.setEnabled(false);
		Helper.disableTextSelectionMenu(amountEdit);
		amountEdit.setLongClickable(false);
		
		//---logo
		String canUseCard = AppMain.qrSupCardType;
		// Each card letter found in AppMain.qrSupCardType makes the matching logo visible; logos
		// for absent letters keep whatever visibility the layout gives them.
		if(canUseCard.contains("V"))((ImageView)rootView.findViewById(R.id.img_visa)).setVisibility(View.VISIBLE);
		if(canUseCard.contains("M"))((ImageView)rootView.findViewById(R.id.img_master)).setVisibility(View.VISIBLE);
		if(canUseCard.contains("J"))((ImageView)rootView.findViewById(R.id.img_jcb)).setVisibility(View.VISIBLE);
		if(canUseCard.contains("C"))((ImageView)rootView.findViewById(R.id.img_union)).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.logo_emv).setVisibility(View.VISIBLE);
		
		qrImageView = (ImageView)rootView.findViewById(R.id.img_qrcode);
		timerText = (TextView) rootView.findViewById(R.id.txt_timer);
	
		startCountdown();
		
		// The QR bitmap is built on a background thread, and onPostExecute sets it on the main
		// thread only if the build returned non-null.
		new BitmapLoadTask().execute();
				
		pollThread.start();
		
		return rootView;
	}

	private class BitmapLoadTask extends AsyncTask {

		@Override
		protected Bitmap doInBackground(Object... params) {
			Helper.logDebug("st");
			Bitmap bitmap = Helper.buildQrBitmap(data.qrCode);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result != null) {
				qrImageView.setImageBitmap((Bitmap) result);
			}
			Helper.logDebug("end");
		}

	}

	@Override
	public void goBack() {
		Helper.logDebug("onBackPressed");
		ActivityEventBus.getInstance().notifyListeners(screenId, QrCodeWaitFragment.class,
				1, null);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) 
		{
			case R.id.img_menu:
			{
				ActivityEventBus.getInstance().notifyListeners(screenId, QrCodeWaitFragment.class, 3, null);
				break;
			}
		}
	}
	
	private void startQrTransaction() {
		// queryStarted makes the QR transaction run at most once for this fragment, even if more
		// handler messages arrive.
		if (queryStarted) {
			return;
		}
		queryStarted = true;
		
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				if (runSyncTask()) {
					if (Thread.currentThread().isInterrupted()) {
						return;
					}
					sendQrTransaction();
				} else {
					if (Thread.currentThread().isInterrupted()) {
						return;
					}
					Helper.showMessageDialog("建立金鑰失敗，請重新配對");
				}
			}
		});
		worker.start();
	}
	
	private void onPaymentConfirmed() {
		cancelCountdown();
		// The message is posted before the flags are cleared; the current poll loop then finishes
		// its five-second sleep and exits at its next check.
		handler.sendEmptyMessage(0);
		threadRunning = false;
		pollingActive = false;
	}
	
	private void pollPaymentStatus() {
		// Create a new HttpClient and Post Header
		HttpClient httpclient = new DefaultHttpClient();
		try
		{
		    Helper.logDebug("postData");
		    HttpPost httppost = new HttpPost(getString(R.string.config_namespace) + "QueryIsQRSuccessServlet");
		 
		    // Add your data
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		    nameValuePairs.add(new BasicNameValuePair("readerSN", PrefStore.getPref(PrefKey.ReaderSN, "")));
		    nameValuePairs.add(new BasicNameValuePair("transactionID", data.transactionId));
		    
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    Helper.logDebug("ReaderSN = " + PrefStore.getPref(PrefKey.ReaderSN, ""));
		    Helper.logDebug("mInput.TransactionID = " + data.transactionId);
		 
		    // Execute HTTP Post Request
		    HttpResponse response = httpclient.execute(httppost);
		    
		    // Get response data
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				String content = EntityUtils.toString(entity);
				Helper.logDebug("content = " + content);
				// Only a body equal to "Y", ignoring case, counts as paid; any other body leaves
				// polling running.
				if (pollingActive && content.equalsIgnoreCase("Y")) {
					// Request QR parameters
					onPaymentConfirmed();
				}
			}
		}
		catch (Exception e) {
			Helper.logDebug(e);
		}
		finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	private boolean queryStarted = false;
	
	private void onTimeout() {
		// Raised when the countdown reaches zero, using the same event 2 that dismissing a failed
		// transaction result sends.
		ActivityEventBus.getInstance().notifyListeners(screenId, QrCodeWaitFragment.class,
				2, data);
	}
	
	private void applyQrResult() {
		// Fill in the PaymentInput object
		data.qrCode = request.getValue("QRCode");
		// HasAward counts as true only for the exact lowercase string "true"; data is fully
		// updated before event 4 hands it on.
		data.hasAward = request.getValue("HasAward").equals("true"); 
		data.awardDescription = request.getValue("AwardDescription");
		data.paymentType = PaymentType.QRCODE;
		
		ActivityEventBus.getInstance().notifyListeners(screenId, QrCodeWaitFragment.class,
				4, data);
	}
	
	private void sendQrTransaction() {
		PrefStore.getPref(PrefKey.TMSVersion, "0");
		PrefStore.getPref(PrefKey.MertParaVersion, "0");
		
		// Prepare POST request
		request = new MposMessage(KeyExchangeManager.getInstance());
		request.addField("TransactionCode", "OP_QRTXN_U031");
		request.addField("ReaderSN", PrefStore.getPref(PrefKey.ReaderSN, ""));
		request.addField("SendTime", Helper.currentTimestamp());
		request.addField("TokenID", PrefStore.getPref(PrefKey.TokenID, ""));
		request.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
		request.addField("LocalLongitude", Helper.getCurrentLocation().longitude);
		request.addField("TransactionID", data.transactionId);
		
		// Send request
		SoapClient client = new SoapClient();
		client.execute(request);
		
		String rspCode = request.getValue("ResponseCode");
		Helper.logDebug("responseCode = " + rspCode);
		// Runs on the worker thread; for any code other than "000" the result dialog is shown, and
		// closing it raises event 2.
		if (rspCode.equals("000")) 
		{
			applyQrResult();
		}
		else 
		{
			Helper.showTransactionResult(request, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Helper.dismissDialog();
					ActivityEventBus.getInstance().notifyListeners(screenId, QrCodeWaitFragment.class,
							2, data);
				}
			});
		}
	}
	
	private void startCountdown() {
		// Any running timer is cancelled first, so only one ticks at a time; the new one starts
		// from millisLeft. Example: after a pause with 65000 ms left, the display resumes at
		// 01:05.
		cancelCountdown();
		if (countTimer == null) {
			final SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
			// UTC keeps the device's time-zone offset out of the mm:ss text, since the value
			// formatted is a duration rather than a clock time.
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			// 5 minutes with 1-second ticks, or what was left of them at a pause; mm:ss formatting
			// of the remaining milliseconds shows, for example, 04:59.
			countTimer = new CountDownTimer(millisLeft, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// Saved on every tick so that startCountdown can resume from it after a pause.
					millisLeft = millisUntilFinished;
					String timeString = sdf.format(Long.valueOf(millisUntilFinished));
					if (timerText != null) {
						timerText.setText("有效時間 " + timeString);
					}
				}
				
				@Override
				public void onFinish() {
					onTimeout();
				}
			};
		}
		countTimer.start();
	}
	
	private long millisLeft = 1000*60*5;

	private void cancelCountdown() {
		if (countTimer != null) {
			countTimer.cancel();
			countTimer = null;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Clearing threadRunning ends the poll loop after its current sleep; pollingActive is left
		// as it was, so onResume can tell whether the payment is still awaited.
		threadRunning = false;
		cancelCountdown();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Polling and the countdown stopped by onPause go on while the payment is still awaited.
		if (!threadRunning && pollingActive) {
			threadRunning = true;
			pollThread = new Thread(pollTask);
			pollThread.start();
			startCountdown();
		}
	}
}
