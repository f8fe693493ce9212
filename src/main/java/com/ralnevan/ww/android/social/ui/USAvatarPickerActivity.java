/*
 * Hosts the avatar picker. launch either starts this activity or, when the calling activity
 * already has a lifecycle emitter, runs an AvatarPickerLauncher inside that host. The three nested
 * interfaces are Serializable so that an implementation can travel in the intent under the
 * avatar_interface key. onCreateShard reads that key back and hands the value to the launcher.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.Intent;

import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ShardHostActivity;

import java.io.Serializable;
import java.util.ArrayList;

public class USAvatarPickerActivity extends ShardHostActivity
{
    public interface IUSAvatarPickerActivity extends Serializable
    {
        ArrayList<String> getAvatarUrls(Activity activity, USAvatarPickerOnGetIconsComplete uSAvatarPickerOnGetIconsComplete);

        USAvatarPickerOnPick getAvatarOnPick();
    }

    public interface USAvatarPickerOnGetIconsComplete extends Serializable
    {
        void onSuccess(ArrayList<String> arrayList);

        void onError(com.ralnevan.global.android.lang.Error error);
    }

    public interface USAvatarPickerOnPick extends Serializable
    {
        void onSelect(String avatarUrl);

        void onCancel();
    }

    public static void launch(Activity context)
    {
        ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(context);
        if (emitter == null)
        {
            Intent intent = new Intent(context, USAvatarPickerActivity.class);
            // An explicit null is stored under the key, so onCreateShard later reads null and the
            // launcher gets no interface.
            intent.putExtra("avatar_interface", (Serializable)null);
            context.startActivity(intent);
        }
        else
        {
            // On this path no activity is started: the launcher, built with no interface and no
            // finish callback, is registered with the host's emitter and then started.
            AvatarPickerLauncher launcher = new AvatarPickerLauncher(context, null, null);
            emitter.addListener(launcher);
            launcher.start();
        }
    }

    @Override
    protected void onCreateShard()
    {
        IUSAvatarPickerActivity obj = (IUSAvatarPickerActivity)getIntent().getSerializableExtra("avatar_interface");
        // The callback closes this host activity when the launcher reports that it has finished.
        AvatarPickerLauncher launcher = new AvatarPickerLauncher(this, obj, new AvatarPickerLauncher.Callback()
        {
            @Override
            public final void onFinish()
            {
                finish();
            }
        });
        // The launcher is registered as a lifecycle listener before the base class's onCreateShard
        // runs.
        addLifeCycleListener(launcher);
        super.onCreateShard();
    }
}
