package com.ralnevan.global.android.logging;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog that DialogFactory implementations build and return.
 */
public class RalnevanProgressDialog extends ProgressDialog {
    public RalnevanProgressDialog(Context context) {
        super(context);
    }
}
