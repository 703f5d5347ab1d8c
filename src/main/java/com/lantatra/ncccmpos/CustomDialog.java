package com.lantatra.ncccmpos;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * A dialog showing the given view with the given theme (R.style.dialog). The app keeps the one
 * on screen in AppMain (setCurrentDialog / getCurrentDialog).
 */
public class CustomDialog extends Dialog {

    /**
     * The view becomes the dialog's whole content, and themeResId picks its style.
     */
    public CustomDialog(Context context, View view, int themeResId) {
        super(context, themeResId);
        setContentView(view);
    }
}
