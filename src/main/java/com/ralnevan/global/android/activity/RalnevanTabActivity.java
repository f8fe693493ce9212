/*
 * Tab-host counterpart of RalnevanActivity. It shares the network-checked creation, the saved init
 * data and the SDK pause and resume forwarding. Unlike that class, it has no onPreCreate hook and
 * always uses its own checker.
 */
package com.ralnevan.global.android.activity;

import android.app.TabActivity;
import android.os.Bundle;

import com.ralnevan.global.android.Ralnevan;

public class RalnevanTabActivity extends TabActivity
{
    private final ActivityNetworkChecker networkChecker = new ActivityNetworkChecker();

    protected boolean isNetworkCheckEnabled() {
        return true;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclass setup belongs in onRalnevanCreated, which runs only if restoration succeeded
        // and the network check passed.
        networkChecker.onCreateChecked(this, isNetworkCheckEnabled(), savedInstanceState, new ActivityNetworkChecker.IOnCreateCallback() {
            @Override
            public void onReady(Bundle savedInstanceState) {
                onRalnevanCreated(savedInstanceState);
            }
        });
    }

    protected void onRalnevanCreated(Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys and encryption as RalnevanActivity, so ensureInitialized can restore
        // the SDK from this Bundle.
        RalnevanActivity.saveInitData(this, outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Ralnevan.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ralnevan.getInstance().onResume();
    }
}
