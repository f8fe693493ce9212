package com.ralnevan.ww.android.social.ui;

/**
 * The friend picker's "Ralnevan friends" tab.
 */
public final class USFriendPickerRalnevanFriendsActivity extends USFriendPickerBaseActivity {
}
