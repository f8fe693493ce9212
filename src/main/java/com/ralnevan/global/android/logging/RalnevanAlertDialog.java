package com.ralnevan.global.android.logging;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The alert dialog that DialogFactory implementations build and return.
 */
public class RalnevanAlertDialog extends AlertDialog {
    public RalnevanAlertDialog(Context context) {
        super(context);
    }
}
