/*
 * Posts, updates and removes one ongoing notification under a fixed id, on a low-importance
 * channel created on first use from API 26. show replaces builder with a fresh one that has no
 * bar, showProgress reuses the stored builder (creating one if none) and reposts it with a 0-100
 * bar, and dismiss cancels it and drops the builder. The nested Builder wraps
 * NotificationCompat.Builder with chainable setters, and each post calls build() on its current
 * state.
 */
package com.talrerel.osmose.android.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * The cache download notification (id 1): a plain one while the APIs sync, a progress bar
 * afterwards. builder holds the notification last shown, so the service can rewrite it.
 */
final class CacheNotification {
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "cache_download";

    /**
     * Null until show or showProgress runs; dismiss resets it to null, so the next post starts
     * from a new builder.
     */
    Builder builder;

    static NotificationManager getManager(Context context) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the lookup avoids creating the channel twice, and the
        // channel's name reuses its id string.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
        }
        return manager;
    }

    void show(Context context, String title) {
        // setProgress(0, 0) gives a max of 0, which shows no progress bar; setOngoing(true) keeps
        // the user from swiping the notification away.
        builder = new Builder(context).setTitle(title).setText("").setProgress(0, 0).setAutoCancel(false).setOngoing(true);
        getManager(context).notify(NOTIFICATION_ID, builder.build());
    }

    void showProgress(Context context, String title, String text, int percent) {
        if (builder == null) {
            builder = new Builder(context);
        }
        // percent is a share of max 100, so 40 fills 40% of the bar; the value is not clamped
        // here.
        builder.setTitle(title).setText(text).setProgress(100, percent).setAutoCancel(false).setOngoing(true);
        getManager(context).notify(NOTIFICATION_ID, builder.build());
    }

    void dismiss(Context context) {
        // Cancels by the same id that notify uses, so it removes whichever form was last shown.
        getManager(context).cancel(NOTIFICATION_ID);
        builder = null;
    }

    static final class Builder {
        private final NotificationCompat.Builder compat;

        Builder(Context context) {
            compat = new NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(android.R.drawable.stat_sys_download);
        }

        Builder setTitle(String title) {
            compat.setContentTitle(title);
            return this;
        }

        Builder setText(String text) {
            compat.setContentText(text);
            return this;
        }

        Builder setProgress(int max, int progress) {
            // Indeterminate is always false, so the bar shows progress out of max.
            compat.setProgress(max, progress, false);
            return this;
        }

        Builder setAutoCancel(boolean autoCancel) {
            compat.setAutoCancel(autoCancel);
            return this;
        }

        Builder setOngoing(boolean ongoing) {
            compat.setOngoing(ongoing);
            return this;
        }

        Notification build() {
            return compat.build();
        }
    }
}
