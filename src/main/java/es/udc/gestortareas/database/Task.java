/*
 * Holds one row of the tasks table as plain fields, with every date and time kept as a formatted
 * string rather than a date object. The fuller constructors take all fields, or stamp initDate
 * with the current moment. The short constructor fills in the current date and time, priority 2
 * and a not-done state. _id stays 0 until the database helper sets it from the inserted row. The
 * three string forms serve logging, the info text and sharing.
 */
package es.udc.gestortareas.database;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Task {

	private long _id;
	private String _description;
	private String _date;
	private String _time;
	private int _priority;
	/**
	 * toStringInfo reports true only for 1, so any other non-zero value is shown as not done.
	 */
	private int _done;//0 is not done
	private String _initDate;
	private long _categoryId;
	
	
	// Empty constructor
	public Task() {}
	
	public Task(String description, String date, String time, int priority, 
			int done, String initDate, long categoryId) {
		_description = description;
		_date = date;
		_time = time;
		_priority = priority;
		_done = done;
		_initDate = initDate;
		_categoryId = categoryId;
	}
	
	public Task(String description, String date, String time, int priority, 
			int done, long categoryId) {
		_description = description;
		_date = date;
		_time = time;
		_priority = priority;
		_done = done;
		
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy", Locale.getDefault());
		_initDate = df.format(Calendar.getInstance().getTime());
		
		_categoryId = categoryId;
	}

	/**
	 * Each field reads the clock separately, so a call made just across a minute boundary can get
	 * a time one minute earlier than the one in initDate.
	 */
	public Task(String description, long categoryId) {
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		SimpleDateFormat dateInTime = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy", Locale.getDefault());
		_description = description;
		_date = dateFormat.format(Calendar.getInstance().getTime());
		_time = timeFormat.format(Calendar.getInstance().getTime());
		_priority = 2;
		_done = 0;
		_initDate = dateInTime.format(Calendar.getInstance().getTime());
		
		_categoryId = categoryId;
	}

	public long get_id() {
		return _id;
	}
	public void set_id(long _id) {
		this._id = _id;
	}
	public String get_description() {
		return _description;
	}
	public void set_description(String _description) {
		this._description = _description;
	}
	public String get_date() {
		return _date;
	}
	public void set_date(String _date) {
		this._date = _date;
	}
	
	public String get_time() {
		return _time;
	}
	public void set_time(String _time) {
		this._time = _time;
	}
	public int get_priority() {
		return _priority;
	}
	public void set_priority(int _priority) {
		this._priority = _priority;
	}
	public int get_done() {
		return _done;
	}
	public void set_done(int _done) {
		this._done = _done;
	}
	public String get_initDate() {
		return _initDate;
	}
	public void set_initDate(String _initDate) {
		this._initDate = _initDate;
	}
	public long get_categoryId() {
		return _categoryId;
	}
	public void set_categoryId( long _categoryId) {
		this._categoryId = _categoryId;
	}
	
	@Override
	public String toString(){
		// Pipe-separated with the id first; date and time share one field, joined by a space.
		return _id + "|" + _description + "|" + _date + " " + _time + "|" + _priority + "|" + _done + "|" + _initDate + "|" + _categoryId;
	}

	/**
	 * Parses _date as dd/MM/yyyy and reprints it with a two-digit year, so a four-digit year keeps
	 * only its last two digits. If parsing fails, it logs the error and returns _date unchanged.
	 */
	public String get_short_date() {
		SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
		SimpleDateFormat fullDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		
	    try {
			return shortDateFormat.format(fullDateFormat.parse(get_date()));
		} catch (ParseException e) {
			Log.e("Task", "No se pudo formatear la fecha", e);
		}
	    
		return _date;
	}

	/**
	 * Puts the time before the date, unlike toString, and ends with a newline, so lines for
	 * several tasks can be joined directly.
	 */
	public String toStringInfo() {
		String done = _done == 1 ? "true": "false";
		return " - " + _description 
					 + " | " + _time 
					 + " " + _date 
					 + " | " + _priority 
					 + " | " + done 
					 + " | " + _initDate + "\n";
	}
	
	public String toStringShare(){
		return "- " + _description;
	}

}
