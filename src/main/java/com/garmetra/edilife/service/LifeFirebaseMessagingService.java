/*
 * Receives Firebase Cloud Messaging pushes and token updates, and turns each data message into
 * three effects in this order: a badge update, a status bar notification, and an in-process
 * broadcast of the same key/value data. The notification path picks a sound from the "sound" key
 * and advances a static id counter that cycles through a fixed range. It also trims older
 * notifications once the active count reaches maxNotifications, and builds a tap intent that
 * reopens MainActivity with the data under "GCM". New registration tokens go to in-process
 * listeners through a local broadcast.
 */
package com.garmetra.edilife.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edilife.MainActivity;
import com.garmetra.edilife.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.model.AppLog;

import app.notification.NotificationHelper;

public class LifeFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Value the id counter restarts from after reaching maxNotifications, so id 0 is never posted.
     */
    private static final int GROUP_ID = 1;
    /**
     * Static, so the counter is shared by every instance of this service in the process and starts
     * again at 0 when the process restarts; it is incremented before each use.
     */
    private static int notificationId = 0;
    private final String channelId = "EDILIFE_CHANNEL_ID";
    /**
     * Serves both as the wrap point for notification ids and as the active count at which trimming
     * starts; with 24, ids run 1 through 23.
     */
    private int maxNotifications = 24;

    /**
     * Each pass scans the latest active list for the smallest post time among ids below
     * maxNotifications and cancels that one by tag and id. It then re-reads the list, so the loop
     * ends once fewer than maxNotifications are showing; with 24 active, one pass leaves 23.
     */
    private void trimNotifications(NotificationManager notificationManager) {
        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
        int length = notifications.length;
        int oldest = maxNotifications-1;
        long when = 0;
        boolean init = false;
        //if notifications' count >= maxNotifications , then delete oldest
        while (length >= maxNotifications) {
            for (int i = 0; i < length; i++) {
                //ids at or above the limit are not trimmed
                if (notifications[i].getId() >= maxNotifications) {
                    continue;
                }

                if (!init) {
                    when = notifications[i].getNotification().when;
                    init = true;
                    oldest = i;
                } else if (notifications[i].getNotification().when < when) {
                    when = notifications[i].getNotification().when;
                    oldest = i;
                }
            }
            //Delete oldest
            notificationManager.cancel(notifications[oldest].getTag(), notifications[oldest].getId());
            // The array is a snapshot, so it is re-read for the loop condition to see the count
            // after the cancel.
            notifications = notificationManager.getActiveNotifications();
            length = notifications.length;
        }
    }

    /**
     * Copies each data entry into a Bundle under "GCM", the same key the notification's tap intent
     * uses, and sends it through LocalBroadcastManager, so only receivers registered in this
     * process at that moment get it.
     */
    private void broadcastNotificationData(Map<String, String> map){
        Intent localBroadcast = new Intent();
        localBroadcast.setAction("com.garmetra.edilife.gcm.recv.pn");
        Bundle pusMsgdata = new Bundle();
        for (String key : map.keySet()) {
            pusMsgdata.putString(key, map.get(key));
        }
        localBroadcast.putExtra("GCM", pusMsgdata);

        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O) {
            localBroadcast.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            localBroadcast.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        LocalBroadcastManager.getInstance(LifeFirebaseMessagingService.this).sendBroadcast(localBroadcast);
    }

    /**
     * Returns before posting when "message" is missing. The "devid" value is the notification tag,
     * so a repeat of the same tag and cycled id replaces the earlier notification.
     */
    private void showNotification(Map<String, String> map) {
        String msg = map.get("message");
        String sound = map.get("sound");
        String devid = map.get("devid");

        if (msg == null) return;

        AppLog.e("onMessageReceived strMsg=" + msg);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon_96);

        // Matching ignores case; "1" to "6", "door" and "baby" each select a bundled raw sound,
        // and any other value keeps the default notification sound. soundUri is applied only by
        // the pre-O builder, since from O on the channel's settings govern sound.
        if (sound != null) {
            if (sound.equalsIgnoreCase("1")) {
                soundUri = Uri.parse("android.resource://com.garmetra.edilife/raw/sound1");
            } else if (sound.equalsIgnoreCase("2")) {
                soundUri = Uri.parse("android.resource://com.garmetra.edilife/raw/sound2");
            } else if (sound.equalsIgnoreCase("3")) {
                soundUri = Uri.parse("android.resource://com.garmetra.edilife/raw/sound3");
            }else if (sound.equalsIgnoreCase("4")) {
                soundUri = Uri.parse("android.resource://com.garmetra.edilife/raw/sound4");
            }else if (sound.equalsIgnoreCase("5")) {
                soundUri = Uri.parse("android.resource://com.garmetra.edilife/raw/sound5");
            }else if (sound.equalsIgnoreCase("6")) {
                soundUri = Uri.parse("android.resource://com.garmetra.edilife/raw/sound6");
            }else if (sound.equalsIgnoreCase("door")) {
                soundUri = Uri.parse("android.resource://com.garmetra.edilife/raw/door");
            }else if (sound.equalsIgnoreCase("baby")) {
                soundUri = Uri.parse("android.resource://com.garmetra.edilife/raw/baby");
            }
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From 23 the counter becomes 24, which is not below maxNotifications, so it restarts at
        // GROUP_ID (1).
        ++notificationId;
        if (notificationId >= maxNotifications)
            notificationId = GROUP_ID;
        // Trimming runs before the new notification is posted, making room while the active count
        // is at or above the limit.
        trimNotifications(notificationManager);

        Intent intent = new Intent(this, MainActivity.class);
        Bundle pusMsgdata = new Bundle();
        for (String key : map.keySet()) {
            pusMsgdata.putString(key, map.get(key));
        }
        intent.putExtra("GCM", pusMsgdata);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Together with CLEAR_TOP, SINGLE_TOP makes an existing MainActivity in the task have the
        // activities above it cleared and receive the intent through onNewIntent rather than be
        // recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using notificationId as the request code gives each id slot its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras when a slot is reused, and FLAG_IMMUTABLE keeps
        // the wrapped intent from being altered by whoever fires it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //for Android version >= O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when missing, and an existing one is left as it is, so
            // edits to the values below reach only installs that have not created it yet.
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            if (channel == null) {
                String channelName = "Edilife Channel";

                String channelDescription = "Edilife";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                channel = new NotificationChannel(channelId, channelName, importance);
                channel.setDescription(channelDescription);
                channel.enableLights(true);
                // Pattern in milliseconds: no initial delay, vibrate 1000, pause 500, vibrate
                // 1000.
                channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                channel.enableVibration(true);

                notificationManager.createNotificationChannel(channel);

            }

            Notification.Builder builder = null;
            builder = new Notification.Builder(this, channelId)
                            .setSmallIcon(R.drawable.m_push)
                            .setLargeIcon(icon)
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(msg)
                            .setAutoCancel(true)
                            .setColor(Color.DKGRAY)
                            .setWhen(System.currentTimeMillis())
                            .setContentIntent(pendingIntent)
                            .setChannelId(channelId);

            Notification.BigTextStyle bigStyle = new Notification.BigTextStyle();
            bigStyle.setBigContentTitle(getResources().getString(R.string.app_name));
            bigStyle.bigText(msg);
            builder.setStyle(bigStyle);

            notificationManager.notify(devid, notificationId, builder.build());
        } else {
            // Before O there are no channels, so sound and vibration are set on the notification
            // itself.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, devid)
                            .setSmallIcon(R.drawable.m_push)
                            .setLargeIcon(icon)
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(msg)
                            .setAutoCancel(true)
                            .setSound(soundUri)
                            .setDefaults(Notification.DEFAULT_VIBRATE)
                            .setColor(Color.DKGRAY)
                            .setWhen(System.currentTimeMillis())
                            .setContentIntent(pendingIntent);

            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.setBigContentTitle(getResources().getString(R.string.app_name));
            bigStyle.bigText(msg);
            notificationBuilder.setStyle(bigStyle);
            notificationManager.notify(devid, notificationId, notificationBuilder.build());
        }
    }

    /**
     * Parses "badge" as a decimal integer for NotificationHelper.setBadgeCount; a missing key
     * leaves the badge unchanged.
     */
    private void updateBadge(Map<String, String> map) {
        String strBadge = map.get("badge");

        if (strBadge == null) return;

        try {
            NotificationHelper.setBadgeCount(this, Integer.parseInt(strBadge));
        } catch (NumberFormatException e) {
            // a badge value that is not a number is ignored
        }
    }

    /**
     * The notification payload is only logged; the data map alone drives the badge, the posted
     * notification and the broadcast.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        AppLog.e("From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            AppLog.e("Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Check if message contains a data payload.
        Map<String, String> dataMap = remoteMessage.getData();
        if (dataMap != null) {
            // Each entry is logged as {key:value}, such as {message:Hi}{badge:3}.
            StringBuilder sb = new StringBuilder();
            for (String key : dataMap.keySet()) {
                sb.append("{");sb.append(key);sb.append(":");sb.append(dataMap.get(key));sb.append("}");
            }
            AppLog.e("Message Notification data: " + sb);
        }

        updateBadge(dataMap);

        showNotification(dataMap);

        //broadcast message received
        broadcastNotificationData(dataMap);
    }

    /**
     * Hands a refreshed registration token to in-process listeners under "TOKEN"; nothing is
     * stored here, so a listener not registered at that moment misses it.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

                Intent localBroadcast = new Intent();
                localBroadcast.setAction("com.garmetra.edilife.gcm.refresh.complete");
                localBroadcast.putExtra("TOKEN", token);
                if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O) {
                    localBroadcast.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    localBroadcast.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localBroadcast);

    }
}
