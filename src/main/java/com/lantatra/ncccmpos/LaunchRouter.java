/*
 * Turns the launching Intent of the current activity into a starting screen. parseAction must run
 * first: it reads the Intent action, sets at most one of the static is* flags, and records whether
 * the action is known and whether it belongs to the point group. routeByIntent then reads only
 * those flags to pick a fragment, and opens it in the main container of the current ActyMain with
 * an optional argument object. Apart from PIN change and registration, each action stores a
 * non-empty tokenId extra and opens its screen; otherwise it falls back to the login screen with
 * an auto-login status.
 */
package com.lantatra.ncccmpos;

import android.content.Intent;

import com.lantatra.ncccmpos.model.ResultStatus;
import com.lantatra.ncccmpos.model.TypedFlagValue;

public class LaunchRouter {
    /**
     * These flags are static and shared across the app; each is overwritten on every parseAction
     * call that finds an action, and is true only when that action equals its matching string.
     */
    public static boolean isResetPin = false;
    public static boolean isReg = false; // 設備登錄/初始化

    public static boolean isPayment = false; // 交易
    public static boolean isUpayment = false;
    public static boolean isRpayment = false;
    public static boolean isIpayment = false;
    public static boolean isCancelPayment = false;
    public static boolean isRefundPayment = false;
    public static boolean isSettlePayment = false; // 結帳
    public static boolean isNoCloseTxn = false; // 查詢未結帳交易
    public static boolean isLastTxn = false;

    public static boolean isBonusPoints = false;
    public static boolean isPointChange = false;
    public static boolean isAddBuy = false;
    public static boolean isPointCut = false;
    public static boolean isCutBack = false;
    public static boolean isReturnBack = false;
    public static boolean isPointQuery = false;


    /**
     * Action read by the last parseAction call; it is null after a launch without an action.
     */
    public static String action = "";

    /**
     * resultFlag records whether the last action matched any known string; pointFlowFlag records
     * whether it matched one of the seven point actions.
     */
    private static boolean resultFlag = false;
    private static boolean pointFlowFlag = false;


    public static boolean parseAction() {
        Intent intent = AppMain.getCurrentActivity().getIntent();
        action = intent.getAction();
        Helper.logDebug("action = " + action);

        // Without an action, every flag and both private flags keep their values from the previous
        // call, and the method reports false.
        if (action == null) {
            return false;
        }

        isResetPin = action.equals("resetpin");
        isReg = action.equals("reg");

        isPayment = action.equals("payment");
        isUpayment = action.equals("upayment");
        isRpayment = action.equals("rpayment");
        isIpayment = action.equals("ipayment");
        isCancelPayment = action.equals("cancelpayment");
        isRefundPayment = action.equals("refundpayment");

        isSettlePayment = action.equals("settlepayment");
        isNoCloseTxn = action.equals("noclosetxn");
        isLastTxn = action.equals("lasttxn");

        isBonusPoints = action.equals("bonuspoints");
        isPointChange = action.equals("pointchange");
        isAddBuy = action.equals("addbuy");
        isPointCut = action.equals("pointcut");
        isPointQuery = action.equals("pointquery");

        isReturnBack = action.equals("returnback");
        isCutBack = action.equals("cutback");

        // Both private flags are reset in either branch, so a point flag from an earlier parse
        // cannot survive. For example, "pointcut" gives resultFlag true and then pointFlowFlag
        // true, while "payment" gives true and false.
        if (isNoCloseTxn || isLastTxn
                ||isResetPin || isReg
                ||isPayment||isUpayment||isRpayment||isIpayment
                ||isCancelPayment||isRefundPayment
                ||isSettlePayment
                ||isBonusPoints||isPointChange||isAddBuy||isPointCut||isPointQuery||isReturnBack||isCutBack) {
            resultFlag = true;
            pointFlowFlag = false;
        } else {
            resultFlag = false;
            pointFlowFlag = false;
        }
        if (isBonusPoints || isPointChange || isAddBuy || isPointCut || isPointQuery || isReturnBack || isCutBack) {
            pointFlowFlag = true;
        }
        return resultFlag;
    }

    public static boolean isPointAction() {
        return pointFlowFlag;
    }

    /**
     * Reads the payType extra fresh from the current activity's Intent on each call; the result is
     * null when the extra is absent.
     */
    public static String getPayType() {
        Intent intent = AppMain.getCurrentActivity().getIntent();
        return intent.getStringExtra("payType");
    }

    /**
     * The branch is chosen from the flags set by the last parseAction, not from this Intent's
     * action; the Intent only supplies the extras passcode, passcodeNew and tokenId. Any
     * exception, such as the current activity not being an ActyMain, is logged and no screen
     * opens.
     */
    public static void routeByIntent(Intent intent) {
        Helper.logDebug("action = " + action);

        Object result = null;
        BaseFragment fragment = null;
        ActyMain actyMain = null;

        try {
            // PIN change hands the old and new passcode to ChangePinFragment with fromOtherMenu
            // false, and does no token check.
            if (isResetPin) {
                TypedFlagValue<Object> pinValue = new TypedFlagValue<>();
                pinValue.fromOtherMenu = false;
                pinValue.passcode = intent.getStringExtra("passcode");
                pinValue.newPasscode = intent.getStringExtra("passcodeNew");

                actyMain = (ActyMain) AppMain.getCurrentActivity();
                // Class.newInstance needs an accessible no-argument constructor; if it fails, the
                // catch below logs the error and nothing opens.
                fragment =  ChangePinFragment.class.newInstance();
                result = pinValue;
            } else if (isReg) {
                actyMain = (ActyMain) AppMain.getCurrentActivity();
                fragment =  EnableDeviceFragment.class.newInstance();
            } else if (isPayment) {
                ResultStatus resultStatus = new ResultStatus();
                resultStatus.isAutoLogin = true;
                resultStatus.password = intent.getStringExtra("passcode");

                if (intent.hasExtra("tokenId") && !intent.getStringExtra("tokenId").isEmpty()) {
                    PrefStore.putPref(PrefStore.PrefKey.TokenID, intent.getStringExtra("tokenId"));

                    actyMain = (ActyMain) AppMain.getCurrentActivity();
                    fragment =  PaymentInputFragment.class.newInstance();
                } else {
                    actyMain = (ActyMain) AppMain.getCurrentActivity();
                    fragment =  LoginFragment.class.newInstance();
                    result = resultStatus;
                }
            } else if (isUpayment) {
                ResultStatus resultStatus = new ResultStatus();
                resultStatus.isAutoLogin = true;
                resultStatus.password = intent.getStringExtra("passcode");

                if (intent.hasExtra("tokenId") && !intent.getStringExtra("tokenId").isEmpty()) {
                    PrefStore.putPref(PrefStore.PrefKey.TokenID, intent.getStringExtra("tokenId"));

                    actyMain = (ActyMain) AppMain.getCurrentActivity();
                    fragment =  PaymentInputFragment.class.newInstance();
                } else {
                    actyMain = (ActyMain) AppMain.getCurrentActivity();
                    fragment =  LoginFragment.class.newInstance();
                    result = resultStatus;
                }
            } else if (isRpayment) {
                ResultStatus resultStatus = new ResultStatus();
                resultStatus.isAutoLogin = true;
                resultStatus.password = intent.getStringExtra("passcode");

                if (intent.hasExtra("tokenId") && !intent.getStringExtra("tokenId").isEmpty()) {
                    PrefStore.putPref(PrefStore.PrefKey.TokenID, intent.getStringExtra("tokenId"));

                    actyMain = (ActyMain) AppMain.getCurrentActivity();
                    fragment =  PaymentInputFragment.class.newInstance();
                } else {
                    actyMain = (ActyMain) AppMain.getCurrentActivity();
                    fragment =  LoginFragment.class.newInstance();
                    result = resultStatus;
                }
            } else if (isIpayment) {
                ResultStatus resultStatus = new ResultStatus();
                resultStatus.isAutoLogin = true;
                resultStatus.password = intent.getStringExtra("passcode");

                if (intent.hasExtra("tokenId") && !intent.getStringExtra("tokenId").isEmpty()) {
                    PrefStore.putPref(PrefStore.PrefKey.TokenID, intent.getStringExtra("tokenId"));

                    actyMain = (ActyMain) AppMain.getCurrentActivity();
                    fragment =  PaymentInputFragment.class.newInstance();
                } else {
                    actyMain = (ActyMain) AppMain.getCurrentActivity();
                    fragment =  LoginFragment.class.newInstance();
                    result = resultStatus;
                }
            } else if (isCancelPayment) {
                ResultStatus resultStatus = new ResultStatus();
                resultStatus.isAutoLogin = true;
                resultStatus.password = intent.getStringExtra("passcode");

                if (intent.hasExtra("tokenId") && !intent.getStringExtra("tokenId").isEmpty()) {
                    PrefStore.putPref(PrefStore.PrefKey.TokenID, intent.getStringExtra("tokenId"));

                    actyMain = (ActyMain) AppMain.getCurrentActivity();
                    fragment =  CancelQueryFragment.class.newInstance();
                } else {
                    actyMain = (ActyMain) AppMain.getCurrentActivity();
                    fragment =  LoginFragment.class.newInstance();
                    result = resultStatus;
                }
            } else if (isRefundPayment) {
                ResultStatus resultStatus = new ResultStatus();
                resultStatus.isAutoLogin = true;
                resultStatus.password = intent.getStringExtra("passcode");
                if (intent.hasExtra("tokenId") && !intent.getStringExtra("tokenId").isEmpty()) {
                    PrefStore.putPref(PrefStore.PrefKey.TokenID, intent.getStringExtra("tokenId"));

                    actyMain = (ActyMain) AppMain.getCurrentActivity();
                    fragment =  ReturnQueryFragment.class.newInstance();
                } else {
                    actyMain = (ActyMain) AppMain.getCurrentActivity();
                    fragment =  LoginFragment.class.newInstance();
                    result = resultStatus;
                }
            } else if (isSettlePayment) {
                ResultStatus resultStatus = new ResultStatus();
                resultStatus.isAutoLogin = true;
                resultStatus.password = intent.getStringExtra("passcode");

                if (intent.hasExtra("tokenId") && !intent.getStringExtra("tokenId").isEmpty()) {
                    PrefStore.putPref(PrefStore.PrefKey.TokenID, intent.getStringExtra("tokenId"));

                    actyMain = (ActyMain) AppMain.getCurrentActivity();
                    fragment =  CheckOutFragment.class.newInstance();
                } else {
                    actyMain = (ActyMain) AppMain.getCurrentActivity();
                    fragment =  LoginFragment.class.newInstance();
                    result = resultStatus;
                }
            } else if (isBonusPoints||isPointChange||isAddBuy||isPointCut||isPointQuery||isReturnBack||isCutBack) {
                ResultStatus resultStatus = new ResultStatus();
                resultStatus.isAutoLogin = true;
                resultStatus.password = intent.getStringExtra("passcode");

                if (intent.hasExtra("tokenId") && !intent.getStringExtra("tokenId").isEmpty()) {
                    PrefStore.putPref(PrefStore.PrefKey.TokenID, intent.getStringExtra("tokenId"));

                    actyMain = (ActyMain) AppMain.getCurrentActivity();
                    fragment =  MainMenuFragment.class.newInstance();
                } else {
                    actyMain = (ActyMain) AppMain.getCurrentActivity();
                    fragment =  LoginFragment.class.newInstance();
                    result = resultStatus;
                }
            } else if (isNoCloseTxn) {
                ResultStatus resultStatus = new ResultStatus();
                resultStatus.isAutoLogin = true;
                resultStatus.password = intent.getStringExtra("passcode");

                if (intent.hasExtra("tokenId") && !intent.getStringExtra("tokenId").isEmpty()) {
                    PrefStore.putPref(PrefStore.PrefKey.TokenID, intent.getStringExtra("tokenId"));

                    actyMain = (ActyMain) AppMain.getCurrentActivity();
                    fragment =  UnclosedTxnQueryFragment.class.newInstance();
                } else {
                    actyMain = (ActyMain) AppMain.getCurrentActivity();
                    fragment =  LoginFragment.class.newInstance();
                    result = resultStatus;
                }
            } else if (isLastTxn) {
                ResultStatus resultStatus = new ResultStatus();
                resultStatus.isAutoLogin = true;
                resultStatus.password = intent.getStringExtra("passcode");

                if (intent.hasExtra("tokenId") && !intent.getStringExtra("tokenId").isEmpty()) {
                    PrefStore.putPref(PrefStore.PrefKey.TokenID, intent.getStringExtra("tokenId"));

                    actyMain = (ActyMain) AppMain.getCurrentActivity();
                    fragment =  UnclosedTxnQueryFragment.class.newInstance();
                } else {
                    actyMain = (ActyMain) AppMain.getCurrentActivity();
                    fragment =  LoginFragment.class.newInstance();
                    result = resultStatus;
                }
            } else {
                return;
            }

            // result becomes the new screen's argument; it stays null on the token path and in the
            // registration branch.
            actyMain.openFragment(R.id.frag_main, fragment, result);
        } catch (Exception e) {
            Helper.logDebug(e);
        }
    }
}
