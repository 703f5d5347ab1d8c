/*
 * Builds a grid of transaction functions and hands the chosen one to listeners through
 * ActivityEventBus. onCreateView calls buildMenuItems, which reads the enabled flags through
 * loadTransactionFunctions and fills menuItems and positionByType in a fixed order. When
 * LaunchRouter.parseAction() returns true, selectDefaultItem picks an item without a tap. Every
 * pick copies the item's target class and TransactionRequest into the shared menuState. Return and
 * cut-back picks may first ask for the refund password, and openTransaction then posts menuState
 * with code 4. Back posts menuState with code 1, and the menu icon posts code 3 with no payload.
 */
package com.lantatra.ncccmpos;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lantatra.ncccmpos.model.TransactionRequest;
import com.lantatra.ncccmpos.model.TransactionRequest.PointOperation;
import com.lantatra.ncccmpos.model.TypedRequest;
import com.lantatra.ncccmpos.messaging.MposMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainMenuFragment extends BaseFragment<Void> implements AdapterView.OnItemClickListener, View.OnClickListener {

	private SimpleAdapter menuAdapter;
	private View rootView = null;
	/**
	 * Backing list for the grid. Each map holds all four keys below, but only iconKey and titleKey
	 * are bound to views.
	 */
	List<Map<String, Object>> menuItems = new ArrayList<Map<String, Object>>();
	private String iconKey = "img_main_menu_item";
	private String titleKey = "txt_main_menu_item";
	/**
	 * actionKey holds the Class to open and dataKey holds the TransactionRequest; selectMenuItem
	 * reads both back by grid position.
	 */
	private String actionKey = "actioin_main_menu_item";
	private String dataKey = "actioin_main_menu_item_data";
	/**
	 * Created anew by each buildMenuItems call. selectMenuItem overwrites its dataClass and
	 * operation, so it carries the last pick when it is sent on open or back.
	 */
	private TypedRequest menuState;
	/**
	 * Maps each enabled operation to its index in menuItems. Disabled operations have no entry, so
	 * get returns null for them.
	 */
	private Map<PointOperation, Integer> positionByType = new HashMap<PointOperation, Integer>();

	/**
	 * These seven flags are set only by loadTransactionFunctions, each from one character of
	 * TRANSACTION_FUNCTION.
	 */
	private boolean bonusPointsEnabled;
	private boolean pointChangeEnabled;
	private boolean addBuyEnabled;
	private boolean pointCutEnabled;
	private boolean pointQueryEnabled;
	private boolean returnBackEnabled;
	private boolean cutBackEnabled;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.happygo_menu, container, false);

		// The adapter is given menuItems itself, which buildMenuItems fills further down before
		// the grid is drawn.
		menuAdapter = new SimpleAdapter(getActivity(), menuItems,
				R.layout.main_menu_item, new String[] { iconKey, titleKey },
				new int[] { R.id.img_main_menu_item, R.id.txt_main_menu_item });
		GridView gridView = (GridView) rootView.findViewById(R.id.gridview);
		gridView.setAdapter(menuAdapter);
		gridView.setOnItemClickListener(this);

		// A transparent selector hides the grid's press and selection highlight.
		Drawable color = new ColorDrawable(Color.TRANSPARENT);
		gridView.setSelector(color);

		rootView.findViewById(R.id.img_menu).setOnClickListener(this);

		buildMenuItems();

		// Only when parseAction() returns true is an item picked without a tap, which can open a
		// transaction straight from launch.
		if (LaunchRouter.parseAction()) {
			selectDefaultItem();
		}

		return rootView;
	}

	@Override
	public void goBack() {
		AppUtils.logDebug("onBackPressed");
		// Code 1 carries menuState, which holds the last pick, or a fresh TypedRequest if nothing
		// was picked since the menu was built.
		ActivityEventBus.getInstance().notifyListeners(screenId,
				MainMenuFragment.class, 1, menuState);
	}

	public void loadTransactionFunctions() {
		// 03HostDef must be present and must hold TRANSACTION_FUNCTION; otherwise the lookups
		// below throw NullPointerException.
		Map<String, Map<String, String>> inputs = MposMessage.loadMpaParameters();
		Map<String, String> hostDef = inputs.get("03HostDef");
		String transactionFunctionOps = hostDef.get("TRANSACTION_FUNCTION");
		AppUtils.logDebug("TRANSACTION_FUNCTION = " + transactionFunctionOps);

		// one Y/N flag per menu function
		int index = 0;
		// Each substring(index, ++index) takes one character and advances index. Characters 0 to 6
		// map in this order to bonus, cut, add-buy, change, query, return and cut-back, which
		// differs from the menu order in buildMenuItems. A string shorter than seven characters
		// throws StringIndexOutOfBoundsException, and extra characters are ignored. The match
		// ignores case. Example: "YNYYNNY" enables bonus, add-buy, change and cut-back.
		bonusPointsEnabled = transactionFunctionOps.substring(index, ++index).equalsIgnoreCase("Y");
		pointCutEnabled = transactionFunctionOps.substring(index, ++index).equalsIgnoreCase("Y");
		addBuyEnabled = transactionFunctionOps.substring(index, ++index).equalsIgnoreCase("Y");
		pointChangeEnabled = transactionFunctionOps.substring(index, ++index).equalsIgnoreCase("Y");
		pointQueryEnabled = transactionFunctionOps.substring(index, ++index).equalsIgnoreCase("Y");
		returnBackEnabled = transactionFunctionOps.substring(index, ++index).equalsIgnoreCase("Y");
		cutBackEnabled = transactionFunctionOps.substring(index, ++index).equalsIgnoreCase("Y");

		AppUtils.isTransactionOptionA();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.img_menu:
				// Only the menu icon is handled here; clicks on any other view id do nothing.
				ActivityEventBus.getInstance().notifyListeners(screenId,
						MainMenuFragment.class, 3, null);
				break;
		}
	}

	/**
	 * Shows a password dialog and calls openTransaction only when the typed text equals
	 * AppUtils.getRefundPassword(). selectMenuItem sets menuState before calling here, so the pick
	 * is already stored.
	 */
	private void showPasswordDialog(final String msg) {

		// Runs on the UI thread because it inflates views and shows a dialog.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				LayoutInflater layoutInflater = AppMain.getCurrentActivity().getLayoutInflater();
				View view = layoutInflater.inflate(R.layout.btn_2_4dbc_center_input_dialog, null);
				TextView message = (TextView) view.findViewById(R.id.txt_message);
				message.setText(msg);

				passwordInput = (EditText) view.findViewById(R.id.edit_dialog_input);
				// At most 10 characters can be typed.
				passwordInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10) });
				passwordInput.setText("");

				CustomDialog dialog = new CustomDialog(AppMain.getCurrentActivity(), view, R.style.dialog);
				AppMain.setCurrentDialog(dialog);
				// Not cancelable, so a back press or an outside touch does not close it; only its
				// buttons act.
				AppMain.getCurrentDialog().setCancelable(false);
				AppMain.getCurrentDialog().show();

				view.findViewById(R.id.btn_dialog_cancel).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Cancel closes the dialog and opens nothing; menuState keeps the pick
						// until the next one.
						AppMain.getCurrentDialog().dismiss();
					}});

				view.findViewById(R.id.btn_dialog_ok).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (passwordInput.getText().toString().equals(AppUtils.getRefundPassword())) {
							AppUtils.dismissDialog();
							openTransaction();

						} else {
							// A wrong password opens nothing and shows an error message instead.
							AppUtils.showMessageDialog("密碼錯誤");
						}
					}});
			}

			// Field of the anonymous Runnable, so the OK listener can read the input that run()
			// set up.
			private EditText passwordInput;
		});
	}

	/**
	 * Reads back the class and request stored at this position. The position must lie within
	 * menuItems, which a grid tap or the guard in selectDefaultItem ensures.
	 */
	private void selectMenuItem(int position) {
		menuState.dataClass = (Class) menuItems.get(position).get(actionKey);
		menuState.operation = (TransactionRequest) menuItems.get(position).get(dataKey);

		PointOperation op = menuState.operation.pointOperation;
		// Return and cut-back need the password only while AppUtils.isRefundPasswordEnabled() is
		// true; every other operation opens at once.
		if (AppUtils.isRefundPasswordEnabled() && (op == PointOperation.ReturnBack || op == PointOperation.CutBack)) {
			showPasswordDialog("請輸入管理密碼");

		} else {
			openTransaction();
		}
	}

	private void selectDefaultItem() {
		// Defaults to slot 0 when no launch flag is set. A flagged function that is disabled (null)
		// or an empty menu selects nothing.
		Integer position = 0;

		// The first flag set in this order wins; for example, with isAddBuy and isCutBack both
		// set, add-buy is chosen.
		if (LaunchRouter.isBonusPoints) {
			position = positionByType.get(PointOperation.BounsPoints);

		} else if (LaunchRouter.isPointChange) {
			position = positionByType.get(PointOperation.PointChange);

		} else if (LaunchRouter.isAddBuy) {
			position = positionByType.get(PointOperation.AddBuy);

		} else if (LaunchRouter.isPointCut) {
			position = positionByType.get(PointOperation.PointCut);

		} else if (LaunchRouter.isPointQuery) {
			position = positionByType.get(PointOperation.PointQuery);

		} else if (LaunchRouter.isReturnBack) {
			position = positionByType.get(PointOperation.ReturnBack);

		} else if (LaunchRouter.isCutBack) {
			position = positionByType.get(PointOperation.CutBack);
		}

		// The null check must come first, because the comparison with menuItems.size() unboxes
		// position.
		if (position != null && position < menuItems.size()) {
			selectMenuItem(position);
		}
	}

	/**
	 * Each call clears menuItems and positionByType first, so a view built again (back from the
	 * back stack) shows each entry once.
	 */
	private void buildMenuItems() {
		loadTransactionFunctions();
		menuItems.clear();
		positionByType.clear();

		// A new request for each build, so a pick made in an earlier view does not carry over.
		this.menuState = new TypedRequest();

		// Items are added in this order, and each stores its index right after add, so positions
		// have no gaps. With only bonus, change and cut-back enabled, they get 0, 1 and 2.
		if (bonusPointsEnabled) {
			Map<String, Object> menuItem = new HashMap<String, Object>();
			menuItem.put(titleKey, "紅利積點");
			menuItem.put(iconKey, R.drawable.icon_card_2x);
			menuItem.put(actionKey, PaymentInputFragment.class);

			TransactionRequest menuData = new TransactionRequest();
			menuData.pointOperation = PointOperation.BounsPoints;
			menuData.operationName = AppUtils.getRewardLabel(menuData.pointOperation);
			menuData.requestCode = "紅利積點";
			menuItem.put(dataKey, menuData);
			menuItems.add(menuItem);

			positionByType.put(PointOperation.BounsPoints, menuItems.size() - 1);
		}

		if (pointChangeEnabled) {
			Map<String, Object> menuItem = new HashMap<String, Object>();
			menuItem.put(titleKey, "點數兌換");
			menuItem.put(iconKey, R.drawable.icon_card_2x);
			menuItem.put(actionKey, PaymentInputFragment.class);

			TransactionRequest menuData = new TransactionRequest();
			menuData.pointOperation = PointOperation.PointChange;
			menuData.operationName = AppUtils.getRewardLabel(menuData.pointOperation);
			menuData.requestCode = "點數兌換";
			menuItem.put(dataKey, menuData);
			menuItems.add(menuItem);

			positionByType.put(PointOperation.PointChange, menuItems.size() - 1);
		}

		if (addBuyEnabled) {
			Map<String, Object> menuItem = new HashMap<String, Object>();
			menuItem.put(titleKey, "加價購");
			menuItem.put(iconKey, R.drawable.icon_card_2x);
			menuItem.put(actionKey, PaymentInputFragment.class);

			TransactionRequest menuData = new TransactionRequest();
			menuData.pointOperation = PointOperation.AddBuy;
			menuData.operationName = AppUtils.getRewardLabel(menuData.pointOperation);
			menuData.requestCode = "加價購";
			menuItem.put(dataKey, menuData);
			menuItems.add(menuItem);

			positionByType.put(PointOperation.AddBuy, menuItems.size() - 1);
		}

		if (pointCutEnabled) {
			Map<String, Object> menuItem = new HashMap<String, Object>();
			menuItem.put(titleKey, "點數扣抵");
			menuItem.put(iconKey, R.drawable.icon_card_2x);
			menuItem.put(actionKey, PaymentInputFragment.class);

			TransactionRequest menuData = new TransactionRequest();
			menuData.pointOperation = PointOperation.PointCut;
			menuData.operationName = AppUtils.getRewardLabel(menuData.pointOperation);
			menuData.requestCode = "點數扣抵";
			menuItem.put(dataKey, menuData);
			menuItems.add(menuItem);

			positionByType.put(PointOperation.PointCut, menuItems.size() - 1);
		}

		// The query item opens PaymentWaitFragment instead of PaymentInputFragment and sets no
		// operationName.
		if (pointQueryEnabled) {
			Map<String, Object> menuItem = new HashMap<String, Object>();
			menuItem.put(titleKey, "點數查詢");
			menuItem.put(iconKey, R.drawable.icon_search_2x);
			menuItem.put(actionKey, PaymentWaitFragment.class);

			TransactionRequest menuData = new TransactionRequest();
			menuData.pointOperation = PointOperation.PointQuery;
			menuData.requestCode = "點數查詢";
			menuItem.put(dataKey, menuData);
			menuItems.add(menuItem);

			positionByType.put(PointOperation.PointQuery, menuItems.size() - 1);
		}

		if (returnBackEnabled) {
			Map<String, Object> menuItem = new HashMap<String, Object>();
			menuItem.put(titleKey, "回饋退貨");
			menuItem.put(iconKey, R.drawable.icon_cancel_2x);
			menuItem.put(actionKey, PaymentInputFragment.class);

			TransactionRequest menuData = new TransactionRequest();
			menuData.pointOperation = PointOperation.ReturnBack;
			menuData.operationName = AppUtils.getRewardLabel(menuData.pointOperation);
			menuData.requestCode = "回饋退貨";
			menuItem.put(dataKey, menuData);
			menuItems.add(menuItem);

			positionByType.put(PointOperation.ReturnBack, menuItems.size() - 1);
		}

		if (cutBackEnabled) {
			Map<String, Object> menuItem = new HashMap<String, Object>();
			menuItem.put(titleKey, "扣抵退貨");
			menuItem.put(iconKey, R.drawable.icon_cancel_2x);
			menuItem.put(actionKey, PaymentInputFragment.class);

			TransactionRequest menuData = new TransactionRequest();
			menuData.pointOperation = PointOperation.CutBack;
			menuData.operationName = AppUtils.getRewardLabel(menuData.pointOperation);
			menuData.requestCode = "扣抵退貨";
			menuItem.put(dataKey, menuData);
			menuItems.add(menuItem);

			positionByType.put(PointOperation.CutBack, menuItems.size() - 1);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		// The grid position equals the menuItems index, since the adapter shows the list
		// unfiltered.
		selectMenuItem(position);
	}

	private void openTransaction() {
		// Code 4 hands listeners menuState, with the dataClass and operation that selectMenuItem
		// set.
		ActivityEventBus.getInstance().notifyListeners(screenId,
				MainMenuFragment.class, 4, menuState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
