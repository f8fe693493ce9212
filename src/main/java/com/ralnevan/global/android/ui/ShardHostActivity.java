package com.ralnevan.global.android.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * An activity of the SDK's own that hosts shards. It registers as a UI hosting activity, so
 * screens opened from it run inside it, and hands its lifecycle to its emitter. Subclasses add
 * their shards in onCreateShards, onCreateShard or startShard, which run in that order during
 * onCreate, before the shards get onActivityCreated.
 */
public class ShardHostActivity extends FragmentActivity {
    private ActivityLifeCycleEmitter emitter;
    private ActivityLifeCycleListener shard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onBeforeCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // A new emitter for each instance, so listeners of an earlier instance that is still
        // being destroyed do not carry over.
        emitter = new ActivityLifeCycleEmitter(this);
        onCreateShards();
        onCreateShard();
        startShard();
        emitter.onCreate(savedInstanceState, this);
    }

    /**
     * Runs before the activity is created, e.g. to request window features.
     */
    protected void onBeforeCreate(Bundle savedInstanceState) {
    }

    protected void onCreateShards() {
    }

    protected void onCreateShard() {
    }

    protected void startShard() {
    }

    /**
     * Runs from onRestoreInstanceState after the shards have got it.
     */
    protected void restoreState(Bundle savedInstanceState) {
    }

    protected void addShard(ActivityLifeCycleListener listener) {
        emitter.addListener(listener);
    }

    protected void addLifeCycleListener(ActivityLifeCycleListener listener) {
        addShard(listener);
    }

    /**
     * Adds the shard and keeps it as this host's main shard, which getShard returns.
     */
    protected void setShard(ActivityLifeCycleListener listener) {
        shard = listener;
        addShard(listener);
    }

    protected ActivityLifeCycleListener getShard() {
        return shard;
    }

    @Override
    protected void onStart() {
        super.onStart();
        emitter.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        emitter.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        emitter.onResume();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        emitter.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        emitter.onPostResume();
    }

    @Override
    protected void onPause() {
        emitter.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        emitter.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        emitter.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        emitter.onNewIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        emitter.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        emitter.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        emitter.onUserLeaveHint();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        emitter.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        emitter.onActivityResult(requestCode, resultCode, data);
    }
}
