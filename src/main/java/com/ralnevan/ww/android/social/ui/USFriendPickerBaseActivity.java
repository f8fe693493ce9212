/*
 * Shared base for the friend picker's tab activities. Each tab loads the user's friends once into
 * a FriendPickerAdapter, caps how many rows can be checked, and copies the parent picker's
 * selected and invited sets into the list's check marks. The parent is taken from getParent in
 * onResume, so it must be a USFriendPickerActivity. Load failures are sent back through that
 * parent's sendError. selectedCount holds the number of checked rows and is rebuilt from the
 * parent's sets each time the list is shown.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.activity.RalnevanListActivity;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.picker.FriendPickerAdapter;
import com.ralnevan.ww.android.util.RalnevanToast;

import java.util.List;

public abstract class USFriendPickerBaseActivity extends RalnevanListActivity
{

    private ProgressDialog progressDialog;
    private String userId;
    /**
     * Refreshed from getParent on every resume; supplies the shared id sets and the error
     * broadcast.
     */
    USFriendPickerActivity parentPicker;
    /**
     * Number of checked rows, compared against maxFriends in isSelectable.
     */
    int selectedCount;
    int maxFriends;

    
    @Override
    protected final void onRalnevanCreated(Bundle savedInstanceState)
    {
        super.onRalnevanCreated(savedInstanceState);
        setContentView(RalnevanResource.getLayoutId("ralnevan_friends"));
        // Comes from the intent that the parent's addTab builds; defaults to 10.
        maxFriends = getIntent().getIntExtra("maxFriendsToSelect", 10);
        Logger.debug("USFriendPickerBaseActivity", (new StringBuilder("maxFriendsToSelect=")).append(maxFriends).toString());
        userId = getIntent().getStringExtra("userId");
        // A missing or empty id is only logged, and loading still goes ahead with it.
        if(userId == null || userId.length() == 0)
            Logger.error("USFriendPickerBaseActivity", "No userId in the session.");
        // Closes the tab when Ralnevan is not initialized.
        if(!Ralnevan.isInitialized())
        {
            Logger.error("USFriendPickerBaseActivity", "Ralnevan is not initialzed, tearing down the friend picker.");
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        dismissProgressDialog();
        super.onDestroy();
    }

    private void dismissProgressDialog()
    {
        // The field is cleared after dismissing, so a later call, e.g. from onDestroy after the
        // load callback, does nothing.
        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        parentPicker = (USFriendPickerActivity)getParent();
        dismissProgressDialog();
        FriendPickerAdapter adapter = (FriendPickerAdapter)getListAdapter();
        // An existing adapter means the friends were already loaded, so returning to the tab only
        // re-syncs check marks and sends no new request.
        if(adapter != null)
        {
            markSelectedFriends(adapter);
        } else
        {
            String s = getString(RalnevanResource.getStringId("ralnevan_please_wait"));
            String s1 = getString(RalnevanResource.getStringId("ralnevan_loading_data"));
            progressDialog = ProgressDialog.show(this, s, s1, true);
            People.getFriends(userId, 0, 0, new People.IGetFriendsCallback() {

                @Override
                public final void onComplete(SimpleAPIStatus status, Error error, List<User> users, int offset, int maxItems)
                {
                    // The dialog is closed whatever the status before the result is handled.
                    dismissProgressDialog();
                    if(status == SimpleAPIStatus.success)
                    {
                        FriendPickerAdapter adapter = new FriendPickerAdapter(USFriendPickerBaseActivity.this, RalnevanResource.getLayoutId("ralnevan_friend_picker_list_item"), users);
                        adapter.setSelectionListener(new IFriendPickerSelection() {

                            @Override
                            public final boolean isSelectable(boolean checked)
                            {
                                // Checking is refused with a toast once the count reaches the
                                // limit, while unchecking always succeeds and lowers the count;
                                // e.g. with max 2 and two rows checked, a third check returns
                                // false and the count stays 2.
                                boolean selectable = false;
                                if(checked)
                                {
                                    if(selectedCount >= maxFriends)
                                    {
                                        RalnevanToast.makeText(USFriendPickerBaseActivity.this, RalnevanResource.getStringId("ralnevan_dont_add")).show();
                                    } else
                                    {
                                        selectedCount = 1 + selectedCount;
                                        selectable = true;
                                    }
                                } else
                                {
                                    selectedCount = -1 + selectedCount;
                                    selectable = true;
                                }
                                return selectable;
                            }
                        });
                        setListAdapter(adapter);
                        // Applies the parent's existing selections to the newly loaded list.
                        markSelectedFriends(adapter);
                    } else
                    {
                        RalnevanToast.makeText(USFriendPickerBaseActivity.this, RalnevanResource.getStringId("ralnevan_friend_retrieve_fail")).show();
                        Logger.error("USFriendPickerBaseActivity", "friend_retrieve_fail", error);
                        // A load failure reaches the opener as an ERROR result.
                        parentPicker.sendError(USFriendPickerActivity.ResultType.ERROR, error);
                    }
                }
            });
        }
    }

    private void markSelectedFriends(FriendPickerAdapter adapter)
    {
        // Rebuilt from zero each time, so selectedCount ends as selected plus invited ids; e.g. 2
        // selected and 1 invited give 3.
        selectedCount = 0;
        adapter.getCheckedStates().clear();
        for(String id : parentPicker.getSelectedFriendIds())
        {
            adapter.getCheckedStates().put(id, Boolean.valueOf(true));
            selectedCount = 1 + selectedCount;
        }

        for(String id : parentPicker.getInvitedFriendIds())
        {
            adapter.getCheckedStates().put(id, Boolean.valueOf(true));
            selectedCount = 1 + selectedCount;
        }
        // Redraws the rows with the new check states.
        adapter.notifyDataSetChanged();
    }


}
