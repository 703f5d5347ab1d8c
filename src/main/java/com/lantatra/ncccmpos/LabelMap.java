/*
 * Static holder of a display name per payment type, two read code constants, a TMS-updating flag,
 * and enums for payment actions and card channels.
 */
package com.lantatra.ncccmpos;

import com.lantatra.ncccmpos.model.PaymentInput;

import java.util.HashMap;

public class LabelMap {

    public static boolean tmsUpdating = false;
    public static final Object READ_ERROR_CODE = "43";
    public static final Object READ_FAIL_CODE = "45";
    /**
     * Filled once at class initialization from the current activity's strings, so LabelMap must
     * first be touched after an activity is registered with AppMain; on an empty stack the lookup
     * throws and class initialization fails. Names are not refreshed afterwards.
     */
    static HashMap<PaymentInput.PaymentType, String> payTypeNames =
            new HashMap<PaymentInput.PaymentType, String>();

    static {
        payTypeNames.put(PaymentInput.PaymentType.BONUS,
                AppMain.getCurrentActivity().getString(R.string.str_bonus_pay));
        payTypeNames.put(PaymentInput.PaymentType.GENERAL,
                AppMain.getCurrentActivity().getString(R.string.str_general_pay));
        payTypeNames.put(PaymentInput.PaymentType.INSTALLMENT,
                AppMain.getCurrentActivity().getString(R.string.str_installment_pay));
        payTypeNames.put(PaymentInput.PaymentType.UNION,
                AppMain.getCurrentActivity().getString(R.string.str_union_pay));
        payTypeNames.put(PaymentInput.PaymentType.QRCODE,
                AppMain.getCurrentActivity().getString(R.string.str_qrcode_pay));
    }

    public enum PaymentAction {
        ConnectDevice,
        SendF2,
        Finish,
        UpdateKey,
        TriggerPayment,
        ContinuePayment,
        CancelPayment,
        UpdateTMS,
        UpdateFWInFront,
        UpdateFWInBackground,
        HappyGo,
        Barcode,
        ConnectDeviceForFixedDevice,
        SendF2ForFixedDevice
    }

    public enum CardChannel {
        CHIP,
        STRIP,
        WAVE,
        MCP
    }
}
