/*
 * Activity that scans barcodes and submits a redeem request for them. Scans are routed by prefix:
 * a "11" code is redeemed alone, while "21" and "22" codes are gathered as a pair in two text
 * views whose visibility records which halves are held, and a confirm dialog opens once both are
 * visible. Confirming builds an MposMessage and sends it through SoapClient on a background
 * thread; the response picks one of three dialogs, each of whose button finishes the activity.
 * Cancelling the confirm restarts scanning, and pausing stops scanning and finishes the activity.
 */
package com.lantatra.ncccmpos;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lantatra.ncccmpos.messaging.KeyExchangeManager;
import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.messaging.SoapClient;
import com.zalrario.android.zbar.scanner.BarcodeScanner;
import com.zalrario.android.zbar.scanner.ZBarFragment;

public class ActyScanBarcode extends FragmentActivity implements ZBarFragment.ScanListener, View.OnClickListener {

    private BarcodeScanner barcodeScanner;
    /**
     * Built on the UI thread just before the worker thread starts, then read by that worker.
     */
    private MposMessage transactionRequest;

    private View barcode1PassIcon;
    private View barcode2PassIcon;
    private TextView barcode1Text;
    private TextView barcode2Text;

    /**
     * Holds the second barcode row; its visibility tells onBarcodeScanned whether the screen is in
     * single-code or paired mode.
     */
    private LinearLayout barcodeLayout;


    /**
     * Reader serial and token come from stored preferences, defaulting to an empty string when
     * unset.
     */
    private void sendRedeemRequest(String barcode1, String barcode2) {
        AppUtils.showProgressDialog(
                "");

        transactionRequest = new MposMessage(KeyExchangeManager.getInstance());
        transactionRequest.addField("TransactionCode", "LOY_REDEEM_U020");
        transactionRequest.addField("ReaderSN",
                PrefStore.getPref(PrefStore.PrefKey.ReaderSN, ""));

        transactionRequest.addField("SendTime", AppUtils.currentTimestamp());
        transactionRequest.addField("TokenID",
                PrefStore.getPref(PrefStore.PrefKey.TokenID, ""));
        transactionRequest.addField("LocalLatitude", AppUtils.getCurrentLocation().latitude);
        transactionRequest.addField("LocalLongitude", AppUtils.getCurrentLocation().longitude);
        transactionRequest.addField("ASMRedeemType", "ByBarcode");
        transactionRequest.addField("ASMRedeemBarcode1", barcode1);
        // For a single "11" code barcode2 is "", so the second barcode field is left out of the
        // request.
        if (barcode2 != null && !barcode2.isEmpty()) {
            transactionRequest.addField("ASMRedeemBarcode2", barcode2);
        }

        // The SOAP call runs off the UI thread, and the result dialogs are requested from this
        // worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new SoapClient().execute(transactionRequest);
                // A special response is handled first; otherwise "000" shows ResponseMsg and
                // ASMRedeemContent in a title dialog, and any other code shows the transaction
                // result.
                if (!handleSpecialResponse(transactionRequest)) {
                    if (transactionRequest.getValue("ResponseCode")
                            .equals("000")) {

                        AppUtils.showTitleDialog(
                                transactionRequest.getValue(
                                        "ResponseMsg"),
                                transactionRequest.getValue("ASMRedeemContent"),
                                new View.OnClickListener[]{
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                AppUtils.dismissDialog();
                                                finish();
                                            }
                                        }
                                });
                    } else {
                        AppUtils.showTransactionResult(transactionRequest, new View.OnClickListener[]{
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AppUtils.dismissDialog();
                                        finish();
                                    }
                                }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Returns true only for ResponseCode "822", after showing the result dialog, so the caller
     * skips its normal branches.
     */
    private boolean handleSpecialResponse(MposMessage message) {
        if (message.getValue("ResponseCode").equals("822")) {
            AppUtils.showTransactionResult(message, new View.OnClickListener[]{
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.dismissDialog();
                            finish();
                        }
                    }
            });
            return true;
        }
        return false;
    }

    /**
     * Confirm sends the request; cancel restarts scanning so another code can be read.
     */
    private void confirmRedeem(final String barcode1, final String barcode2) {
        AppUtils.showTwoButtonDialog("是否進行兌換",
                "兌換", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendRedeemRequest(barcode1, barcode2);
                    }
                }, "取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        barcodeScanner.startScanning();
                        AppUtils.dismissDialog();
                    }
                });
    }

    @Override
    public void onBarcodeScanned(String barcode) {
        String barcode1, barcode2;
        AppUtils.logDebug("barcode = " + barcode);

        // A "11" code hides the pair row, shows the code in the first text view and goes straight
        // to confirmation.
        if (barcode.startsWith("11")) {
            barcode1 = barcode;
            barcode2 = "";
            barcodeLayout.setVisibility(View.INVISIBLE);
            barcode1Text.setVisibility(View.VISIBLE);
            barcode1Text.setText(barcode);
            barcode1PassIcon.setVisibility(View.VISIBLE);
            confirmRedeem(barcode1, barcode2);
        } else if (barcode.startsWith("21") || barcode.startsWith("22")) {
            // A hidden second row means the first text view holds a single "11" value, not a "21"
            // half.
            if (barcodeLayout.getVisibility() == View.INVISIBLE) {
                barcode1Text.setVisibility(View.INVISIBLE);
                barcode1PassIcon.setVisibility(View.INVISIBLE);
            }
            // The pair row is shown whichever half arrives.
            barcodeLayout.setVisibility(View.VISIBLE);
            barcodeLayout.setVisibility(View.VISIBLE);
            if (barcode.startsWith("21")) {
                barcode1Text.setVisibility(View.VISIBLE);
                // A repeated "21" scan overwrites the first half already held.
                barcode1Text.setText(barcode);
                barcode1PassIcon.setVisibility(View.VISIBLE);
                // Scanning resumes only while the other half is missing; e.g. "21A" then "22B":
                // after "21A" the second view is hidden so scanning restarts, and after "22B" both
                // are visible and ("21A", "22B") go to confirmation.
                if (barcode2Text.getVisibility() == View.INVISIBLE) {
                    barcodeScanner.startScanning();
                }
            } else if (barcode.startsWith("22")) {
                barcode2Text.setVisibility(View.VISIBLE);
                barcode2Text.setText(barcode);
                barcode2PassIcon.setVisibility(View.VISIBLE);
                if (barcode1Text.getVisibility() == View.INVISIBLE) {
                    barcodeScanner.startScanning();
                }

            }
            // Both halves held: their texts are read back from the views and confirmed together.
            if (barcode1Text.getVisibility() == View.VISIBLE &&
                    barcode2Text.getVisibility() == View.VISIBLE) {
                barcode1 = barcode1Text.getText().toString();
                barcode2 = barcode2Text.getText().toString();
                confirmRedeem(barcode1, barcode2);
            }
        } else {
            // Codes with any other prefix are ignored and scanning restarts.
            barcodeScanner.startScanning();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_close) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered with false, so activities already on AppMain's stack are not finished.
        AppMain.setActivity(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acty_scan_barcode);
        ZBarFragment zBarFragment =
                (ZBarFragment) getSupportFragmentManager().findFragmentById(R.id.scan_fragment);
        // The scanner is set up here so onResume, which follows onCreate, can start it.
        zBarFragment.setupScanner();
        this.barcodeScanner = zBarFragment;
        // Limits decoding to Code 39, Code 128 and QR symbols.
        zBarFragment.setSymbols(new int[]{ZBarFragment.CODE39, ZBarFragment.CODE128, ZBarFragment.QRCODE});
        findViewById(R.id.img_close).setOnClickListener(this);

        barcodeLayout = findViewById(R.id.lay_barcode_2);
        // Every barcode view starts hidden; this visibility is the pairing state onBarcodeScanned
        // reads.
        barcodeLayout.setVisibility(View.INVISIBLE);

        barcode1PassIcon = findViewById(R.id.img_barcode1_pass);
        barcode1PassIcon.setVisibility(View.INVISIBLE);
        barcode2PassIcon = findViewById(R.id.img_barcode2_pass);
        barcode2PassIcon.setVisibility(View.INVISIBLE);

        barcode1Text = findViewById(R.id.txt_barcode_1);
        barcode1Text.setVisibility(View.INVISIBLE);

        barcode2Text = findViewById(R.id.txt_barcode_2);
        barcode2Text.setVisibility(View.INVISIBLE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppMain.finishActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.logDebug("onPause");

        if (this.barcodeScanner != null && this.barcodeScanner.isScanning()) {
            this.barcodeScanner.stopScanning();
        }
        // Leaving the screen ends it, so any partly scanned pair is discarded.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logDebug("onResume");

        this.barcodeScanner.startScanning();
    }
}
