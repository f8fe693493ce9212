/*
 * Shows a list of avatar strings as clickable icons, handing each entry to an AvatarListener,
 * which builds its click listener and loads its image. Rows are recycled through a view holder
 * stored in the view's tag.
 */
package com.ralnevan.global.android.social.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.logging.Logger;

import java.util.List;

public final class AvatarAdapter extends ArrayAdapter<String> {
    private List<String> avatars;
    private AvatarListener listener;
    LayoutInflater inflater;

    public AvatarAdapter(final Context context, final List<String> avatars, final AvatarListener listener) {
        super(context, 0, avatars);
        this.avatars = avatars;
        this.inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    /**
     * position indexes the same list passed to the constructor, and an entry there may be null.
     */
    @Override public final View getView(int position, View convertView, ViewGroup parent) {
        String tag = this.avatars.get(position);
        ImageView icon;
        if (convertView == null) {
            convertView = this.inflater.inflate(RalnevanResource.getLayoutId("ralnevan_avatar_picker_item"), null);
            icon = (ImageView)convertView.findViewById(RalnevanResource.getViewId("icon"));
            AvatarViewHolder viewHolder = new AvatarViewHolder();
            Logger.debug("AvatarAdapter", "currentPosition=" + position);
            Logger.debug("AvatarAdapter", "icon=" + tag);

            // Every row keeps its view holder for recycling; only a non-null entry gets a click
            // listener. bindIcon below still runs with a null tag.
            viewHolder.icon = icon;
            convertView.setTag(viewHolder);
            if (tag != null) {
                icon.setOnClickListener(this.listener.getClickListener(tag));
            }
        } else {
            AvatarViewHolder viewHolder = (AvatarViewHolder)convertView.getTag();
            // Recycled views always get a fresh listener, so a click reports the entry now shown
            // rather than the one the view held before.
            viewHolder.icon.setOnClickListener(this.listener.getClickListener(tag));
            icon = viewHolder.icon;
        }
        // Runs for new and recycled views alike, so the listener must handle a null entry.
        this.listener.bindIcon(icon, tag);
        return convertView;
    }

    /**
     * Stored as the row's tag, so a recycled view finds its icon without another findViewById.
     */
    static final class AvatarViewHolder {
        protected ImageView icon;
    }

    /**
     * Both methods receive the row's list entry.
     */
    public interface AvatarListener {
        public View.OnClickListener getClickListener(final String iconUrl);

        public void bindIcon(final ImageView image, final String iconUrl);
    }
}
