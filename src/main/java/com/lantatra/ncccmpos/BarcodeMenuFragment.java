/*
 * Builds the redemption menu grid from feature flags and routes each tapped item. buildMenuItems
 * fills menuItems with maps that hold a title, an icon, a target class and, for some items,
 * request data. onItemClick copies the class and data into navState and then chooses an action:
 * start the barcode scan activity, confirm and void the previous redemption, or post event code 4
 * with navState so the host can open the next screen. voidRedeem sends LOY_VOIDREDEEM_U020 on a
 * worker thread and reports the outcome in a dialog.
 */
package com.lantatra.ncccmpos;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;
import com.lantatra.ncccmpos.model.DefaultRequest;
import com.lantatra.ncccmpos.model.TypedValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarcodeMenuFragment extends BaseFragment<Void> implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Has no members and is used only as a class identity that marks the cancel item in
	 * onItemClick.
	 */
	private class CancelBarcodeMarker { }

	private View rootView = null;
	private SimpleAdapter menuAdapter;
	/**
	 * Shared by onItemClick, openNextScreen and goBack, so the events carry the last tapped item's
	 * class and data.
	 */
	private TypedValue navState;
	private MposMessage voidRequest;

    /**
     * Each map is keyed by the strings below. Only the image and title keys are bound to views,
     * while the action keys carry routing data.
     */
    List<Map<String, Object>> menuItems = new ArrayList<Map<String, Object>>();
	private String imgKey = "img_main_menu_item";
	private String titleKey = "txt_main_menu_item";
	private String actionKey = "actioin_main_menu_item";
	private String actionDataKey = "actioin_main_menu_item_data";

	/**
	 * With all three flags on, the order is barcode, card, cancel and card query, which gives four
	 * items. The two card items both target PaymentWaitFragment with a new DefaultRequest, so they
	 * differ only in title and icon.
	 */
	private void buildMenuItems() {
    	// navState is recreated whenever the menu is built.
    	navState = new TypedValue<>();

    	if(Helper.isBarcodeRedeemEnabled()) {
	    	HashMap<String, Object> item1 = new HashMap<String, Object>();
			item1.put(titleKey, "條碼兌換");
	    	item1.put(imgKey, R.drawable.icon_barcode_2x);
	    	item1.put(actionKey, ActyScanBarcode.class);
	    	menuItems.add(item1);
    	}

    	if(Helper.isCardRedeemEnabled()) {
	    	HashMap<String, Object> item1 = new HashMap<String, Object>();
	    	item1.put(titleKey, "過卡兌換");
	    	item1.put(imgKey, R.drawable.icon_card_2x);
	    	item1.put(actionKey, PaymentWaitFragment.class);
	        item1.put(actionDataKey, new DefaultRequest());
	    	menuItems.add(item1);
    	}

    	if(Helper.isVoidRedeemEnabled()) {
	    	HashMap<String, Object> item2 = new HashMap<String, Object>();
			item2.put(titleKey, "取消前一筆兌換");
	    	item2.put(imgKey, R.drawable.icon_cancel_2x);
	    	item2.put(actionKey, CancelBarcodeMarker.class);
	    	menuItems.add(item2);
    	}

    	if(Helper.isCardRedeemEnabled()) {
	    	HashMap<String, Object> item1 = new HashMap<String, Object>();

	    	item1.put(titleKey, "優惠兌換查詢");
	    	item1.put(imgKey, R.drawable.icon_search_2x);
	    	item1.put(actionKey, PaymentWaitFragment.class);
	        item1.put(actionDataKey, new DefaultRequest());
	    	menuItems.add(item1);
    	}
	}


    /*
     * method layer
     */

    private void voidRedeem() {
		Helper.showProgressDialog("");

		// The message is built on the calling thread, and only the SOAP call and the result
		// handling run on the worker.
		voidRequest = new MposMessage(KeyExchangeManager.getInstance());
        voidRequest.addField("TransactionCode", "LOY_VOIDREDEEM_U020");
        voidRequest.addField("ReaderSN", PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));
        voidRequest.addField("SendTime", Helper.currentTimestamp());
        voidRequest.addField("TokenID", PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));
        voidRequest.addField("LocalLatitude", Helper.getCurrentLocation().latitude);
        voidRequest.addField("LocalLongitude", Helper.getCurrentLocation().longitude);

		new Thread(new Runnable() {
			@Override
			public void run() {
				new SoapClient().execute(voidRequest);
				if(!handleResponseError(voidRequest)) {
					// "000" is the success code. Both outcomes end in a dialog that only closes
					// itself.
					if(voidRequest.getValue("ResponseCode").equals("000")) {
						Helper.showMessageDialog(voidRequest.getValue("ResponseMsg"), new View.OnClickListener[] {
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Helper.dismissDialog();
								}
							},
						});
					} else {
			    		Helper.showTransactionResult(voidRequest, new View.OnClickListener[]{
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Helper.dismissDialog();
								}
							},
						});
					}
				}
			}
		}).start();
	}

	/**
	 * Event code 4 carries navState, which holds the target class and data that onItemClick set.
	 */
	private void openNextScreen() {
		ActivityEventBus.getInstance().notifyListeners(screenId, BarcodeMenuFragment.class,
				4, navState);
	}

    /*
     * override layer
     */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.barcode_menu, container, false);
		menuAdapter = new SimpleAdapter(getActivity(), menuItems, R.layout.main_menu_item,
				new String[] { imgKey, titleKey },
				new int[] { R.id.img_main_menu_item, R.id.txt_main_menu_item });
		GridView gridView = (GridView) rootView.findViewById(R.id.gridview);
		gridView.setAdapter(menuAdapter);
		gridView.setOnItemClickListener(this);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		rootView.findViewById(R.id.img_menu).setOnClickListener(this);

		// The adapter was given menuItems itself, so filling that list here populates the grid.
		buildMenuItems();

		return rootView;
	}

	@Override
	public void goBack() {
		Helper.logDebug("onBackPressed");
		ActivityEventBus.getInstance().notifyListeners(screenId, BarcodeMenuFragment.class,
				1, navState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_menu:
			// The menu icon posts event code 3 with no data.
			ActivityEventBus.getInstance().notifyListeners(screenId, BarcodeMenuFragment.class,
					3, null);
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
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// navState is overwritten before the null check, so it keeps the last tapped item even
		// when that item has no action.
		navState.valueClass = (Class) menuItems.get(position).get(actionKey);
		navState.value = menuItems.get(position).get(actionDataKey);

		// Items without a target class do nothing.
		if(navState.valueClass == null)
			return;

		if(navState.valueClass == ActyScanBarcode.class) {
			// Barcode scanning opens as a separate activity and does not go through the event bus.
			startActivity(new Intent(getContext(), ActyScanBarcode.class));
		}
		else if(navState.valueClass == CancelBarcodeMarker.class) {
			Helper.showTwoButtonDialog("是否取消前一筆兌換", "取消兌換", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					voidRedeem();
				}
			}, "取消", new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Helper.dismissDialog();
				}
			});
		}
		else {
			openNextScreen();
		}
	}
}
