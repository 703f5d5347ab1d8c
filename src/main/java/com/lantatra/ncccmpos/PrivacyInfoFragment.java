/*
 * Shows the bundled privacy page and requires a tick before continuing. btn_check toggles
 * privacyChecked and its tick background. btn_send stores isShowPrivacy as "true" and posts event
 * code 4 only while the box is ticked, and otherwise does nothing.
 */
package com.lantatra.ncccmpos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class PrivacyInfoFragment extends BaseFragment<Void> implements View.OnClickListener{

	private View rootView = null;
	private Button sendButton, checkButton;
	private boolean privacyChecked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.fragment_user_privacy_info, container, false);

		sendButton = (Button)rootView.findViewById(R.id.btn_send);
		sendButton.setOnClickListener(this);

		checkButton = (Button)rootView.findViewById(R.id.btn_check);
		checkButton.setOnClickListener(this);

		WebView webView = (WebView)rootView.findViewById(R.id.webView);
		// The page loads from the app's assets at 200 percent scale. Setting a WebViewClient keeps
		// link navigation inside this WebView.
		webView.loadUrl("file:///android_asset/mPOS_LegalPrivacy.html");
		webView.setInitialScale(200);
		webView.setWebViewClient(new WebViewClient());

		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send:
			if(privacyChecked) {
				// The preference is stored as the string "true", not as a boolean.
				PrefStore.putPref(PrefStore.PrefKey.isShowPrivacy, "true");
				ActivityEventBus.getInstance().notifyListeners(screenId, PrivacyInfoFragment.class,
						4, null);
			}break;
		case R.id.btn_check:
			if (privacyChecked == false) {
				checkButton.setBackgroundResource(R.drawable.tick);// display a tick
				privacyChecked = true;
			} else {
				// Background resource 0 clears the tick image.
				checkButton.setBackgroundResource(0);// remove tick
				privacyChecked = false;
			}
		default:
			break;
		}
	}
}
