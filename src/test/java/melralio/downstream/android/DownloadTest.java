/*
 * Runs downloads from start to end. A test puts files in a local music folder, logs in through
 * FileListActivity, long-presses an entry and starts StreamerService with the intent the activity
 * sent. The end is read from notification 1, and the results are checked in the public Music
 * directory. One test drives StreamerHandler directly with a Streamer whose stream always fails,
 * to check that the receiving port is freed.
 */
package melralio.downstream.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import melralio.downstream.android.servermanager.ServerManager;
import melralio.downstream.core.DefaultTargetFileFactory;
import melralio.downstream.core.ProgressReport;
import melralio.downstream.core.ReceiverThreadRunner;
import melralio.downstream.core.Streamer;
import melralio.downstream.core.StreamerHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

public class DownloadTest extends AppTest {
    private File music;
    private File target;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        music = musicFolder();
        // Created here so that listing it works even before anything is downloaded.
        target = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        target.mkdirs();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Logs in, long-presses the entry and confirms: the activity asks the service to download it. */
    private ServiceController<StreamerService> startDownload(String entry) throws Exception {
        addServer("local", music.getPath());
        FileListActivity activity = Robolectric.setupActivity(FileListActivity.class);
        logIn(PASSWORD);
        waitForListing(activity);
        shownTexts(activity).stream().filter(text -> text.getText().toString().equals(entry))
                .findFirst().get().performLongClick();
        clickYes();

        // Robolectric records the service start without running it, so the test builds the service
        // from that intent and delivers it with start id 1.
        Intent download = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(StreamerService.class, download).create().startCommand(0, 1);
    }

    /** Waits until the download ends; returns the notification's title. */
    private String waitForEnd() throws Exception {
        // The download's notification has id 1; a flags value of 0 marks it as ended.
        waitFor(() -> notifications.size() == 1 && notifications.getNotification(1).flags == 0);
        Notification notification = notifications.getNotification(1);
        // Reads the title by inflating the notification's RemoteViews into a throw-away parent.
        TextView title = notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.title);
        return title.getText().toString();
    }

    private static boolean startsWith(File file, byte... head) throws Exception {
        // copyOf pads a short file with zeros, so a file shorter than the head fails unless the
        // head ends in zeros.
        return Arrays.equals(head, Arrays.copyOf(Files.readAllBytes(file.toPath()), head.length));
    }

    @Test
    public void downloadsFolderTreeTranscodingLosslessFiles() throws Exception {
        // Real FLAC and WAV files, so that the transcoding pipeline can decode them; 20 buffers
        // keeps them small.
        tone(new File(music, "Album/01 Tone.flac"), 20, "flacenc");
        tone(new File(music, "Album/Disc 2/02 Tone.wav"), 20, "wavenc");
        byte[] lossy = "not decoded, sent as it is".getBytes();
        // The name holds both kinds of quote to check the shell and gst-launch-1.0 quoting; the
        // content is not audio, so an intact copy shows it was sent without decoding.
        Files.write(new File(music, "Album/it's a 12\" \"lossy\" single.mp3").toPath(), lossy);
        // A .txt file is unstreamable, so it must be missing from the result.
        Files.write(new File(music, "Album/notes.txt").toPath(), lossy);

        startDownload("Album/");

        assertEquals(app.getString(R.string.downloading_finished, "Album"), waitForEnd());
        File album = new File(target, "Album");
        // Transcoded names keep their own extension and gain the format's, as in "01
        // Tone.flac.ogg"; notes.txt is not there.
        assertEquals(Arrays.asList("01 Tone.flac.ogg", "Disc 2", "it's a 12\" \"lossy\" single.mp3"),
                Arrays.asList(album.list()).stream().sorted().toList());
        // OggS is the capture pattern that starts every Ogg page.
        assertTrue(startsWith(new File(album, "01 Tone.flac.ogg"), (byte) 'O', (byte) 'g', (byte) 'g', (byte) 'S'));
        assertTrue(startsWith(new File(album, "Disc 2/02 Tone.wav.ogg"), (byte) 'O', (byte) 'g', (byte) 'g', (byte) 'S'));
        assertArrayEquals(lossy, Files.readAllBytes(new File(album, "it's a 12\" \"lossy\" single.mp3").toPath()));
    }

    @Test
    public void downloadsFileAsMp3WhenChosen() throws Exception {
        tone(new File(music, "Tone.flac"), 20, "flacenc");
        // Stored as the constant name, the same value that the list preference writes.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ServerManager.PREFERENCE_FORMAT, Format.MP3.name()).commit();

        startDownload("Tone.flac");

        assertEquals(app.getString(R.string.downloading_finished, "Tone.flac"), waitForEnd());
        byte[] mp3 = Files.readAllBytes(new File(target, "Tone.flac.mp3").toPath());
        // an MPEG audio frame header
        assertEquals(0xff, mp3[0] & 0xff);
        // Together with the 0xff, the top three bits of the second byte form the 11-bit frame
        // sync.
        assertEquals(0xe0, mp3[1] & 0xe0);
    }

    @Test
    public void failedTranscodingEndsFailed() throws Exception {
        // Text with a .flac name is identified as lossless but cannot be decoded, so the remote
        // pipeline exits with an error.
        Files.write(new File(music, "Broken.flac").toPath(), "no audio".getBytes());

        startDownload("Broken.flac");

        assertEquals(app.getString(R.string.downloading_failed, "Broken.flac"), waitForEnd());
        // Nothing is left behind, neither a partial nor a temporary file.
        assertEquals(0, target.list().length);
    }

    @Test
    public void sourceFailingBeforeSendingFreesPortForNextFile() throws Exception {
        // a server whose GStreamer cannot run: the file is listed, but nothing connects to the receiver
        Streamer noGstreamer = new Streamer() {
            public String[] listFiles(String path) {
                // null marks the path as a file rather than a directory.
                return null;
            }

            public FileType identify(String path) {
                return FileType.LOSSY_AUDIO;
            }

            public void stream(String path, FileType fileType) throws IOException {
                throw new IOException("gst-launch-1.0: not found");
            }
        };
        ProgressReport progress = new ProgressReport() {
            public void updateProgress(int predictedFileCount, int currentFileCount) {
            }

            public void updateRate(int rate) {
            }

            public long getRateUpdatePeriod() {
                return 3000;
            }
        };
        // The progress callbacks do nothing; only the failure and the port matter here.
        StreamerHandler handler = new StreamerHandler(new DefaultTargetFileFactory(), new ReceiverThreadRunner(), progress);

        try {
            // The IOException from stream must reach the caller.
            handler.stream(noGstreamer, ServerManager.STREAM_PORT, music + "/Tone.mp3", target.getPath(), ".ogg");
            fail();
        } catch (IOException expected) {
        }

        waitFor(() -> {
            // Binding succeeds only once the receiver has let go of STREAM_PORT;
            // try-with-resources frees it again at once.
            try (ServerSocket port = new ServerSocket(ServerManager.STREAM_PORT)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    public void cancelStopsDownloadAndRemovesNotification() throws Exception {
        // 3000 buffers make the tone long enough to still be streaming when the cancel arrives.
        tone(new File(music, "Long.wav"), 3000, "wavenc");
        ServiceController<StreamerService> service = startDownload("Long.wav");
        // bytes arrive in the temporary file
        waitFor(() -> target.listFiles().length == 1 && target.listFiles()[0].length() > 0);

        // The same service instance gets a new intent with the cancel action and start id 2.
        service.withIntent(new Intent(app, StreamerService.class).setAction("cancel")).startCommand(0, 2);

        waitFor(() -> notifications.size() == 0);
        // After cancelling, no finished file exists under the transcoded name.
        assertFalse(new File(target, "Long.wav.ogg").exists());
    }
}
