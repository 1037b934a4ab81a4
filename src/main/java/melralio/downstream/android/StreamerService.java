package melralio.downstream.android;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import melralio.downstream.android.servermanager.ServerManager;
import melralio.downstream.core.DefaultTargetFileFactory;
import melralio.downstream.core.ReceiverThreadRunner;
import melralio.downstream.core.Streamer;
import melralio.downstream.core.StreamerHandler;

/**
 * IntentService responsible for starting and tracking progress of downloading
 * files by Streamer object.
 * 
 * It operates on Intents containing a single string extra with the key
 * {@link #EXTRA_PATH} which holds path to remote directory or file to be
 * streamed from server maintained by ServerManager. All work is done
 * synchronously -- call to {@link #onHandleIntent(Intent)} will not return
 * before download completes (this is the essence of IntentService after all).
 * 
 * Service can also process an Intent with action {@link #ACTION_CANCEL} which
 * aborts current download, stops service and removes notification associated
 * with download.
 */
public class StreamerService extends IntentService {
    /**
     * Signal that current downloading should be aborted, and service should be
     * stopped.
     */
    static final String ACTION_CANCEL = "cancel";

    /**
     * Intent extra key - hold path to remote file or directory to be streamed.
     */
    static final String EXTRA_PATH = "path";

    /**
     * All downloads share this one notification ID, so each new download's notification replaces
     * the one left by the previous download.
     */
    static final int NOTIFICATION_ID = 1;

    /**
     * This action and ACTION_CLEAR_ERROR are put on the notification's intent once a download
     * ends, so success can be told apart from failure.
     */
    static final String ACTION_CLEAR_OK = "clear-ok";
    static final String ACTION_CLEAR_ERROR = "clear-error";
    /** {@link Notification#contentView} with icon, title and progress. */
    private RemoteViews contentView;

    /**
     * Progress callback passed to StreamerHandler. Every update rewrites the whole text line and
     * posts the notification again, so the last current, total and rate values are kept between
     * calls. The rate reads 0 until the first updateRate call.
     */
    private class ProgressReport implements melralio.downstream.core.ProgressReport {
        private int current, total, kBps;

        @Override
        public void updateProgress(final int total, final int current) {
            this.total = total;
            this.current = current;
            showProgress();
        }

        @Override
        public void updateRate(final int kBps) {
            this.kBps = kBps;
            showProgress();
        }

        @Override
        public long getRateUpdatePeriod() {
            return 3000;
        }

        private void showProgress() {
            // Relies on contentView and notification having been set by onHandleIntent before
            // streaming starts.
            contentView.setProgressBar(R.id.progressbar, total, current, false);
            contentView.setTextViewText(R.id.progress, new StringBuilder()
            .append(current).append('/').append(total)
            .append(" @ ").append(kBps).append(" kB/s")
            .toString());
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /** Logging facility. */
    private static final Logger logger = Logger
            .getLogger(StreamerService.class.getName());

    /**
     * Streamers acquired in {@link #onStartCommand(Intent, int, int)} and
     * waiting to be used by {@link #onHandleIntent(Intent)}.
     */
    private Queue<Streamer> streamers;

    private StreamerHandler handler;

    private Notification notification;

    private NotificationManager notificationManager;

    public StreamerService() {
        super("StreamerService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        streamers = new ConcurrentLinkedQueue<Streamer>();
        // One handler serves the whole service lifetime. After ACTION_CANCEL it stays cancelled,
        // so every intent still queued is skipped in onHandleIntent.
        handler = new StreamerHandler(new DefaultTargetFileFactory(),
                new ReceiverThreadRunner(), new ProgressReport());

        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        // Streamers queued for intents that never reached onHandleIntent are handed back here,
        // which keeps ServerManager's reference counts balanced.
        for (;;) {
            Streamer streamer = streamers.poll();
            if (streamer == null) {
                break;
            }
            ServerManager.getInstance().releaseStreamer(streamer);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        int ret;

        // Cancel is handled here rather than queued, so it can take effect while onHandleIntent is
        // still blocked inside stream().
        if (ACTION_CANCEL.equals(intent.getAction())) {
            handler.cancel();
            stopSelf();
            ret = START_NOT_STICKY;
        } else {
            // Exactly one streamer is queued per accepted intent, in intent order, so the poll in
            // onHandleIntent gets this intent's streamer. Throws IllegalStateException when no
            // server is active.
            Streamer streamer = ServerManager.getInstance().acquireStreamer();
            if (streamer == null) {
                logger.fine("Can't start downloading: "
                        + "no Streamer available. Ignoring Intent.");
                // The intent is dropped rather than queued, which keeps intents and queued
                // streamers one-to-one.
                ret = START_NOT_STICKY;
            } else {
                streamers.offer(streamer);
                ret = super.onStartCommand(intent, flags, startId);
            }
        }
        return ret;
    }

    /**
     * Streams intent-specified path into the public music directory, showing
     * progress in a notification.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A skipped intent leaves its streamer in the queue; onDestroy releases it.
        if (handler.isCanceled()) {
            return;
        }

        String path = intent.getStringExtra(EXTRA_PATH);
        File targetTop;
        File file = new File(path);

        // Show appropriate notification
        notification = new Notification(android.R.drawable.stat_sys_download,
                getString(R.string.app_name), System.currentTimeMillis());
        // While the download runs, the notification is ongoing and cannot be cleared. The outer
        // finally resets the flags.
        notification.flags = Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_NO_CLEAR;
        contentView = new RemoteViews(getPackageName(),
                R.layout.notification);
        contentView.setImageViewResource(R.id.image,
                android.R.drawable.stat_sys_download);
        contentView.setTextViewText(R.id.title,
                getString(R.string.downloading, file.getName()));
        notification.contentView = contentView;
        Intent notificationIntent = new Intent(this, FileListActivity.class);
        // Tapping the notification during a download sends ACTION_CANCEL to FileListActivity.
        notificationIntent.setAction(ACTION_CANCEL);
        notification.contentIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, notificationIntent, 0);
        notificationManager.notify(NOTIFICATION_ID, notification);

        // The lock is tagged with the path. It keeps Wi-Fi up for the length of the stream.
        WifiManager.WifiLock wifiLock = ((WifiManager) getSystemService(
                Context.WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL, path);

        // Public music directory is only available since API level 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            targetTop = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MUSIC);
        } else {
            targetTop = new File(Environment.getExternalStorageDirectory(),
                    "Music");
        }

        // This is the streamer that onStartCommand queued for this intent.
        Streamer streamer = streamers.poll();

        try {
            try {
                wifiLock.acquire();
                handler.stream(streamer, ServerManager.STREAM_PORT, path,
                        targetTop.getCanonicalPath(),
                        ServerManager.getInstance().getFormat().extension);
                contentView.setTextViewText(R.id.title, getString(
                        R.string.downloading_finished, file.getName()));
                // The new action only takes effect once the outer finally builds a new
                // PendingIntent.
                notificationIntent.setAction(ACTION_CLEAR_OK);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Download failed", e);
                contentView.setTextViewText(R.id.title, getString(
                        R.string.downloading_failed, file.getName()));
                notificationIntent.setAction(ACTION_CLEAR_ERROR);
            } finally {
                // The lock and the streamer are released whether or not stream() throws. Releasing
                // the last reference disconnects the streamer.
                wifiLock.release();
                ServerManager.getInstance().releaseStreamer(streamer);
            }
        } finally {
            // This outer finally runs even if releasing the lock or the streamer throws.
            notification.icon = android.R.drawable.stat_sys_download_done;
            if (handler.isCanceled()) {
                // A cancelled download leaves no notification behind instead of showing a result.
                notificationManager.cancel(NOTIFICATION_ID);
            } else {
                // Clearing FLAG_ONGOING_EVENT and FLAG_NO_CLEAR lets the user dismiss the finished
                // notification.
                notification.flags = 0;
                // The PendingIntent is rebuilt so that a tap delivers the success or failure
                // action set above.
                notification.contentIntent = PendingIntent.getActivity(
                        getApplicationContext(), 0, notificationIntent, 0);
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        }
    }
}
