/*
 * Robolectric tests for sharing a category as a link and for opening shared links. Each test
 * starts a local ShortenerServer and points UrlUtil at it through a system property before
 * MainActivity is built, then stops it and clears the property, so no test sees another's server.
 * shareTutorial drives the share path and pulls the sent text out of the chooser intent; open
 * starts a fresh MainActivity on a VIEW intent and waits for its result toast.
 */
package es.udc.gestortareas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import es.udc.gestortareas.R;
import es.udc.gestortareas.Ui;
import es.udc.gestortareas.database.Category;
import es.udc.gestortareas.util.UrlUtil;
import shortener.ShortenerServer;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    private ShortenerServer server;
    private MainActivity main;

    @Before
    public void startShortener() throws Exception {
        // Port 0 lets the system pick a free port; address() then gives the URL the app is told to
        // call.
        server = new ShortenerServer(0);
        server.start();
        // Set before the activity is built, so the app uses this local address.
        System.setProperty(UrlUtil.SERVICE_PROPERTY, server.address());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopShortener() {
        server.stop();
        System.clearProperty(UrlUtil.SERVICE_PROPERTY);
    }

    /** The paid-only share path, called behind the paid check; returns the text it sends. */
    private String shareTutorial() throws InterruptedException {
        main.shareCategory(0);
        AtomicReference<Intent> chooser = new AtomicReference<>();
        // The chooser is started only after the shortener replies, so the poll keeps the first
        // intent it finds; getNextStartedActivity consumes it, so without the AtomicReference a
        // found intent would be lost on a later poll.
        Ui.await(() -> chooser.updateAndGet(c -> c != null ? c : shadowOf(main).getNextStartedActivity()) != null);
        // The chooser wraps the actual SEND intent in EXTRA_INTENT.
        Intent send = chooser.get().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Starts the app on a shared link, as the VIEW intent filter does. */
    private void open(String link) throws InterruptedException {
        // Clearing toasts makes the wait end only on this import's toast.
        ShadowToast.reset();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        Ui.await(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void sharedLinkImportsTheCategoryUnderAFreeName() throws Exception {
        String link = shareTutorial();
        assertTrue(link, link.startsWith(server.address()));
        open(link);
        assertEquals(main.getString(R.string.addedCategory), ShadowToast.getTextOfLatestToast());
        // Tutorial already exists, so the copy is named "Tutorial imported 1"; opening the same
        // link again takes "imported 2".
        Category copy = MainActivity.dbCategories.getCategoryByName("Tutorial imported 1");
        assertEquals(3, MainActivity.dbTasks.getTasksByCategory(copy.get_id()).size());
        open(link);
        assertTrue(MainActivity.dbCategories.getCategoryByName("Tutorial imported 2") != null);
    }

    @Test
    public void withTheShortenerDownTheLongUrlIsSent() throws Exception {
        // With the server stopped, sharing falls back to sending the long URL.
        server.stop();
        String link = shareTutorial();
        assertTrue(link, link.startsWith("https://share.example/"));
    }

    @Test
    public void unknownOrMalformedLinkImportsNothing() throws Exception {
        // Asks the local shortener for a short link to a malformed long URL, so that link resolves
        // to bad data; the other link is an unknown path.
        String malformed = new UrlUtil().getShortJSONFromUrl("https://share.example/%%%").getString("shortUrl");
        for (String link : new String[] {server.address() + "/nothing", malformed}) {
            Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
            // No toast is awaited here; the import is taken as finished once the latest dialog
            // stops showing.
            Dialog progress = ShadowDialog.getLatestDialog();
            Ui.await(() -> !progress.isShowing());
        }
        // Only the seeded category remains after both links.
        assertEquals(1, MainActivity.dbCategories.getAllCategories(null).size());
    }

    @Test
    public void tasksScreenShareAsksForThePaidVersion() {
        Ui.row(main.findViewById(R.id.list_category), 0).findViewById(R.id.rowCardCategory).performClick();
        TasksActivity tasks = Ui.next(main, TasksActivity.class);
        tasks.findViewById(R.id.shareCategory).performClick();
        // On the tasks screen, share opens the paid-version dialog instead of sharing.
        assertEquals(main.getString(R.string.proversion), Ui.title(Ui.lastDialog()));
    }
}
