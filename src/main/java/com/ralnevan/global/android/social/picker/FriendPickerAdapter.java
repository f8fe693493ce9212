/*
 * Fills a list of users with one row each, showing a thumbnail, a nickname, a checkbox and an
 * email icon on alternating background colors. Check state is kept per user id in checkedStates.
 * An entry is seeded false the first time a user is shown and is read back whenever a row is
 * bound, so recycled rows show the right state. Checkbox changes go to an optional
 * FriendSelectionListener, except while getView itself sets the box.
 */
package com.ralnevan.global.android.social.picker;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.image.ImageOptions;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.data.User;
import com.ralnevan.ww.android.network.util.ImageLoader;

import java.util.HashMap;
import java.util.List;

public final class FriendPickerAdapter extends ArrayAdapter<User> {
    private FriendSelectionListener selectionListener;
    private List<User> users;
    LayoutInflater inflater;
    /**
     * Keyed by user id; this adapter only ever adds false entries, so any true values come from
     * callers through getCheckedStates.
     */
    private HashMap<String, Boolean> checkedStates;
    private int[] colors = new int[] { 0xFFFFFFFF, 0xFFE6EDF5 };
    private final String itemLayout = "ralnevan_friend_picker_list_item";

    public FriendPickerAdapter(final Context context, final int textViewResourceId, final List<User> users) {
        super(context, textViewResourceId, users);
        this.users = users;
        this.inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.checkedStates = new HashMap<String, Boolean>();
    }

    @Override public final View getView(int position, View convertView, ViewGroup parent) {
        User user = this.users.get(position);
        View row = convertView;
        FriendViewHolder viewHolder;
        if (convertView == null) {
            row = this.inflater.inflate(RalnevanResource.getLayoutId(itemLayout), null);
            viewHolder = new FriendViewHolder();
            Logger.debug("PeopleAdapter", "currentPosition=" + position);
            Logger.debug("PeopleAdapter", "userId=" + user.getId());

            // Views are looked up once per inflated row; recycled rows reuse them from the holder.
            if (user != null) {
                viewHolder.name = (TextView)row.findViewById(RalnevanResource.getViewId("friend_picker_list_item_name"));
                viewHolder.userIcon = (ImageView)row.findViewById(RalnevanResource.getViewId("friend_picker_list_item_user_icon"));
                viewHolder.emailIcon = (ImageView)row.findViewById(RalnevanResource.getViewId("friend_picker_email_icon"));
                viewHolder.checkBox = (CheckBox)row.findViewById(RalnevanResource.getViewId("friend_picker_list_item_checkbox"));
                viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The listener is read through the getter at change time, so one set
                        // later, or cleared during binding, is respected.
                        if (getSelectionListener() != null) {
                            getSelectionListener().onSelectionChanged(buttonView, isChecked);
                        }
                    }
                });
                // The checkbox carries its current user, so the selection listener can recover
                // that user from buttonView.
                viewHolder.checkBox.setTag(user);
                row.setTag(viewHolder);
            }
        } else {
            viewHolder = (FriendViewHolder)row.getTag();
            // Recycled rows take the new user; otherwise a checkbox change would be reported
            // against the user the row showed before.
            viewHolder.checkBox.setTag(user);
        }
        if (!checkedStates.containsKey(user.getId())) {
            checkedStates.put(user.getId(), false);
        }
        // alternating row background colors
        int colorPos = position % colors.length;
        // A missing thumbnail shows the bundled default icon; otherwise the same default is
        // decoded and passed to the loader along with the URL.
        String userIconUrl = this.users.get(position).getThumbnailUrl();
        if (userIconUrl != null) {
            ImageLoader imageLoader = new ImageLoader();
            imageLoader.loadImage(userIconUrl, viewHolder.userIcon, BitmapFactory.decodeResource(this.getContext().getResources(),
                RalnevanResource.getDrawableId("ralnevan_no_user_icon")), new ImageOptions(128, 0));
        } else {
            viewHolder.userIcon.setImageResource(RalnevanResource.getDrawableId("ralnevan_no_user_icon"));
        }
        
        if (viewHolder.name != null) {
            viewHolder.name.setText(this.users.get(position).getNickname());
        }
        viewHolder.user = this.users.get(position);
        FriendSelectionListener listener = this.selectionListener;
        // The listener is cleared while setChecked runs, so restoring a saved state does not fire
        // onSelectionChanged as if the user had tapped the box.
        this.selectionListener = null;
        viewHolder.checkBox.setChecked(this.checkedStates.get(user.getId()));
        this.selectionListener = listener;
        // Visible only for users without the app; INVISIBLE keeps the icon's space, so rows stay
        // aligned.
        viewHolder.emailIcon.setVisibility(user.isHasApp() ? View.INVISIBLE : View.VISIBLE);
        // For example, position 3 gives 3 % 2 = 1, the second color; even positions get the first.
        row.setBackgroundColor(colors[colorPos]);
        return row;
    }

    static final class FriendViewHolder {
        protected TextView name;
        protected CheckBox checkBox;
        protected ImageView userIcon;
        protected ImageView emailIcon;
        protected User user;
    }

    public FriendSelectionListener getSelectionListener() {
        return selectionListener;
    }

    public void setSelectionListener(FriendSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public interface FriendSelectionListener {
        public void onSelectionChanged(CompoundButton buttonView, boolean isChecked);
    }

    /**
     * Returns the live map, not a copy, so changes the caller makes appear the next time a row is
     * bound.
     */
    public HashMap<String, Boolean> getCheckedStates() {
        return checkedStates;
    }
}
