/*
 * Builds and posts a status-bar notification from a received push message. It picks the activity
 * to launch (an app activity answering the notification action, else the built-in one), reads
 * message fields from either a flat bundle keyed by "id" or a JSON "payload" with an "aps" object,
 * and may swap the launch target for a direct URL view. On newer platforms it fills a custom
 * layout whose icon can be downloaded on a separate thread within a time budget measured from when
 * the push arrived. JSON and package lookup failures abort the notification with a warning.
 */
package com.ralnevan.global.android.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.NotificationActivity;
import com.ralnevan.global.android.ui.NotificationActivityShard;
import com.ralnevan.ww.android.util.ResourceLookup;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic notification implementation for handing off C2DM notifications.
 */
public final class NotificationEmitter 
    implements NotificationHandler
{
	@Override
    public final void handleNotification(Context context, Intent intent, long receivedAt) {
        com.ralnevan.global.android.logging.Logger.debug( "NotificationEmitter", "Processing remote notification: " + intent.toString() );
    	try {
            Intent intentLocal = new Intent();
            Intent hintIntent = new Intent("com.ralnevan.android.action.RECEIVE_NOTIFICATION");
            hintIntent.setPackage(context.getApplicationContext().getPackageName());
            PackageManager pm = context.getPackageManager();
            // Only activities in this app's own package that handle the notification action are
            // considered; the first match wins.
            List<ResolveInfo> packageInfo = pm.queryIntentActivities(hintIntent, 0);
            if(packageInfo.size() == 0) {
                // There's no override in place, using a default plugin.
                intentLocal = null;
            } else {
                ResolveInfo resolveInfo = packageInfo.get(0);
                intentLocal.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            }
            if (intentLocal == null) {
                intentLocal = new Intent(context, NotificationActivity.class);
    		} else {
                ComponentName name = intentLocal.getComponent();
    			// The host activity gets a NotificationActivityShard listener; if no emitter is
    			// registered for its component yet, one is created for it here.
    			ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForComponentName(name);
    			if (emitter == null) {
                    com.ralnevan.global.android.logging.Logger.error("NotificationEmitter", 
    					"Couldn't find an emitter for host activity, pre-registering.");
                    emitter = new ActivityLifeCycleEmitter(name);
    			}
                emitter.addListener(new NotificationActivityShard(emitter));
    		}

            // SINGLE_TOP reuses an activity already on top instead of stacking a new copy.
            intentLocal.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intentLocal.putExtra( "__ralnevan_intent", intent.getExtras() );
            final Bundle bundle = intent.getExtras();
            String style = null;
            String iconUrl = null;
            String openUrl = null;
            String message = null;
            String collapseKey = null;
            boolean playSound = true;
            boolean remote = true;

            // A bundle containing "id" is the flat format; anything else must carry a JSON
            // "payload".
            if (bundle.containsKey("id")) {
                Object remoteValue = bundle.get("remote");
                if (remoteValue instanceof String) {
                    try {
                        // Example: "0" gives remote false, "1" gives true, and "abc" falls back to
                        // 1, so true.
                        remoteValue = Integer.parseInt((String) remoteValue);
                    } catch (NumberFormatException e) {
                        remoteValue = 1;
                    }
                } else {
                    remoteValue = bundle.getInt("remote", 1);
                }
                remote = (Integer) remoteValue != 0;

                if (bundle.containsKey("extras")) {
                    JSONObject extras = new JSONObject(bundle.getString("extras"));
                    // optString returns an empty string when "openurl" is absent, which later
                    // matches no URL prefix.
                    openUrl = extras.optString("openurl");
                }
                message = bundle.getString("message");
                style = bundle.getString("style");
                iconUrl = bundle.getString("iconUrl");
                collapseKey = bundle.getString("collapseKey");
                if (bundle.containsKey("sound")) {
                    String sound = bundle.getString("sound");
                    // A present but empty sound value mutes the notification; a missing key keeps
                    // sound on.
                    playSound = sound != null && sound.length() != 0;
                } else {
                    playSound = true;
                }
                intentLocal.putExtras(bundle);
            } else {
    		    Logger.debug( "NotificationEmitter", "extras has aps" );
    		    if (!bundle.containsKey("payload")) {
    		        com.ralnevan.global.android.logging.Logger.error("NotificationEmitter", "Payload is not set! Dismissing notification");
    		        return;
    		    }
    		    String payload = bundle.getString("payload");
                JSONObject jObject = new JSONObject(payload);
                // "aps" and its "alert" are required here; a missing one throws JSONException and
                // no notification is shown.
                JSONObject aps = jObject.getJSONObject("aps");
                openUrl = jObject.optString("openurl", null);
                message = aps.getString("alert");
                collapseKey = aps.optString("collapseKey", null);
                if (aps.has("sound")) {
                    String sound = aps.getString("sound");
                    playSound = sound != null && sound.length() != 0;
                } else {
                    playSound = true;
                }
                // The payload is parsed again so that removing "aps" leaves the first object
                // untouched; every other top-level key is copied into the launch intent.
                jObject = new JSONObject(payload);
                jObject.remove("aps");
                @SuppressWarnings("unchecked")
                Iterator<String> k = jObject.keys();
                while (k.hasNext()) {
                    String key = k.next().toString();
                    intentLocal.putExtra(key, jObject.getString(key));
                }
            }
            // The URL view replaces the launch intent only for the listed schemes and only when
            // remote is true, so a bundle with remote "0" always opens the activity.
            if (openUrl != null
                    && (openUrl.indexOf("market://") == 0
                            || openUrl.indexOf("http://") == 0
                            || openUrl.indexOf("https://") == 0
                            || openUrl.indexOf("samsungapps://") == 0)
                    && remote) {
                // Open the URL directly instead of the notification activity
                intentLocal = new Intent(Intent.ACTION_VIEW);
                intentLocal.setData(Uri.parse(openUrl));
            }

            PackageManager manager = context.getPackageManager();
            ApplicationInfo appInfo = manager.getApplicationInfo(context.getPackageName(), 0);

            // Retrieve the app-local title and icon
            CharSequence appName = appInfo != null ? manager.getApplicationLabel(appInfo) : "";
            // The "icon" drawable resource takes precedence over the application icon; with
            // neither, no notification is posted.
            int drawableId = ResourceLookup.getDrawableId(context, "icon");
            if (drawableId == 0) {
                drawableId = appInfo.icon;
            }
            if (drawableId == 0) {
                Logger.error("NotificationEmitter", "No notification icon found, unable to create notification");
                return;
            }

            final NotificationManager mc = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Date notficationDate = new Date();
            // Distinct collapse keys yield distinct request codes, so their pending intents don't
            // overwrite each other; with FLAG_UPDATE_CURRENT a repeated key replaces the earlier
            // intent's extras.
            int requestCode = collapseKey != null ? collapseKey.hashCode() : 0;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intentLocal, PendingIntent.FLAG_UPDATE_CURRENT);
            final Notification n = new Notification(drawableId, message, notficationDate.getTime());
            // API level 9 and above get the custom RemoteViews layout; older levels use the
            // platform's standard layout.
            if (Build.VERSION.SDK_INT >= 9) {
                int layoutId;
                String timeString;
                // The large-icon style shows a full date and time; the normal style shows only the
                // time, for example 3:05 PM.
                if ("largeIcon".equals(style)) {
                    layoutId = ResourceLookup.getLayoutId(context, "ralnevan_notification_largeicon");
                    timeString = DateFormat.getInstance().format(notficationDate);
                } else {
                    layoutId = ResourceLookup.getLayoutId(context, "ralnevan_notification_normal");
                    timeString = new SimpleDateFormat("h:mm a").format(notficationDate);
                }
                final RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);
                if (iconUrl != null && iconUrl.length() != 0) {
                    // The download blocks this thread for at most the remaining budget; on failure
                    // the local drawable is shown instead.
                    Bitmap bitmap = fetchBitmap(iconUrl, receivedAt);
                    if (bitmap != null) {
                        rv.setImageViewBitmap(ResourceLookup.getViewId(context, "ralnevan_notification_image"), bitmap);
                    } else {
                        Logger.error("NotificationEmitter", "Invalid icon URL: " + iconUrl);
                        rv.setImageViewResource(ResourceLookup.getViewId(context, "ralnevan_notification_image"), drawableId);
                    }
                } else {
                    rv.setImageViewResource(ResourceLookup.getViewId(context, "ralnevan_notification_image"), drawableId);
                }

                NotificationStyleDiscover notificationStyleDiscover = new NotificationStyleDiscover(context);

                rv.setTextViewText(ResourceLookup.getViewId(context, "ralnevan_notification_title"), appName);
                rv.setTextColor(ResourceLookup.getViewId(context, "ralnevan_notification_title"),
                        notificationStyleDiscover.getTitleColor());

                rv.setTextViewText(ResourceLookup.getViewId(context, "ralnevan_notification_text"), message);
                rv.setTextColor(ResourceLookup.getViewId(context, "ralnevan_notification_text"),
                        notificationStyleDiscover.getTextColor());

                rv.setTextViewText(ResourceLookup.getViewId(context, "ralnevan_notification_time"), timeString);
                rv.setTextColor(ResourceLookup.getViewId(context, "ralnevan_notification_time"),
                        notificationStyleDiscover.getTextColor());
                n.contentView = rv;
                n.contentIntent = pendingIntent;
            } else {
                n.setLatestEventInfo(context.getApplicationContext(), appName, message, pendingIntent);
            }

            // The notification disappears once the user taps it.
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            if (playSound) {
                n.defaults |= Notification.DEFAULT_SOUND;
            }

            // Tag plus fixed id 1: a new message with the same collapse key replaces the shown
            // one, and all messages without a key replace each other.
            mc.notify(collapseKey, 1, n);
        } catch (JSONException e) {
            Logger.warn("NotificationEmitter", "Not showing notification due to exception", e );
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("NotificationEmitter", "Not showing notification due to exception", e );
        }
    }

    /**
     * Downloads the image on its own thread and waits for it within the budget left from the
     * push's arrival; returns null when the fetch fails or is still running when the wait ends.
     */
    private static Bitmap fetchBitmap(String url, long receivedAt) {
        class ImageFetcher implements Runnable {
            /**
             * volatile so the value written by the fetch thread is visible to the caller reading
             * it after join.
             */
            private volatile Bitmap bitmap = null;
            private String url = null;

            ImageFetcher(String url) {
                this.url = url;
            }

            @Override
            public final void run() {
                HttpURLConnection conn = null;
                InputStream is = null;
                try {
                    URL iconUrl;
                    iconUrl = new URL(url);
                    conn = (HttpURLConnection)iconUrl.openConnection();
                    // Ten-second connect and read timeouts bound the thread itself even after the
                    // caller has stopped waiting.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoInput(true);
                    conn.connect();
                    is = conn.getInputStream();
                    bitmap = BitmapFactory.decodeStream(is);
                } catch (MalformedURLException e) {
                    Logger.warn( "NotificationEmitter", "Image URL is malformed: " + url, new com.ralnevan.global.android.lang.Error(ErrorMap.INVALID_DATA,e) );
                    e.printStackTrace();
                } catch (Exception e) {
                    Logger.warn( "NotificationEmitter", "Image not found at URL: " + url, new com.ralnevan.global.android.lang.Error(ErrorMap.MISSING_DATA,e) );
                    e.printStackTrace();
                } finally {
                    // Stream and connection are released in every path, including failed decodes.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

            public final Bitmap getBitmap() {
                return bitmap;
            }
        }

        ImageFetcher fetcher = new ImageFetcher(url);
        Thread fetcherThread = new Thread(fetcher);

        long timeBudget = 10000l;

        long currentTime = System.currentTimeMillis();
        long timeSpent = currentTime - receivedAt;
        // Example: arriving 3000 ms ago leaves 7000, minus a 1000 ms margin gives 6000, capped to
        // a 5000 ms wait; 9500 ms ago leaves 500, kept as is since it is not above 1000.
        long timeLeft = timeBudget - timeSpent;
        if (timeLeft > 1000l) {
            timeLeft -= 1000l;
        }
        try {
            long maxWait = 5000l;
            long timeWait = timeLeft > maxWait ? maxWait : timeLeft;
            fetcherThread.start();
            // If the budget is already spent the wait is negative and join throws
            // IllegalArgumentException, which the generic catch logs; the thread still runs.
            fetcherThread.join(timeWait);
        } catch (InterruptedException e) {
            com.ralnevan.global.android.logging.Logger.warn("NotificationEmitter", "Could not fetch URL: " + url + " within the alloted timeslice.", new com.ralnevan.global.android.lang.Error(ErrorMap.BAD_REQUEST, e) );
            e.printStackTrace();
        } catch (Exception e) {
            com.ralnevan.global.android.logging.Logger.warn("NotificationEmitter", "Unknown error during fetch of URL: " + url, new com.ralnevan.global.android.lang.Error(ErrorMap.UNKNOWN_ERROR,e) );
            e.printStackTrace();
        }
        // Read right after the wait, so a download finishing later is not used.
        return fetcher.getBitmap();
    }
}
