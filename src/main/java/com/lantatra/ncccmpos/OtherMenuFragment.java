/*
 * Shows a seven-entry grid menu and turns taps into ActivityEventBus notifications tagged with
 * OtherMenuFragment and a numeric code. buildMenuItems fills menuItems, the list the grid's
 * SimpleAdapter reads. onItemClick copies the tapped entry's target class into pendingAction,
 * then, chosen by entry text, shows a dialog, opens a page or sets a result before
 * dispatchPendingAction sends code 4. Back sends code 1 with pendingAction, the menu icon sends
 * code 3, and change PIN sends code 12.
 */
package com.lantatra.ncccmpos;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.lantatra.ncccmpos.model.ResultStatus;
import com.lantatra.ncccmpos.model.TypedFlagValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtherMenuFragment extends BaseFragment<Void> implements AdapterView.OnItemClickListener, View.OnClickListener {
	private View rootView = null;
	private GridView menuGrid;
	private SimpleAdapter menuAdapter;
	List<Map<String, Object>> menuItems = new ArrayList<>();
	/**
	 * Map keys for each entry: the adapter binds icon and text to the row views, and the action
	 * key holds the Class to open without being displayed.
	 */
	private String iconKey = "img_main_menu_item", textKey = "txt_main_menu_item", actionKey = "actioin_main_menu_item";
	/**
	 * Replaced only in buildMenuItems, so an element set by one click stays for later clicks
	 * unless overwritten.
	 */
	private TypedFlagValue pendingAction;

	/**
	 * Resets pendingAction and the list, then appends the seven menu
	 * entries. Their order sets their grid positions, but onItemClick picks behaviour by the
	 * entry's text, not its position.
	 */
	private void buildMenuItems() {
		pendingAction = new TypedFlagValue();
		menuItems.clear();

		HashMap<String, Object> item = new HashMap<>();
		item.put(textKey, getString(R.string.str_consumer_tel));
		item.put(iconKey, R.drawable.icon_phone_2x);
		menuItems.add(item);

		item = new HashMap<>();
		item.put(textKey, getString(R.string.str_resend));
		item.put(iconKey, R.drawable.icon_resend_2x);
		item.put(actionKey, ResendQueryFragment.class);
		menuItems.add(item);

		item = new HashMap<>();
		item.put(textKey, getString(R.string.str_tms_reload));
		item.put(iconKey, R.drawable.icon_resend_2x);
		item.put(actionKey, LoginFragment.class);
		menuItems.add(item);


		item = new HashMap<>();
		item.put(textKey, getString(R.string.str_Login_record_query));
		item.put(iconKey, R.drawable.icon_resend_2x);
		item.put(actionKey, LoginRecordFragment.class);
		menuItems.add(item);

		item = new HashMap<>();
		item.put(textKey, getString(R.string.privacy));
		item.put(iconKey, R.drawable.icon_resend_2x);
		menuItems.add(item);


		item = new HashMap<>();
		item.put(textKey, getString(R.string.str_change_pin));
		item.put(iconKey, R.drawable.icon_cancel_2x);
		menuItems.add(item);

		item = new HashMap<>();
		item.put(textKey, getString(R.string.str_logout));
		item.put(iconKey, R.drawable.icon_logout_2x);
		item.put(actionKey, LoginFragment.class);
		menuItems.add(item);
	}

	/**
	 * Sends code 4 with pendingAction as it stands at call time; the reload dialog's confirm
	 * callback also calls this.
	 */
	private void dispatchPendingAction() {
		ActivityEventBus.getInstance().notifyListeners(screenId, OtherMenuFragment.class, 4, pendingAction);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The last two arguments ensure LayoutParams are inflated
		// properly.
		rootView = inflater.inflate(R.layout.other_menu, container, false);
		String[] keys = { iconKey, textKey };
		int[] ids = { R.id.img_main_menu_item, R.id.txt_main_menu_item };
		// The adapter is given menuItems itself, and buildMenuItems below clears and refills that
		// same list, so the field must not be reassigned or the grid would hold a stale list.
		menuAdapter = new SimpleAdapter(this.getActivity(), menuItems, R.layout.main_menu_item, keys, ids);
		menuGrid = (GridView) rootView.findViewById(R.id.gridview);
		menuGrid.setAdapter(menuAdapter);
		menuGrid.setOnItemClickListener(this);
		// A transparent selector hides the grid's default pressed highlight.
		menuGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		rootView.findViewById(R.id.img_menu).setOnClickListener(this);
		buildMenuItems();
		return rootView;
	}

	@Override
	public void goBack() {
		Helper.logDebug("onBackPressed");
		ActivityEventBus.getInstance().notifyListeners(screenId, OtherMenuFragment.class, 1, pendingAction);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_menu:
				ActivityEventBus.getInstance().notifyListeners(screenId, OtherMenuFragment.class,
						3, null);
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		// Entries without an action key, namely consumer tel, privacy and change PIN, leave
		// elementType null here.
		pendingAction.elementType = (Class) menuItems.get(position).get(actionKey);
		String itemText = (String) menuItems.get(position).get(textKey);
		if (itemText.equals(getString(R.string.str_consumer_tel))) {
			Helper.showContactServiceDialog();
			return;
		} else if (itemText.equals(getString(R.string.str_logout))) {
			ResultStatus result = new ResultStatus();
			pendingAction.element = result;
		} else if (itemText.equals(getString(R.string.str_tms_reload))) {
			// Dispatch happens only inside the confirm callback, hence the return below; the three
			// preference resets are stored before code 4 is sent with a LoginFragment target.
			Helper.showReloginDialog("您是否需要重新下載參數？", "重新下載", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PrefStore.putPref(PrefStore.PrefKey.TMSVersion,"0");
					PrefStore.putPref(PrefStore.PrefKey.MertParaVersion,"0");
					PrefStore.putPref(PrefStore.PrefKey.MPAParameterHashMaps,"");
					ResultStatus result = new ResultStatus();
					pendingAction.element = result;
					dispatchPendingAction();
					AppMain.getCurrentDialog().dismiss();
				}
			}, "取消", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppMain.getCurrentDialog().dismiss();
				}
			});
			return;
		} else if (itemText.equals(getString(R.string.privacy))) {
			// After opening the page, control falls through to dispatchPendingAction, so code 4 is
			// also sent, with a null elementType.
			String uriStr =getString(R.string.config_namespace) + "/LegalNotice.html";
			Uri uri = Uri.parse(uriStr);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));


		} else if (itemText.equals(getString(R.string.str_change_pin))) {
			// A fresh TypedFlagValue carries the flag for code 12; afterwards control still
			// reaches dispatchPendingAction and sends code 4 with a null elementType.
			TypedFlagValue pattern = new TypedFlagValue();
			pattern.fromOtherMenu = true;
			ActivityEventBus.getInstance().notifyListeners(screenId, OtherMenuFragment.class, 12, pattern);
		}else {
			// Reached by resend and login-record query, which both have targets; the null check
			// only stops an entry with no text match and no action.
			if (pendingAction.elementType == null)
				return;
		}
		dispatchPendingAction();
	}
}
