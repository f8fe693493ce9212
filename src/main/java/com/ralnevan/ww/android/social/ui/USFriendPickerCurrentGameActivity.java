package com.ralnevan.ww.android.social.ui;

/**
 * The friend picker's "current game" tab.
 */
public final class USFriendPickerCurrentGameActivity extends USFriendPickerBaseActivity {
}
