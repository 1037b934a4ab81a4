/*
 * Base class for the app tests. Each test gets a fresh ServerManager bound to the Robolectric
 * application. The helpers store servers, make audio files with the local gst-launch-1.0, answer
 * dialogs and read what an activity shows. Background work such as SSH calls runs on its own
 * threads, so the tests wait by idling the main looper until a condition holds. Servers point at
 * localhost with the shared account, and the password is typed into the dialog instead of being
 * stored.
 */
package melralio.downstream.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import melralio.downstream.android.servermanager.ServerManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app in Robolectric against the local OpenSSH server (.ci/setup starts it) as the
 * "downstream" account.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The password is passed to logIn and is not stored with the server.
     */
    static final String USER = "downstream";
    static final String PASSWORD = "downstream";

    Application app;

    @Before
    public void freshServerManager() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The singleton outlives a test's application; each test starts with a new one.
        Field instance = ServerManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Must come after the reset, so the new instance reads this test's preferences.
        ServerManager.getInstance().initialize(app);
    }

    /** Stores a server on this machine the way ServerManagerActivity does. */
    protected void addServer(String name, String musicPath) {
        ServerManager manager = ServerManager.getInstance();
        // The returned id selects the keys, so the four values belong to this new server; no
        // password is written.
        int id = manager.createServer();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(manager.getPreferenceKey(app.getString(R.string.server_name), id), name)
                .putString(manager.getPreferenceKey(app.getString(R.string.server_hostname), id), "localhost")
                .putString(manager.getPreferenceKey(app.getString(R.string.server_username), id), USER)
                .putString(manager.getPreferenceKey(app.getString(R.string.server_dir_path), id), musicPath)
                .commit();
    }

    /** A folder that the SSH account can read. */
    static File musicFolder() throws IOException {
        File folder = Files.createTempDirectory("music").toFile();
        // ownerOnly false grants read and traverse rights to everyone, so an account other than
        // the folder's owner can list it.
        folder.setReadable(true, false);
        folder.setExecutable(true, false);
        return folder;
    }

    /** Writes an audio file that GStreamer encodes from a test tone. */
    static File tone(File file, int buffers, String encoder) throws Exception {
        file.getParentFile().mkdirs();
        // num-buffers sets the length of the tone; the encoder element sets the format, for
        // example flacenc or wavenc.
        Process gst = new ProcessBuilder("gst-launch-1.0", "-q", "audiotestsrc", "num-buffers=" + buffers,
                "!", "audioconvert", "!", encoder, "!", "filesink", "location=" + file).inheritIO().start();
        // A non-zero exit fails the test before a broken file can be used.
        assertTrue(gst.waitFor() == 0);
        return file;
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 60-second deadline; each round runs the pending main-looper tasks, then sleeps 20 ms so
        // that the background threads can progress.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static AlertDialog latestAlertDialog() {
        // Idles first, so a dialog posted to the main looper exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers the password dialog. */
    static void logIn(String password) {
        AlertDialog dialog = latestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    }

    static void clickYes() {
        latestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text views that the activity shows: its entries, or its one message. */
    static List<TextView> shownTexts(Activity activity) {
        List<TextView> texts = new ArrayList<>();
        // Depth-first from the content root, so the texts come in layout order, for example the
        // entries from top to bottom.
        collectTexts(activity.findViewById(android.R.id.content), texts);
        return texts;
    }

    private static void collectTexts(View view, List<TextView> texts) {
        // Views that are neither TextView nor ViewGroup, such as images, are skipped.
        if (view instanceof TextView) {
            texts.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static List<String> shownStrings(Activity activity) {
        List<String> strings = new ArrayList<>();
        for (TextView text : shownTexts(activity)) {
            strings.add(text.getText().toString());
        }
        return strings;
    }

    /** Waits until the activity shows something other than the "connecting" and "loading" texts. */
    List<String> waitForListing(Activity activity) throws InterruptedException {
        waitFor(() -> {
            List<String> shown = shownStrings(activity);
            // An empty result means nothing is laid out yet; either of the two texts means the
            // work is still running.
            return !shown.isEmpty() && !shown.contains(app.getString(R.string.connecting))
                    && !shown.contains(app.getString(R.string.loading));
        });
        return shownStrings(activity);
    }
}
