/*
 * Drives the task list screen of the Tutorial category under Robolectric. Each test starts the
 * main screen and opens the first category card to reach the tasks screen. It then acts through
 * row taps, long-press bar items, the drawer, the options menu and dialogs. Results are checked on
 * screen, through the descriptions read from the rows, and in the database behind MainActivity's
 * static dbTasks and dbCategories, which tests also write to directly. After changing stored data
 * a test calls open() again so the list is rebuilt, and scheduled alarms are counted on
 * Robolectric's shadow AlarmManager.
 */
package es.udc.gestortareas.activities;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import es.udc.gestortareas.R;
import es.udc.gestortareas.Ui;
import es.udc.gestortareas.database.Category;
import es.udc.gestortareas.database.Task;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TasksScreenTest {
    /**
     * Descriptions of the three tasks the Tutorial category holds when each test starts; the
     * category info test expects exactly three.
     */
    private static final String T1 = "Tap a task to mark it done";
    private static final String T2 = "Long-press a task for more options";
    private static final String T3 = "Swipe a task to remove it";

    /**
     * Kept so a test can pause and resume the main screen and make it reload its categories.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    /**
     * Replaced by each open(), so both point at the latest tasks screen and its list.
     */
    private TasksActivity tasks;
    private ListView list;
    private Category tutorial;

    @Before
    public void openTutorial() {
        // setup() takes the activity through create, start and resume, so the category list is
        // filled before the first click.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        // Its id keys every task lookup below.
        tutorial = MainActivity.dbCategories.getCategoryByName("Tutorial");
        open();
    }

    private void open() {
        // Assumes the Tutorial category is the first row of the category list.
        Ui.row(main.findViewById(R.id.list_category), 0).findViewById(R.id.rowCardCategory).performClick();
        tasks = Ui.next(main, TasksActivity.class);
        list = tasks.findViewById(R.id.list_tasks);
    }

    private List<String> descriptions() {
        List<String> names = new ArrayList<>();
        // The adapter holds two rows that are not tasks, so with the three tutorial tasks it
        // reports 5 and the loop reads 3 rows; the bold-style test addresses task i at adapter
        // position i + 1, so one of those extra rows comes first.
        for (int i = 0; i < list.getAdapter().getCount() - 2; i++) names.add(Ui.text(Ui.row(list, i), R.id.rowDescription));
        return names;
    }

    private View row(String description) {
        // The description must be listed, since a missing one gives index -1.
        return Ui.row(list, descriptions().indexOf(description));
    }

    private void tap(String description) {
        row(description).findViewById(R.id.rowCardTask).performClick();
    }

    private void contextual(String description, int item) {
        // The long press starts the contextual action mode, whose menu then runs the item as a tap
        // on the bar would; idling the main looper lets work the item posted run before the test
        // checks anything.
        row(description).findViewById(R.id.rowCardTask).performLongClick();
        ((ActionMode) tasks.mActionMode).getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
    }

    private Task stored(String description) {
        return MainActivity.dbTasks.getTaskByDescriptionAndCategory(description, tutorial.get_id());
    }

    private List<Task> storedTasks() {
        return MainActivity.dbTasks.getTasksByCategory(tutorial.get_id());
    }

    private int alarms() {
        // Counts alarms still pending in the shadow AlarmManager, so a cancelled alarm lowers the
        // count.
        return shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    /** Accepts the task form that the tasks screen opened, and hands its result back. */
    private void accept(AddTaskActivity form, int requestCode) {
        form.onAccept();
        // Robolectric does not hand a finished activity's result back to its caller, so the form's
        // result code and intent are passed on by hand; tests use 1 after the new-task button and
        // 2 after the edit item.
        tasks.onActivityResult(requestCode, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    private void drawer(int entry) {
        ListView drawer = tasks.findViewById(R.id.left_drawer);
        // Entries by position, as these tests use them: 0 exports, 1 marks all done and, chosen
        // again, all not done, 2 removes done tasks, 3 removes all, 4 leaves the screen.
        drawer.performItemClick(null, entry, entry);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listFollowsTheOrderPreferenceAndRowsShowTheTask() {
        MainActivity.dbTasks.addTask(new Task("Later", "05/03/2030", "10:30", 2, 0, tutorial.get_id()));
        open();
        // The default order puts the new task third; the menu test gets the same order from
        // priority descending.
        assertEquals(List.of(T2, T1, "Later", T3), descriptions());
        View row = Ui.row(list, 2);
        // The stored year 2030 is shown with two digits, and priority 2 reads Medium.
        assertEquals("05/03/30", Ui.text(row, R.id.rowDate));
        assertEquals("Medium", Ui.text(row, R.id.rowPriority));
        assertEquals("10:30", Ui.text(row, R.id.rowHour));
        assertFalse(((CheckBox) row.findViewById(R.id.rowDone)).isChecked());

        // commit() writes synchronously, so the preference is in place when open() rebuilds the
        // list.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("pref_order", "1").commit();
        open();
        assertEquals(List.of("Later", T2, T3, T1), descriptions());
    }

    @Test
    public void simpleCategoryHidesDateBlockAndHour() {
        tutorial.set_simple(1);
        // set_simple alone changes only the object; updateCategory stores it and open() rebuilds
        // the rows from the store.
        MainActivity.dbCategories.updateCategory(tutorial.get_id(), tutorial);
        open();
        View row = Ui.row(list, 0);
        assertEquals(View.GONE, row.findViewById(R.id.rowBlockInfo).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.rowHour).getVisibility());
    }

    @Test
    public void rowReusedFromAnUrgentTaskDueTodayIsNotBoldForAHighTaskDueTodayOrALaterLowTask() {
        // Same day/month/year pattern the tasks store, so both tasks fall due today.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // As the assertions show, the row of this priority-0 task due today starts bold.
        MainActivity.dbTasks.addTask(new Task("Dentist", today, "10:00", 0, 0, tutorial.get_id()));
        MainActivity.dbTasks.addTask(new Task("Call mum", today, "10:00", 1, 0, tutorial.get_id()));
        MainActivity.dbTasks.addTask(new Task("Paint fence", Ui.FUTURE, "10:00", 3, 0, tutorial.get_id()));
        open();
        for (String other : List.of("Call mum", "Paint fence")) {
            View row = row("Dentist");
            TextView description = row.findViewById(R.id.rowDescription);
            assertEquals(Typeface.BOLD, description.getTypeface().getStyle());
            // Passing the Dentist row as the view to recycle makes the adapter rebind it to
            // another task; the held TextView must then lose the bold style.
            list.getAdapter().getView(descriptions().indexOf(other) + 1, row, list);
            assertEquals(Typeface.NORMAL, description.getTypeface().getStyle());
        }
    }

    @Test
    public void tapTogglesDone() {
        tap(T1);
        // A tap writes the done flag to the database at once, and the check box follows it.
        assertEquals(1, stored(T1).get_done());
        assertTrue(((CheckBox) row(T1).findViewById(R.id.rowDone)).isChecked());
        tap(T1);
        assertEquals(0, stored(T1).get_done());
    }

    @Test
    public void newTaskFromFabGoesToThisCategoryWithItsAlarm() {
        tasks.findViewById(R.id.newTask).performClick();
        AddTaskActivity form = Ui.next(tasks, AddTaskActivity.class);
        // The form opened from this screen preselects the current category in its spinner.
        assertEquals("Tutorial", ((Spinner) form.findViewById(R.id.chooseCategory)).getSelectedItem());
        form.<EditText>findViewById(R.id.editDescription).setText("New one");
        // A future date lets the task get the one alarm counted below.
        form.<EditText>findViewById(R.id.editDate).setText(Ui.FUTURE);
        accept(form, 1);
        assertTrue(descriptions().contains("New one"));
        assertEquals(Ui.FUTURE, stored("New one").get_date());
        assertEquals(1, alarms());
    }

    @Test
    public void editStoresChangesKeepsTheTaskUsableAndMovesIt() {
        // Added before the edit form opens, so its spinner lists the new category, which appears
        // at position 0.
        MainActivity.dbCategories.addCategory(new Category("Other", 0, 0, 0));
        contextual(T1, R.id.item_edit);
        AddTaskActivity form = Ui.next(tasks, AddTaskActivity.class);
        assertEquals(T1, form.<EditText>findViewById(R.id.editDescription).getText().toString());
        form.<EditText>findViewById(R.id.editDescription).setText("Edited");
        form.<EditText>findViewById(R.id.editDate).setText(Ui.FUTURE);
        accept(form, 2);
        assertTrue(descriptions().contains("Edited"));
        assertEquals(1, alarms());
        // The edited row still stands for the stored task: a tap reaches the database.
        tap("Edited");
        assertEquals(1, stored("Edited").get_done());

        contextual("Edited", R.id.item_edit);
        form = Ui.next(tasks, AddTaskActivity.class);
        Spinner category = form.findViewById(R.id.chooseCategory);
        category.setSelection(0);
        assertEquals("Other", category.getSelectedItem());
        accept(form, 2);
        assertFalse(descriptions().contains("Edited"));
        long other = MainActivity.dbCategories.getCategoryByName("Other").get_id();
        // The moved task is the only one in Other, so it sits at index 0.
        assertEquals("Edited", MainActivity.dbTasks.getTasksByCategory(other).get(0).get_description());
    }

    @Test
    public void removeFromContextualBarAndBySwipeCancelsAlarms() {
        Task task = stored(T1);
        task.set_date(Ui.FUTURE);
        MainActivity.dbTasks.updateTask(task.get_id(), task);
        // The alarm is scheduled directly, not through the screen, so the count starts at 1.
        es.udc.gestortareas.MyAlarmManager.createAlarm(tasks, task);
        assertEquals(1, alarms());
        contextual(T1, R.id.item_remove);
        // Removal waits for confirmation; the row and its alarm go only after the positive button.
        Ui.press(Ui.lastDialog(), BUTTON_POSITIVE);
        assertEquals(List.of(T2, T3), descriptions());
        assertEquals(0, alarms());

        // No dialog is pressed after the swipe: the row and the stored task go at once.
        Ui.swipe(list, descriptions().indexOf(T3));
        assertEquals(List.of(T2), descriptions());
        assertEquals(1, storedTasks().size());
    }

    @Test
    public void copyAndShareTheDescription() {
        contextual(T1, R.id.item_copy);
        ClipboardManager clipboard = (ClipboardManager) tasks.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(T1, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Paid version only: the check stays, so the share path is called behind it.
        tasks.shareTask(descriptions().indexOf(T1));
        Intent chooser = shadowOf(tasks).getNextStartedActivity();
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Shared text is the description after a dash and a space.
        assertEquals("- " + T1, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuSortsByDateAndPriority() {
        MainActivity.dbTasks.addTask(new Task("Later", "05/03/2030", "10:30", 2, 0, tutorial.get_id()));
        open();
        shadowOf(tasks).clickMenuItem(R.id.menu_order_date_asc);
        assertEquals(List.of(T1, T3, T2, "Later"), descriptions());
        shadowOf(tasks).clickMenuItem(R.id.menu_order_date_desc);
        assertEquals(List.of("Later", T2, T3, T1), descriptions());
        shadowOf(tasks).clickMenuItem(R.id.menu_order_prio_asc);
        assertEquals(List.of(T3, "Later", T1, T2), descriptions());
        shadowOf(tasks).clickMenuItem(R.id.menu_order_prio_desc);
        // Priority descending gives the same order as the default preference in the first test.
        assertEquals(List.of(T2, T1, "Later", T3), descriptions());
    }

    @Test
    public void searchFiltersByDescription() {
        SearchView search = (SearchView) shadowOf(tasks).getOptionsMenu().findItem(R.id.search).getActionView();
        // The filter ignores case: SWIPE matches only the third tutorial task.
        search.setQuery("SWIPE", false);
        assertEquals(List.of(T3), descriptions());
        // An empty query brings back all three tasks.
        search.setQuery("", false);
        assertEquals(3, descriptions().size());
    }

    @Test
    public void drawerExportsTheCategory() throws Exception {
        drawer(0);
        // The export file is named after the category and lies in the external storage root.
        File file = new File(Environment.getExternalStorageDirectory(), "Tutorial.txt");
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals("+Tutorial", lines.get(0));
        // A header line plus one line per task: 1 + 3 = 4.
        assertEquals(4, lines.size());
        // A task line holds dash, description, time and date, then two more fields; the rest of
        // the line is not checked.
        assertTrue(lines.get(1).startsWith(" - " + T2 + " | 00:00 01/01/2014 | 0 | false | "));
    }

    @Test
    public void drawerMarksRemovesDoneRemovesAllAndExits() {
        drawer(1);
        Ui.press(Ui.lastDialog(), BUTTON_POSITIVE);
        // The first confirmation marks every stored task done; the second, on the same entry,
        // clears them all.
        for (Task task : storedTasks()) assertEquals(1, task.get_done());
        drawer(1);
        Ui.press(Ui.lastDialog(), BUTTON_POSITIVE);
        for (Task task : storedTasks()) assertEquals(0, task.get_done());

        Task pending = stored(T2);
        // T2 is the only task given a future date and T1 is marked done, so removing done tasks
        // leaves T2 and T3 and the one alarm expected below.
        pending.set_date(Ui.FUTURE);
        MainActivity.dbTasks.updateTask(pending.get_id(), pending);
        tap(T1);
        drawer(2);
        Ui.press(Ui.lastDialog(), BUTTON_POSITIVE);
        assertEquals(List.of(T2, T3), descriptions());
        assertEquals(2, storedTasks().size());
        assertEquals(1, alarms());

        drawer(3);
        Ui.press(Ui.lastDialog(), BUTTON_POSITIVE);
        assertTrue(descriptions().isEmpty());
        assertTrue(storedTasks().isEmpty());

        drawer(4);
        // The last entry finishes the activity without a dialog.
        assertTrue(tasks.isFinishing());
    }

    @Test
    public void newCategoryHereShowsOnTheMainScreenWhenItResumes() {
        tasks.findViewById(R.id.newCategory).performClick();
        // Dialog fields by type and position: the EditText at index 0 takes the name, and the
        // CheckBox at index 1 marks the category simple.
        Ui.in(Ui.lastDialog(), EditText.class, 0).setText("From tasks");
        Ui.in(Ui.lastDialog(), CheckBox.class, 1).setChecked(true);
        Ui.press(Ui.lastDialog(), BUTTON_POSITIVE);
        assertEquals(1, MainActivity.dbCategories.getCategoryByName("From tasks").get_simple());
        // The main screen reloads its categories on resume; the new category is expected at row 0.
        mainController.pause().resume();
        ListView categories = main.findViewById(R.id.list_category);
        assertEquals("From tasks", Ui.text(Ui.row(categories, 0), R.id.rowNameCategory));
    }

    @Test
    public void categoryInfoCountsTotalAndDone() {
        tap(T2);
        tasks.findViewById(R.id.showCategoryInfo).performClick();
        List<String> texts = new ArrayList<>();
        // Gathers every TextView in the dialog window, so the check does not depend on which view
        // holds each line.
        for (TextView line : Ui.all(Ui.lastDialog().getWindow().getDecorView(), TextView.class)) texts.add(line.getText().toString());
        // The list doubles as the failure message; the tap on T2 above makes one of the three
        // tasks done.
        assertTrue(texts.toString(), texts.contains("Tasks: 3"));
        assertTrue(texts.toString(), texts.contains("Done tasks: 1"));
    }
}
