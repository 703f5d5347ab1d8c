/*
 * Builds the payment-type grid for a TransactionRequest and passes the choice on through
 * ActivityEventBus. onCreateView wires a SimpleAdapter over itemList to the grid, and
 * buildMenuItems fills itemList and records each payment type's position in typeIndexMap. When
 * LaunchRouter.parseAction() is true, selectByPayTypeCode uses that map to pick an item without a
 * tap. A tap or an automatic pick runs selectItem, which copies the item's target class and
 * payment type into data and posts code 4; the cancel item under transaction option A ends the
 * activity as cancelled instead.
 */
package com.lantatra.ncccmpos;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import app.worker.DeviceManager;

import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.model.PaymentInput;
import com.lantatra.ncccmpos.model.TransactionRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentMenuFragment extends BaseFragment<TransactionRequest>
               implements OnItemClickListener, View.OnClickListener  {

    private View rootView = null;
    private SimpleAdapter adapter;

     /**
      * Holds one map per grid cell. The adapter shows the textKey and imageKey entries, while
      * actionKey and subtypeKey are only read back in selectItem. Positions in this list are the
      * grid positions passed to onItemClick.
      */
     List<Map<String, Object>> itemList =
          new ArrayList<Map<String, Object>>();
     private String imageKey = "img_main_menu_item";
     private String textKey = "txt_main_menu_item";
     private String actionKey = "actioin_main_menu_item";
     private String subtypeKey = "actioin_main_menu_subtype_item";

    /**
     * Inflate the view and fills father class view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.happygo_sub_menu,
            container, false);

        // Only the image and text entries are bound to the item layout, so the other keys stay in
        // the maps as data for selectItem.
        adapter = new SimpleAdapter(getActivity(), // activity
            itemList, // list item
            R.layout.main_menu_item, // layout = includes matching of data to view
            new String[] { imageKey, textKey }, // item map (list of Strings to access data in item)
            new int[] {  // ID's of views in layout
                R.id.img_main_menu_item,
                R.id.txt_main_menu_item
                });

            GridView gridView = rootView.findViewById(R.id.gridview);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(this);
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

         // buildMenuItems must run before selectByPayTypeCode, which looks up positions in the
         // typeIndexMap that buildMenuItems fills.
         buildMenuItems();

         if(LaunchRouter.parseAction())
            selectByPayTypeCode();

        return rootView;
    }

    @Override
    public void goBack() {
        AppUtils.logDebug("onBackPressed");
        // Back sends code 1 with data so the receiver gets the current request.
        ActivityEventBus.getInstance().notifyListeners(screenId, PaymentMenuFragment.class, 1,this.data);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
           default:
              // do nothing
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


     // menu position of each payment type
     private HashMap<TransactionRequest.PaymentType, Integer>
        typeIndexMap = new HashMap<TransactionRequest.PaymentType, Integer>();

     /**
      * Maps the launch pay-type code to a PaymentType and selects that item. Example: code 03
      * gives GiftCertificate, which sits at position 1 in the normal menu, so selectItem(1) runs
      * as if that cell were tapped. In bonus or installment mode GiftCertificate has no entry in
      * typeIndexMap, so nothing is selected.
      */
     private void selectByPayTypeCode() {
        AppUtils.logDebug("execAPIsRequest");

        Map<String,TransactionRequest.PaymentType> paytypeMap = new HashMap();
        paytypeMap.put("01", TransactionRequest.PaymentType.GeneralCard);
        paytypeMap.put("02", TransactionRequest.PaymentType.Cash);
        paytypeMap.put("03", TransactionRequest.PaymentType.GiftCertificate);
        paytypeMap.put("04", TransactionRequest.PaymentType.Hgi);
        paytypeMap.put("05", TransactionRequest.PaymentType.UnionPay);

        String payTypeString = LaunchRouter.getPayType();
        AppUtils.logDebug("payTypeString = " + payTypeString);
        // Unknown codes, including null, and types not added to the menu, for example Cash in
        // bonus mode, do nothing and leave the menu for manual choice.
        if(paytypeMap.containsKey(payTypeString)) {
            TransactionRequest.PaymentType type = paytypeMap.get(payTypeString);
            if (typeIndexMap.containsKey(type)) {
                selectItem(typeIndexMap.get(type));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        AppUtils.logDebug("data = " + itemList);
        selectItem(position);
    }

    // field:  set data
    // invoke function:  navigateToSubMenu
    private void selectItem(int position) {
        // Casts back the Object values stored by buildMenuItems. The cancel item has no subtypeKey
        // entry, so choosing it sets paymentType to null.
        data.responseType = (Class) itemList.get(position).get(actionKey);
        AppUtils.logDebug("mInput.to = " + data.responseType);
        data.paymentType = (TransactionRequest.PaymentType) itemList.get(position).get(subtypeKey);
        String title = (String) itemList.get(position).get(textKey);
        // The cancel item is recognised by its label text, so this string must match the one set
        // in buildMenuItems. Outside option A, the cancel item navigates like any other item, with
        // PaymentInputFragment as its target.
        if (AppUtils.isTransactionOptionA() && title.equals("取消交易")) {
            // Queues the device CancelPayment action, then returns RESULT_CANCELED to the caller
            // with a single msg entry. The return skips navigateToSubMenu.
            DeviceManager.getExisting().queueGetDevices(LabelMap.PaymentAction.CancelPayment.ordinal());
            List<String[]> userResult = new ArrayList();
            userResult.add(new String[] {"msg", "使用者取消交易"});
            AppUtils.finishWithResult(getActivity(), Activity.RESULT_CANCELED, userResult);
            return;
        }
        navigateToSubMenu();
    }

    private void navigateToSubMenu() {
        // Code 4 carries data, which now holds the chosen responseType and paymentType, to the
        // listener that switches screens.
        ActivityEventBus.getInstance().notifyListeners(
                screenId, PaymentMenuFragment.class, 4, this.data);
        return;
    }

    /**
     * Reads the TRANSACTION_FUNCTION string from the 03HostDef group of the MPA parameters and
     * derives flags from its first seven characters. Characters 0-1 set hasBonus, 2-3 set
     * hasIstlmt, 4-5 set hasRedeemSpnsr and 6 sets hasUnionPay, and a flag is true when any of its
     * characters is Y in either case. Example: YNNNNNY sets hasBonus and hasUnionPay. The group
     * must exist and the string must have at least seven characters, or the lookup or substring
     * calls throw.
     */
    public void loadTransactionFunctions() {

        Map<String, Map<String, String>> map = MposMessage.loadMpaParameters();
        Map<String , String> hostDef = map.get("03HostDef");
        String transactionFunctionOps =hostDef.get("TRANSACTION_FUNCTION");
        AppUtils.logDebug(transactionFunctionOps);

        boolean hasBonus = false ;
        if(transactionFunctionOps.substring(0,1).equalsIgnoreCase("Y")) {
            hasBonus = true;
        }
        if(transactionFunctionOps.substring(1,2).equalsIgnoreCase("Y")) {
            hasBonus = true;
        }

        boolean hasIstlmt = false ;
        if(transactionFunctionOps.substring(2,3).equalsIgnoreCase("Y")) {
            hasIstlmt = true ;
        }
        if(transactionFunctionOps.substring(3,4).equalsIgnoreCase("Y")) {
            hasIstlmt = true ;
        }

        boolean hasRedeemSpnsr = false ;
        if(transactionFunctionOps.substring(4,5).equalsIgnoreCase("Y")) {
            hasRedeemSpnsr = true ;
        }
        if(transactionFunctionOps.substring(5,6).equalsIgnoreCase("Y")) {
            hasRedeemSpnsr = true ;
        }

        boolean hasUnionPay = false ;
        if(transactionFunctionOps.substring(6,7).equalsIgnoreCase("Y")) {
            hasUnionPay = true ;
        }
    }

    /**
     * Builds itemList in a fixed order and records a typeIndexMap entry for each payment item.
     * Example: the normal menu gets Cash 0, GiftCertificate 1, GeneralCard 2, Hgi 3, UnionPay 4
     * and cancel 5. In bonus or installment mode only GeneralCard 0, Hgi 1 and cancel 2 remain.
     */
    private void buildMenuItems(){

        boolean isBonus = false;
        boolean isInstallment      = false;
        // data must be a PaymentInput at run time, or these casts throw ClassCastException. Either
        // BONUS or INSTALLMENT sets both flags, so the two modes build the same menu.
        if( ((PaymentInput)this.data).paymentType == PaymentInput.PaymentType.BONUS  ||
          ((PaymentInput)this.data).paymentType == PaymentInput.PaymentType.INSTALLMENT    )
        {
            isBonus = true;
            isInstallment = true;
        }

        loadTransactionFunctions();
        if ( !isBonus && !isInstallment ) {
            HashMap<String, Object> cashItem = new HashMap<String, Object>();
            cashItem.put(textKey, "現金");
            cashItem.put(imageKey, R.drawable.icon_cash_2x);
            cashItem.put(actionKey,  PaymentDetailFragment.class);
            cashItem.put(subtypeKey, TransactionRequest.PaymentType.Cash);

            itemList.add(cashItem);
            // The index is size minus one because the item was just appended, so each position
            // depends on which earlier items were added.
            typeIndexMap.put(TransactionRequest.PaymentType.Cash, itemList.size()-1);
        }

        if ( !isBonus && !isInstallment ) {
            HashMap<String, Object> giftCertificateItem = new HashMap<String, Object>();
            giftCertificateItem.put(textKey, "禮券");
            giftCertificateItem.put(imageKey, R.drawable.icon_ticket_2x);
            giftCertificateItem.put(actionKey, PaymentDetailFragment.class);
            giftCertificateItem.put(subtypeKey, TransactionRequest.PaymentType.GiftCertificate);

            itemList.add(giftCertificateItem);
            typeIndexMap.put(TransactionRequest.PaymentType.GiftCertificate, itemList.size()-1);
        }
        HashMap<String, Object> creditCardItem = new HashMap<String, Object>();
        creditCardItem.put(textKey, "信用卡");
        creditCardItem.put(imageKey, R.drawable.icon_card_2x);
        creditCardItem.put(actionKey,  PaymentWaitFragment.class);
        creditCardItem.put(subtypeKey, TransactionRequest.PaymentType.GeneralCard);

        itemList.add(creditCardItem);
        typeIndexMap.put(TransactionRequest.PaymentType.GeneralCard, itemList.size()-1);

        // Disable HGI button when HgCardNumExtra
        if (LaunchRouter.isPointAction() && AppUtils.hasHgCardNumExtra() && LaunchRouter.getPayType().equals("00")) {
            // no op;
        } else {
            // HGI is left out only when all three checks hold: a point action, an HG card number
            // extra, and launch pay type 00. In that case UnionPay, if added, moves up one
            // position.
            HashMap<String, Object> hgiItem = new HashMap<String, Object>();
            hgiItem.put(textKey, "HGI");
            hgiItem.put(imageKey, R.drawable.icon_card_2x);
            hgiItem.put(actionKey, PaymentDetailFragment.class);
            hgiItem.put(subtypeKey, TransactionRequest.PaymentType.Hgi);
            itemList.add(hgiItem);
            typeIndexMap.put(TransactionRequest.PaymentType.Hgi, itemList.size() - 1);
        }

        if ( !isBonus && !isInstallment ) {
            HashMap<String, Object> unionPayItem = new HashMap<String, Object>();
            unionPayItem.put(textKey, "銀聯卡");
            unionPayItem.put(imageKey, R.drawable.icon_card_2x);
            unionPayItem.put(actionKey, PaymentWaitFragment.class);
            unionPayItem.put(subtypeKey, TransactionRequest.PaymentType.UnionPay);

            itemList.add(unionPayItem);
            typeIndexMap.put(TransactionRequest.PaymentType.UnionPay, itemList.size() - 1);
        }

        // Always added last with no subtypeKey and no typeIndexMap entry, so it can be chosen only
        // by tapping.
        HashMap<String, Object> cancelItem = new HashMap<String, Object>();
        cancelItem.put(textKey, "取消交易");
        cancelItem.put(imageKey, R.drawable.icon_cancel_2x);
        cancelItem.put(actionKey,  PaymentInputFragment.class);
        itemList.add(cancelItem);
    }
}
