/*
 * Hosts a FriendPickerLauncher shard with no title bar. It passes the launcher the sender id, the
 * friend limit and the response id from the launching intent, and closes the activity once the
 * launcher reports a result.
 */
package com.ralnevan.ww.android.social.ui;

import android.os.Bundle;
import android.view.Window;

import com.ralnevan.global.android.ui.ShardHostActivity;

public class USFriendPickerIntermediateActivity extends ShardHostActivity {
  @Override
  protected void onBeforeCreate(Bundle savedInstanceState) {
    super.onBeforeCreate(savedInstanceState);
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);

  }

  @Override
  protected void onCreateShards() {
    super.onCreateShards();

    String senderid = getIntent().getStringExtra("userid");
    // A missing maxfriends extra reads as 0.
    int maxfriends = getIntent().getIntExtra("maxfriends", 0);
    String responseid = getIntent().getStringExtra("responseid");

    addShard(new FriendPickerLauncher(this, senderid, maxfriends, responseid, new FriendPickerLauncher.ResultListener() {
      @Override
      public final void onResult() {
          finish();
      }
    }));
  }
}
