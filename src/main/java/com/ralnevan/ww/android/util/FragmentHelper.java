package com.ralnevan.ww.android.util;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * Gives the support fragment manager of a host activity, which must be a FragmentActivity (as
 * ShardHostActivity and RalnevanActivity are).
 */
public final class FragmentHelper {
    private FragmentHelper() {
    }

    public static FragmentManager getFragmentManagerForActivity(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager();
    }
}
