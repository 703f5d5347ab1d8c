/*
 * Shows the final QR code for a completed cancellation and hands the result back when OK is
 * pressed. onCreateView wires the OK button and renders the QR image at once from data.signature.
 * finishWithReceipt then either finishes the activity with the receipt fields or emits event 4,
 * and back emits event 1.
 */
package com.lantatra.ncccmpos;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.lantatra.ncccmpos.model.TransactionRecord;

import java.util.ArrayList;
import java.util.List;

public class CancelFinishFragment extends BaseFragment<TransactionRecord> implements OnClickListener
{
    private View rootView = null;
    private Button okButton;
    private ImageView qrImageView;

    //-----------------------------------------------------------------------------------------------------------------

    private void showQrCode() {
        // The bitmap is encoded from data.signature. CancelDetailFragment sets that value from the
        // reply's QRCode only on its non-approved success path.
        Bitmap qrBitmap = AppUtils.buildQrBitmap(data.signature);

        qrImageView.setImageBitmap(qrBitmap);
    }

    private void finishWithReceipt() {
        // The intent action must be non-null; a "cancelpayment" launch returns RESULT_OK with
        // token, date and receipt to the caller, other launches move on through event 4.
        if (getActivity().getIntent().getAction().equals("cancelpayment")) {
            List<String[]> fields = new ArrayList<>();
            // Success carries an empty msg. tdate is taken from cardExpiry, and receipt is the
            // same signature string the QR image was built from.
            fields.add(new String[] {"msg", ""});
            fields.add(new String[] {"tokenId", PrefStore.getPref(PrefStore.PrefKey.TokenID, "")});
            fields.add(new String[] {"tdate", data.cardExpiry});
            fields.add(new String[] {"receipt", data.signature});
            AppUtils.finishWithResult(this.getActivity(), Activity.RESULT_OK, fields);
        } else {
            ActivityEventBus.getInstance()
                    .notifyListeners(screenId, CancelFinishFragment.class, 4, data);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.cancel_finish, container, false);

        okButton = (Button) rootView.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);

        qrImageView = (ImageView) rootView.findViewById(R.id.img_qrcode);

        // qrImageView must be assigned before this call, since showQrCode writes straight into it.
        showQrCode();

        return rootView;
    }


    //-----------------------------------------------------------------------------------------------------------------

    @Override
    public void goBack() {
        AppUtils.logDebug("onBackPressed");
        // Back always emits event 1, even in API mode, unlike CancelDetailFragment.goBack, which
        // finishes the activity there.
        ActivityEventBus.getInstance().notifyListeners(screenId, CancelFinishFragment.class, 1, data);
    }


    //-----------------------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
                finishWithReceipt();
                break;
        }
    }

    //-----------------------------------------------------------------------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
