package com.ralnevan.global.android.activity;

import android.app.ListActivity;
import android.os.Bundle;

import com.ralnevan.global.android.Ralnevan;

/**
 * The list screens' base activity, as RalnevanTabActivity is the tab screens': subclasses build
 * their view in onRalnevanCreated, which runs once Ralnevan is initialized and the network check
 * has passed.
 */
public class RalnevanListActivity extends ListActivity
{
    private final ActivityNetworkChecker networkChecker = new ActivityNetworkChecker();

    protected boolean isNetworkCheckEnabled() {
        return true;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
