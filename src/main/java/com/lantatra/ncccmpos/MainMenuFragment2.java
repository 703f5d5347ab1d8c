/*
 * Builds the main menu grid of payment and management functions and forwards the user's choice
 * through ActivityEventBus. onCreateView binds a SimpleAdapter to the menuItems list and then
 * calls buildMenuItems, which first reads the per-function switches from the MPA parameters and
 * then fills that same list. A click stores the chosen row's target fragment class in
 * pendingSelection. For payment rows it also stores a PaymentInput. It then posts event code 4.
 * Back posts code 1 with the fragment's data.
 */
package com.lantatra.ncccmpos;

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

import com.lantatra.ncccmpos.model.PaymentInput;
import com.lantatra.ncccmpos.model.TypedPair;
import com.lantatra.ncccmpos.messaging.MposMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainMenuFragment2 extends BaseFragment<Void>
        implements AdapterView.OnItemClickListener {

	private View menuView = null;

	/**
	 * Shared with menuAdapter by reference; each row maps imageKey, textKey and actionKey to an
	 * icon resource, label and target fragment class.
	 */
	List<Map<String, Object>> menuItems = new ArrayList<>();
	private SimpleAdapter menuAdapter;

	/**
	 * These keys must match the from-array in onCreateView, which pairs imageKey and textKey in
	 * order with the item layout's image and text view ids.
	 */
	private String imageKey = "img_main_menu_item";
	private String textKey = "txt_main_menu_item";
	private String actionKey = "actioin_main_menu_item";

	private boolean generalPayEnabled;
	private boolean installmentEnabled;
	private boolean qrcodeEnabled;
	private boolean bonusEnabled;
	private boolean settleEnabled;
	private boolean refundEnabled;
	private boolean happyGoEnabled;
	/**
	 * Reused for every click; it holds the target class in type and, for payment rows, a
	 * PaymentInput in content.
	 */
	private TypedPair pendingSelection = new TypedPair<>();

	/**
	 * Row order follows the blocks below: enabled payment types, then coupon, settle and refund,
	 * then the two rows that are always appended. For example, with no switches on and coupon
	 * redemption off, only those last two rows appear.
	 */
	private void buildMenuItems() {
		loadTransactionFunctions();
		// Clearing first lets a rebuild replace rows instead of appending duplicates.
		menuItems.clear();
		Map<String, Object> item = new HashMap<>();

        // A single switch enables both the general and the union pay row; onItemClick tells them
        // apart only by their label text.
        if (generalPayEnabled) {
        	item = new HashMap<>();
        	item.put(textKey, getString(R.string.str_general_pay));
        	item.put(imageKey, R.drawable.icon_card_2x);
			item.put(actionKey, PaymentInputFragment.class);
			menuItems.add(item);

			item = new HashMap<String, Object>();
        	item.put(textKey, getString(R.string.str_union_pay));
        	item.put(imageKey, R.drawable.icon_card_2x);
			item.put(actionKey, PaymentInputFragment.class);
			menuItems.add(item);
		}

		if (qrcodeEnabled) {

			item = new HashMap<String, Object>();
        	item.put(textKey, getString(R.string.str_qrcode_pay));
        	item.put(imageKey, R.drawable.icon_qrcode);
			item.put(actionKey, QrAmountFragment.class);
			menuItems.add(item);
		}

		if (installmentEnabled) {
			item = new HashMap<String, Object>();
        	item.put(textKey, getString(R.string.str_installment_pay));
        	item.put(imageKey, R.drawable.icon_card_2x);
			item.put(actionKey, PaymentInputFragment.class);
			menuItems.add(item);
		}

		if(bonusEnabled){
			item = new HashMap<>();
			item.put(textKey, getString(R.string.str_bonus_pay));
			item.put(imageKey, R.drawable.icon_card_2x);
			item.put(actionKey, PaymentInputFragment.class);
			menuItems.add(item);
		}

		if (happyGoEnabled) {
			item = new HashMap<String, Object>();
	    	item.put(textKey, "HappyGo");
	    	item.put(imageKey, R.drawable.icon_card_2x);
			item.put(actionKey, MainMenuFragment.class);
			menuItems.add(item);
		}

		if (AppUtils.isCouponRedemptionEnabled()) {
			item = new HashMap<String, Object>();
	    	item.put(textKey, "\u512a\u60e0\u514c\u63db");
	    	item.put(imageKey, R.drawable.icon_barcode_2x);
			item.put(actionKey, BarcodeMenuFragment.class);
			menuItems.add(item);
		}



		// The action is put after the map is added, which still works because the list holds the
		// same map object.
		if (settleEnabled) {
			item = new HashMap<String, Object>();
        	item.put(textKey, "\u7d50\u5e33");
        	item.put(imageKey, R.drawable.icon_settle_2x);
			menuItems.add(item);
			item.put(actionKey, CheckOutFragment.class);
		}

		if (refundEnabled) {
			item = new HashMap<String, Object>();
        	item.put(textKey, "\u9000\u8ca8\u4ea4\u6613");
        	item.put(imageKey, R.drawable.icon_refund_2x);
			item.put(actionKey, ReturnQueryFragment.class);
			menuItems.add(item);
		}

		// Added with no switch, so these last two rows are always present.
		item = new HashMap<String, Object>();
    	item.put(textKey, "\u5e33\u52d9\u67e5\u8a62");
    	item.put(imageKey, R.drawable.icon_search_2x);
		item.put(actionKey, QueryMenuFragment.class);
		menuItems.add(item);

		item = new HashMap<String, Object>();
    	item.put(textKey, "\u5176\u4ed6\u529f\u80fd");
    	item.put(imageKey, R.drawable.icon_setting_2x);
		item.put(actionKey, OtherMenuFragment.class);
		menuItems.add(item);
	}

	/**
	 * Event code 4 carries pendingSelection, so the listener reads whatever onItemClick last
	 * stored there.
	 */
	private void postMenuNavigation() {
		ActivityEventBus.getInstance().notifyListeners(
				screenId,
				MainMenuFragment2.class,
				4,
				pendingSelection);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		menuView = inflater.inflate(R.layout.main_menu, container, false);
		menuAdapter = new SimpleAdapter(
				getActivity(),
				menuItems,
				R.layout.main_menu_item,
				new String[] {
						imageKey, textKey
				},
				new int[] {
						R.id.img_main_menu_item, R.id.txt_main_menu_item
				});

		GridView grid = (GridView) menuView.findViewById(R.id.gridview);
		grid.setAdapter(menuAdapter);
		grid.setOnItemClickListener(this);
		grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Rows are filled after the adapter is attached, in the list the adapter was built over.
		buildMenuItems();
		return menuView;
	}

	@Override
	public void goBack() {
		AppUtils.logDebug("onBackPressed");
		ActivityEventBus.getInstance().notifyListeners(
				screenId,
				MainMenuFragment2.class,
				1,
				data);
	}

	/**
	 * Reads TRANSACTION_FUNCTION under "01HostDef" one character per flag. Index 0 is
	 * general/union pay, 2 is settle, 3 is refund, 7 is installment and 8 is bonus. For example,
	 * "YNYYNNNYN..." enables general, settle, refund and installment. Any exception is only
	 * logged, and flags assigned before it keep their new values. With a 9-character string,
	 * substring(9, 10) throws, so happyGoEnabled and qrcodeEnabled are left at their previous
	 * values, which is false on the first call.
	 */
	public void loadTransactionFunctions() {
		try {

			Map<String, Object> map =
					(Map) MposMessage.loadMpaParameters();
			map = (Map<String, Object>) map.get("01HostDef");
			// Each character of TRANSACTION_FUNCTION is a Y/N switch for one function
			String str = (String) map.get("TRANSACTION_FUNCTION");

			AppUtils.logDebug(str);

			generalPayEnabled = str.substring(0, 1).equalsIgnoreCase("Y");
			str.substring(1, 2).equalsIgnoreCase("Y");
			settleEnabled = str.substring(2, 3).equalsIgnoreCase("Y");
			refundEnabled = str.substring(3, 4).equalsIgnoreCase("Y");

			str.substring(4, 5).equalsIgnoreCase("Y");
			str.substring(5, 6).equalsIgnoreCase("Y");
			str.substring(6, 7).equalsIgnoreCase("Y");

			installmentEnabled = str.substring(7, 8).equalsIgnoreCase("Y");
			bonusEnabled = str.substring(8, 9).equalsIgnoreCase("Y");
			str.substring(9, 10).equalsIgnoreCase("Y");
			str.substring(10, 11).equalsIgnoreCase("Y");
			str.substring(11, 12).equalsIgnoreCase("Y");

			map =  (Map) MposMessage.loadMpaParameters();
			map = (Map<String, Object>) map.get("03HostDef");
			AppUtils.logDebug("happyMap = " + map);
			// HappyGo availability comes from a separate host entry, "03HostDef", rather than from
			// a character of the function string.
			happyGoEnabled = AppUtils.isHostEnabled(map);

			// QR code pay is not tied to any switch, but it is reached only when every earlier
			// step succeeded.
			qrcodeEnabled = true;

		} catch (Exception e) {
			AppUtils.logDebug(e);
		}
	}



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onItemClick(
			AdapterView<?> parent, View view, int position, long id) {
		// The position indexes menuItems directly, so the list must not change between display and
		// click.
		pendingSelection.type = (Class) menuItems.get(position).get(actionKey);
		if (pendingSelection.type == null) return;

		// The payment type is chosen by comparing the row label with string resources. content is
		// not reset here, so a row that matches none of these labels, such as the query menu,
		// keeps the content set by an earlier click.
		if (menuItems.get(position).get(textKey).
				equals(getString(R.string.str_general_pay))) {
			PaymentInput dataInput = new PaymentInput();
			dataInput.paymentType = PaymentInput.PaymentType.GENERAL;
			dataInput.fromClass = MainMenuFragment2.class;
			pendingSelection.content = dataInput;
		} else if (menuItems.get(position).get(textKey).
				equals(getString(R.string.str_union_pay))) {
			PaymentInput dataInput = new PaymentInput();
			dataInput.paymentType = PaymentInput.PaymentType.UNION;
			dataInput.fromClass = MainMenuFragment2.class;
			pendingSelection.content = dataInput;
		} else if(menuItems.get(position).get(textKey).
				equals(getString(R.string.str_bonus_pay))){
			PaymentInput dataInput = new PaymentInput();
			dataInput.paymentType = PaymentInput.PaymentType.BONUS;
			dataInput.fromClass = MainMenuFragment2.class;
			pendingSelection.content = dataInput;
		}else if (menuItems.get(position).get(textKey).
				equals(getString(R.string.str_installment_pay))) {
			PaymentInput dataInput = new PaymentInput();
			dataInput.paymentType = PaymentInput.PaymentType.INSTALLMENT;
			dataInput.fromClass = MainMenuFragment2.class;
			pendingSelection.content = dataInput;
		} else if (menuItems.get(position).get(textKey).
				equals(getString(R.string.str_qrcode_pay))) {
			PaymentInput dataInput = new PaymentInput();
			dataInput.paymentType = PaymentInput.PaymentType.QRCODE;
			dataInput.fromClass = MainMenuFragment2.class;
			pendingSelection.content = dataInput;
		}

		postMenuNavigation();
	}
}
