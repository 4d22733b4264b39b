/*
 * Starts MainActivity on fresh data and prints what a person sees first: the action bar title,
 * every dialog shown, and each category row with its count. It then checks that the only category
 * is Tutorial with three tasks and that the first tutorial page is showing. Finally it opens the
 * task list, the new-task form and the settings screen from the main screen, each time building
 * the activity from the intent the main screen started.
 */
package es.udc.gestortareas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import es.udc.gestortareas.activities.AddTaskActivity;
import es.udc.gestortareas.activities.MainActivity;
import es.udc.gestortareas.activities.Preferences;
import es.udc.gestortareas.activities.TasksActivity;

/** The app's start; README's start command runs it and reads what it prints. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTutorialAndOpensEveryScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list_category);

        System.out.println("== " + main.getSupportActionBar().getTitle());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("dialog: " + Ui.title(dialog) + " - " + Ui.message(dialog));
        }
        // Leaves out the header and footer entries so that only category rows are counted.
        int rows = list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
        for (int i = 0; i < rows; i++) {
            System.out.println("row: " + Ui.text(Ui.row(list, i), R.id.rowNameCategory)
                    + " (" + Ui.text(Ui.row(list, i), R.id.rowNumTasks) + ")");
        }

        assertEquals(1, rows);
        assertEquals("Tutorial", Ui.text(Ui.row(list, 0), R.id.rowNameCategory));
        assertEquals("3", Ui.text(Ui.row(list, 0), R.id.rowNumTasks));
        assertEquals("Tutorial (1/7)", Ui.title(ShadowDialog.getShownDialogs().get(0)));

        Ui.row(list, 0).findViewById(R.id.rowCardCategory).performClick();
        TasksActivity tasks = Ui.next(main, TasksActivity.class);
        // The adapter has two entries besides the three tutorial tasks, so they are subtracted.
        assertEquals(3, tasks.<ListView>findViewById(R.id.list_tasks).getAdapter().getCount() - 2);

        main.findViewById(R.id.newTask).performClick();
        Spinner categories = Ui.next(main, AddTaskActivity.class).findViewById(R.id.chooseCategory);
        // Tutorial is the only category, so the form's spinner lists it first.
        assertEquals("Tutorial", categories.getItemAtPosition(0));

        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // The settings screen shows its content through a fragment in android.R.id.content.
        assertTrue(Ui.next(main, Preferences.class).getFragmentManager().findFragmentById(android.R.id.content) != null);
    }
}
