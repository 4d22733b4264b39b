package es.udc.gestortareas.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker of the task form. It opens on today's date and hands the chosen date to
 * AddTaskActivity.updateDate, with the month zero-based as the picker gives it.
 */
public class DatePickerActivity extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private AddTaskActivity father;

	public void setFather(AddTaskActivity father) {
		this.father = father;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar today = Calendar.getInstance();
		return new DatePickerDialog(getActivity(), this, today.get(Calendar.YEAR),
				today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		father.updateDate(year, month, day);
	}
}
