/*
 * Tabbed friend-picker activity, plus the static entry point that opens it and waits for its
 * answer. openFriendPicker registers a local broadcast receiver keyed by a random responseId, then
 * starts the picker either through an intermediate activity or, when the caller has a lifecycle
 * emitter, through a FriendPickerLauncher. The picker holds the selected, invited and pending id
 * sets; its tab activities read these through the getters. On confirm, on destroy and on tab load
 * errors, the picker broadcasts a result tagged with the responseId from its intent. The receiver
 * ignores other ids, stops listening after its first match, and for a completed pick loads the
 * User objects before calling the caller's callback on the UI thread.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.PickFriendsEvent;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.activity.RalnevanTabActivity;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.logging.Ref;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;
import com.ralnevan.ww.android.util.RalnevanToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class USFriendPickerActivity extends RalnevanTabActivity
{
    /**
     * The outcome travels in the result broadcast's resultType extra, and the receiver in
     * openFriendPicker switches on it.
     */
    public static enum ResultType
    {
        COMPLETE, ERROR, DISMISS;
    }
    
    private static String TAG = "USFriendPickerActivity";
    Ralnevan ralnevan;
    private String userId;
    /**
     * Selected and invited ids both count against maxFriends in updateFriendsLeftText, and both
     * are copied into the broadcast on confirm.
     */
    private Set<String> selectedFriendIds;
    private Set<String> invitedFriendIds;
    private Set<String> pendingFriendIds;
    private int maxFriends;
    /**
     * Links this picker's broadcasts to the receiver that opened it; if the intent has no such
     * extra it stays null, and that receiver then ignores every result.
     */
    private String responseId;
    TextView friendsLeftText;

    
    @Override
    protected final void onRalnevanCreated(Bundle arg0)
    {
        super.onRalnevanCreated(arg0);
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(RalnevanResource.getLayoutId("ralnevan_friend_picker"));

        final WindowManager.LayoutParams frameParams = getWindow().getAttributes();
        // The window fills the screen in both directions and uses the dialog animation style.
        frameParams.windowAnimations = RalnevanResource.getAttrId("Ralnevan.switchBackDialogAnimation");
        frameParams.width = WindowManager.LayoutParams.FILL_PARENT;
        frameParams.height = WindowManager.LayoutParams.FILL_PARENT;
        getWindow().setAttributes((android.view.WindowManager.LayoutParams)frameParams);
        ralnevan = Ralnevan.getInstance();
        // The sets must exist before updateFriendsLeftText, which reads their sizes.
        resetSelections();
        // Defaults to 10 when the caller passed no limit.
        maxFriends = getIntent().getIntExtra("maxFriendsToSelect", 10);
        Logger.debug(TAG, (new StringBuilder("maxFriendsToSelect=")).append(maxFriends).toString());
        userId = getIntent().getStringExtra("userId");
        responseId = getIntent().getStringExtra("responseId");

        TextView chooseUpToTextView = (TextView)findViewById(RalnevanResource.getViewId("friendPickerChooseUpToTextView"));
        // Replaces the __max__ token in the string resource with the limit, e.g. 5.
        chooseUpToTextView.setText(RalnevanResource.getString(RalnevanResource.getStringId("ralnevan_choose_up_to")).replaceAll("__max__", (new StringBuilder()).append(maxFriends).toString()));

        friendsLeftText = (TextView)findViewById(RalnevanResource.getViewId("friendPickerFriendsLeftTextView"));
        // Both sets are empty right after the reset, so the label shows the full limit, e.g. 10.
        updateFriendsLeftText();

        Class<?> cls = USFriendPickerRalnevanFriendsActivity.class;
        TabHost tabHost = getTabHost();
        // addTab copies maxFriends and userId into each tab's intent, so both fields must be set
        // before this point. Tab 0 is the Ralnevan friends tab.
        addTab(cls, tabHost, "ralnevan_friends", getString(RalnevanResource.getStringId("ralnevan_friends")));
        addTab(USFriendPickerCurrentGameActivity.class, tabHost, "current_game", getString(RalnevanResource.getStringId("ralnevan_current_game")));
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId)
            {
                // Restyles the indicators on every tab change so that only the current tab is bold
                // white.
                updateTabHighlight();
            }
        });
        tabHost.setCurrentTab(0);
        // TabHost fires the change listener only when the index actually changes, so the initial
        // highlight is applied directly.
        updateTabHighlight();
        try
        {
            // A reporting failure is only logged, so the picker still opens.
            RalnevanState.getEventSession().report(new PickFriendsEvent("FRIENDPICKERSHOW"));
        }
        catch(IEventReporter.EventReportException e)
        {
            Logger.error("USFriendPickerActivity", (new StringBuilder("Error reporting FriendPickerEvent: ")).append(e).toString());
        }
        ((Button)findViewById(RalnevanResource.getViewId("friendPickerConfirmButton"))).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0)
            {
                // The sets are copied into lists because the broadcast carries ArrayList<String>
                // extras.
                final ArrayList<String> selectedIdsArray = new ArrayList<String>();
                for(String id : selectedFriendIds)
                    selectedIdsArray.add(id);

                final ArrayList<String> invitedIdsArray = new ArrayList<String>();
                for(String id1 : invitedFriendIds)
                    invitedIdsArray.add(id1);

                // Calls People.__private.removeFriend once for each invited id and shows a toast
                // per outcome: the invite-sent text on success, otherwise the error text with the
                // error's localized description appended when one is present.
                for(String id2 : invitedIdsArray)
                {
                    try
                    {
                        People.__private.removeFriend(id2, new People.__private.IRemoveFriendCallback() {

                            @Override
                            public final void onComplete(SimpleAPIStatus status, Error error)
                            {
                                if(status == SimpleAPIStatus.success)
                                {
                                    RalnevanToast.makeText(USFriendPickerActivity.this, RalnevanResource.getStringId("ralnevan_invite_sent")).show();

                                } else
                                {
                                    String s = getString(RalnevanResource.getStringId("ralnevan_invite_error"));
                                    if(error != null)
                                        s = (new StringBuilder(String.valueOf(s))).append(error.getLocalizedDescription()).toString();
                                    RalnevanToast.makeText(USFriendPickerActivity.this, s).show();
                                }
                            }
                        });
                    }
                    catch(Exception exception)
                    {
                        // Exceptions thrown by the call itself are logged, so the remaining ids
                        // and the result broadcast still go ahead.
                        Logger.error(TAG, exception.getMessage(), exception);
                    }
                }
                try
                {
                    RalnevanState.getEventSession().report(new PickFriendsEvent("FRIENDPICKERPICK", selectedIdsArray.size()));
                }
                catch(IEventReporter.EventReportException e)
                {
                    Logger.error("USFriendPickerActivity", (new StringBuilder("Error reporting FriendPickerEvent: ")).append(e).toString());
                }
                // These keys match the extras that openFriendPicker's receiver reads in the
                // COMPLETE case.
                HashMap<String, ArrayList<String>> data = new HashMap<String, ArrayList<String>>();
                data.put("selectedFriendUserIds", selectedIdsArray);
                data.put("invitedFriendUserIds", invitedIdsArray);
                sendResult(ResultType.COMPLETE, data);
                resetSelections();
                finish();
            }
        });
    }

    /**
     * Sets every indicator to grey normal text, then the current one to bold white; each indicator
     * is cast to a TextView, matching what addTab inflates.
     */
    final void updateTabHighlight()
    {
        TabHost th = getTabHost();
        int tabCount = th.getTabWidget().getChildCount();
        for(int i = 0; i < tabCount; i++)
        {
            TextView tv = (TextView)th.getTabWidget().getChildAt(i);
            tv.setTextColor(Color.parseColor("#DDDDDD"));
            tv.setTypeface(null, Typeface.NORMAL);
        }

        TextView tabSelected = (TextView)th.getTabWidget().getChildAt(th.getCurrentTab());
        tabSelected.setTextColor(Color.parseColor("#ffffff"));
        tabSelected.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Each tab hosts its own activity; the limit and user id go in its intent because
     * USFriendPickerBaseActivity reads them from getIntent when it is created.
     */
    private void addTab(Class<?> cls, TabHost th, String tag, String name)
    {
        Intent i = (new Intent()).setClass(this, cls);
        i.putExtra("maxFriendsToSelect", maxFriends);
        i.putExtra("userId", userId);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with the tab widget as parent for layout params but not attached; th.addTab
        // attaches it.
        TextView tabIndicatorTextView = (TextView)inflater.inflate(RalnevanResource.getLayoutId("ralnevan_friend_picker_tab_indicator"), getTabWidget(), false);
        tabIndicatorTextView.setText(name);
        tabIndicatorTextView.setTextColor(Color.parseColor("#ffffff"));
        th.addTab(th.newTabSpec(tag).setIndicator(tabIndicatorTextView).setContent(i));
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            RalnevanState.getEventSession().report(new PickFriendsEvent("FRIENDPICKERHIDE"));
        }
        catch(IEventReporter.EventReportException e)
        {
            Logger.error("USFriendPickerActivity", (new StringBuilder("Error reporting FriendPickerEvent: ")).append(e).toString());
        }
        // DISMISS is sent on every destroy, including after a confirmed pick, so the receiver
        // treats its first matching result as final and unregisters on it.
        sendResult(ResultType.DISMISS, null);
        super.onDestroy();
    }

    /**
     * The broadcast action is this value plus ".Result"; sendResult, sendError and the filter in
     * openFriendPicker all use it.
     */
    public static String getResultAction()
    {
        return "com.ralnevan.ww.android.social.ui.USFriendPickerActivity";
    }

    /**
     * Each map entry becomes a string-list extra under its key; a null map, as for DISMISS, adds
     * none, and responseId and resultType are always set.
     */
    public final void sendResult(ResultType resultType, HashMap<String, ArrayList<String>> data)
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RalnevanState.getContext());
        Intent i = new Intent(getResultAction() + ".Result");
        if(data != null)
        {
            for(String key : data.keySet())
                i.putStringArrayListExtra(key, data.get(key));
        }
        i.putExtra("responseId", responseId);
        i.putExtra("resultType", resultType);
        lbm.sendBroadcast(i);
    }

    /**
     * Uses the same action and responseId as sendResult but carries a Parcelable error, which the
     * receiver casts back to Error in the ERROR case.
     */
    public final void sendError(ResultType resultType, Parcelable error)
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RalnevanState.getContext());
        Intent i = new Intent(getResultAction() + ".Result");
        i.putExtra("responseId", responseId);
        i.putExtra("resultType", resultType);
        i.putExtra("error", error);
        lbm.sendBroadcast(i);
    }

    /**
     * Returns the live set, not a copy, so tab activities and this activity see the same changes;
     * resetSelections swaps in new sets, so references taken before a reset stop tracking them.
     */
    public final Set<String> getSelectedFriendIds()
    {
        return selectedFriendIds;
    }

    public final Set<String> getInvitedFriendIds()
    {
        return invitedFriendIds;
    }

    public final Set<String> getPendingFriendIds()
    {
        return pendingFriendIds;
    }

    public final void updateFriendsLeftText()
    {
        // Invited and selected ids both use up the limit; for example, max 10 with 3 selected and
        // 2 invited shows 5.
        int remaining = maxFriends - (invitedFriendIds.size() + selectedFriendIds.size());
        friendsLeftText.setText(RalnevanResource.getString(RalnevanResource.getStringId("ralnevan_friends_left")).replaceAll("__numFriends__", (new StringBuilder()).append(remaining).toString()));
    }

    public final void resetSelections()
    {
        selectedFriendIds = new HashSet<String>();
        invitedFriendIds = new HashSet<String>();
        pendingFriendIds = new HashSet<String>();
    }

    /**
     * Needs a current user in the session. The callback receives dismiss, error, or success with
     * the selected and invited User lists.
     */
    public static void openFriendPicker(final Activity activity, int maxFriends, final Service.IOpenFriendPickerCallback callback)
    {
        String userId = RalnevanState.getSession().getCurrentUser().getId();
        // A fresh random id per call keeps broadcasts from other pickers apart.
        final String responseId = UUID.randomUUID().toString();
        IntentFilter filter = new IntentFilter();
        filter.addAction((new StringBuilder(String.valueOf(getResultAction()))).append(".Result").toString());
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public final void onReceive(Context context, final Intent intent)
            {
                final String result_responseId = (String)intent.getExtras().get("responseId");
                final ResultType resultType = (ResultType)intent.getExtras().get("resultType");
                // A broadcast for another picker returns here without unregistering, so this
                // receiver keeps waiting for its own result.
                if(result_responseId == null || !result_responseId.equals(responseId))
                    return;
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RalnevanState.getContext());
                // The receiver stops listening after its first matching result, and the callback
                // below runs on the calling activity's UI thread.
                lbm.unregisterReceiver(this);
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public final void run()
                    {
                        switch(resultType)
                        {
                        case COMPLETE:
                        {
                            final List<String> selectedFriendUserIds = intent.getStringArrayListExtra("selectedFriendUserIds");
                            ArrayList<String> invitedFriendUserIds = intent.getStringArrayListExtra("invitedFriendUserIds");
                            People.IGetUsersCallback internalCallback = new People.IGetUsersCallback() {

                                @Override
                                public final void onComplete(SimpleAPIStatus status, Error error, List<User> users)
                                {
                                    switch(status)
                                    {
                                    case error:
                                        callback.onComplete(DismissableAPIStatus.error, error, null, null);
                                        break;
                                    case success:
                                    {
                                        // Users whose id is in the selected list go to selected,
                                        // and every other returned user goes to invited; e.g.
                                        // selected [a], invited [b] and users a, b give selected
                                        // [a] and invited [b].
                                        ArrayList<User> selected = new ArrayList<User>();
                                        ArrayList<User> invited = new ArrayList<User>();
                                        for(User user : users)
                                        {
                                            if(selectedFriendUserIds.contains(user.getId()))
                                                selected.add(user);
                                            else
                                                invited.add(user);
                                        }
                                        callback.onComplete(DismissableAPIStatus.success, null, selected, invited);
                                        break;
                                    }
                                    default:
                                        break;
                                    }
                                }
                            };
                            // Both id lists are merged into one getUsers request; the results are
                            // split again above by membership in the selected list.
                            ArrayList<String> userIds = new ArrayList<String>();
                            userIds.addAll(selectedFriendUserIds);
                            userIds.addAll(invitedFriendUserIds);
                            People.getUsers(userIds, internalCallback);
                            break;
                        }
                        case ERROR:
                        {
                            // sendError put this error in as a Parcelable.
                            Error error = (Error)intent.getExtras().get("error");
                            callback.onComplete(DismissableAPIStatus.error, error, null, null);
                            break;
                        }
                        case DISMISS:
                            // Dismiss carries no error and no user lists.
                            callback.onComplete(DismissableAPIStatus.dismiss, null, null, null);
                            break;
                        default:
                            break;
                        }
                    }
                });
            }
        };
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RalnevanState.getContext());
        lbm.registerReceiver(receiver, filter);
        final ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
        if(emitter == null)
        {
            // Without an emitter an intermediate activity is started, with the user id, responseId
            // and limit passed under lower-case keys.
            Intent i = (new Intent(activity, USFriendPickerIntermediateActivity.class)).putExtra("userid", userId).putExtra("responseid", responseId).putExtra("maxfriends", maxFriends);
            activity.startActivity(i);
        } else
        {
            // Holds the launcher so the callback can unregister it once it is created
            final Ref listener = new Ref(null);
            // When the launcher reports a result, it is removed from the emitter through the Ref.
            final FriendPickerLauncher launcher = new FriendPickerLauncher(activity, userId, maxFriends, responseId, new FriendPickerLauncher.ResultListener() {

                @Override
                public final void onResult()
                {
                    emitter.removeListener((ActivityLifeCycleListener)listener.value);
                }
            });
            // The Ref is filled before start, so the result listener finds the launcher even if it
            // fires during start; the launcher is added to the emitter after start.
            listener.value = launcher;
            launcher.start();
            emitter.addListener(launcher);
        }
    }


}
