/*
 * Schedules and cancels per-task alarms that broadcast to AlarmReceiver. createAlarm parses the
 * task's "HH:mm dd/MM/yyyy" time and date. Only for a future moment does it build a PendingIntent
 * keyed by task id and set an elapsed-realtime wakeup that many milliseconds ahead. cancelAlarm
 * rebuilds an intent with the same target and request code to cancel it. setExact reads the static
 * alarmMgr and alarmIntent, so it works only after createAlarm has assigned both.
 */
package es.udc.gestortareas;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import es.udc.gestortareas.database.Task;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MyAlarmManager
{
	private static AlarmManager alarmMgr;
	private static PendingIntent alarmIntent;

	public static void createAlarm(Context context, Task task) {
		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);

		SimpleDateFormat df = new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault());

		Date date;
		try {
			date = df.parse(task.get_time() + " " + task.get_date());
		} catch (ParseException e) {
			Toast.makeText(context, R.string.errorInvalidDate, Toast.LENGTH_LONG).show();
			return;
		}

		Calendar currentDate = Calendar.getInstance();
		long actualTime = currentDate.getTimeInMillis();
		// Delay in milliseconds; a task at 10:30 when it is now 10:00 gives 1,800,000.
		long diff = date.getTime() - actualTime;

		if(diff > 0) {
			intent.putExtra("taskId", task.get_id());
			intent.putExtra("taskDescription", task.get_description());

			// The task id cast to int is the request code, so each task has its own PendingIntent,
			// and FLAG_UPDATE_CURRENT refreshes the extras when that task is rescheduled.
			alarmIntent = PendingIntent.getBroadcast(context, (int) task.get_id(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

			if (Build.VERSION.SDK_INT >= 19) {
				setExact(diff);
			} else if (Build.VERSION.SDK_INT >= 15) {
				long tMasDiff = SystemClock.elapsedRealtime() + diff;
				alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, tMasDiff, alarmIntent);
			}
			Log.d("createAlarm", "Alarma creada: " + task.toString());
		} else {
			Log.d("createAlarm", "Alarma no creada");
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void setExact(long diff) {
		alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + diff, alarmIntent);
	}

	public static void cancelAlarm(Context originalContext, long id) {
		Log.d("cancelAlarm", "Cancelando alarma: " + id);	
		Intent intent = new Intent(originalContext, AlarmReceiver.class);
		alarmMgr = (AlarmManager) originalContext.getSystemService(Context.ALARM_SERVICE);

		PendingIntent alarmIntent2 = PendingIntent.getBroadcast(originalContext.getApplicationContext(), (int)id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		alarmMgr.cancel(alarmIntent2);
	}
}
