package es.udc.gestortareas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms that MyAlarmManager schedules and hands each one to AlarmService, which
 * posts the notification.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, AlarmService.class);
		service.putExtra("taskId", intent.getLongExtra("taskId", -1));
		service.putExtra("taskDescription", intent.getStringExtra("taskDescription"));
		context.startService(service);
	}
}
