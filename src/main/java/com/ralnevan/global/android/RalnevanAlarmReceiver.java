/*
 * Starts a service when an alarm broadcast arrives, treating the intent action as the service's
 * class name. RalnevanAlarm sets that action. With no action, the default retry transaction
 * service is started, and an unknown class name is logged instead of started.
 */
package com.ralnevan.global.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.logging.Logger;

@PublicAPI
public class RalnevanAlarmReceiver extends BroadcastReceiver {
  private static final String TAG = RalnevanAlarmReceiver.class.getName();
  @Override
  public void onReceive(Context context, Intent intent) {
    String target = intent.getAction();
    try {
      Logger.debug(TAG, "Ralnevan Alarm Received starting service: " + target);
      // start the retry transaction service if no action is given, otherwise the named class
      if (target == null) {
        target = "com.ralnevan.global.android.bank.RetryTransactionService";
      }
      context.startService(new Intent(context, Class.forName(target)));
    } catch (ClassNotFoundException e)
    {
      Logger.error(TAG, "RalnevanAlarmReceiver exception: ", e);
    }
  }
}
