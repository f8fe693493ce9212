package com.ralnevan.ww.android.social.ui;

import android.widget.CompoundButton;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.social.picker.FriendPickerAdapter;

import java.util.Set;

/**
 * Takes the check boxes of a friend picker tab. A change that isSelectable refuses is undone. An
 * accepted one is kept in the adapter's checked states and in the picker's ids: friends who have
 * the game are selected, the others invited. Then the number of friends left is shown again.
 */
public abstract class IFriendPickerSelection implements FriendPickerAdapter.FriendSelectionListener {
    private boolean undoing;

    /**
     * Whether a box may become checked (or unchecked); the tab counts the changes it allows.
     */
    public abstract boolean isSelectable(boolean checked);

    @Override
    public void onSelectionChanged(CompoundButton buttonView, boolean isChecked) {
        if (undoing) {
            return;
        }
        if (!isSelectable(isChecked)) {
            undoing = true;
            buttonView.setChecked(!isChecked);
            undoing = false;
            return;
        }
        User user = (User) buttonView.getTag();
        USFriendPickerBaseActivity tab = (USFriendPickerBaseActivity) buttonView.getContext();
        ((FriendPickerAdapter) tab.getListAdapter()).getCheckedStates().put(user.getId(), isChecked);
        Set<String> ids = user.isHasApp() ? tab.parentPicker.getSelectedFriendIds() : tab.parentPicker.getInvitedFriendIds();
        if (isChecked) {
            ids.add(user.getId());
        } else {
            ids.remove(user.getId());
        }
        tab.parentPicker.updateFriendsLeftText();
    }
}
