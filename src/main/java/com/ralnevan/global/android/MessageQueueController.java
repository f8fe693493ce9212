package com.ralnevan.global.android;

import android.app.Activity;

import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.logging.Ref;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.us.android.data.BaseMessage;
import com.ralnevan.ww.android.social.ui.USMessageQueueShard;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the messages that wait to be shown to the user, such as the system messages that come
 * with a login. USMessageQueueShard takes them from the queue and shows them one at a time.
 */
public final class MessageQueueController {
    private static final MessageQueueController instance = new MessageQueueController();

    private final BlockingQueue<BaseMessage> messageQueue = new LinkedBlockingQueue<BaseMessage>();

    /**
     * True while a USMessageQueueShard is working through the queue.
     */
    private final AtomicBoolean showing = new AtomicBoolean(false);

    private MessageQueueController() {
    }

    public static MessageQueueController getInstance() {
        return instance;
    }

    public BlockingQueue<BaseMessage> getMessageQueue() {
        return messageQueue;
    }

    /**
     * Adds a message to the queue. When the activity is a UI hosting activity and no queue shard
     * is running yet, a USMessageQueueShard is started in it, and it runs until the queue is
     * empty. Without such a host the message waits in the queue.
     */
    public void enqueue(final Activity activity, BaseMessage message) throws InterruptedException {
        messageQueue.put(message);
        if (activity == null) {
            return;
        }
        final ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
        if (emitter != null && showing.compareAndSet(false, true)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Runnable self = this;
                    // The Ref lets the callback remove the very shard it belongs to.
                    final Ref<USMessageQueueShard> shard = new Ref<USMessageQueueShard>(null);
                    shard.value = new USMessageQueueShard(activity, new USMessageQueueShard.IUSMessageQueueCallback() {
                        @Override
                        public void onQueueEmpty() {
                            Logger.debug("MessageQueueController", "Message queue is empty");
                            emitter.removeListener(shard.value);
                            showing.set(false);
                            if (!messageQueue.isEmpty() && showing.compareAndSet(false, true)) {
                                activity.runOnUiThread(self);
                            }
                        }
                    });
                    emitter.addListener(shard.value);
                    shard.value.start();
                }
            });
        }
    }
}
