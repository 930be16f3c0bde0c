/*
 * Handles geofence events delivered as intents, logging errors and any transition other than enter
 * or exit. On enter or exit it finds the push sound of the stored device whose mac matches the app
 * state's device name. It then builds a message from the triggering geofences and posts a
 * notification that opens MainActivity with the collected data. Request ids are split on ::, where
 * the first part names the fence in the message and the second part of the first fence's id is
 * stored as devid.
 */
package com.garmetra.edilife.ipcam;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.garmetra.edilife.MainActivity;
import com.garmetra.edilife.R;
import com.garmetra.edilife.common.db.DatabaseManager;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

import app.device.store.DeviceInfo;
import app.model.AppState;

public class GeofenceTransitionsIntentService extends IntentService
{
	/**
	 * Read for its device name, which decides whose push sound is used.
	 */
	private AppState settings = new AppState();

	public GeofenceTransitionsIntentService()
	{
		super("GeofenceTransitionsIS");
	}

	/**
	 * Example: an enter event with ids Home::A1 and Office::B2 gives Entered GeoFence Home,
	 * Office.
	 */
	private String buildTransitionMessage(int geofenceTransition, List<Geofence> triggeringGeofences)
	{
		String geofenceTransitionString = getTransitionName(geofenceTransition);
		ArrayList<String> triggeringGeofencesIdsList = new ArrayList<>();

		for(Geofence geofence : triggeringGeofences)
		{
			triggeringGeofencesIdsList.add(geofence.getRequestId().split("::")[0]);
		}

		return geofenceTransitionString + " " + TextUtils.join(", ", triggeringGeofencesIdsList);
	}

	/**
	 * Sound values 1 to 6 map to raw resources sound1 to sound6. A missing sound gives the default
	 * notification sound, and any other value gives null.
	 */
	private Uri getSoundUri(Bundle data)
	{
		String sound = data.getString("sound");
		Uri soundUri = null;

		if(sound != null)
		{
			if(sound.equalsIgnoreCase("1"))
			{
				soundUri = Uri.parse("android.resource://com.garmetra.edilife/raw/sound1");
			}
			else if(sound.equalsIgnoreCase("2"))
			{
				soundUri = Uri.parse("android.resource://com.garmetra.edilife/raw/sound2");
			}
			else if(sound.equalsIgnoreCase("3"))
			{
				soundUri = Uri.parse("android.resource://com.garmetra.edilife/raw/sound3");
			}
			else if(sound.equalsIgnoreCase("4"))
			{
				soundUri = Uri.parse("android.resource://com.garmetra.edilife/raw/sound4");
			}
			else if(sound.equalsIgnoreCase("5"))
			{
				soundUri = Uri.parse("android.resource://com.garmetra.edilife/raw/sound5");
			}
			else if(sound.equalsIgnoreCase("6"))
			{
				soundUri = Uri.parse("android.resource://com.garmetra.edilife/raw/sound6");
			}
		}
		else
		{
			soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}

		return soundUri;
	}

	/**
	 * Other transitions give an empty string, but onHandleIntent only calls this for enter and
	 * exit.
	 */
	private String getTransitionName(int transitionType)
	{
		switch(transitionType)
		{
			case Geofence.GEOFENCE_TRANSITION_ENTER	:
			{
				return "Entered GeoFence";
			}

			case Geofence.GEOFENCE_TRANSITION_EXIT	:
			{
				return "Exited GeoFence";
			}
		}

		return "";
	}

	private void sendNotification(String notificationDetails, Bundle data)
	{
		// The current time is used as the notification's timestamp.
		long mCurrentSound	= System.currentTimeMillis();
		Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("GeoFence", data);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so each notification
		// replaces the previous extras. FLAG_IMMUTABLE is required from Android 12 on.
		PendingIntent pi = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon_96);
		Uri soundUri = getSoundUri(data);
		// From O on the sound is the channel's, so each sound has its own channel.
		String channelId = "geofence_" + data.getString("sound");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Creating a channel whose id already exists keeps that channel's original sound. With
			// no sound value, the id becomes geofence_null.
			NotificationChannel channel = new NotificationChannel(channelId, getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			channel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		NotificationCompat.Builder m_builer = new NotificationCompat.Builder(this, channelId)
				.setSmallIcon(R.drawable.m_push)
				.setLargeIcon(bitmap)
				.setContentTitle(getResources().getString(R.string.app_name))
				.setContentText(notificationDetails)
				.setAutoCancel(true)
				.setSound(soundUri)
				.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
				.setColor(0xFF444444)
				.setWhen(mCurrentSound)
				.setContentIntent(pi);

		NotificationCompat.BigTextStyle bl = new NotificationCompat.BigTextStyle();
		bl.setBigContentTitle(getResources().getString(R.string.app_name));
		bl.bigText(notificationDetails);
		m_builer.setStyle(bl);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id means each new geofence notification replaces the one before it.
		int mNotificationId = 0;
		notificationManager.notify(mNotificationId, m_builer.build());
	}

	/**
	 * Maps three known status codes to messages; every other code gives the generic unknown-error
	 * text.
	 */
	public String getGeofenceErrorString(Context context, int errorCode)
	{
		Resources mResources = context.getResources();

		switch(errorCode)
		{
			case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE			:
				return mResources.getString(R.string.ic_geofence_not_available);
			case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES	:
				return mResources.getString(R.string.ic_geofence_too_many_geofences);
			case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
				return mResources.getString(R.string.ic_geofence_too_many_pending_intents);
			default :
				return mResources.getString(R.string.ic_unknown_geofence_error);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

		// Events with an error are logged and dropped without any notification.
		if(geofencingEvent.hasError())
		{
			String errorMessage = getGeofenceErrorString(this, geofencingEvent.getErrorCode());
			Log.e("GeofenceTransitionsIS", "geofencingEvent errorMessage=" + errorMessage);
			return;
		}

		int geofenceTransition = geofencingEvent.getGeofenceTransition();

		// Test that the reported transition was of interest.
		if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
		{
			Bundle data	= new Bundle();

			if(settings == null)
			{
				return;
			}

			// Without the static database manager, no notification is posted.
			DatabaseManager databaseManager = AppState.databaseManager;

			if(databaseManager == null)
			{
				return;
			}

			List<DeviceInfo> dl = databaseManager.getDevices();

			if(dl != null)
			{
				// Every device is checked, so if several match, the last one's sound is kept. With
				// no match, the bundle has no sound and the default sound plays.
				for(int i = 0; i < dl.size(); i++)
				{
					if(dl.get(i).mac.equalsIgnoreCase(settings.getDeviceName()))
					{
						data.putString("sound", dl.get(i).pushSound);
					}
				}
			}

			// Get the geofences that were triggered. A single event can trigger
			// multiple geofences.
			List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
			// Get the transition details as a String.
			String geofenceTransitionDetails = buildTransitionMessage(geofenceTransition, triggeringGeofences);
			data.putString("geofenceTransitionDetails", geofenceTransitionDetails);
			Log.e("", "GeofenceTransitionsIntentService create=" + geofenceTransitionDetails);
			// Requires the request id to contain ::, and only the first triggering fence supplies
			// devid.
			String deviceid = triggeringGeofences.get(0).getRequestId().split("::")[1];
			data.putString("devid", deviceid);
			sendNotification(geofenceTransitionDetails, data);
			Log.i("GeofenceTransitionsIS", geofenceTransitionDetails);
		}
		else
		{
			// Log the error.
			Log.e("GeofenceTransitionsIS", getString(R.string.ic_geofence_transition_invalid_type, geofenceTransition));
		}
	}
}
