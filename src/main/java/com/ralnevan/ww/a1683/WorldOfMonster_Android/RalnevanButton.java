package com.ralnevan.ww.a1683.WorldOfMonster_Android;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

import com.ralnevan.global.android.social.common.Service;

/**
 * The button that opens the SDK's community screens; NaviBox shows it after login.
 */
class RalnevanButton extends ImageButton {

	public RalnevanButton(final Activity activity) {
		super(activity);
		setBackgroundResource(R.drawable.ralnevan_community_basic);
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Service.__private.showCommunityUi(activity);
			}
		});
	}

}
