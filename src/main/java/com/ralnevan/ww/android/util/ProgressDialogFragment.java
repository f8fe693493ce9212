package com.ralnevan.ww.android.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.Window;

/**
 * DialogFragment for showing progress dialogs.
 */
public final class ProgressDialogFragment extends DialogFragment {
	private String message = null;
	private boolean started = false;
	private int progress = 0;

	public ProgressDialogFragment() {
		setCancelable(false);
	}

	public static ProgressDialogFragment newInstance() {
		ProgressDialogFragment f = new ProgressDialogFragment();
		return f;
	}

	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState) {
		boolean indeterminate = true;
		Bundle args = getArguments();
		if (null != args) {
			// Without an "indeterminate" argument the dialog shows a spinner; false gives a
			// horizontal bar.
			indeterminate = args.getBoolean("indeterminate", true);
		}

		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(ResourceLookup.getStringId(getActivity(), "ralnevan_please_wait")));
		dialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : 
			ProgressDialog.STYLE_HORIZONTAL);
		dialog.setIndeterminate(indeterminate);
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes only the search key so it cannot act on the dialog; back
				// is already blocked by setCancelable(false), and other keys pass through.
				return (keyCode == KeyEvent.KEYCODE_SEARCH);
			}
		});
		return dialog;
	}

	@Override
	public final void onStart() {
		super.onStart();
		started = true;

		// Apply the values stored before the dialog was started
		setMessage(message);
		if (progress == 100) {
			// Progress reached 100 before the dialog was started: dismiss DialogFragment
			dismissAllowingStateLoss();
		} else {
			setProgress(progress);
		}
	}

	public final void setMessage(final String message) {
		ProgressDialog dialog = (ProgressDialog)getDialog();
		// A null message keeps the default "please wait" text but is still stored.
		if ((message != null) && started && (null != dialog)) {
			dialog.setMessage(message);
		}
		this.message = message;
	}

	/**
	 * Set the progress to be shown. When the progress is set to 100 before the
	 * fragment has started, the ProgressDialogFragment is dismissed.
	 *
	 * @param progress The progress to show (0 - 100)
	 */
	public final void setProgress(final int progress) {
		ProgressDialog dialog = (ProgressDialog)getDialog();
		// Stored before the checks so onStart can apply a value set while the dialog was not yet
		// showing.
		this.progress = progress;
		if (started && (null != dialog)) {
			dialog.setProgress(progress);
		} else if ((null != dialog) && (progress == 100)) {
			// Dismiss DialogFragment
			dismissAllowingStateLoss();
		}
	}

	public final int getProgress() {
		return progress;
	}

	/**
	 * Only the stored value changes; a visible dialog keeps its bar.
	 */
	public final void resetProgress() {
		progress = 0;
	}
}
