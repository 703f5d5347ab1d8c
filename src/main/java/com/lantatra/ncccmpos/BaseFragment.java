/*
 * Base class for the app's screens. It holds a screen id and a typed payload set by setState, and
 * talks to its host through ActivityEventBus: it registers in onResume, unregisters in onPause,
 * and goBack posts event 1. Background work is tied to the view: runSyncTask blocks on an
 * UpdateEncryptionTask kept in AppMain.asyncTaskQueue, and onDestroyView cancels that task and
 * interrupts any worker thread. Shared helpers cover date-range pickers, remark input limits, card
 * brand labels, signature images, base64 contact fields and the 822 and -3 response codes.
 */
package com.lantatra.ncccmpos;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.lantatra.ncccmpos.messaging.MposMessage;
import com.lantatra.ncccmpos.model.ResultStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseFragment<E> extends androidx.fragment.app.Fragment implements ActivityEventBus.Listener, DatePicker.OnDateChangedListener {

    /**
     * Id sent back with every bus event so the listener can tell which screen posted it; it stays
     * 0 until setState is called.
     */
    protected int screenId = 0;
    /**
     * Screen payload; it stays null until setState runs, and subclasses such as the history list
     * read it while building their views.
     */
    protected E data = null;
    /**
     * Optional background thread a subclass may start; cancelPendingTask interrupts it and clears
     * this field when the view is destroyed.
     */
    protected Thread worker = null;
    /**
     * Volatile because runSyncTask writes it on its calling thread while cancelPendingTask reads
     * it during view teardown.
     */
    private volatile AsyncTask<?, ?, ?> syncTask = null;

    /**
     * The picker given to initDatePicker; onDateChanged re-initialises this one when a future date
     * is chosen.
     */
    private DatePicker datePicker;

    /**
     * Call before the view is created, since subclasses read data there.
     */
    public void setState(int screenId, E data) {
        this.screenId = screenId;
        this.data = data;
    }

    @Override
    public void onPause() {
        // Removes the listener before the superclass call; onResume() adds it back.
        ActivityEventBus.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Runs on every view teardown, so a task that runSyncTask is still waiting on is
        // cancelled; the task.get() there then throws, and runSyncTask returns false.
        cancelPendingTask();
    }

    @Override
    public void onResume() {
        ActivityEventBus.getInstance().addListener(this);
        super.onResume();
    }

    // Not synchronized: runSyncTask holds this screen's monitor while it waits for its task.
    private void cancelPendingTask() {

        try {

            // Takes this screen's queued task only: the next screen may already have queued its own.
            // get() on the cancelled task throws at once; that is only logged, and the worker below
            // is still interrupted.
            AsyncTask<?, ?, ?> task = AppMain.asyncTaskQueue.remove(syncTask) ? syncTask : null;
            if (task != null) {
                task.cancel(true);
                try {
                    task.get();
                } catch (Exception error) {
                    Helper.logDebug(error);
                }
            }

            // Clearing the field means a second teardown does not interrupt the same thread again.
            if (worker != null) {
                worker.interrupt();
                worker = null;
            }
        }
        catch (Exception error) {
            Helper.logDebug(error);
        }
    }

    /**
     * Listed in the same order as the first seven BaseItemField constants, so index i here lines
     * up with name i from itemFieldNames().
     */
    protected int[] itemViewIds() {
        return new int[]{R.id.base_item_txt_type, R.id.base_item_txt_status, R.id.base_item_txt_nt,
                R.id.base_txt_card_no,
                R.id.base_txt_date, R.id.base_item_img_happygo,
                R.id.base_item_txt_hg_point
        };
    }

    /**
     * Keys come from the BaseItemField enum in declaration order, so adding a constant adds a key
     * without changing this method.
     */
    protected String[] itemFieldNames() {

        String[] names = new String[BaseItemField.values().length];
        for (int i = 0; i < names.length; i++) {
            names[i] = BaseItemField.values()[i].name();
        }

        return names;
    }

    /**
     * The default ignores every event and returns false; subclasses override it to react.
     */
    @Override
    public boolean onEvent(int screenId, Class targetClass, int eventId, Object data) {

        return false;
    }

    /**
     * Posts event 1 tagged with BaseFragment.class and no payload; subclasses override it to tag
     * the event with their own class and data.
     */
    public void goBack() {

        ActivityEventBus.getInstance().notifyListeners(screenId, BaseFragment.class, 1, null);
    }

    /**
     * Decodes the signature background, passes it through Helper.scaleTo384Width, draws the
     * captured signature over it, and returns the JPEG bytes as hex text. It needs an attached
     * activity for the resources.
     */
    protected String composeSignature(Bitmap signature) {

        Bitmap logoBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.signature_background);

        logoBitmap = Helper.overlayBitmap(Helper.scaleTo384Width(logoBitmap), signature);

        return Helper.bytesToHex(Helper.bitmapToJpegBytes(logoBitmap));
    }

    /**
     * Blocks the calling thread until UpdateEncryptionTask finishes. The task stays in
     * asyncTaskQueue while it runs, so cancelPendingTask can cancel it. Returns false on any
     * exception.
     */
    synchronized protected boolean runSyncTask() {

        try {
            AsyncTask<Object, Object, Boolean> task = new UpdateEncryptionTask();
            // Recorded before queuing so that cancelPendingTask removes and cancels this exact
            // task.
            syncTask = task;
            AppMain.asyncTaskQueue.put(task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Blocks until the task ends; on cancellation get() throws, the catch logs it and
            // false is returned.
            Boolean result = task.get();

            AppMain.asyncTaskQueue.remove(task);

            return result;
        }
        catch (Exception error) {
            Helper.logDebug(error);
        }

        return false;
    }

    /***
     * 創建DatePicker，設置預設值為當前時間，設置最大值為當前時間
     */
    protected void initDatePicker(DatePicker datepicker, TextView edt1, TextView edt2) {

        this.datePicker = datepicker;

        // Sets a default range in the two fields: edt1 gets the date seven days before today and
        // edt2 gets today, both as yyyy/MM/dd.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");

        Calendar calendar = Calendar.getInstance();

        // Passing this as the listener sends every picker change through onDateChanged.
        datepicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), this);

        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.DATE, -7);

        edt1.setText(Helper.formatDate(format, weekAgo.getTimeInMillis()));
        edt1.setText(format.format(weekAgo.getTime()));

        edt2.setText(Helper.formatDate(format, calendar.getTimeInMillis()));
        edt2.setText(format.format(calendar.getTime()));
    }

    @Override
    public void onDateChanged(DatePicker datepicker, int year, int monthOfYear, int dayOfMonth) {

        // monthOfYear is zero-based, so 1 is added for the logged text: January logs as month 1.
        StringBuilder selected = new StringBuilder().append(year).append("/")
                .append((monthOfYear + 1)).append("/").append(dayOfMonth);

        Helper.logDebug(selected.toString());

        Date selection = Helper.getDatePickerDate(datepicker);
        Calendar now = Calendar.getInstance();

        // Only a future selection is reset to today's date; today and past dates stay as chosen.
        if (selection.after(now.getTime())) {

            int nowYear = now.get(Calendar.YEAR);
            int nowMonth = now.get(Calendar.MONTH);
            int nowDay = now.get(Calendar.DAY_OF_MONTH);

            datePicker.init(nowYear, nowMonth, nowDay, this);
        }
    }

    /**
     * Applies the special-character filter and caps the remark at 20 characters. beforeTextChanged
     * saves the old text; onTextChanged restores it, moves the cursor to the edit's start and
     * shows a dialog.
     */
    protected void limitRemarkLength(final EditText remark) {

        filterSpecialChars(remark);

        remark.addTextChangedListener(new TextWatcher() {

            private String lastString = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                Helper.logDebug(s, start, count, after);

                this.lastString = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Typing one more character into a 20-character remark gives length 21, so the
                // previous 20 characters are put back.
                if (s.length() > 20) {

                    remark.setText(this.lastString);
                    remark.setSelection(start);

                    Helper.showMessageDialog("備註請勿超過20字");
                }

                Helper.logDebug(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    protected void setCardBrand(TextView tagTextView, String brand) {

        // brand must be non-null: "ae" in any case becomes AMEX and "CUP" becomes UnionPay; any
        // other value is shown unchanged.
        String showBrand = brand;

        if (brand.equalsIgnoreCase("ae")) {
            showBrand = "AMEX";
        }
        else if (brand.equalsIgnoreCase("CUP")) {
            showBrand = "UnionPay";
        }

        tagTextView.setText(showBrand);
    }

    public static void filterSpecialChars(EditText edittext) {

        // Replaces any filters already on the field with this single one.
        edittext.setFilters(new InputFilter[]{new InputFilter() {

            @Override

            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // If the inserted chunk contains any listed ASCII or full-width punctuation or a
                // space, the whole chunk is dropped by returning "". Returning null keeps the
                // input as typed, so pasting "ab!c" inserts nothing.
                Pattern pa = Pattern
                        .compile("[`~!@#$%^&*() =|{}':;',\\[\\].<>/?~！@#￥%……&*（）—— |{}【】‘；：”“'。，、？-]");
                Matcher ma = pa.matcher(source.toString());

                if (ma.find()) {
                    return "";
                }

                return null;
            }
        }});
    }

    protected void putEmail(MposMessage messageHelper, String email) {

        // A null email is sent as the base64 of an empty string, so the Email field is always
        // added.
        if (email == null) {
            email = "";
        }

        messageHelper.addField("Email", Helper.base64Encode(email));
    }

    protected void putMobileNo(MposMessage messageHelper, String mobileNo) {

        // Same null handling as putEmail, applied to the MobileNo field.
        if (mobileNo == null) {
            mobileNo = "";
        }

        messageHelper.addField("MobileNo", Helper.base64Encode(mobileNo));
    }

    /**
     * Constant names double as map keys through itemFieldNames() and mirror the view id names.
     */
    protected enum BaseItemField {

        base_item_txt_type, base_item_txt_status, base_item_txt_nt,
        base_txt_card_no,
        base_txt_date, base_item_img_happygo,
        base_item_txt_hg_point, base_item_lay_no_finish
    }

    /**
     * Returns true when the response code was handled here: 822 or -3. In API mode
     * the activity finishes with RESULT_CANCELED and the message. Otherwise a dialog is shown; for
     * 822 it leads to login. Any other code returns false.
     */
    protected boolean handleResponseError(MposMessage request) {

        // Expects ResponseCode to be present, since equals is called on it directly.
        String code = request.getValue("ResponseCode");

        if (code.equals("822")) {

            if (Helper.isApiMode()) {

                List<String[]> dataList = new ArrayList<String[]>();

                dataList.add(new String[]{"msg", Helper.buildErrorMessage(request)});
                dataList.add(new String[]{"tdate", request.getValue("SendTime")});

                Helper.finishWithResult(getActivity(), Activity.RESULT_CANCELED, dataList);
            }
            else {

                // Tapping the dialog button replaces the main frame with a new LoginFragment; the
                // cast needs the host activity to be a FragmentHostActivity.
                Helper.showTransactionResult(request, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Helper.dismissDialog();

                        ((FragmentHostActivity) BaseFragment.this.getActivity()).openFragment(R.id.frag_main, new LoginFragment(),
                                new ResultStatus());
                    }
                });
            }

            return true;
        }
        else if (code.equals("-3")) {

            if (Helper.isApiMode()) {

                List<String[]> dataList = new ArrayList<String[]>();

                dataList.add(new String[]{"msg", "連線錯誤"});

                // SendTime is added here only when it is non-null and non-empty, while the 822
                // branch always adds it.
                if (request.getValue("SendTime") != null && !request.getValue("SendTime").isEmpty()) {

                    dataList.add(new String[]{"tdate", request.getValue("SendTime")});
                }

                Helper.finishWithResult(getActivity(), Activity.RESULT_CANCELED, dataList);
            }
            else {
                Helper.showMessageDialog("連線錯誤\r\n", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Helper.dismissDialog();
                    }
                });
            }

            return true;
        }

        return false;
    }
}
