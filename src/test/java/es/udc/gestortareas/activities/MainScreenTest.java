/*
 * Drives MainActivity's category list as a person would: creating, editing and removing
 * categories, opening a protected one, copying, searching, showing hidden ones, adding a task from
 * the button, and loading ads. Each test starts a fresh activity whose list holds the Tutorial
 * category. Helpers store categories directly through MainActivity.dbCategories and then reload
 * the layout. They read row names through Ui.row, and they open the contextual bar by
 * long-clicking a row and then running one of its menu items.
 */
package es.udc.gestortareas.activities;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import es.udc.gestortareas.R;
import es.udc.gestortareas.Ui;
import es.udc.gestortareas.database.Category;
import es.udc.gestortareas.database.Task;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivity main;
    private ListView list;

    @Before
    public void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.list_category);
    }

    /**
     * Category names in list order; the adapter holds two entries that are not categories, so they
     * are left out.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        int rows = list.getAdapter().getCount() - 2;
        for (int i = 0; i < rows; i++) names.add(Ui.text(Ui.row(list, i), R.id.rowNameCategory));
        return names;
    }

    /**
     * Stores the category and reloads the list so its row appears; the returned copy carries the
     * stored id.
     */
    private Category category(String name, int protect, int simple, int hidden) {
        Category category = MainActivity.dbCategories.addCategory(new Category(name, protect, simple, hidden));
        main.reloadLayout();
        return category;
    }

    /**
     * -1 when the name is not shown, for example when it is hidden or filtered out.
     */
    private int position(String name) {
        return names().indexOf(name);
    }

    /**
     * The long click starts the action mode on that row, and performIdentifierAction runs the item
     * as a tap would. Idling the looper lets the work it posts finish.
     */
    private void contextual(String name, int item) {
        Ui.row(list, position(name)).findViewById(R.id.rowCardCategory).performLongClick();
        ((ActionMode) main.mActionMode).getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
    }

    private int alarms() {
        return shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    @Test
    public void paidVersionDialogShowsOnFirstStartOnly() {
        // The first start shows the dialog and records isAdFirstTime, so a second start in the
        // same test shows no dialog.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("isAdFirstTime", false));
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void rowsAreSortedAndShowPendingCountAndFlags() {
        // Alpha sorts before Tutorial. Its count is 1 because task b is done, and it shows the
        // protected and simple marks but not the hidden one.
        Category work = category("Alpha", 1, 1, 0);
        MainActivity.dbTasks.addTask(new Task("a", "01/01/2030", "10:00", 1, 0, work.get_id()));
        MainActivity.dbTasks.addTask(new Task("b", "01/01/2030", "10:00", 1, 1, work.get_id()));
        assertEquals(List.of("Alpha", "Tutorial"), names());
        View row = Ui.row(list, 0);
        assertEquals("1", Ui.text(row, R.id.rowNumTasks));
        assertEquals(View.VISIBLE, row.findViewById(R.id.rowProtected).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.rowSimple).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.rowHidden).getVisibility());
    }

    @Test
    public void newCategoryFromFabAndDuplicateName() {
        // The same padded name is entered twice: the first is stored trimmed as Work with checkbox
        // 1 (simple) set, and the second is refused with the existsCategory toast.
        for (int i = 0; i < 2; i++) {
            main.findViewById(R.id.newCategory).performClick();
            AlertDialog dialog = Ui.lastDialog();
            Ui.in(dialog, EditText.class, 0).setText("  Work ");
            Ui.in(dialog, CheckBox.class, 1).setChecked(true);
            Ui.press(dialog, BUTTON_POSITIVE);
        }
        assertEquals(List.of("Tutorial", "Work"), names());
        assertEquals(1, MainActivity.dbCategories.getCategoryByName("Work").get_simple());
        assertEquals(main.getString(R.string.existsCategory), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void protectedCategoryOpensAfterThePassword() {
        // A wrong password sets an error on the field and keeps the dialog open with no activity
        // started; the right one starts an activity whose categoryId extra is the category's id.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("password", "1234").commit();
        Category secret = category("Secret", 1, 0, 0);
        Ui.row(list, position("Secret")).findViewById(R.id.rowCardCategory).performClick();
        AlertDialog dialog = Ui.lastDialog();
        assertEquals(main.getString(R.string.unlock_category), Ui.title(dialog));
        EditText password = Ui.in(dialog, EditText.class, 0);
        password.setText("bad");
        Ui.press(dialog, BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.password_incorrect), password.getError().toString());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        password.setText("1234");
        Ui.press(dialog, BUTTON_POSITIVE);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(secret.get_id(), opened.getLongExtra("categoryId", -1));
    }

    @Test
    public void editCategoryFromContextualBar() {
        category("Other", 0, 0, 0);
        // Renaming to a taken name sets an error and keeps the dialog open. A free name is then
        // saved with checkboxes 1 and 2, which the stored row shows as simple and hidden.
        contextual("Tutorial", R.id.item_edit);
        AlertDialog dialog = Ui.lastDialog();
        EditText name = Ui.in(dialog, EditText.class, 0);
        name.setText("Other");
        Ui.press(dialog, BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.existsCategory), name.getError().toString());
        assertTrue(dialog.isShowing());

        name.setText("Renamed");
        Ui.in(dialog, CheckBox.class, 1).setChecked(true);
        Ui.in(dialog, CheckBox.class, 2).setChecked(true);
        Ui.press(dialog, BUTTON_POSITIVE);
        Category stored = MainActivity.dbCategories.getCategoryByName("Renamed");
        assertEquals(1, stored.get_simple());
        assertEquals(1, stored.get_hidden());
    }

    @Test
    public void removeCategoryTakesItsTasksAndAlarms() {
        Category work = category("Work", 0, 0, 0);
        // Ui.FUTURE makes the task eligible for an alarm, so removing the category must delete its
        // tasks and also cancel that alarm, leaving 0.
        Task task = MainActivity.dbTasks.addTask(new Task("t", Ui.FUTURE, "10:00", 1, 0, work.get_id()));
        es.udc.gestortareas.MyAlarmManager.createAlarm(main, task);
        assertEquals(1, alarms());
        contextual("Work", R.id.item_remove);
        Ui.press(Ui.lastDialog(), BUTTON_POSITIVE);
        assertEquals(List.of("Tutorial"), names());
        assertNull(MainActivity.dbCategories.getCategoryByName("Work"));
        assertTrue(MainActivity.dbTasks.getTasksByCategory(work.get_id()).isEmpty());
        assertEquals(0, alarms());
    }

    @Test
    public void swipeRemovesCategoriesAndProtectedAsksFirst() {
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("password", "1234").commit();
        category("Zed", 1, 0, 0);
        category("Work", 0, 0, 0);
        // Sorted as Tutorial, Work, Zed, the swipe passes positions 2 and 0. Tutorial is removed
        // at once, while the protected Zed stays until its password dialog is accepted.
        Ui.swipe(list, position("Zed"), position("Tutorial"));
        assertEquals(List.of("Work", "Zed"), names());
        AlertDialog dialog = Ui.lastDialog();
        Ui.in(dialog, EditText.class, 0).setText("1234");
        Ui.press(dialog, BUTTON_POSITIVE);
        assertEquals(List.of("Work"), names());
        assertNull(MainActivity.dbCategories.getCategoryByName("Zed"));
    }

    @Test
    public void copyPutsTheNameOnTheClipboard() {
        contextual("Tutorial", R.id.item_copy);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Tutorial", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void searchFiltersByNameIgnoringCase() {
        category("Work", 0, 0, 0);
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.search).getActionView();
        // The filter ignores case, so WOR matches Work; an empty query brings every visible
        // category back.
        search.setQuery("WOR", false);
        assertEquals(List.of("Work"), names());
        search.setQuery("", false);
        assertEquals(List.of("Tutorial", "Work"), names());
    }

    @Test
    public void eyeShowsAndHidesHiddenCategories() {
        category("Hidden", 0, 0, 1);
        // A hidden category is left out until the visibility menu item is used, and a second tap
        // hides it again.
        assertEquals(List.of("Tutorial"), names());
        shadowOf(main).clickMenuItem(R.id.menu_visibility_categories);
        assertEquals(List.of("Hidden", "Tutorial"), names());
        shadowOf(main).clickMenuItem(R.id.menu_visibility_categories);
        assertEquals(List.of("Tutorial"), names());
    }

    @Test
    public void newTaskFromFabIsStoredWithItsAlarm() {
        main.findViewById(R.id.newTask).performClick();
        AddTaskActivity form = Ui.next(main, AddTaskActivity.class);
        form.<EditText>findViewById(R.id.editDescription).setText("Buy milk");
        form.<EditText>findViewById(R.id.editDate).setText(Ui.FUTURE);
        // The form's result is passed back to the main screen by hand, as the system would do. The
        // task goes to Tutorial, the spinner's first category, which then holds four tasks, and
        // its future date gets one alarm.
        form.onAccept();
        main.onActivityResult(1, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        long tutorial = MainActivity.dbCategories.getCategoryByName("Tutorial").get_id();
        assertEquals(4, MainActivity.dbTasks.getTasksByCategory(tutorial).size());
        assertEquals(1, alarms());
    }

    @Test
    public void adsGoThroughTheStandIn() {
        View ad = main.findViewById(R.id.adView);
        // After twenty loads the ad view ends up GONE and the activity is not finishing.
        for (int i = 0; i < 20; i++) main.cargarPublicidad();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, ad.getVisibility());
        assertFalse(main.isFinishing());
    }
}
