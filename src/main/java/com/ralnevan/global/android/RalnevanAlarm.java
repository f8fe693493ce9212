/*
 * Schedules and cancels a wake-up alarm that broadcasts to a receiver class named at construction,
 * carrying a second class name as the intent action. initialize must run before cancelAlarm, since
 * cancelAlarm cancels the PendingIntent that initialize stored in pi1.
 */
package com.ralnevan.global.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.logging.Logger;

@PublicAPI
public class RalnevanAlarm {
  private PendingIntent pi1;
  private String name;
  private String tag = RalnevanAlarm.class.getName();
  private String serviceClass;

  public RalnevanAlarm(String receiverClass, String serviceClass) {
    this.name = receiverClass;
    this.serviceClass = serviceClass;
  }

  public void initialize(Context context, int delay, boolean repeating) {
    try {
      // create an intent for the given receiver class
      Logger.debug(tag, "Starting Ralnevan Alarm for: " + name);
      // Building the PendingIntent with request code 0 and FLAG_CANCEL_CURRENT cancels any
      // existing matching one first, so an earlier alarm built from the same intent stops firing.
      Intent alarmIntent = new Intent(context, Class.forName(name));
      // The action carries the service class name; RalnevanAlarmReceiver reads it back to choose
      // which service to start.
      alarmIntent.setAction(serviceClass);
      // creates pending intent to be used on the future
      pi1 = PendingIntent.getBroadcast(
        context,
        0,
        alarmIntent,
        PendingIntent.FLAG_CANCEL_CURRENT);

      // Get the alarm service
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

      if (am != null) {
        if (repeating) {
          // delay is in milliseconds and serves as both first offset and interval, e.g. 60000
          // fires about a minute from now and then roughly every minute, with inexact timing.
          am.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + delay,
            delay,
            pi1); // create repeating event
        } else {
          // One-shot alarm at now plus delay milliseconds.
          am.set(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + delay,
            pi1);
        }
      }
    } catch (ClassNotFoundException e)
    {
      Logger.error(tag, "Exception in RalnevanAlarm: ", e);
    }
  }

  public void cancelAlarm(Context context) {

    // Get the alarm service
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    if (am != null) {
      am.cancel(pi1);
    }
  }
}
