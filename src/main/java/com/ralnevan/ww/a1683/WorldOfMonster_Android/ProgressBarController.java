/*
 * Shows a progress bar while the reported value is not 100 and hides it at 100. The bar starts
 * hidden.
 */
package com.ralnevan.ww.a1683.WorldOfMonster_Android;

import android.view.View;
import android.widget.ProgressBar;

class ProgressBarController {

	public ProgressBarController(ProgressBar bar) {
		mProgressbar = bar;
		mProgressbar.setVisibility(View.GONE);
	}

	/**
	 * Any value other than 100, including values above it, makes the bar visible.
	 */
	public void setProgress(int newProgress) {
		if (newProgress == 100) {
			mProgressbar.setVisibility(View.GONE);
		} else {
			if (mProgressbar.getVisibility() == View.GONE) {
				mProgressbar.setVisibility(View.VISIBLE);
			}
			mProgressbar.setProgress(newProgress);
		}

	}

	private ProgressBar mProgressbar;

}
