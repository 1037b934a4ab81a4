/*
 * Robolectric tests that drive the server list and editor screens as a user would, then check the
 * ServerManager singleton and the newest alert dialog. The helpers find a list row by its shown
 * title, click it, run pending main-looper work, and return the Preference behind that row.
 * Screens started by a click are caught with getNextStartedActivity and brought up with open, so
 * each step acts on the screen that the previous step launched.
 */
package melralio.downstream.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import melralio.downstream.android.servermanager.Server;
import melralio.downstream.android.servermanager.ServerManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ServerManagerActivityTest extends AppTest {

    /**
     * setup() takes the activity through create, start and resume, so its list view is ready to
     * read.
     */
    private static ServerManagerActivity open(Intent intent) {
        return Robolectric.buildActivity(ServerManagerActivity.class, intent).setup().get();
    }

    private static List<Preference> shownPreferences(ServerManagerActivity activity) {
        List<Preference> preferences = new ArrayList<>();
        // Every adapter item is cast to Preference, so this only fits a list built from
        // preferences.
        ListAdapter adapter = activity.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            preferences.add((Preference) adapter.getItem(i));
        }
        return preferences;
    }

    private static List<String> shownTitles(ServerManagerActivity activity) {
        List<String> titles = new ArrayList<>();
        for (Preference preference : shownPreferences(activity)) {
            titles.add(preference.getTitle().toString());
        }
        return titles;
    }

    /** Taps the list item with this title. */
    private static Preference tap(ServerManagerActivity activity, String title) {
        ListView list = activity.getListView();
        // A title that is not shown gives -1, and the lookups below then fail.
        int position = shownTitles(activity).indexOf(title);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Click handling can post work such as showing a dialog, so the looper is drained before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
        // The row is read again after the click instead of using a reference taken before it.
        return shownPreferences(activity).get(position);
    }

    /** Types a value into the server editor's field. */
    private void type(ServerManagerActivity editor, int field, String value) {
        // The field is a string resource id, matched against the row title it resolves to.
        EditTextPreference preference = (EditTextPreference) tap(editor, app.getString(field));
        preference.getEditText().setText(value);
        clickYes();
    }

    @Test
    public void firstServerAddedBecomesActiveAndAsksForPassword() {
        // The controller is kept so that main's lifecycle can be replayed after editing.
        ActivityController<FileListActivity> main = Robolectric.buildActivity(FileListActivity.class).setup();
        // Launching the main screen with no servers starts the server list, which is captured
        // here.
        ServerManagerActivity list = open(shadowOf(main.get()).getNextStartedActivity());

        // The new server keeps the add_server text as its name, as checked below.
        tap(list, app.getString(R.string.add_server));
        ServerManagerActivity editor = open(shadowOf(list).getNextStartedActivity());
        type(editor, R.string.server_hostname, "localhost");
        type(editor, R.string.server_username, USER);
        // Bringing main back to the front makes it take up the new active server and show the
        // password prompt.
        main.pause().stop().restart().resume();

        Server active = ServerManager.getInstance().getActiveServer();
        assertEquals(app.getString(R.string.add_server), active.getName());
        assertEquals("localhost", active.getHostname());
        assertEquals(USER, active.getUsername());
        assertEquals(app.getString(R.string.ask_password_title),
                shadowOf(latestAlertDialog()).getTitle().toString());
    }

    @Test
    public void editsAndRemovesServers() {
        addServer("first", "/music");
        addServer("second", "/music");
        ServerManagerActivity list = open(new Intent(app, ServerManagerActivity.class));

        tap(list, "second");
        ServerManagerActivity editor = open(shadowOf(list).getNextStartedActivity());
        type(editor, R.string.server_name, "renamed");
        // Recreating rebuilds the rows from the manager; index 1 is the second server added.
        list.recreate();
        assertEquals("renamed", ServerManager.getInstance().getAllServers()[1].getName());

        Preference first = shownPreferences(list).get(shownTitles(list).indexOf("first"));
        // The row's widget frame serves as its remove button, which asks for confirmation naming
        // the server.
        first.getView(null, list.getListView()).findViewById(android.R.id.widget_frame).performClick();
        assertEquals(app.getString(R.string.ask_remove_message, "first"),
                shadowOf(latestAlertDialog()).getMessage().toString());
        clickYes();

        assertEquals(-1, shownTitles(list).indexOf("first"));
        // Removing "first" leaves "renamed" as the active server.
        assertEquals("renamed", ServerManager.getInstance().getActiveServer().getName());
    }

    @Test
    public void choosesMp3() {
        ServerManagerActivity list = open(new Intent(app, ServerManagerActivity.class));
        // With no choice made yet, the format is OGG_VORBIS.
        assertEquals(Format.OGG_VORBIS, ServerManager.getInstance().getFormat());

        tap(list, app.getString(R.string.audio_format));
        // Dialog items are in Format ordinal order, so MP3's ordinal selects MP3.
        shadowOf(latestAlertDialog()).clickOnItem(Format.MP3.ordinal());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Format.MP3, ServerManager.getInstance().getFormat());
    }

    @Test
    public void switchesActiveServerFromMenu() {
        addServer("first", "/music");
        addServer("second", "/music");
        FileListActivity main = Robolectric.setupActivity(FileListActivity.class);
        // The dialog shown at start-up is dismissed first so the menu's dialog becomes the latest
        // one.
        latestAlertDialog().cancel();

        shadowOf(main).clickMenuItem(R.id.switch_server);
        AlertDialog switcher = latestAlertDialog();
        // Item 1 is "second", the second server added.
        shadowOf(switcher).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("second", ServerManager.getInstance().getActiveServer().getName());
        assertEquals(app.getString(R.string.ask_password_title),
                shadowOf(latestAlertDialog()).getTitle().toString());
    }
}
