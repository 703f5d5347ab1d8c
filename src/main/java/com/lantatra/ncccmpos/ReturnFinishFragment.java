/*
 * Final screen for a return record: it shows a QR code built from the record's signature and, on
 * OK, either hands a result list back to the launching activity when started with action
 * "refundpayment", or notifies ActivityEventBus listeners with code 4; back notifies with code 1.
 */
package com.lantatra.ncccmpos;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantatra.ncccmpos.model.ExtendedTransactionRecord;

import java.util.ArrayList;
import java.util.List;

public class ReturnFinishFragment
        extends BaseFragment<ExtendedTransactionRecord>
        implements View.OnClickListener {
    private Button okButton;
    private ImageView qrCodeImage;
    private TextView detailText;
    private View rootView = null;


    /**
     * Needs data set before onCreateView; the detail text changes only for confirmed records,
     * otherwise the layout's own text stays.
     */
    private void showQrCode() {
        Bitmap qrCodeBitmap =
                AppUtils.buildQrBitmap(this.data.signature);
        qrCodeImage.setImageBitmap(qrCodeBitmap);

        if (data.confirmed) {
            detailText.setText("持卡人可使用一般掃碼功能軟體掃碼\n" +
                    "本行動條碼以連結至持卡人存根聯");
        }
    }

    private void onOkPressed() {
        // When started with the "refundpayment" action, the result goes back to the caller.
        if (getActivity().getIntent().getAction().equals("refundpayment")) {
            // Four key/value pairs in fixed order: an empty "msg", the transaction date, the
            // stored token and the signature.
            final List<String[]> receipt = new ArrayList<String[]>();
            receipt.add(new String[]{"msg", ""});
            receipt.add(new String[]{"tdate", this.data.transactionDate});
            receipt.add(new String[]{"tokenId", PrefStore.getPref(PrefStore.PrefKey.TokenID, "")});
            receipt.add(new String[]{"receipt", this.data.signature});

            AppUtils.finishWithResult(getActivity(), Activity.RESULT_OK, receipt);
        } else {
            // Codes 4 here and 1 in goBack let listeners for this screenId tell OK apart from
            // back.
            ActivityEventBus.getInstance().notifyListeners(
                    this.screenId,
                    ReturnFinishFragment.class,
                    4,
                    this.data);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.rootView = inflater.inflate(
                R.layout.return_finish,
                container,
                false);
        this.okButton = this.rootView.findViewById(
                R.id.btn_ok);
        this.okButton.setOnClickListener(this);

        this.qrCodeImage = this.rootView.findViewById(
                R.id.img_qrcode);
        this.detailText = this.rootView.findViewById(
                R.id.txt_detail);

        // Runs after qrCodeImage and detailText are looked up, since it writes to both.
        showQrCode();

        return this.rootView;
    }

    @Override
    public void goBack() {
        AppUtils.logDebug("onBackPressed");
        ActivityEventBus.getInstance().notifyListeners(
                this.screenId,
                ReturnFinishFragment.class,
                1,
                this.data);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_ok) {
            onOkPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
