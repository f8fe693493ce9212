/*
 * Inflates R.layout.main and checks that each view id NaviBox looks up is present with the widget
 * type it is cast to, that base_btn sits inside btn_list, and that the quit prompt string
 * resolves. A failure here points at a layout change that would break NaviBox's lookups or its
 * button copying.
 */
package com.ralnevan.ww.a1683.WorldOfMonster_Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainLayoutTest {

	@Test
	public void mainLayoutHoldsTheViewsNaviBoxLooksUp() {
		// The layout is inflated with a null parent, so no activity is needed; the application
		// context supplies the resources.
		View main = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.main, null);

		assertTrue(main.findViewById(R.id.navi_relative) instanceof RelativeLayout);
		assertTrue(main.findViewById(R.id.web_box) instanceof WebView);
		assertTrue(main.findViewById(R.id.progressbar) instanceof ProgressBar);
		assertTrue(main.findViewById(R.id.navi_bar) instanceof HorizontalScrollView);
		assertTrue(main.findViewById(R.id.btn_list) instanceof ViewGroup);
		assertTrue(main.findViewById(R.id.base_btn) instanceof Button);
		assertTrue(main.findViewById(R.id.mask) instanceof LinearLayout);
		// loading and loadingprogress are only checked for presence, so their widget types are
		// free to change.
		assertTrue(main.findViewById(R.id.loading) != null);
		assertTrue(main.findViewById(R.id.loadingprogress) != null);
		// the buttons NaviBox adds copy base_btn's layout params into btn_list
		assertTrue(main.findViewById(R.id.base_btn).getParent() == main.findViewById(R.id.btn_list));

		assertEquals("Quit the game?", RuntimeEnvironment.getApplication().getString(R.string.confirm_quit));
	}
}
