package es.udc.gestortareas;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.nhaarman.listviewanimations.BaseAdapterDecorator;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.SimpleSwipeUndoAdapter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: what a person sees and taps. */
public final class Ui {
    /** Three days ahead: a task due then gets an alarm. */
    public static final String FUTURE = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + 86400000L * 3));

    private Ui() {}

    public static AlertDialog lastDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String title(Dialog dialog) {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? "" : title.getText().toString();
    }

    public static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    public static void press(AlertDialog dialog, int which) {
        ShadowLooper.idleMainLooper();
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The views of one type inside root, in layout order. */
    public static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i), type));
        }
        return found;
    }

    public static <T extends View> T in(Dialog dialog, Class<T> type, int index) {
        return all(dialog.getWindow().getDecorView(), type).get(index);
    }

    /** Row i of a list with one header view, built as the list builds it. */
    public static View row(ListView list, int i) {
        return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
    }

    /**
     * Finished swipes on rows i, highest first, as the swipe-undo adapter reports them once their
     * undo rows go (the library's animations are left out: their state outlives a test).
     */
    public static void swipe(ListView list, int... i) {
        Adapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        while (!(adapter instanceof SimpleSwipeUndoAdapter)) {
            adapter = ((BaseAdapterDecorator) adapter).getDecoratedBaseAdapter();
        }
        ((SimpleSwipeUndoAdapter) adapter).onDismiss(list, i);
        ShadowLooper.idleMainLooper();
    }

    /** Lets background work (AsyncTask, threads) finish and post back, until done says so. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Builds the activity that {@code from} started last, from the intent it was started with. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
