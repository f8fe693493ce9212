/*
 * Runs an avatar pick as a dialog over the host activity and turns every way it can end into
 * either picked or cancel, both of which go through finish. onActivityCreated, reached directly
 * from start or through the activity lifecycle, shows the grid at once with an empty list and
 * fills it when the picker's URLs arrive. A grid click goes to choose: a badge is picked directly,
 * while camera and gallery start another activity whose result comes back to onActivityResult,
 * which saves the image to one file in the app's files directory before picking its path.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.image.ImageOptions;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.picker.AvatarAdapter;
import com.ralnevan.global.android.ui.AbstractActivityLifeCycleListener;
import com.ralnevan.ww.android.network.util.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick an avatar in a dialog over the activity: a grid of the picker's choices, where
 * "choose_camera" takes a photo, "choose_picture" takes an image from the gallery and any other
 * entry is the icon URL of a badge. The pick goes to the picker's USAvatarPickerOnPick and out as
 * the local broadcast ACTION_SHOW_AVATAR_PICKER, whose RESULT_EXTRA_URL is the badge's URL or the
 * path of the image saved in the app's files. Closing the dialog, or a missing network, tells
 * onCancel. Without a picker, USUserProfileImpl's choices are offered.
 */
public final class AvatarPickerLauncher extends AbstractActivityLifeCycleListener {
    private static final String TAG = "AvatarPickerLauncher";
    /**
     * Request codes that let onActivityResult ignore results meant for other requests of the
     * activity.
     */
    private static final int REQUEST_CAMERA = 4301;
    private static final int REQUEST_GALLERY = 4302;

    /**
     * Told once the picker has ended, with or without a pick.
     */
    public interface Callback {
        void onFinish();
    }

    /**
     * Replaced by onBuild, so every later dialog, intent and broadcast uses the latest activity.
     */
    private Activity activity;
    private final USAvatarPickerActivity.IUSAvatarPickerActivity picker;
    private final Callback callback;
    /**
     * Null until onActivityCreated runs; finish copes with that.
     */
    private Dialog dialog;

    /**
     * @param picker   the choices and the receiver of the pick; null for USUserProfileImpl
     * @param callback may be null
     */
    public AvatarPickerLauncher(Activity activity, USAvatarPickerActivity.IUSAvatarPickerActivity picker, Callback callback) {
        this.activity = activity;
        this.picker = picker != null ? picker : new USUserProfileImpl();
        this.callback = callback;
    }

    /** Shows the picker in an activity that has already been created. */
    public void start() {
        // Builds the dialog directly with no saved state, for a host whose own creation has
        // already passed.
        this.onActivityCreated(null);
    }

    @Override
    public void onBuild(Bundle bundle, Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreatedWithoutNetwork(Activity activity) {
        // Without a network the pick ends as a cancel, possibly before any dialog exists.
        cancel();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Shared by the adapter and the URL callback; the grid starts empty until the URLs arrive.
        final List<String> avatars = new ArrayList<String>();
        final AvatarAdapter adapter = new AvatarAdapter(activity, avatars, new AvatarAdapter.AvatarListener() {
            @Override
            public View.OnClickListener getClickListener(final String iconUrl) {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        choose(iconUrl);
                    }
                };
            }

            @Override
            public void bindIcon(ImageView image, String iconUrl) {
                // The two special entries show fixed button images; every other entry is loaded
                // from its URL with the no-user icon as the placeholder.
                if ("choose_camera".equals(iconUrl)) {
                    image.setImageResource(RalnevanResource.getDrawableId("ralnevan_button_outcamera"));
                } else if ("choose_picture".equals(iconUrl)) {
                    image.setImageResource(RalnevanResource.getDrawableId("ralnevan_button_outgallery"));
                } else {
                    new ImageLoader().loadImage(iconUrl, image, BitmapFactory.decodeResource(activity.getResources(),
                            RalnevanResource.getDrawableId("ralnevan_no_user_icon")), new ImageOptions(128, 0));
                }
            }
        });
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(RalnevanResource.getLayoutId("ralnevan_avatar_picker"));
        ((GridView) dialog.findViewById(RalnevanResource.getViewId("avatarImagesGrid"))).setAdapter(adapter);
        // Back or a touch outside cancels the dialog; dismiss in finish does not fire this
        // listener, so a completed pick is not also reported as a cancel.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancel();
            }
        });
        dialog.show();
        picker.getAvatarUrls(activity, new USAvatarPickerActivity.USAvatarPickerOnGetIconsComplete() {
            private static final long serialVersionUID = 1L;

            @Override
            public void onSuccess(final ArrayList<String> urls) {
                // The list and adapter are changed only on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first replaces any earlier list rather than appending to it.
                        avatars.clear();
                        avatars.addAll(urls);
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onError(Error error) {
                Logger.error(TAG, "Could not get the avatars", error);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancel();
                    }
                });
            }
        });
    }

    /** Takes the image that the camera or the gallery returned. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, a canceled camera or gallery, or a missing intent leave the dialog
        // open and report nothing.
        if ((requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) || resultCode != Activity.RESULT_OK
                || data == null) {
            return;
        }
        // Every pick writes the same file, so an earlier saved avatar is overwritten.
        File file = new File(activity.getFilesDir(), "avatar.png");
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // The camera answers with a bitmap in the "data" extra, which is re-encoded as
                // PNG; the gallery's content is copied byte for byte, keeping its own format.
                if (requestCode == REQUEST_CAMERA) {
                    ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.PNG, 100, out);
                } else {
                    InputStream in = activity.getContentResolver().openInputStream(data.getData());
                    try {
                        byte[] buffer = new byte[8192];
                        // Copies in chunks of up to 8192 bytes until read returns -1 at the end of
                        // the stream.
                        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                }
            } finally {
                out.close();
            }
            // Reached only after both streams are closed, so the file is complete when its path is
            // handed on.
            picked(file.getAbsolutePath());
        } catch (IOException e) {
            // A failed save is only logged; the dialog stays open for another choice.
            Logger.error(TAG, "Could not save the picked image", e);
        }
    }

    private void choose(String iconUrl) {
        try {
            if ("choose_camera".equals(iconUrl)) {
                activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
            } else if ("choose_picture".equals(iconUrl)) {
                activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY);
            } else {
                picked(iconUrl);
            }
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "Nothing can provide " + iconUrl, e);
        }
    }

    private void picked(String url) {
        // The picker hears of the pick before the broadcast goes out and the dialog closes.
        picker.getAvatarOnPick().onSelect(url);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("ACTION_SHOW_AVATAR_PICKER").putExtra("RESULT_EXTRA_URL", url));
        finish();
    }

    private void cancel() {
        picker.getAvatarOnPick().onCancel();
        finish();
    }

    private void finish() {
        // dialog is null when the pick is canceled before onActivityCreated, and isShowing avoids
        // dismissing a dialog that is already gone.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (callback != null) {
            callback.onFinish();
        }
    }
}
