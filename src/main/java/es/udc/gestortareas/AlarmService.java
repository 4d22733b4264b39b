/*
 * Turns an alarm start request into a status-bar notification for one task, then stops itself.
 * onStart reads the silent-mode preference and the task description extra, calls notificate unless
 * silent mode is on, and calls stopSelf on both paths. notificate reads the sound, LED and
 * vibration preferences and applies each one to the built notification before posting it.
 */
package es.udc.gestortareas;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import es.udc.gestortareas.activities.MainActivity;

public class AlarmService extends Service
{
	private NotificationManager mNotifyMgr;

	public AlarmService() {}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		if (intent != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			boolean silentMode = pref.getBoolean("pref_silent", false);

			// taskId is only logged; it reads as -1 when the extra is absent.
			long taskId = intent.getLongExtra("taskId", -1);
			String taskDescription = intent.getStringExtra("taskDescription");

			Log.d("AlarmService", "Servicio " + startId + ". Alarma " + taskId);

			if (!silentMode) {
				notificate(taskDescription);
			}

			stopSelf();
		} else {
			// With no intent there is no task to show, so the service just stops.
			stopSelf();
		}
	}

	public void notificate(String taskDescription)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		boolean sound = pref.getBoolean("pref_sound", true);
		boolean led = pref.getBoolean("pref_led", true);
		boolean vibrate = pref.getBoolean("pref_vib", true);

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.ic_launcher_intern)
						.setContentTitle(this.getResources().getString(R.string.app_name))
						.setContentText(taskDescription);

		Intent resultIntent = new Intent(this, MainActivity.class);
		PendingIntent resultPendingIntent =	PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);

		mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Notification notif = mBuilder.build();

		// Auto-cancel removes the notification once the user taps it and MainActivity opens.
		notif.flags |= Notification.FLAG_AUTO_CANCEL;

		if (sound) {
			notif.defaults |= Notification.DEFAULT_SOUND;
		}

		if (vibrate) {
			notif.defaults |= Notification.DEFAULT_VIBRATE;
		}

		if (led) {
			notif.ledARGB = Color.WHITE;
			notif.ledOnMS = 1000;
			notif.ledOffMS = 2500;
			notif.flags |= Notification.FLAG_SHOW_LIGHTS;
		}

		// Every alarm posts with the same id 1, so a newer task notification replaces any earlier
		// one still showing.
		mNotifyMgr.notify(1, notif);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}
}
