/*
 * Robolectric tests that open the settings screen from the main activity's menu and drive each
 * preference through its click listener. They then check the dialogs, stored preferences, database
 * rows, scheduled alarms, backup file and started intents that result. The @Before step builds
 * MainActivity, clicks the settings item, takes the Preferences activity and its
 * PreferencesFragment, and keeps the default SharedPreferences; every helper reads these fields,
 * so that step must run first. Task and category data is read through the static dbCategories and
 * dbTasks of MainActivity, and the backup and restore tests share one file under the app's first
 * external files directory.
 */
package es.udc.gestortareas.activities;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import es.udc.gestortareas.MyAlarmManager;
import es.udc.gestortareas.R;
import es.udc.gestortareas.Ui;
import es.udc.gestortareas.database.Category;
import es.udc.gestortareas.database.Task;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A fixed future date in the day/month/year form tasks use, so tasks due on it get alarms; the
     * restore test counts those alarms.
     */
    private static final String FUTURE = "05/03/2030";
    private MainActivity main;
    private Preferences settings;
    private PreferencesFragment fragment;
    private SharedPreferences prefs;

    @Before
    public void openSettings() {
        // setup() takes the activity through create, start and resume, so its options menu exists
        // before the settings item is clicked.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        settings = Ui.next(main, Preferences.class);
        // The fragment is looked up in android.R.id.content, where the Preferences activity is
        // expected to place it; the cast fails if anything else sits there.
        fragment = (PreferencesFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
    }

    private void click(String key) {
        // Calls the preference's click listener directly rather than clicking a view, passing the
        // same preference it was found by; a key with no preference or no listener throws a
        // NullPointerException here.
        fragment.findPreference(key).getOnPreferenceClickListener().onPreferenceClick(fragment.findPreference(key));
        // Runs work queued on the main looper, so dialogs or toasts posted by the listener exist
        // before the caller inspects them.
        ShadowLooper.idleMainLooper();
    }

    private File backup() {
        // Taskr/backup.txt under the first external files directory is the path the backup test
        // reads and the restore test writes.
        return new File(ContextCompat.getExternalFilesDirs(main, "")[0], "Taskr/backup.txt");
    }

    private int alarms() {
        // Counts the alarms Robolectric's shadow AlarmManager holds as scheduled; the tests use it
        // to see removal cancel alarms and restore create them.
        return shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    /**
     * Flattens the database into each category name followed by the toStringInfo of each of its
     * tasks, in the order the queries return them. Two snapshots are equal only if names, task
     * details and order all match.
     */
    private List<String> everything() {
        List<String> lines = new ArrayList<>();
        for (Category category : MainActivity.dbCategories.getAllCategories(null)) {
            lines.add(category.get_name());
            for (Task task : MainActivity.dbTasks.getTasksByCategory(category.get_id())) {
                lines.add(task.toStringInfo());
            }
        }
        return lines;
    }

    /** Restore runs on a worker thread; its toast comes back on the main thread. */
    private void restore() throws InterruptedException {
        // Clears earlier toasts, so the wait below can only end on a toast shown by this restore.
        ShadowToast.reset();
        click("pref_restoreback");
        Ui.press(Ui.lastDialog(), BUTTON_POSITIVE);
        Ui.await(() -> ShadowToast.getLatestToast() != null);
        // The wait ends on any toast; this assertion then requires the success text, so an error
        // toast fails the test here.
        assertEquals(main.getString(R.string.importOk), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void preferencesHoldEveryKeyAndLanguageShowsAtNextStart() {
        for (String key : new String[] {"pref_swipe", "pref_order", "pref_silent", "pref_sound", "pref_led", "pref_vib"}) {
            // The key is passed as the assertion message, so a failure names the missing
            // preference.
            assertNotNull(key, fragment.findPreference(key));
        }
        // pref_order already holds "0" although it was never opened, so default values are written
        // to SharedPreferences when settings load.
        assertEquals("0", prefs.getString("pref_order", null));
        ListPreference language = (ListPreference) fragment.findPreference("pref_language");
        // Calling the change listener directly does not persist the value, which is why setValue
        // follows; the listener must return true to accept "es".
        assertTrue(language.getOnPreferenceChangeListener().onPreferenceChange(language, "es"));
        language.setValue("es");
        // The listener only shows a restart toast; the running screen keeps its language.
        assertEquals(main.getString(R.string.restart), ShadowToast.getTextOfLatestToast());
        // Starting MainActivity with "es" changes the JVM default locale, so it is saved here and
        // restored in finally, keeping later tests in the original language.
        Locale before = Locale.getDefault();
        try {
            MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals("es", Locale.getDefault().getLanguage());
            // Menu titles are resolved from resources when the new activity starts, so "Ajustes"
            // shows that the Spanish resources were picked up.
            assertEquals("Ajustes", shadowOf(next).getOptionsMenu().findItem(R.id.menu_settings).getTitle().toString());
            language.setValue("en");
            next = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals("Settings", shadowOf(next).getOptionsMenu().findItem(R.id.menu_settings).getTitle().toString());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void removeEverythingTakesTasksCategoriesAlarmsAndPassword() {
        // commit() writes synchronously, so the password is stored before the removal runs.
        prefs.edit().putString("password", "1234").commit();
        Category tutorial = MainActivity.dbCategories.getCategoryByName("Tutorial");
        // One task on the seeded Tutorial category, with an alarm, gives the removal a category, a
        // task, an alarm and a password to clear.
        MyAlarmManager.createAlarm(main, MainActivity.dbTasks.addTask(new Task("t", FUTURE, "10:00", 1, 0, tutorial.get_id())));
        click("pref_removeall");
        Ui.press(Ui.lastDialog(), BUTTON_POSITIVE);
        // The assertions follow the confirm press with no waiting, so the removal is expected to
        // finish synchronously.
        assertTrue(MainActivity.dbCategories.getAllCategories(null).isEmpty());
        assertTrue(MainActivity.dbTasks.getAllTasks().isEmpty());
        assertEquals(0, alarms());
        assertFalse(prefs.contains("password"));
    }

    @Test
    public void backupAsksForThePermissionThenWritesEachCategoryBeforeItsTasks() throws Exception {
        click("pref_createback");
        // Without storage permission the first click only requests it, with request code 1, and
        // writes nothing.
        assertEquals(1, shadowOf(settings).getLastRequestedPermission().requestCode);
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests, so the grant is made on the shadow
        // application and the callback is invoked by hand with the same code 1.
        settings.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Lets the confirm dialog opened by the grant callback appear before it is pressed.
        ShadowLooper.idleMainLooper();
        Ui.press(Ui.lastDialog(), BUTTON_POSITIVE);
        List<String> lines = Files.readAllLines(backup().toPath());
        assertEquals("+Tutorial", lines.get(0));
        // With only the seeded data the file holds the "+Tutorial" header and three task lines,
        // each starting with " - ", four lines in all.
        assertEquals(4, lines.size());
        assertTrue(lines.get(3).startsWith(" - "));
    }

    @Test
    public void backupRoundTripRestoresTheSameData() throws Exception {
        // Granting first makes pref_createback go straight to its confirm dialog with no
        // permission request.
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> before = everything();
        click("pref_createback");
        Ui.press(Ui.lastDialog(), BUTTON_POSITIVE);
        click("pref_removeall");
        Ui.press(Ui.lastDialog(), BUTTON_POSITIVE);
        restore();
        assertEquals(before, everything());
    }

    @Test
    public void restoreMergesByNameAndSkipsExistingAndBadLines() throws Exception {
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The directory is created by hand because no backup was written in this test.
        backup().getParentFile().mkdirs();
        // Trace: the first Tutorial task already exists and is skipped; "New" is added; "Short"
        // has too few fields and "Bad" has a non-numeric priority, so both are skipped. "+Fresh"
        // adds a category whose F1 task is stored with done = true.
        Files.writeString(backup().toPath(), "+Tutorial\n"
                + " - Tap a task to mark it done | 00:00 01/01/2014 | 1 | false | x\n"
                + " - New | 10:00 " + FUTURE + " | 1 | false | x\n"
                + "second line of New\n"
                + " - Short | 10:00 " + FUTURE + "\n"
                + " - Bad | 10:00 " + FUTURE + " | high | false | x\n"
                + "+Fresh\n"
                + " - F1 | 10:00 " + FUTURE + " | 2 | true | x\n");
        restore();
        long tutorial = MainActivity.dbCategories.getCategoryByName("Tutorial").get_id();
        // The three seeded tasks plus "New" give four; the loose "second line of New" adds no
        // task.
        assertEquals(4, MainActivity.dbTasks.getTasksByCategory(tutorial).size());
        assertEquals(FUTURE, MainActivity.dbTasks.getTaskByDescriptionAndCategory("New", tutorial).get_date());
        Category fresh = MainActivity.dbCategories.getCategoryByName("Fresh");
        // The "true" done field is stored as 1.
        assertEquals(1, MainActivity.dbTasks.getTasksByCategory(fresh.get_id()).get(0).get_done());
        assertEquals(2, MainActivity.dbCategories.getAllCategories(null).size());
        // Two alarms, matching the two added tasks due on FUTURE, New and F1.
        assertEquals(2, alarms());
    }

    @Test
    public void tutorialHasSevenPagesAndFinishStartsOverAtTheFirst() {
        click("pref_tutorial");
        assertEquals("Tutorial (1/7)", Ui.title(Ui.lastDialog()));
        // Six positive presses move from page 1 to page 7.
        for (int i = 0; i < 6; i++) Ui.press(Ui.lastDialog(), BUTTON_POSITIVE);
        assertEquals("Tutorial (7/7)", Ui.title(Ui.lastDialog()));
        assertEquals(main.getString(R.string.tutorial6), Ui.message(Ui.lastDialog()));
        // Negative goes back one page, to 6.
        Ui.press(Ui.lastDialog(), BUTTON_NEGATIVE);
        assertEquals("Tutorial (6/7)", Ui.title(Ui.lastDialog()));
        Ui.press(Ui.lastDialog(), BUTTON_POSITIVE);
        // On the last page the positive button is labelled with the finish string.
        assertEquals(main.getString(R.string.finish), Ui.lastDialog().getButton(BUTTON_POSITIVE).getText().toString());
        Ui.press(Ui.lastDialog(), BUTTON_POSITIVE);
        // After finishing, opening the tutorial again starts at page 1, not where the last run
        // ended.
        click("pref_tutorial");
        assertEquals("Tutorial (1/7)", Ui.title(Ui.lastDialog()));
    }

    @Test
    public void paidVersionDialogLinksToTheStore() {
        click("pref_proversion");
        Ui.press(Ui.lastDialog(), BUTTON_POSITIVE);
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Positive starts a VIEW intent whose data carries a store "details?id=" query.
        assertTrue(store.getDataString().contains("details?id="));
    }

    @Test
    public void eachColourButtonStoresItsThemeForTheNextStart() {
        // The i-th Button under the dialog's decor view must store shown[i], so this order follows
        // the button order in the layout.
        String[] shown = {"teal", "blue", "red", "green", "purple", "orange", "black"};
        for (int i = 0; i < shown.length; i++) {
            // The dialog is reopened on each round before the i-th button is clicked.
            click("pref_color");
            Ui.all(Ui.lastDialog().getWindow().getDecorView(), Button.class).get(i).performClick();
            assertEquals(shown[i], prefs.getString("color", null));
        }
        // The last button stored "black", so a new MainActivity must use the black action bar
        // colour and the black list background.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.color.actionbarblack, next.ACTION_BAR_COLOR);
        assertEquals(next.getColor(R.color.backgroundblack),
                ((ColorDrawable) next.findViewById(R.id.listaPrueba).getBackground()).getColor());
    }

    @Test
    public void passwordIsCreatedThenChangedOnlyWithTheOldOneAndMatchingNewOnes() {
        click("pref_password");
        AlertDialog dialog = Ui.lastDialog();
        // With no password yet the dialog's first two fields are the new password and its repeat.
        Ui.in(dialog, EditText.class, 0).setText("a");
        Ui.in(dialog, EditText.class, 1).setText("a");
        Ui.press(dialog, BUTTON_POSITIVE);
        assertEquals("a", prefs.getString("password", null));

        click("pref_password");
        dialog = Ui.lastDialog();
        EditText old = Ui.in(dialog, EditText.class, 0);
        // Once a password exists a third field appears: old at 0, new at 1, repeat at 2.
        EditText repeat = Ui.in(dialog, EditText.class, 2);
        old.setText("wrong");
        Ui.in(dialog, EditText.class, 1).setText("b");
        repeat.setText("b");
        Ui.press(dialog, BUTTON_POSITIVE);
        // A wrong old password sets an error on that field and leaves the stored password
        // unchanged.
        assertEquals(main.getString(R.string.password_error_old), old.getError().toString());
        old.setText("a");
        repeat.setText("c");
        Ui.press(dialog, BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.password_error_repeat), repeat.getError().toString());
        // A mismatched repeat keeps the dialog open for correction; only a fully valid entry
        // stores the password and dismisses it.
        assertTrue(dialog.isShowing());
        repeat.setText("b");
        Ui.press(dialog, BUTTON_POSITIVE);
        assertEquals("b", prefs.getString("password", null));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void feedbackOpensAMail() {
        click("pref_mail");
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // Feedback starts a VIEW intent with a mailto URI rather than a send intent.
        assertEquals("mailto", mail.getData().getScheme());
    }
}
