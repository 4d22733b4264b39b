/*
 * Lets the user fill in one task's fields and passes them back to the calling activity as result
 * extras, optionally also inserting a one-hour event into a device calendar. onCreate binds the
 * views and starts the calendar-permission flow. It then fills the form from the intent extras for
 * an existing task, or with the current date and time, and last loads the categories so a stored
 * category name can be reselected. The calendar section is shown only once loadSpinnerDataCalendar
 * finds calendars, either at once or after the permission answer reaches
 * onRequestPermissionsResult. onAccept reads the form, sets the result and, when the create-event
 * box is checked, calls createEventInCalendar before finishing.
 */
package es.udc.gestortareas.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;

import es.udc.gestortareas.CommonMethods;
import es.udc.gestortareas.MyComparatorCategory;
import es.udc.gestortareas.MyComparatorString;
import es.udc.gestortareas.R;
import es.udc.gestortareas.database.Category;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AddTaskActivity extends MyActivity {
    private static final String TAG = AddTaskActivity.class.getSimpleName();
    /**
     * Position and id of the edited task, copied back unchanged into the result; both stay 0
     * unless the extras mark the task as existing.
     */
    private int _position;
    private long _id;
    private CommonMethods cm;

    private Spinner spinCat;
    private Spinner spinPriority;
    private Spinner spinDone;
    private EditText editDate;
    private EditText editTime;

	private EditText editDescription;

	private TextView tvInitDate;
	/**
	 * Category name looked up in onCreate whenever extras are present; loadSpinnerDataCategory
	 * uses it to preselect the category spinner, and it stays null without extras.
	 */
	private String catName;

    /* Calendario */
    private CheckBox checkCreateEvent;
    private TextView tvNoCalendar;
    private Spinner spinCal;
    private TextView tvCalendar;
    private CheckBox checkBusy;
    private CheckBox checkDayEvent;
    /**
     * Maps each calendar display name to its id, filled by loadSpinnerDataCalendar; if two
     * calendars share a display name, only the id read last is kept.
     */
    private Map<String, Long> calendarsMap;
    /**
     * Set by createEventInCalendar from the name chosen in spinCal; null there ends event
     * creation.
     */
    private Long calendarId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle datos = getIntent().getExtras();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addtask);
        cm = new CommonMethods(this);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		bindUI();
        // Must follow bindUI, because it may call initCalendarUI at once, and that method changes
        // the calendar views bound there.
        updateWriteCalendarPermission();

        // With "exists" true the form is filled from the extras; otherwise, and when there are no
        // extras at all, date and time default to now.
        if (datos != null) {
    		if (datos.getBoolean("exists")) {
    			_position = datos.getInt("position");
	 			_id = datos.getLong("id");
				String initDate = "";
				String desc = datos.getString("desc");
				int prioridad = datos.getInt("prio");
				// Overrides the MEDIUM default chosen in bindUI; the stored priority is a spinner
				// position, the same value onAccept returns.
				spinPriority.setSelection(prioridad);

				initDate = datos.getString("initDate");
				int mode = datos.getInt("done");
    			editDescription.setText(desc);

				String date = datos.getString("date");
    			editDate.setText(date);
				String time = datos.getString("time");
				editTime.setText(time);
    			tvInitDate.setText(initDate);
    			// A done flag of TRUE selects the second spinner entry; any other value selects the
    			// first.
    			if (mode == MainActivity.TRUE) {
    				spinDone.setSelection(1);
    			} else {
    				spinDone.setSelection(0);
    			}
			} else {
                // The defaults use dd/MM/yyyy and HH:mm, the same two parts createEventInCalendar
                // later joins and parses as "HH:mm dd/MM/yyyy".
                SimpleDateFormat out = new SimpleDateFormat("dd/MM/yyyy");
                Date initialDate = new Date();
                editDate.setText(out.format(initialDate));

                SimpleDateFormat outTime = new SimpleDateFormat("HH:mm");
                editTime.setText(outTime.format(new Date()));
            }
			// Runs for new and existing tasks alike whenever extras exist, so the caller's
			// category is preselected even for a new task.
			long category = datos.getLong("category");
			Category cat = MainActivity.dbCategories.getCategory(category);
	    	catName = cat.get_name();
    	} else {
            SimpleDateFormat out = new SimpleDateFormat("dd/MM/yyyy");
            Date initialDate = new Date();
            editDate.setText(out.format(initialDate));

            SimpleDateFormat outTime = new SimpleDateFormat("HH:mm");
            editTime.setText(outTime.format(new Date()));
        }
		// Called after catName is set, since loading the spinner is also where the matching entry
		// gets selected.
		loadSpinnerDataCategory();

        // The calendar, busy and all-day controls are usable only while the create-event box is
        // checked; spinCal also starts disabled in bindUI.
        checkCreateEvent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                spinCal.setEnabled(isChecked);
                checkBusy.setEnabled(isChecked);
                checkDayEvent.setEnabled(isChecked);
            }
        });
	}

	/**
	 * Finds the views and applies theme colors; ACTION_BAR_COLOR and BACKGROUND_COLOR are resource
	 * ids already set by MyActivity.initTheme, which runs in onCreate before this.
	 */
	public void bindUI()	{
		editDescription = findViewById(R.id.editDescription);
		spinDone = findViewById(R.id.chooseDone);
		spinPriority = findViewById(R.id.choosePriority);
		spinCat = findViewById(R.id.chooseCategory);
        this.tvInitDate = findViewById(R.id.creationDate);
        tvNoCalendar = findViewById(R.id.tvNoCalendar);
        tvCalendar = findViewById(R.id.textCalendar);
        editDate = findViewById(R.id.editDate);
        editTime = findViewById(R.id.editTime);
        checkCreateEvent = findViewById(R.id.checkCreateEvent);
        checkBusy = findViewById(R.id.checkBusy);
        checkDayEvent = findViewById(R.id.checkAllDayEvent);
        spinCal = findViewById(R.id.chooseCalendar);
        spinCal.setEnabled(false);
        tvInitDate.setText("-");

		spinPriority.setSelection(MainActivity.MEDIUM); // Normal por defecto

        // Below Lollipop, the inputs and spinners get holo-style backgrounds drawn from the app's
        // drawables.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            editDescription.setBackgroundResource(R.drawable.apptheme_edit_text_holo_light);
            spinDone.setBackgroundResource(R.drawable.apptheme_spinner_background_holo_light);
            spinPriority.setBackgroundResource(R.drawable.apptheme_spinner_background_holo_light);
            spinCat.setBackgroundResource(R.drawable.apptheme_spinner_background_holo_light);
            editDate.setBackgroundResource(R.drawable.apptheme_spinner_background_holo_light);
            editTime.setBackgroundResource(R.drawable.apptheme_spinner_background_holo_light);
            spinCal.setBackgroundResource(R.drawable.apptheme_spinner_background_holo_light);
        }
		findViewById(R.id.scrollAddTask).setBackgroundColor(getResources().getColor(BACKGROUND_COLOR));
		((TextView) findViewById(R.id.textDate)).setTextColor(getResources().getColor(ACTION_BAR_COLOR));
		((TextView) findViewById(R.id.textPriority)).setTextColor(getResources().getColor(ACTION_BAR_COLOR));
		((TextView) findViewById(R.id.textDone)).setTextColor(getResources().getColor(ACTION_BAR_COLOR));
		((TextView) findViewById(R.id.textCreationDate)).setTextColor(getResources().getColor(ACTION_BAR_COLOR));
		((TextView) findViewById(R.id.textDescripcion)).setTextColor(getResources().getColor(ACTION_BAR_COLOR));
		((TextView) findViewById(R.id.textCategory)).setTextColor(getResources().getColor(ACTION_BAR_COLOR));
		((TextView) findViewById(R.id.textView1)).setTextColor(getResources().getColor(ACTION_BAR_COLOR));
        ((TextView) findViewById(R.id.textCalendar)).setTextColor(getResources().getColor(ACTION_BAR_COLOR));
        findViewById(R.id.separatorDesc).setBackgroundColor(getResources().getColor(ACTION_BAR_COLOR));
        findViewById(R.id.separatorCalendar).setBackgroundColor(getResources().getColor(ACTION_BAR_COLOR));
	}

    /**
     * Shows either the no-calendar message or the calendar controls; loadSpinnerDataCalendar
     * returns false both when no calendar exists and when read permission is missing.
     */
    public void initCalendarUI() {
        boolean existsCalendar = loadSpinnerDataCalendar();
        if (existsCalendar) {
            tvNoCalendar.setVisibility(View.GONE);
            checkCreateEvent.setVisibility(View.VISIBLE);
            tvCalendar.setVisibility(View.VISIBLE);
            spinCal.setVisibility(View.VISIBLE);
            checkBusy.setVisibility(View.VISIBLE);
            checkDayEvent.setVisibility(View.VISIBLE);
        } else {
            tvNoCalendar.setVisibility(View.VISIBLE);
            checkCreateEvent.setVisibility(View.GONE);
            tvCalendar.setVisibility(View.GONE);
            spinCal.setVisibility(View.GONE);
            checkBusy.setVisibility(View.GONE);
            checkDayEvent.setVisibility(View.GONE);
        }
    }


	public void showDatePickerDialog(View v) {
		DatePickerActivity newFragment = new DatePickerActivity();
		// The picker gets this activity through setFather; updateDate is the method here that
		// writes a picked date into editDate.
		newFragment.setFather(this);
	    newFragment.show(getFragmentManager(), "datePicker");
	}

    public void updateDate(int year, int month, int day) {
        // Adds 1 to the month, so a zero-based month 0 prints as "01"; the day/month/year order
        // matches the dd/MM/yyyy pattern parsed later.
        editDate.setText(String.format(Locale.getDefault(), "%02d/%02d/%04d", day, month + 1, year));
    }

    public void showTimePickerDialog(View v) {
        TimePickerActivity timePickerFragment = new TimePickerActivity();
        timePickerFragment.setFather(this);
        timePickerFragment.show(getFragmentManager(), "timePicker");
    }

    public void updateTime(int hour, int minute) {
        // Zero-padded, so hour 9 and minute 5 become "09:05", which the HH:mm part of the event
        // pattern accepts.
        editTime.setText(String.format(Locale.getDefault(),"%02d:%02d", hour, minute));
    }

	/**
	 * Overload with a View parameter so a layout click handler can reach the same logic as the
	 * menu item.
	 */
	public void onAccept(View view) {
		onAccept();
    }    
	
	public void onAccept() {
		String date;
    	String descripcion;
        int priority;
    	String category;
        String time;
    	int done;
		Intent data;
		
    	editDescription = findViewById(R.id.editDescription);
    	descripcion = editDescription.getText().toString();
    	// An empty description is stored as a single space, which also becomes the event title.
    	if (descripcion.equals("")) {
    		 descripcion = " ";
		}
		date = editDate.getText().toString();
        time = editTime.getText().toString();

    	spinPriority = findViewById(R.id.choosePriority);	
		// Priority and done are returned as spinner positions; the visible priority label is kept
		// separately for the event description.
		priority = spinPriority.getSelectedItemPosition();
        String priorityString = (String) spinPriority.getSelectedItem();

    	spinDone = findViewById(R.id.chooseDone);
		done = spinDone.getSelectedItemPosition();
    	 
		data = new Intent();    	
		// With no category selected, the result is RESULT_CANCELED plus a toast, no event is
		// created, and the activity still finishes below.
		if ( spinCat.getSelectedItem() == null) {
			setResult(Activity.RESULT_CANCELED, data);
			Toast.makeText(AddTaskActivity.this, R.string.errorNoCategory,Toast.LENGTH_LONG).show();		
		} else {
			category = spinCat.getSelectedItem().toString();

			data.putExtra("descripcion", descripcion);
			data.putExtra("date", date);
            data.putExtra("time", time);
			data.putExtra("priority", priority);
			data.putExtra("done", done);
			data.putExtra("category", category);
			
			data.putExtra("id", _id);
			data.putExtra("position", _position);
			// The result is set before event creation, so a failed calendar insert or bad date
			// never changes what the caller receives.
			setResult(Activity.RESULT_OK, data);
            if (checkCreateEvent.isChecked()) {
                /* Crear evento del calendario */
                createEventInCalendar(descripcion, date, time, priorityString, category);
            }
		}
		finish();
    }

    public void createEventInCalendar(String titulo, String fecha, String hora, String prioridad,
                                      String categoria) {
        // Turns the visible calendar name back into its id through calendarsMap.
        calendarId = calendarsMap.get(spinCal.getSelectedItem().toString());
        if (calendarId == null) {
            return;
        }

        /* Fecha inicio y fin */
        SimpleDateFormat inFormat = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        Date beginDate = null;
        try {
            // Joins time and date as "HH:mm dd/MM/yyyy"; text that does not parse shows an error
            // toast and no event is created.
            beginDate = inFormat.parse(hora + " " + fecha);
        } catch (ParseException parseException) {
            Toast.makeText(AddTaskActivity.this,R.string.errorInvalidDate, Toast.LENGTH_LONG).show();
            return;
        }
        long startMillis = beginDate.getTime();
        // The end is the start plus 3,600,000 ms, so a 09:30 start ends at 10:30.
        long endMillis = startMillis + DateUtils.HOUR_IN_MILLIS; // 1 hora de duración
        Date endDate = new Date(endMillis);

        /* Descripcion */
        String description = getResources().getString(R.string.category) + ": " + categoria + "\n"
                + getResources().getString(R.string.textPriority) + ": " + prioridad + "\n"
                + getResources().getString(R.string.textCreationDate) + ": "
                + inFormat.format(Calendar.getInstance().getTime());

        // The description above lists the category, the priority label and the current time,
        // formatted with the same pattern as the start.
        ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Events.DTSTART, beginDate.getTime());
        values.put(Events.DTEND, endDate.getTime());
        values.put(Events.TITLE, titulo);
        values.put(Events.DESCRIPTION, description);
        values.put(Events.CALENDAR_ID, calendarId);
        // Stores the device's default time zone id with the event.
        values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        // The all-day flag is added only when that box is checked; otherwise the provider's
        // default applies.
        if (checkDayEvent.isChecked()) {
            values.put(Events.ALL_DAY, true); // evento todo el dia
        }
        if (!checkBusy.isChecked()) {
            values.put(Events.AVAILABILITY, Events.AVAILABILITY_FREE); // por defecto ocupado
        }
        // Inserts only while WRITE_CALENDAR is held; without it the method returns silently.
        if (cm.checkPermission(Manifest.permission.WRITE_CALENDAR)) {
            cr.insert(Events.CONTENT_URI, values);
        }
    }

    /**
     * Returns true only when READ_CALENDAR is held and at least one calendar exists; then it fills
     * calendarsMap and the spinner with the display names.
     */
    private boolean loadSpinnerDataCalendar() {
        if (cm.checkPermission(Manifest.permission.READ_CALENDAR)) {
            Cursor cursor = getContentResolver().query(Calendars.CONTENT_URI,
                    new String[] {Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME},
                    null, null, null);
            // Moves to the first row before the count check, so the do-while reads that row before
            // advancing.
            cursor.moveToFirst();
            if (cursor.getCount() < 1) {
                cursor.close();
                return false;
            }
            List<String> labels = new ArrayList<>();
            calendarsMap = new HashMap<>();

            int columnIdIndex = cursor.getColumnIndex(Calendars._ID);
            int columnNameIndex = cursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME);
            do {
                calendarsMap.put(cursor.getString(columnNameIndex), cursor.getLong(columnIdIndex));
                labels.add(cursor.getString(columnNameIndex));
            } while (cursor.moveToNext());
            cursor.close();

            // Only the labels are sorted; lookups go by name through calendarsMap, so the order
            // does not affect which id is used.
            Collections.sort(labels, new MyComparatorString());
            // Creating adapter for spinner
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, labels);
            // Drop down layout style - list view with radio button
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // attaching data adapter to spinner
            spinCal.setAdapter(dataAdapter);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Request code 0 is the one issued by updateWriteCalendarPermission. Whatever the answer, the
     * calendar UI is then built; asking again would loop once the user has said "don't ask again".
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // 0: peticion de permiso de escritura en calendario
        if (requestCode == 0) {
            initCalendarUI();
        }
    }

    /**
     * If permission is held, or a rationale should be shown, the calendar UI is built right away.
     * Otherwise permission is requested and onRequestPermissionsResult builds it.
     */
    public void updateWriteCalendarPermission() {
        if (!cm.checkPermission(Manifest.permission.WRITE_CALENDAR)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(AddTaskActivity.this,
                    Manifest.permission.WRITE_CALENDAR)) {
                Log.d(TAG, "Calendario: no tiene permisos");
                initCalendarUI();
            } else {
                Log.d(TAG, "Calendario: solicitando permisos");
                // Request code 0 is the one onRequestPermissionsResult reacts to by building the
                // calendar UI.
                ActivityCompat.requestPermissions(AddTaskActivity.this,
                        new String[]{Manifest.permission.WRITE_CALENDAR}, 0);
            }
        } else {
            Log.d(TAG, "Calendario: tiene permisos");
            initCalendarUI();
        }
    }

    /**
     * Lists all categories sorted with MyComparatorCategory, so spinner positions follow that
     * order.
     */
    private void loadSpinnerDataCategory() {
        // Spinner Drop down elements
        ArrayList<Category> cat = MainActivity.dbCategories.getAllCategories(null);
        Collections.sort(cat, new MyComparatorCategory());
        List<String> labels = new ArrayList<>();
        for (Category c : cat) {
            labels.add(c.get_name());
        }

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, labels);
		// Drop down layout style - list view with radio button

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// attaching data adapter to spinner
        spinCat.setAdapter(dataAdapter);
        // Selects the entry whose label equals catName; the loop does not stop at a match, so with
        // duplicate names the last one wins.
        if (catName != null) {
            for (int i = 0; i < spinCat.getAdapter().getCount(); i++) {
                if (catName.equals(spinCat.getItemAtPosition(i))) {
                    spinCat.setSelection(i);
                }
            }
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_addtask, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
      // The menu_addTask item accepts the form and the home arrow cancels; true is returned for
      // every item, handled or not.
      switch (item.getItemId()) {
    	  case R.id.menu_addTask:
    		  onAccept();
    		   break;
    	  case android.R.id.home:
    		  onCancel();
    		  break;
      }
      return true;
    }

	/**
	 * Finishes without calling setResult, so the caller gets RESULT_CANCELED.
	 */
	public void onCancel() {
		finish();
	}
}
