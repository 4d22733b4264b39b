package es.udc.gestortareas.activities;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Time picker of the task form. It opens on the current time and hands the chosen time to
 * AddTaskActivity.updateTime.
 */
public class TimePickerActivity extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	private AddTaskActivity father;

	public void setFather(AddTaskActivity father) {
		this.father = father;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar now = Calendar.getInstance();
		return new TimePickerDialog(getActivity(), this, now.get(Calendar.HOUR_OF_DAY),
				now.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		father.updateTime(hour, minute);
	}
}
