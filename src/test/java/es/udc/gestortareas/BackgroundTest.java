/*
 * Exercises the app's background work under Robolectric: alarms that MyAlarmManager schedules,
 * fired through AlarmReceiver and posted by AlarmService as notifications; the backup agent;
 * upgrades of older database files; and the task and widget helpers. Each test builds what it
 * checks on the shared application, its default preferences and its taskManager database file.
 * Static flags on MainActivity outlive a test, so the tests that trigger them set them back before
 * ending. The upgrade tests write an old-format file by hand and then open it through the app's
 * own helpers.
 */
package es.udc.gestortareas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import es.udc.gestortareas.activities.MainActivity;
import es.udc.gestortareas.database.Category;
import es.udc.gestortareas.database.CategorySQLiteHelper;
import es.udc.gestortareas.database.Task;
import es.udc.gestortareas.database.TaskSQLiteHelper;
import es.udc.gestortareas.database.Widget;
import es.udc.gestortareas.database.WidgetSQLiteHelper;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * The context for every helper, manager and shadow in these tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Lets a test read the scheduled alarms without waiting for them to trigger.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Schedules the task's alarm, fires it, and runs the service that the receiver starts. */
    private Notification fire(String description) throws Exception {
        // The date is in the future so createAlarm schedules an alarm (pastTaskGetsNoAlarm shows a
        // past date gets none); id 42 is set so the extra can be traced to the service.
        Task task = new Task(description, "05/03/2030", "10:00", 1, 0, 1);
        task.set_id(42);
        MyAlarmManager.createAlarm(app, task);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // Sending the alarm's PendingIntent does what the system does at trigger time; idling the
        // looper runs AlarmReceiver.onReceive, which starts AlarmService.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
        // AlarmReceiver copied taskId from the alarm's intent into the service intent, so the 42
        // set above arrives here.
        assertEquals(42, started.getLongExtra("taskId", 0));
        // Robolectric records a started service without running it, so the service is built and
        // started here with the captured intent.
        Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when the service posted nothing, which is how the silent case is detected.
        return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void firedAlarmNotifiesWithSoundVibrationAndLight() throws Exception {
        Notification notification = fire("Dentist");
        assertEquals("Dentist", shadowOf(notification).getContentText().toString());
        // With default preferences both sound and vibration are on, and the light is set through
        // FLAG_SHOW_LIGHTS rather than through defaults.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults);
        assertTrue((notification.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void preferencesTurnEffectsOffAndSilentPostsNothing() throws Exception {
        // With sound, vibration and light off, defaults drop to 0 and FLAG_SHOW_LIGHTS is cleared,
        // but a notification is still posted.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_sound", false).putBoolean("pref_vib", false).putBoolean("pref_led", false).commit();
        Notification quiet = fire("Quiet");
        assertEquals(0, quiet.defaults);
        assertEquals(0, quiet.flags & Notification.FLAG_SHOW_LIGHTS);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        // cancelAll above removes the Quiet notification, so with pref_silent on an empty manager
        // makes fire return null.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_silent", true).commit();
        assertNull(fire("Silent"));
    }

    @Test
    public void pastTaskGetsNoAlarm() {
        // A date in 2014 is already past, so no alarm is scheduled.
        MyAlarmManager.createAlarm(app, new Task("Old", "01/01/2014", "10:00", 1, 0, 1));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void backupAgentIsDeclaredAndBacksUpTheDatabaseFolder() throws Exception {
        // Opening the helper creates the taskManager file that the agent's folder must contain.
        new TaskSQLiteHelper(app).getAllTasks();
        assertEquals(TheBackcupAgent.class.getName(),
                app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).backupAgentName);
        TheBackcupAgent agent = Robolectric.buildBackupAgent(TheBackcupAgent.class).get();
        agent.onCreate();
        // The agent's files directory is the folder that holds the database, so backing up its
        // files includes taskManager.
        assertEquals(app.getDatabasePath("taskManager").getParentFile(), agent.getFilesDir());
        assertTrue(new java.io.File(agent.getFilesDir(), "taskManager").exists());
    }

    /**
     * Writes taskManager in the layout of an older schema version: categoryColumns is appended to
     * the categories columns, the widgets table exists only from version 3, and one category named
     * Old has every flag NULL. setVersion makes the helpers upgrade the file when they next open
     * it.
     */
    private void oldDatabase(int version, String categoryColumns) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("taskManager"), null);
        db.execSQL("CREATE TABLE tasks(id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, date TEXT, time TEXT,"
                + " priority INTEGER, done INTEGER, initDate TEXT, categoryId TEXT)");
        db.execSQL("CREATE TABLE categories(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE" + categoryColumns + ")");
        if (version >= 3) db.execSQL("CREATE TABLE widgets(id INTEGER PRIMARY KEY, taskId INTEGER NOT NULL UNIQUE)");
        db.execSQL("INSERT INTO categories(name) VALUES ('Old')");
        db.setVersion(version);
        db.close();
    }

    @Test
    public void upgradeFromVersion7AddsColumnsAndShowsTheNews() {
        // Version 7 has protected but neither simple nor hidden.
        oldDatabase(7, ", protected INTEGER");
        MainActivity.tutorial = false; // set by other tests' new files: an old file never sets it
        // Clears the dialogs of earlier activities so that index 0 is this start's first dialog.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Ui.title(ShadowDialog.getShownDialogs().get(0)).startsWith("News"));
        // Old matches hidden 0 even though its hidden column is NULL, because the query compares
        // COALESCE(hidden, 0).
        Category old = new CategorySQLiteHelper(app).getAllCategories(0).get(0);
        assertEquals("Old", old.get_name());
        old.set_hidden(1);
        old.set_simple(1);
        new CategorySQLiteHelper(app).updateCategory(old.get_id(), old);
        // Once hidden is stored as 1 the row no longer matches 0, which shows the upgrade added a
        // writable hidden column.
        assertTrue(new CategorySQLiteHelper(app).getAllCategories(0).isEmpty());
    }

    @Test
    public void upgradeFromVersion2AddsWidgetsAndProtected() {
        oldDatabase(2, "");
        // Version 2 has no protected column; after the upgrade it reads 0. The widget insert works
        // only if the upgrade created the widgets table.
        assertEquals(0, new CategorySQLiteHelper(app).getAllCategories(0).get(0).get_protected());
        assertEquals(42, new WidgetSQLiteHelper(app).addWidget(new Widget(5, 42)).get_taskId());
        MainActivity.newVersion = false;
    }

    @Test
    public void upgradeFromVersion8AddsOnlyHidden() {
        oldDatabase(8, ", protected INTEGER, simple INTEGER");
        // Version 8 already has protected and simple; the query still needs the hidden column, so
        // one row here means that column was added.
        assertEquals(1, new CategorySQLiteHelper(app).getAllCategories(0).size());
        MainActivity.newVersion = false;
    }

    @Test
    public void taskCrudAndCounts() {
        TaskSQLiteHelper tasks = new TaskSQLiteHelper(app);
        Task a = tasks.addTask(new Task("a", "01/01/2030", "10:00", 1, 0, 7));
        Task b = tasks.addTask(new Task("b", "01/01/2030", "10:00", 1, 1, 7));
        // Both tasks count in the total, but only a (done 0) counts as pending.
        assertEquals(2, tasks.getNumberOfTotalTasksByCategory(7));
        assertEquals(1, tasks.getNumberOfTasksByCategory(7));
        a.set_description("a2");
        assertEquals(1, tasks.updateTask(a.get_id(), a));
        // An unknown id changes no row, so updateTask returns 0.
        assertEquals(0, tasks.updateTask(999, a));
        assertEquals("a2", tasks.getTask(a.get_id()).get_description());
        // Only done tasks go: b is removed and a stays until deleteTask.
        tasks.deleteTasksDoneByCategory(7);
        assertNull(tasks.getTask(b.get_id()));
        tasks.deleteTask(a);
        assertEquals(0, tasks.getNumberOfTotalTasksByCategory(7));
    }

    @Test
    public void widgetLinksAreStoredOncePerTask() {
        WidgetSQLiteHelper widgets = new WidgetSQLiteHelper(app);
        Widget widget = widgets.addWidget(new Widget(5, 42));
        assertEquals(42, widget.get_taskId());
        // taskId is UNIQUE in widgets, so a second widget for task 42 is refused and addWidget
        // returns null.
        assertNull(widgets.addWidget(new Widget(6, 42)));
        widgets.deleteWidget(widget);
        assertNull(widgets.getWidget(5));
        // Deleting the first link frees task 42 for a new widget.
        assertFalse(widgets.addWidget(new Widget(6, 42)) == null);
    }
}
