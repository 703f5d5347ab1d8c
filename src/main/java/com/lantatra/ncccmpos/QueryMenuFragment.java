/*
 * Shows a grid of query screens. Each item map holds a label, an icon and the fragment class to
 * open. A tap copies that class into a ClassHolder and posts event 4 with it through
 * ActivityEventBus. The menu image posts event 3 and the back key posts event 1.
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

import com.lantatra.ncccmpos.model.ClassHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryMenuFragment extends BaseFragment<Void> implements AdapterView.OnItemClickListener, View.OnClickListener {

    private View rootView = null;
    /**
     * Created by buildMenuItems; onItemClick fills it and goBack sends it, so both rely on
     * onCreateView having run.
     */
    private ClassHolder selection;

    List<Map<String, Object>> menuItems = new ArrayList<Map<String, Object>>();

    private SimpleAdapter menuAdapter;

    /**
     * Keys shared by buildMenuItems, the adapter and onItemClick. Only the icon and text keys are
     * bound to views; the action key holds the target fragment class.
     */
    private String iconKey = "img_main_menu_item";
    private String textKey = "txt_main_menu_item";
    private String actionKey = "actioin_main_menu_item";

    // Fills the menu with the available query screens.
    private void buildMenuItems() {

        selection = new ClassHolder();

        Map<String, Object> transactionItem = new HashMap<String, Object>();

        transactionItem.put(textKey, "歷史帳務查詢");
        transactionItem.put(iconKey, R.drawable.icon_search_2x);
        transactionItem.put(actionKey, QueryHistoryFragment.class);

        menuItems.add(transactionItem);

        Map<String, Object> unclosedTransactionItem = new HashMap<String, Object>();

        unclosedTransactionItem.put(textKey, "未結帳交易查詢");

        unclosedTransactionItem.put(iconKey, R.drawable.icon_search_2x);
        unclosedTransactionItem.put(actionKey, UnclosedTxnQueryFragment.class);

        menuItems.add(unclosedTransactionItem);
    }

    private void navigateToSelected() {
        ActivityEventBus.getInstance().notifyListeners(screenId, QueryMenuFragment.class, 4, selection);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.query_menu, container, false);

        menuAdapter = new SimpleAdapter(this.getActivity(), menuItems, R.layout.main_menu_item,
                new String[]{iconKey, textKey}, new int[]{R.id.img_main_menu_item, R.id.txt_main_menu_item});

        GridView gridview = (GridView) rootView.findViewById(R.id.gridview);
        gridview.setAdapter(menuAdapter);
        gridview.setOnItemClickListener(this);
        // A transparent selector removes the grid's default press highlight.
        gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));

        rootView.findViewById(R.id.img_menu).setOnClickListener(this);

        buildMenuItems();

        return rootView;
    }

    @Override
    public void goBack() {

        Helper.logDebug("onBackPressed");

        ActivityEventBus.getInstance().notifyListeners(screenId, QueryMenuFragment.class, 1, selection);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.img_menu:
                ActivityEventBus.getInstance().notifyListeners(screenId, QueryMenuFragment.class, 3, null);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    @Override

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Reads the target class for the tapped position; an item without one is ignored.
        selection.type = (Class) menuItems.get(position).get(actionKey);

        if (selection.type == null) {
            return;
        }

        navigateToSelected();
    }
}
