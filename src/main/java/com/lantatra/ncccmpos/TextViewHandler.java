package com.lantatra.ncccmpos;

import android.os.Handler;
import android.widget.TextView;

/**
 * Handler that holds a TextView; the field stays null until it is set.
 */
class TextViewHandler extends Handler {

    /**
     * @return the mTextView
     */
    public TextView getTextView() {
        return mTextView;
    }

    /**
     * @param mTextView the mTextView to set
     */
    public void setTextView(TextView mTextView) {
        this.mTextView = mTextView;
    }

    private TextView mTextView;

}
