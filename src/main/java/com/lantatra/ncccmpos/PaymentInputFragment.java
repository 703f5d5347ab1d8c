/*
 * Collects an amount, a point count and a memo for a payment and sends them on ActivityEventBus as
 * event code 4. onCreateView binds the views and then calls setupPaymentMode, which shows or hides
 * inputs and buttons according to the LaunchRouter launch flags and the incoming data; an incoming
 * TransactionRequest switches on the point-operation modes. For point actions, fillFromIntent then
 * fills the fields from intent extras and taps pay. Every tap goes through onClick to
 * validateAndSubmit, which checks the required fields for the current pointOperation and then
 * calls submitPayment. The inherited data field is shared by all of these; setup may replace it,
 * and the HappyGo tap swaps it for the duration of one submit.
 */
package com.lantatra.ncccmpos;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lantatra.ncccmpos.model.PaymentInput;
import com.lantatra.ncccmpos.model.TransactionRequest;

public class PaymentInputFragment extends BaseFragment<PaymentInput> implements View.OnClickListener {
    private View rootView = null;
    /**
     * Set to true only when the incoming data is a TransactionRequest. It selects the
     * point-operation layout in setupPaymentMode and the point-aware branches of
     * validateAndSubmit.
     */
    private boolean hasRecord;
    /**
     * Taken from the "isHappyGo" intent extra, where "1" means true, for bonus and installment
     * launches. It decides which pay button the launch auto-click presses.
     */
    private boolean isHappyGo;
    private View pointLayout;
    private View moneyLayout;
    private View generalUnionLayout;
    private View payLayout;
    private View unionPayLayout;
    private EditText amountEdit;
    private EditText pointEdit;
    private EditText notesEdit;
    private Button payButton;
    private Button happyGoPayButton;
    private View menuImage;
    private TextView titleText;
    /**
     * Holds the incoming data cast to TransactionRequest when hasRecord is true, or a fresh
     * request built by the HappyGo button.
     */
    TransactionRequest paymentRecord;

    /**
     * Focuses the field through a simulated touch. Nothing happens when Helper.isApiMode() is
     * true.
     */
    private void showSoftKeyboard(View view) {
        if (Helper.isApiMode() == false) {
            Helper.simulateTouch(view);
        }
    }

    /**
     * Commas are removed from both fields before parsing, so a display of "1,200" is parsed as
     * 1200.
     */
    private void validateAndSubmit() {
        boolean is1OK, is2OK;
        String string1 = pointEdit.getText().toString().replaceAll(",", "");
        String string2 = amountEdit.getText().toString().replaceAll(",", "");

        // For ReturnBack, CutBack and PointChange only the point count is required. For example, a
        // point count of "0" shows the prompt and nothing is sent.
        if (hasRecord && paymentRecord.pointOperation == TransactionRequest.PointOperation.ReturnBack ||
                hasRecord && paymentRecord.pointOperation == TransactionRequest.PointOperation.CutBack ||
                hasRecord && paymentRecord.pointOperation == TransactionRequest.PointOperation.PointChange) {
            is1OK = false;
            is2OK = true;

            if (string1.length() == 0) {
                Helper.showMessage("請輸入交易點數");
                is1OK = false;
            } else {
                if (Long.parseLong(string1) == 0) {
                    Helper.showMessage("請輸入交易點數");
                    is1OK = false;
                } else {
                    is1OK = true;
                }
            }

            if (is2OK && is1OK) {
                // submitPayment reads the amount from the field, so the field is set to "0" first;
                // point-only operations therefore always send amount "0".
                amountEdit.setText("0");
                submitPayment();
            }
        } else {
            // Every other operation needs a non-zero amount. AddBuy also needs a non-zero point
            // count, and when both fields are empty both prompts are shown.
            is1OK = false;
            is2OK = false;

            if (string2.length() == 0) {
                Helper.showMessage("請輸入交易金額");
                is2OK = false;
            } else {
                if (Long.parseLong(string2) == 0) {
                    Helper.showMessage("請輸入交易金額");
                    is2OK = false;
                } else {
                    is2OK = true;
                }
            }

            if (hasRecord && paymentRecord.pointOperation == TransactionRequest.PointOperation.AddBuy) {
                if (string1.length() == 0) {
                    Helper.showMessage("請輸入交易點數");
                    is1OK = false;
                } else {
                    if (Long.parseLong(string1) == 0) {
                        Helper.showMessage("請輸入交易點數");
                        is1OK = false;
                    } else {
                        is1OK = true;
                    }
                }
            } else {
                // Points are not checked in this case, but submitPayment still copies whatever
                // pointEdit holds.
                is1OK = true;
            }

            if (is1OK && is2OK) {
                submitPayment();
            }
        }
    }

    /**
     * pointEdit first receives the "amount" extra. For the four point actions it is then
     * overwritten with the "point" extra, while amountEdit always receives "amount". This is
     * called from onCreateView only when LaunchRouter.isPointAction() is true, after
     * setupPaymentMode has laid out the screen.
     */
    private void fillFromIntent() {
        Intent intent = getActivity().getIntent();
        String amount = intent.getStringExtra("amount");
        String memo = intent.getStringExtra("memo");
        pointEdit.setText(amount);

        if ( LaunchRouter.isPointChange || LaunchRouter.isAddBuy || LaunchRouter.isReturnBack || LaunchRouter.isCutBack) {
            String point = intent.getStringExtra("point");
            pointEdit.setText(point);
        }

        amountEdit.setText(amount);
        notesEdit.setText(memo);
        // performClick runs onClick synchronously, so validateAndSubmit sees the values set just
        // above.
        payButton.performClick();
    }

    /**
     * Works in three stages. First, for payment launches it prepares data with a type, amount and
     * memo. Next it configures the layout, either for a TransactionRequest or for a plain input.
     * Last, for payment launches it refills the fields and presses the matching control. It reads
     * and clicks views, so it must run after they are bound.
     */
    private void setupPaymentMode() {
        Intent intent = getActivity().getIntent();

        if (LaunchRouter.isPayment || LaunchRouter.isUpayment || LaunchRouter.isRpayment || LaunchRouter.isIpayment) {
            String memo = intent.getStringExtra("memo");
            String amount = intent.getStringExtra("amount");

            // A PaymentInput is created here so that the launch type can be stored in it before
            // the mode logic below reads data.paymentType.
            if (data == null) {
                data = new PaymentInput();
            }

            // The flags are tested in a fixed order, so if more than one were set the first match
            // would win.
            if (LaunchRouter.isPayment) {
                data.paymentType = PaymentInput.PaymentType.GENERAL;
            } else if (LaunchRouter.isUpayment) {
                data.paymentType = PaymentInput.PaymentType.UNION;
            } else if (LaunchRouter.isRpayment) {
                data.paymentType = PaymentInput.PaymentType.BONUS;

                String isHappyGo = intent.getStringExtra("isHappyGo");
                this.isHappyGo = isHappyGo.equals("1");
            } else if (LaunchRouter.isIpayment) {
                data.paymentType = PaymentInput.PaymentType.INSTALLMENT;

                String isHappyGo = intent.getStringExtra("isHappyGo");
                this.isHappyGo = isHappyGo.equals("1");
            } else {
                // Error
            }

            data.fromClass = MainMenuFragment2.class; // Keeps the chosen type through the reset below
            data.amount = amount;
            data.memo = memo;
        }

        // Only a TransactionRequest enables the point-operation layout. In that case the
        // TransactionRequest branch below runs and the plain-input reset is skipped.
        if (data != null && data instanceof TransactionRequest) {
            hasRecord = true;
            paymentRecord = (TransactionRequest) data;
        }

        if (hasRecord) {
            TransactionRequest.PointOperation tran = paymentRecord.pointOperation;

            // The request's requestCode is shown as the screen title.
            titleText.setText(paymentRecord.requestCode);

            Helper.showCardLogos(rootView, data, false, true);

            // Both payment layouts are hidden here, and onCreateView has already hidden the
            // HappyGo button, so payButton is the visible submit control.
            payButton.setText("付款");
            unionPayLayout.setVisibility(View.GONE);
            payLayout.setVisibility(View.GONE);

            // Point-only operations hide the amount row and focus the point field. AddBuy shows
            // both rows, and any other operation shows only the amount row.
            if (tran == TransactionRequest.PointOperation.ReturnBack || tran == TransactionRequest.PointOperation.CutBack || tran == TransactionRequest.PointOperation.PointChange) {
                moneyLayout.setVisibility(View.GONE);
                pointLayout.setVisibility(View.VISIBLE);

                amountEdit.clearFocus();
                showSoftKeyboard(pointEdit);
            } else if (tran == TransactionRequest.PointOperation.AddBuy) {
                showSoftKeyboard(amountEdit);

                pointLayout.setVisibility(View.VISIBLE);
            } else {
                pointLayout.setVisibility(View.GONE);

                showSoftKeyboard(amountEdit);
            }
        } else {
            // fromClass tells where this input came from.
            //             Coming from MainMenuFragment2 or LoginFragment keeps the selected data.paymentType,
            //             any other origin falls back to a general payment.
            pointLayout.setVisibility(View.GONE);

            showSoftKeyboard(amountEdit);

            // Every branch replaces data, so an incoming amount and memo are dropped here unless
            // the payment-launch stage below writes them back. Clearing fromClass means a second
            // pass over the same data would fall back to GENERAL.
            if (data == null) {
                data = new PaymentInput();
            } else {
                Helper.logDebug("mInput.fromClass  = " + data.fromClass, data.fromClass == MainMenuFragment2.class);

                if (data.fromClass == null) {
                    data = new PaymentInput();
                    data.paymentType = PaymentInput.PaymentType.GENERAL;
                } else if (data.fromClass == MainMenuFragment2.class || data.fromClass == LoginFragment.class) {
                    PaymentInput.PaymentType type = data.paymentType;
                    data = new PaymentInput();
                    data.paymentType = type;
                } else {
                    data = new PaymentInput();
                    data.paymentType = PaymentInput.PaymentType.GENERAL;
                }

                data.fromClass = null;
            }

            // For GENERAL, the general and union layouts act as the submit controls and payButton
            // is hidden. Other types hide those layouts and use payButton; only BONUS and
            // INSTALLMENT also show the HappyGo variant.
            if (data.paymentType == PaymentInput.PaymentType.GENERAL) {
                payButton.setVisibility(View.GONE);
            } else {
                generalUnionLayout.setVisibility(View.GONE);

                // The label must exist for data.paymentType and have at least two characters, because
                // substring(0, 2) below would otherwise throw.
                String label = LabelMap.payTypeNames.get(data.paymentType);
                titleText.setText(label);

                if (data.paymentType == PaymentInput.PaymentType.BONUS || data.paymentType == PaymentInput.PaymentType.INSTALLMENT) {
                    if (data.paymentType == PaymentInput.PaymentType.INSTALLMENT) {
                        payButton.setText(label);
                        happyGoPayButton.setText(label + "+HappyGo");
                    } else {
                        // For example, a four-character label keeps its first two characters and
                        // "付款" is added to them.
                        label = label.substring(0, 2) + "付款";
                        payButton.setText(label);
                        happyGoPayButton.setText(label + "+HappyGo");
                    }
                    happyGoPayButton.setVisibility(View.VISIBLE);
                } else {
                    label = label.substring(0, 2) + "付款";
                    payButton.setText(label);
                    happyGoPayButton.setVisibility(View.GONE);
                }
            }

            Helper.showCardLogos(rootView, data, false, false);

            amountEdit.setText(data.amount);
            notesEdit.setText(data.memo);
        }

        // The reset above discarded amount and memo, so they are written again into the fields and
        // into both objects before the auto-click.
        if (LaunchRouter.isPayment || LaunchRouter.isUpayment || LaunchRouter.isRpayment || LaunchRouter.isIpayment) {
            String memo = intent.getStringExtra("memo");
            String amount = intent.getStringExtra("amount");

            amountEdit.setText(amount);
            notesEdit.setText(memo);

            if (data != null) {
                data.amount = amount;
                data.memo = memo;
            }

            if (paymentRecord != null) {
                paymentRecord.amount = amount;
                paymentRecord.memo = memo;
            }

            // The auto-click presses the same control a user would. The two layouts also set
            // paymentType before validation, and for bonus and installment launches isHappyGo
            // picks which button is pressed.
            if (LaunchRouter.isPayment) {
                payLayout.performClick();
            } else if (LaunchRouter.isUpayment) {
                unionPayLayout.performClick();
            } else if (LaunchRouter.isRpayment) {
                if (isHappyGo == false) {
                    payButton.performClick();
                } else {
                    happyGoPayButton.performClick();
                }
            } else if (LaunchRouter.isIpayment) {
                if (isHappyGo == false) {
                    payButton.performClick();
                } else {
                    happyGoPayButton.performClick();
                }
            } else {
                // Should not happen.
            }
        }
    }

    /**
     * Values are read from the fields at call time, so callers must set the fields first, as
     * validateAndSubmit does with amount "0". During a HappyGo tap, data is the
     * TransactionRequest, and that request is what gets sent.
     */
    private void submitPayment() {
        data.amount = amountEdit.getText().toString().replaceAll(",", "");
        data.point = pointEdit.getText().toString().replaceAll(",", "");
        data.memo = notesEdit.getText().toString();
        ActivityEventBus.getInstance().notifyListeners(screenId, PaymentInputFragment.class, 4, data);
    }

    /**
     * In a test environment, a tap starts a thread that divides by zero, which throws
     * ArithmeticException on that thread. Otherwise the button is hidden.
     */
    private void setupTestButton() {
        if (Helper.isTestEnvironment()) {
            rootView.findViewById(R.id.btn_test).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Thread thread = new Thread(new Runnable() {
                        @Override public void run() {
                            int a = 10/0;
                        }
                    });
                    thread.start();
                }});
        } else {
            rootView.findViewById(R.id.btn_test).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.payment_input_money, container, false);

        menuImage = rootView.findViewById(R.id.img_menu);
        menuImage.setOnClickListener(this);

        titleText = (TextView) rootView.findViewById(R.id.txt_title);

        moneyLayout = rootView.findViewById(R.id.lay_money);
        pointLayout = rootView.findViewById(R.id.lay_point);
        generalUnionLayout = rootView.findViewById(R.id.lay_general_union);

        payButton = (Button) rootView.findViewById(R.id.btn_pay);
        payButton.setOnClickListener(this);
        happyGoPayButton = (Button) rootView.findViewById(R.id.btn_happygo_pay);
        happyGoPayButton.setOnClickListener(this);
        // Hidden by default. setupPaymentMode shows it only for plain BONUS and INSTALLMENT
        // inputs.
        happyGoPayButton.setVisibility(View.GONE);
        payLayout = rootView.findViewById(R.id.lay_pay);
        payLayout.setOnClickListener(this);
        unionPayLayout = rootView.findViewById(R.id.lay_pay_union);
        unionPayLayout.setOnClickListener(this);

        amountEdit = (EditText) rootView.findViewById(R.id.edit_pay_money);
        Helper.addThousandsSeparator(amountEdit);
        pointEdit = (EditText) rootView.findViewById(R.id.edit_pay_point);
        Helper.addThousandsSeparator(pointEdit);

        notesEdit = (EditText) rootView.findViewById(R.id.edit_payment_notes);
        limitRemarkLength(notesEdit);

        setupPaymentMode();

        // Long-press and the text-selection menu are turned off on all three fields.
        Helper.disableTextSelectionMenu(amountEdit);
        amountEdit.setLongClickable(false);

        Helper.disableTextSelectionMenu(pointEdit);
        pointEdit.setLongClickable(false);

        Helper.disableTextSelectionMenu(notesEdit);
        notesEdit.setLongClickable(false);

        setupTestButton();

        if (LaunchRouter.isPointAction()) {
            fillFromIntent();
        }

        return rootView;
    }

    /**
     * This only posts event code 1 for the screen; super.goBack() is not called here.
     */
    @Override
    public void goBack() {
        Helper.logDebug("onBackPressed");
        ActivityEventBus.getInstance().notifyListeners(screenId, PaymentInputFragment.class, 1, null);
    }

    @Override
    public void onClick(View view) {
        // lay_pay and lay_pay_union override data.paymentType before validation, so the chosen layout
        // decides GENERAL versus UNION.
        switch (view.getId()) {
            case R.id.lay_pay:
                data.paymentType = PaymentInput.PaymentType.GENERAL;
                validateAndSubmit();
                break;
            case R.id.lay_pay_union:
                data.paymentType = PaymentInput.PaymentType.UNION;
                validateAndSubmit();
                break;
            // btn_pay keeps whatever paymentType setupPaymentMode chose.
            case R.id.btn_pay:
                validateAndSubmit();
                break;
            case R.id.btn_happygo_pay:
                // HappyGo payment builds a bonus points transaction request from the current input
                paymentRecord = new TransactionRequest();
                ((PaymentInput) paymentRecord).paymentType = data.paymentType;
                paymentRecord.pointOperation = TransactionRequest.PointOperation.BounsPoints;
                paymentRecord.operationName = "Reward";
                paymentRecord.requestCode = "紅利積點";
                // data is replaced by the new request, so the amount, point and memo read by
                // submitPayment are stored on it, keeping the same type. The plain input comes
                // back afterwards, so a refused tap leaves the other pay button a plain payment.
                PaymentInput input = data;
                data = paymentRecord;
                // BounsPoints is not among the point-only operations and is not AddBuy, so
                // validation takes the amount branch. A non-zero amount is needed and points are
                // not checked, whatever hasRecord is.
                validateAndSubmit();
                data = input;
                break;
            case R.id.img_menu:
                // The menu icon posts event code 3 for this screen.
                ActivityEventBus.getInstance().notifyListeners(screenId, PaymentInputFragment.class, 3, null);
                break;
            default:
                break;
        }
    }
}
