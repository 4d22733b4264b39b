/*
 * Robolectric tests for AddTaskActivity, opened as a new form from the main screen's newTask
 * button or, for editing, from the TasksActivity list. They check the defaults, that the date and
 * time pickers write formatted text back, the extras onAccept returns, and the calendar permission
 * and event paths. For those paths CalendarStubProvider is registered under
 * CalendarContract.AUTHORITY, so the form's calendar queries and event inserts go to it and can be
 * read back.
 */
package es.udc.gestortareas.activities;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import calendar.CalendarStubProvider;
import es.udc.gestortareas.R;
import es.udc.gestortareas.Ui;
import es.udc.gestortareas.database.Category;
import es.udc.gestortareas.database.Task;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskFormTest {
    private MainActivity main;

    @Before
    public void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private AddTaskActivity newTaskForm() {
        main.findViewById(R.id.newTask).performClick();
        return Ui.next(main, AddTaskActivity.class);
    }

    private static String text(Activity form, int id) {
        // EditText extends TextView, so this reads input fields as well as labels.
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    @Test
    public void newTaskStartsOnNowWithMediumPriorityAndSortedCategories() {
        // "Alpha" sorts before the seeded "Tutorial", showing that the category spinner is ordered
        // by name.
        MainActivity.dbCategories.addCategory(new Category("Alpha", 0, 0, 0));
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy"), hour = new SimpleDateFormat("HH:mm");
        // Times taken before and after opening the form; its date and time must match one of them,
        // so a minute or day turning over in between does not fail the test.
        Date before = new Date();
        AddTaskActivity form = newTaskForm();
        Date after = new Date();
        assertTrue(List.of(day.format(before), day.format(after)).contains(text(form, R.id.editDate)));
        assertTrue(List.of(hour.format(before), hour.format(after)).contains(text(form, R.id.editTime)));
        // Position 2 is the default priority; the accept test expects the same 2 in the returned
        // extras.
        assertEquals(2, ((Spinner) form.findViewById(R.id.choosePriority)).getSelectedItemPosition());
        Spinner categories = form.findViewById(R.id.chooseCategory);
        assertEquals("Alpha", categories.getItemAtPosition(0));
        assertEquals("Tutorial", categories.getItemAtPosition(1));
    }

    @Test
    public void editFillsEveryFieldFromTheTask() {
        Category tutorial = MainActivity.dbCategories.getCategoryByName("Tutorial");
        // Priority 3, done 1 and a creation stamp, in the constructor order description, date,
        // time, priority, done, creation, category.
        Task task = MainActivity.dbTasks.addTask(new Task("Call", "07/08/2030", "09:15", 3, 1, "10:00:00 01/02/2029", tutorial.get_id()));
        Ui.row(main.findViewById(R.id.list_category), 0).findViewById(R.id.rowCardCategory).performClick();
        TasksActivity tasks = Ui.next(main, TasksActivity.class);
        // Position 3 is expected to hold the new task after the three seeded tutorial tasks; the
        // same position is returned on accept.
        tasks.edit_task(3);
        AddTaskActivity form = Ui.next(tasks, AddTaskActivity.class);
        assertEquals("Call", text(form, R.id.editDescription));
        assertEquals("07/08/2030", text(form, R.id.editDate));
        assertEquals("09:15", text(form, R.id.editTime));
        assertEquals(3, ((Spinner) form.findViewById(R.id.choosePriority)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) form.findViewById(R.id.chooseDone)).getSelectedItemPosition());
        assertEquals("10:00:00 01/02/2029", text(form, R.id.creationDate));
        form.onAccept();
        // Accepting an edit returns the task id and its list position, so the caller can update
        // that row.
        assertEquals(task.get_id(), shadowOf(form).getResultIntent().getLongExtra("id", 0));
        assertEquals(3, shadowOf(form).getResultIntent().getIntExtra("position", 0));
    }

    @Test
    public void datePickerFillsDayMonthYear() {
        AddTaskActivity form = newTaskForm();
        form.findViewById(R.id.editDate).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so 2 is March and the field reads 05/03/2027.
        picker.updateDate(2027, 2, 5);
        picker.getButton(BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("05/03/2027", text(form, R.id.editDate));
    }

    @Test
    public void timePickerFillsHourAndMinute() {
        AddTaskActivity form = newTaskForm();
        form.findViewById(R.id.editTime).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour 9 and minute 5 are zero-padded to "09:05".
        picker.updateTime(9, 5);
        picker.getButton(BUTTON_POSITIVE).performClick();
        assertEquals("09:05", text(form, R.id.editTime));
    }

    @Test
    public void acceptReturnsTheTaskWithABlankDescriptionAsASpace() {
        AddTaskActivity form = newTaskForm();
        ((Spinner) form.findViewById(R.id.chooseDone)).setSelection(1);
        form.onAccept();
        Intent result = shadowOf(form).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // An empty description comes back as a single space; priority 2 is the default, done 1
        // comes from the selection, and the category is the only one, Tutorial.
        assertEquals(" ", result.getStringExtra("descripcion"));
        assertEquals(2, result.getIntExtra("priority", -1));
        assertEquals(1, result.getIntExtra("done", -1));
        assertEquals("Tutorial", result.getStringExtra("category"));
        assertTrue(form.isFinishing());
    }

    @Test
    public void acceptWithoutAnyCategoryIsCancelled() {
        // With every category deleted, accepting cancels the form and shows the no-category toast.
        MainActivity.dbCategories.deleteAllCategories();
        AddTaskActivity form = newTaskForm();
        form.onAccept();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
        assertEquals(form.getString(R.string.errorNoCategory), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedCalendarPermissionIsAskedOnce() {
        AddTaskActivity form = newTaskForm();
        ShadowActivity.PermissionsRequest asked = shadowOf(form).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_CALENDAR, asked.requestedPermissions[0]);
        form.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // After a denial no new request is made: the last request is still the same object, and
        // the no-calendar notice shows.
        assertSame(asked, shadowOf(form).getLastRequestedPermission());
        assertEquals(View.VISIBLE, form.findViewById(R.id.tvNoCalendar).getVisibility());
    }

    @Test
    public void withoutCalendarsTheNoticeShows() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Permissions are granted but the provider starts with no calendars, so the notice shows
        // and the create-event box is hidden.
        Robolectric.setupContentProvider(CalendarStubProvider.class, CalendarContract.AUTHORITY);
        AddTaskActivity form = newTaskForm();
        assertEquals(View.VISIBLE, form.findViewById(R.id.tvNoCalendar).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.checkCreateEvent).getVisibility());
    }

    @Test
    public void createEventInsertsItIntoTheChosenCalendar() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        Robolectric.setupContentProvider(CalendarStubProvider.class, CalendarContract.AUTHORITY);
        ContentValues personal = new ContentValues();
        personal.put(Calendars.CALENDAR_DISPLAY_NAME, "Personal");
        // The inserted calendar's id is the last segment of the returned URI; the event must carry
        // that id.
        long calendarId = Long.parseLong(main.getContentResolver().insert(Calendars.CONTENT_URI, personal).getLastPathSegment());

        AddTaskActivity form = newTaskForm();
        assertEquals(View.GONE, form.findViewById(R.id.tvNoCalendar).getVisibility());
        ((CheckBox) form.findViewById(R.id.checkCreateEvent)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.checkBusy)).setChecked(false);
        ((CheckBox) form.findViewById(R.id.checkAllDayEvent)).setChecked(true);
        form.<EditText>findViewById(R.id.editDescription).setText("Dentist");
        form.<EditText>findViewById(R.id.editDate).setText("05/03/2027");
        form.<EditText>findViewById(R.id.editTime).setText("10:00");
        form.onAccept();

        Cursor events = main.getContentResolver().query(Events.CONTENT_URI, null, null, null, null);
        assertEquals(1, events.getCount());
        events.moveToFirst();
        assertEquals("Dentist", events.getString(events.getColumnIndex(Events.TITLE)));
        assertEquals(calendarId, events.getLong(events.getColumnIndex(Events.CALENDAR_ID)));
        long start = events.getLong(events.getColumnIndex(Events.DTSTART));
        // The event ends one hour, 3600000 ms, after its start.
        assertEquals(3600000, events.getLong(events.getColumnIndex(Events.DTEND)) - start);
        assertEquals(1, events.getInt(events.getColumnIndex(Events.ALL_DAY)));
        assertEquals(Events.AVAILABILITY_FREE, events.getInt(events.getColumnIndex(Events.AVAILABILITY)));
        // The event description begins with the category and priority lines; priority 2 shows as
        // Medium.
        assertTrue(events.getString(events.getColumnIndex(Events.DESCRIPTION)).startsWith("Category: Tutorial\nPriority: Medium\n"));
    }
}
