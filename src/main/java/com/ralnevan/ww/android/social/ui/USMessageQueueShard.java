/*
 * Drains the shared message queue one message at a time, showing each message as an alert dialog
 * fragment over a progress dialog on the host activity. checkMessage takes a message and builds
 * its alert: system messages directly, and CPI messages only after a display request returns the
 * button labels. Every button path, error and unrecognised type ends in skipMessage, which clears
 * the checking flag and posts checkMessage again on the UI thread. The checkingMessage flag keeps
 * a second check from starting while a message is being handled. The resumed flag, read under its
 * own lock, decides whether a built alert is shown at once or kept as pendingBuilder until
 * onPostResume. When the queue is empty, or the activity was created without network, the
 * callback's onQueueEmpty fires.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.MessageQueueController;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.ui.AbstractActivityLifeCycleListener;
import com.ralnevan.us.android.data.BaseMessage;
import com.ralnevan.us.android.data.CPIMessage;
import com.ralnevan.us.android.data.SystemMessage;
import com.ralnevan.ww.android.network.JsonResponseListener;
import com.ralnevan.ww.android.social.UsCpiService;
import com.ralnevan.ww.android.util.FragmentHelper;
import com.ralnevan.ww.android.util.ProgressDialogFragment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class shows the messages waiting in the message queue to the user,
 * one alert at a time, following the lifecycle of the host activity.
 */
public final class USMessageQueueShard extends
    AbstractActivityLifeCycleListener {

  /**
   * Interface for callback from the USMessageQueueShard.
   */
  @PrivateAPI
  public interface IUSMessageQueueCallback {

    /**
     * Called when the message queue is completed. The message queue is
     * completed when there are no more messages to display.
     */
    void onQueueEmpty();
  }
  /**
   * Called from finishQueue with no null check, so it must be set by the constructor.
   */
  private IUSMessageQueueCallback callback;

  /**
   * This class is used to display alert dialogs using DialogFragments
   */
  final class AlertDialogFragment extends DialogFragment {
    /* Package level variables for inner class use */
    final boolean cancelable;
    final AlertDialog.Builder builder;

    /**
     * cancelable carries the queue's finishOnDismiss value and decides whether dismissal advances
     * the queue. The fragment itself is always made non-cancelable, so back and outside taps do
     * not close it.
     */
    AlertDialogFragment(AlertDialog.Builder b, boolean cancelable) {
      this.builder = b;
      this.cancelable = cancelable;
      setCancelable(false);
    }

    @Override
    public final Dialog onCreateDialog(Bundle b) {
      Dialog d = this.builder.create();
      
      // Consumes the search key so it cannot act on the dialog; every other key returns false and
      // gets the default handling.
      d.setOnKeyListener(new DialogInterface.OnKeyListener() {

    	  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

    		  if (keyCode == KeyEvent.KEYCODE_SEARCH) return true;

    		  return false;

    	  }

      });
      Logger.debug(USMessageQueueShard.logTag, "AlertDialg onCreateDialog");
      return d;
    }

    @Override
    public final void onResume() {
      super.onResume();
      Logger.debug(USMessageQueueShard.logTag, "AlertDialog resume." + this);
    }

    @Override
    public final void onPause() {
      Logger.debug(USMessageQueueShard.logTag, "AlertDialog pause." + this);
      super.onPause();
    }

    @Override
    public final void onDismiss(DialogInterface di) {
      Logger.debug(USMessageQueueShard.logTag, "AlertDialog dismissed" + this);
      // With the flag set, any dismissal moves on to the next message; with it clear, the buttons
      // must call skipMessage themselves.
      if (cancelable) {
        skipMessage();
      }
      // The fragment removes itself; commitAllowingStateLoss lets this run even after the activity
      // has saved its state.
      FragmentManager fm = FragmentHelper.getFragmentManagerForActivity(activity);
      fm.beginTransaction().remove(this).commitAllowingStateLoss();
    }
  }

  private static final String logTag = "USMessageQueueShard";

  /**
   * The progress dialog is dismissed and the flag cleared before checkMessage is posted, so that
   * call is not turned away by the compareAndSet guard. Posting also lets the current click or
   * dismiss finish before the next alert is built.
   */
  final void skipMessage() {
    dismissProgress();
    resetCheckingFlag();
    activity.runOnUiThread(new Runnable() {
      public void run() {
        checkMessage();
      }
    });
  }

  /**
   * Reference to the host activity
   */
  Activity activity;

  /**
   * Progress dialog displayed while a message is being handled.
   */
  private ProgressDialogFragment progressDialog;

  /**
   * Reference to the message that is currently being handled.
   */
  private BaseMessage currentMessage;

  /**
   * Used to guard against more than one message being checked at
   * a time.
   */
  private AtomicBoolean checkingMessage = new AtomicBoolean();

  /**
   * True when activity has been resumed
   */
  private AtomicBoolean resumed = new AtomicBoolean();

  /*
   * Reference to the current alert dialog being displayed.
   */
  private AlertDialogFragment alertFragment;

  /* Dialog screen control variables */
  private boolean finishOnDismiss;
  /**
   * An alert built while paused waits here until showNextAlert runs on the next onPostResume. Only
   * one is kept, so a later queueAlert replaces it.
   */
  private AlertDialog.Builder pendingBuilder;

  /**
   * Sent as the source with every display, click and dismiss request, and defaults to startup.
   */
  String launchSource = "startup";

  /**
   * Creates an instance of USMessageQueueShard for the caller
   * to clear the message queue.
   * @param activity The Activity used for looking up resources and dialogs.
   * @param callback This interface is called when the message queue
   * is emptied.
   */
  public USMessageQueueShard(Activity activity, IUSMessageQueueCallback callback) {
    this.activity = activity;
    this.callback = callback;
  }

  /**
   * Runs the resume steps so that the queue is checked right away.
   */
  public final void start() {
    // Follows the lifecycle order: marking resumed first lets queueAlert show dialogs, then any
    // held alert is shown and the queue checked.
    onResume();
    onPostResume();
  }

  @Override
  public final void onResume() {
    super.onResume();
    Logger.debug(USMessageQueueShard.logTag, "onResume");

    // Locks on resumed so the flag cannot change between queueAlert's check and its choice to hold
    // or show an alert.
    synchronized (resumed) {
      resumed.set(true);
    }
  }

  @Override
  public final void onPostResume() {
    Logger.debug(USMessageQueueShard.logTag, "onPostResume");
    super.onPostResume();

    // Show next alert
    showNextAlert();

    // If a message is still being handled, the flag is set and this returns at once. Resuming
    // therefore never takes a second message; the alert just re-shown carries on.
    checkMessage();
  }

  /**
   * Takes the next message from the queue.
   * This will return true if a message was loaded.
   */
  private boolean loadNextMessage() {
    // Cleared first so that an interrupted take leaves null and the method reports false.
    currentMessage = null;
    BlockingQueue<BaseMessage> mq =
        MessageQueueController.getInstance().getMessageQueue();
    // peek guards the take so the thread is not left waiting on an empty queue; an interrupt is
    // logged and counts as no message.
    if (mq.peek() != null) {
      try {
        currentMessage = mq.take();
      } catch (InterruptedException e) {
        Logger.error(USMessageQueueShard.logTag,
            "Interrupted", e);
      }
    }
    return (currentMessage != null);
  }

  /**
   * Ensures that the messaging queue can be called again
   */
  final void resetCheckingFlag() {
    checkingMessage.set(false);
  }

  private void finishQueue() {
    Logger.debug(USMessageQueueShard.logTag,
        "checkMessage no more messages");
    // Clearing the flag lets a later checkMessage, for example from onPostResume, look at the
    // queue again.
    resetCheckingFlag();
    dismissProgress();
    // This is reached whenever no message is left, and also from onCreatedWithoutNetwork.
    callback.onQueueEmpty();
  }

  private void dismissProgress() {
    Logger.debug(USMessageQueueShard.logTag,
        "dismissProgress");
    // Dismiss errors are only logged, so moving the queue on continues regardless; the fragment is
    // kept for reuse by checkMessage.
    if (progressDialog != null) {
      try {
        Logger.debug(USMessageQueueShard.logTag,
            "Attempting to dismiss progress dialog");
        progressDialog.dismissAllowingStateLoss();
      } catch (Exception e) {
        Logger.error(USMessageQueueShard.logTag,
            "Exception when dismissing dialog",
            e);
      }
    } else {
      Logger.debug(USMessageQueueShard.logTag,
          "Nothing to dismiss!");
    }
  }

  /**
   * Shows the next message in the queue, or finishes the queue when
   * there are no more messages.
   */
  final void checkMessage() {
    Logger.debug(USMessageQueueShard.logTag, "checkMessage");

    // Only one caller passes while the flag is true; it stays true until skipMessage, finishQueue
    // or onDestroy clears it.
    if (!checkingMessage.compareAndSet(false, true)) {
      return;
    }

    if (!loadNextMessage()) {
      finishQueue();
      return;
    }

    // One progress fragment is created and reused, and it is shown only when not already visible
    // or added, so messages do not stack copies.
    if (progressDialog == null) {
      progressDialog = ProgressDialogFragment.newInstance();
    }
    if (!progressDialog.isVisible() && !progressDialog.isAdded()) {
      Logger.debug(USMessageQueueShard.logTag, "Displaying progress dialog");
      FragmentManager fm = FragmentHelper.getFragmentManagerForActivity(activity);
      progressDialog.show(fm, "PROGRESS");
    }

    AlertDialog.Builder b = new AlertDialog.Builder(activity);
    final boolean handleError;
    // handleError decides whether the message is dropped at once. System messages never are; CPI
    // messages are when no alert could be started; any other type always is.
    if (currentMessage instanceof SystemMessage) {
      Logger.debug(USMessageQueueShard.logTag, "checkMessage systemmessage");
      final SystemMessage msg = (SystemMessage) currentMessage;
      handleError = false;
      setDialogContent(b, msg);

      // A non-empty link gets View and Skip buttons sharing one AlertActionHandler; without a link
      // only OK is offered, and it calls skipMessage.
      if (msg.getLinkUrl().length() != 0) {
        USMessageQueueShard.AlertActionHandler actionhandler =
                             new USMessageQueueShard.AlertActionHandler(msg);
        b.setPositiveButton(RalnevanResource.getStringId("ralnevan_systemmessage_alert_view_button"),
                            actionhandler);
        b.setNegativeButton(RalnevanResource.getStringId("ralnevan_systemmessage_alert_skip_button"),
                            actionhandler);
        showAlertOnUi(b, false);
      } else {
        DialogInterface.OnClickListener dialoghandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                skipMessage();
            }
        };
        b.setPositiveButton(RalnevanResource.getStringId("ralnevan_ok"), dialoghandler);
        // false: the OK button moves the queue on.
        showAlertOnUi(b, false);
      }
    } else if (currentMessage instanceof CPIMessage) {
      Logger.error(USMessageQueueShard.logTag, "checkMessage CPIMessage");
      CPIMessage cpimsg = (CPIMessage) currentMessage;
      // The CPI alert appears later from the display request's callback; false comes back only
      // when the session has no current user.
      handleError = !handleBuildAlertDialog(cpimsg, b);
    } else {
      Logger.error(USMessageQueueShard.logTag, "checkMessage unrecognised");
      handleError = true;
    }

    // Example: with an unrecognised message followed by a system message, the first is logged
    // here, and skipMessage clears the flag and posts checkMessage, which takes and shows the
    // second.
    if (handleError) {
      Logger.error(USMessageQueueShard.logTag, "Error. ignoring message: "
          + currentMessage);
      skipMessage();
    }
  }

  @Override
  public final void onStart() {
    super.onStart();

    Logger.debug(USMessageQueueShard.logTag, "onStart");
  }

  @Override
  public final void onPause() {
    Logger.debug(USMessageQueueShard.logTag, "onPause");
    synchronized (resumed) {
      resumed.set(false);
    }
    super.onPause();
  }

  @Override
  public final void onStop() {
    Logger.debug(USMessageQueueShard.logTag, "onStop");
    super.onStop();
  }

  @Override
  public final void onDestroy() {
    Logger.debug(USMessageQueueShard.logTag, "onDestroy");
    // Clears the guard so a later checkMessage on this instance is not refused.
    checkingMessage.set(false);
    super.onDestroy();
  }

  @Override
  public final void onCreatedWithoutNetwork(Activity activity) {
    // With no network the queue is not read, and the callback is told at once that it is empty.
    finishQueue();
  }

  @Override
  public final void onBuild(Bundle bundle, Activity activity) {}

  /**
   * Title and text are set the same way for system and CPI messages; the caller adds the buttons.
   */
  private static void setDialogContent(AlertDialog.Builder b, BaseMessage msg) {
    b.setTitle(msg.getTitle());
    b.setMessage(msg.getText());
  }

  /**
   * Button handler for system messages that carry a link: the positive button opens the link
   * through SystemMessageUtils, and any other button skips to the next message.
   */
  private class AlertActionHandler implements Dialog.OnClickListener {

    private final SystemMessage msg;

    public AlertActionHandler(SystemMessage msg) {
      this.msg = msg;
    }

    @Override
    public void onClick(DialogInterface dialog, int buttonId) {
      switch (buttonId) {
      case DialogInterface.BUTTON_POSITIVE:
        Intent intent = SystemMessageUtils.getSystemMessageDetailIntent(
                          msg.getLinkUrl(), msg.getLinkType(), activity);
          SystemMessageUtils.viewSystemMessageLink(activity, intent, msg.getLinkUrl());
        break;

      case DialogInterface.BUTTON_NEGATIVE:
      default:
        skipMessage();
      }
    }
  }

  /**
   * Posts to the UI thread because this is also reached from the CPI display callback; queueAlert
   * then shows the alert or holds it.
   */
  final void showAlertOnUi(final AlertDialog.Builder b, final boolean finishOnDismiss) {
    activity.runOnUiThread(new Runnable() {
      public void run() {
        queueAlert(b, finishOnDismiss);
      }
    });
  }

  /**
   * The lock on resumed stops onPause from marking the activity paused between storing the builder
   * and showing it; while paused, the builder waits in pendingBuilder.
   */
  protected final void queueAlert(AlertDialog.Builder b, boolean finishOnDismiss) {
    synchronized (resumed) {
      this.finishOnDismiss = finishOnDismiss;
      pendingBuilder = b;
      if (resumed.get()) {
        Logger.debug(USMessageQueueShard.logTag, "Shown next.");
        showNextAlert();
      } else {
        Logger.debug(USMessageQueueShard.logTag, "Next Alert scheduled but not shown.");
      }
    }
  }

  /*
   * Returns true if an alert is shown.
   */
  private boolean showNextAlert() {
    boolean rtn = false;
    if (pendingBuilder != null) {
      Logger.debug(USMessageQueueShard.logTag, "Show next alert");
      // The stored flag goes to the fragment, then both fields are reset so the same builder is
      // never shown twice and the next alert starts with finishOnDismiss false.
      alertFragment = new AlertDialogFragment(pendingBuilder, finishOnDismiss);
      FragmentManager fm = FragmentHelper.getFragmentManagerForActivity(activity);
      alertFragment.show(fm, "ALERT");
      finishOnDismiss = false;
      pendingBuilder = null;
      rtn = true;
    } else {
      Logger.debug(USMessageQueueShard.logTag, "No next alert available.");
    }
    return rtn;
  }

  /**
   * Fills in the title and text, then asks the server to record a display of the CPI message for
   * the current user; the response supplies the button labels, and the alert is shown from that
   * callback. Returns true once the request is sent, and false only when there is no current user.
   */
  private boolean handleBuildAlertDialog(final CPIMessage cpi,
                                          final AlertDialog.Builder b) {

    boolean rtn = false;

    Logger.debug(USMessageQueueShard.logTag, "handleBuildAlertDialog");

    setDialogContent(b, cpi);

    final Ralnevan ralnevan = Ralnevan.getInstance();

    final String appKey = cpi.getTargetAppKey();
    User user = RalnevanState.getSession().getCurrentUser();
    if (user == null) {
      Logger.error(USMessageQueueShard.logTag, "Current user object null.");
      return rtn;
    }
    final String gamerId = user.getId();

    UsCpiService.sendCpiRequest(
        RalnevanState.createDefaultConnection(),
        RalnevanState.getConfig().getBaseUrl(),
        ralnevan.getAppKey(), "display", appKey, gamerId, launchSource,
        new JsonResponseListener() {

          @Override
          public void onArrayResponse(JSONArray response) {
            // Do nothing
          }

          @Override
          public void onObjectResponse(JSONObject response) {
            // Both buttons share this handler: positive reports a click and anything else reports
            // a dismiss, and neither waits for its report before skipMessage moves on.
            DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int buttonId) {

                // Dismissing here does not advance the queue, because this alert is queued with
                // finishOnDismiss false. Each button path calls skipMessage.
                dialog.dismiss();
                switch (buttonId) {
                  case DialogInterface.BUTTON_POSITIVE:
                    UsCpiService.sendCpiRequest(
                        RalnevanState.createDefaultConnection(),
                        RalnevanState.getConfig().getBaseUrl(),
                        ralnevan.getAppKey(), "click", appKey, gamerId, launchSource,
                        new JsonResponseListener() {

                          @Override
                          public void onArrayResponse(JSONArray r) {
                             // Do nothing
                          }

                          @Override
                          public void onObjectResponse(JSONObject r) {
                              //Do nothing
                          }

                          @Override
                          public void onErrorResponse(Error error, JSONObject r) {
                              //Do nothing
                          }});
                    skipMessage();
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    UsCpiService.sendCpiRequest(
                        RalnevanState.createDefaultConnection(),
                        RalnevanState.getConfig().getBaseUrl(),
                        ralnevan.getAppKey(), "dismiss", appKey, gamerId,
                        launchSource, new JsonResponseListener() {

                          @Override
                          public void onArrayResponse(JSONArray r) {
                             // Do nothing
                          }

                          @Override
                          public void onObjectResponse(JSONObject r) {
                              //Do nothing
                          }

                          @Override
                          public void onErrorResponse(Error error, JSONObject r) {
                              //Do nothing
                          }});
                    skipMessage();
                }
              }};

            // optString yields an empty string for a missing accept key, leaving the positive
            // button with an empty label.
            b.setPositiveButton(response.optString("accept"), clickHandler);
            String decline = response.optString("decline");
            // A missing or empty decline falls back to the resource dismiss label.
            if (decline.length() > 0) {
              b.setNegativeButton(decline, clickHandler);
            } else {
              b.setNegativeButton(RalnevanResource.getStringId("ralnevan_dismiss"), clickHandler);
            }

            showAlertOnUi(b, false);
          }

          @Override
          public void onErrorResponse(Error error, JSONObject errorResponse) {
            // A failed display request drops this message and goes to the next without showing
            // anything.
            skipMessage();
          }
        });

    rtn = true;

    return rtn;
  }

}
