/*
 * Tests FileListActivity in Robolectric: the start with no servers, the about dialog, the
 * notification actions clear-ok, clear-error and cancel, the forwarding of the core's
 * java.util.logging records to the Android log, and listing over SSH. The SSH tests log in through
 * the password dialog and cover failed connections, browsing into subdirectories and one
 * connection shared by several listings. The activities are driven through their lifecycle by
 * hand, so it is known at each step which listings hold the connection.
 */
package melralio.downstream.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import melralio.downstream.android.servermanager.ServerManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class FileListActivityTest extends AppTest {

    @Test
    public void startWithNoServerOpensServerList() {
        // No server has been added since the reset, so the activity sends the user to
        // ServerManagerActivity.
        FileListActivity activity = Robolectric.setupActivity(FileListActivity.class);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServerManagerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aboutShowsNameVersionAndTexts() {
        FileListActivity activity = Robolectric.setupActivity(FileListActivity.class);

        // Opens the about dialog through the options menu.
        shadowOf(activity).clickMenuItem(R.id.about);

        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("Downstream 1.0", ((TextView) about.findViewById(R.id.name)).getText().toString());
        assertEquals(app.getString(R.string.copyright),
                ((TextView) about.findViewById(R.id.copyright)).getText().toString());
        assertEquals(app.getString(R.string.about_text),
                ((TextView) about.findViewById(R.id.about_text)).getText().toString());
    }

    /**
     * Posts notification 1, the id the download uses, so that the clear actions have something to
     * cancel.
     */
    private NotificationManager postFinishedNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1, new Notification());
        return manager;
    }

    @Test
    public void clearOkCancelsNotificationAndFinishes() {
        NotificationManager manager = postFinishedNotification();

        // The intent's action decides what the activity does; clear-ok only clears and closes.
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class,
                new Intent(app, FileListActivity.class).setAction("clear-ok")).setup().get();

        assertEquals(0, shadowOf(manager).size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearErrorCancelsNotificationAndGoesOnToListing() {
        NotificationManager manager = postFinishedNotification();

        // clear-error clears the notification too, but stays open and goes on to list files.
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class,
                new Intent(app, FileListActivity.class).setAction("clear-error")).setup().get();

        assertEquals(0, shadowOf(manager).size());
        assertFalse(activity.isFinishing());
        // with no server, the listing goes on to the server list
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelActionAsksAndSendsCancelToService() {
        // The cancel action asks first; clickYes confirms it, and the activity then sends "cancel"
        // to StreamerService and closes.
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class,
                new Intent(app, FileListActivity.class).setAction("cancel")).setup().get();

        clickYes();

        assertEquals("cancel", shadowOf(activity).getNextStartedService().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void coreRecordReachesAndroidLogAtMappedLevel() {
        // Lets Log.isLoggable report DEBUG for the "downstream" tag.
        ShadowLog.setLoggable("downstream", Log.DEBUG);
        // The record is logged only after an activity has started.
        Robolectric.setupActivity(FileListActivity.class);

        // FINE is expected to come out as Log.DEBUG, with the message text left unformatted
        // because no parameter is given.
        Logger.getLogger("melralio.downstream.core.Receiver").fine("port {0} is free");

        ShadowLog.LogItem item = ShadowLog.getLogs().stream()
                .filter(log -> log.msg.equals("port {0} is free")).findFirst().get();
        assertEquals(Log.DEBUG, item.type);
        // Only the "downstream:" start of the tag is checked.
        assertTrue(item.tag.startsWith("downstream:"));
    }

    @Test
    public void wrongPasswordFailsWithoutListing() throws Exception {
        addServer("local", musicFolder().getPath());
        FileListActivity activity = Robolectric.setupActivity(FileListActivity.class);

        // A rejected password shows only the connecting_failed text, with no entries.
        logIn("not the password");

        assertEquals(Arrays.asList(app.getString(R.string.connecting_failed)), waitForListing(activity));
    }

    @Test
    public void unreachableHostShowsErrorAndFailure() throws Exception {
        addServer("local", musicFolder().getPath());
        // The .invalid top-level domain never resolves, so connecting throws instead of returning
        // false; this overwrites the stored hostname of server 0.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ServerManager.getInstance().getPreferenceKey(app.getString(R.string.server_hostname), 0),
                        "unreachable.invalid").commit();
        FileListActivity activity = Robolectric.setupActivity(FileListActivity.class);

        logIn(PASSWORD);

        assertEquals(Arrays.asList(app.getString(R.string.connecting_failed)), waitForListing(activity));
        // The thrown error is also reported in a dialog titled with the error string.
        assertEquals(app.getString(R.string.error), shadowOf(latestAlertDialog()).getTitle().toString());
    }

    @Test
    public void cancelledPasswordDialogAsksToAuthenticate() throws Exception {
        addServer("local", musicFolder().getPath());
        FileListActivity activity = Robolectric.setupActivity(FileListActivity.class);

        // Cancelling the password dialog without an answer leaves only the must_authenticate text.
        latestAlertDialog().cancel();

        assertEquals(Arrays.asList(app.getString(R.string.must_authenticate)), waitForListing(activity));
    }

    @Test
    public void browsesDirectoriesAndSaysWhenEmpty() throws Exception {
        File music = musicFolder();
        new File(music, "Empty").mkdir();
        // The tone goes into a subdirectory, so Album/ shows up as a directory in the root
        // listing.
        tone(new File(music, "Album/01 Tone.flac"), 10, "flacenc");
        addServer("local", music.getPath());
        FileListActivity activity = Robolectric.setupActivity(FileListActivity.class);

        logIn(PASSWORD);

        // Directories end in "/" and come sorted.
        assertEquals(Arrays.asList("Album/", "Empty/"), waitForListing(activity));
        List<TextView> entries = shownTexts(activity);
        // Index 0 of the compound drawables is the left one: directories show an icon there, files
        // none.
        assertNotNull(entries.get(0).getCompoundDrawables()[0]);

        entries.get(0).performClick();
        Intent album = shadowOf(activity).getNextStartedActivity();
        // The path extra joins the parent path and the name without the trailing slash.
        assertEquals(music.getPath() + "/Album", album.getStringExtra("path"));
        // The recorded intent is launched by hand, since Robolectric does not start it.
        FileListActivity child = Robolectric.buildActivity(FileListActivity.class, album).setup().get();
        assertEquals(Arrays.asList("01 Tone.flac"), waitForListing(child));
        assertNull(shownTexts(child).get(0).getCompoundDrawables()[0]);

        entries.get(1).performClick();
        FileListActivity empty = Robolectric.buildActivity(FileListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // An empty directory shows the empty_list message instead of entries.
        assertEquals(Arrays.asList(app.getString(R.string.empty_list)), waitForListing(empty));
    }

    @Test
    public void returningFromSubdirectoryKeepsListingAndLastCloseDisconnects() throws Exception {
        File music = musicFolder();
        new File(music, "Album").mkdir();
        addServer("local", music.getPath());
        ActivityController<FileListActivity> main = Robolectric.buildActivity(FileListActivity.class).setup();
        logIn(PASSWORD);
        waitForListing(main.get());
        TextView album = shownTexts(main.get()).get(0);
        album.performClick();
        // main is stopped, not destroyed, while the child lists Album.
        main.pause().stop();

        ActivityController<FileListActivity> child = Robolectric.buildActivity(FileListActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        waitForListing(child.get());
        child.pause().stop().destroy();
        main.restart().resume();

        // The very same view shows that the listing was kept on return, not rebuilt.
        assertSame(album, shownTexts(main.get()).get(0));
        main.pause().stop().destroy();
        // Once the last listing is destroyed, no streamer is left to acquire, because the
        // connection has been closed.
        assertNull(ServerManager.getInstance().acquireStreamer());
    }

    @Test
    public void failedReconnectWhileTwoListingsHoldTheConnectionClosesCleanly() throws Exception {
        File music = musicFolder();
        File album = new File(music, "Album");
        album.mkdir();
        addServer("local", music.getPath());
        ActivityController<FileListActivity> main = Robolectric.buildActivity(FileListActivity.class).setup();
        logIn(PASSWORD);
        waitForListing(main.get());
        // Deleting the folder after the root listing makes the child's listing of it fail.
        album.delete();
        shownTexts(main.get()).get(0).performClick();
        main.pause().stop();
        ActivityController<FileListActivity> child = Robolectric.buildActivity(FileListActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        waitForListing(child.get()); // the listing fails, so the connection is to be made again

        // Restarting the child makes it connect again, and the wrong password fails that attempt
        // while main still holds the connection.
        child.pause().stop().restart().resume();
        logIn("not the password");
        waitForListing(child.get());
        child.pause().stop().destroy();
        // Back in main, the connection has to be made again: a correct login now lists the root,
        // which is empty.
        main.restart().resume();

        logIn(PASSWORD);
        assertEquals(Arrays.asList(app.getString(R.string.empty_list)), waitForListing(main.get()));
    }

    @Test
    public void failedListingShowsError() throws Exception {
        // A path that does not exist on the server makes the listing fail after the login.
        addServer("local", new File(musicFolder(), "missing").getPath());
        FileListActivity activity = Robolectric.setupActivity(FileListActivity.class);

        logIn(PASSWORD);

        assertEquals(Arrays.asList(app.getString(R.string.connecting_failed)), waitForListing(activity));
        // Besides the failure text, a dialog titled with the error string reports the cause.
        assertEquals(app.getString(R.string.error),
                shadowOf(latestAlertDialog()).getTitle().toString());
    }
}
