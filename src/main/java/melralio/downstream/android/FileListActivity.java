/*
 * Browses a server's music directory and lets the user start streaming a chosen entry in the
 * background. On start it first handles any notification action carried by the launching intent.
 * It then makes sure a server is active, swaps in a streamer from ServerManager and, if needed,
 * rebuilds the listing. ListFilesTask fetches listings off the UI thread and they become a
 * scrollable column of labels. The streamer field is the single streamer this instance holds, and
 * the started flag stops asynchronous callbacks from changing the UI of a stopped activity.
 */
package melralio.downstream.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import melralio.downstream.android.servermanager.Server;
import melralio.downstream.android.servermanager.ServerManager;
import melralio.downstream.core.Streamer;

public class FileListActivity extends Activity
{
  /**
   * Intent extra holding the directory path to list; it is also handed to StreamerService as the
   * path to stream. Without it the active server's music path is listed.
   */
  private static final String EXTRA_PATH = "path";

  /**
   * Acquired from ServerManager and owned by this activity; it is released through releaseStreamer
   * whenever it is replaced and in onDestroy.
   */
  private Streamer streamer = null;
  /**
   * True between onStart and onStop; asynchronous callbacks check it before replacing the content
   * view.
   */
  private boolean started = false;
  /**
   * Kept so onStop can dismiss an about dialog that is still open.
   */
  private Dialog about_dialog;


  ///////////////////////////////////////////////////////////////////////////
  // ACTIVITY LIFECYCLE //

  @Override
  protected void onCreate (Bundle saved_instance_state) {
    super.onCreate (saved_instance_state);

    // Routes java.util.logging output to the Android log before any server work starts.
    LoggingAdapter.initLogging ();

    ServerManager.getInstance ().initialize (this);
  }


  @Override
  protected void onStart () {
    // Set before the checks below so callbacks started from doStart see the activity as running.
    started = true;
    super.onStart ();

    // A consumed notification action ends the start sequence here; otherwise an active server is
    // required before anything is listed.
    if (!handleStreamerServiceActions ()) {
      if (ensureHasActiveServer ()) {
        doStart ();
      }
    }
  }


  /**
   * Returns true when the intent action consumes the start: "cancel" shows the cancel prompt, and
   * "clear-ok" clears the notification and closes the activity. "clear-error" clears the
   * notification but returns false, so the listing still loads; any other action, or none, also
   * returns false.
   */
  private boolean handleStreamerServiceActions () {
    boolean result;
    if ("cancel".equals (getIntent().getAction())) {
      askCancelStreaming ();
      result = true;
    } else if ("clear-ok".equals (getIntent().getAction())) {
      NotificationManager manager = (NotificationManager)getSystemService (NOTIFICATION_SERVICE);
      manager.cancel (StreamerService.NOTIFICATION_ID);
      finish ();
      result = true;
    } else if ("clear-error".equals (getIntent().getAction())) {
      NotificationManager manager = (NotificationManager)getSystemService (NOTIFICATION_SERVICE);
      manager.cancel (StreamerService.NOTIFICATION_ID);
      result = false;
    } else {
      result = false;
    }
    return result;
  }


  /**
   * Returns true only when a server is active. Otherwise it offers the server switcher when more
   * than one server exists, or opens server configuration for zero or one, and returns false so
   * onStart skips doStart.
   */
  private boolean ensureHasActiveServer () {
    boolean result = true;
    Server active_server = ServerManager.getInstance ().getActiveServer ();
    if (active_server == null) {
      if (ServerManager.getInstance ().getAllServers ().length > 1) {
        showServerSwitcher ();
      } else {
        startServerConfigActivity ();
      }
      result = false;
    }
    return result;
  }


  /**
   * The listing is rebuilt when the streamer changed or is null, or when a path extra lies outside
   * the active server's music directory or cannot be resolved. It is kept when the same streamer
   * comes back and either no path is given or the path is under the music directory, e.g.
   * /music/jazz with music path /music.
   */
  private void doStart () {
    boolean init_content_view;
    Streamer refreshed_streamer = ServerManager.getInstance ().acquireStreamer ();
    if (refreshed_streamer != streamer || refreshed_streamer == null) { // server changed or no streamer
      init_content_view = true;
    } else { // server kept
      String path = getIntent ().getStringExtra (EXTRA_PATH);
      if (path != null) { // path specified
        init_content_view = true;
        try { // check if path belongs to server music dir
          // Canonical forms collapse segments such as "..", so /music/../etc fails the prefix test
          // against /music.
          path = new File (path).getCanonicalPath ();
          String server_path = new File (ServerManager.getInstance ().getActiveServer ().getMusicPath ()).getCanonicalPath ();
          if (!path.startsWith (server_path)) {
            init_content_view = true;
          } else {
            init_content_view = false; // path fine, keep the same file list
          }
        } catch (IOException e) {
          init_content_view = true; // can't check, refresh
        }
      } else { // path not specified (main activity)
        init_content_view = false; // just keep the same file list
      }
    }

    // The old streamer is released only after the comparison above, which needs both references.
    if (streamer != null) {
      ServerManager.getInstance ().releaseStreamer (streamer);
    }
    streamer = refreshed_streamer;

    // With no servers the user is sent to configuration, and with a streamer listing starts at
    // once. Otherwise a connection is set up first, and the listing loads only if the activity is
    // still started when it succeeds.
    if (init_content_view) {
      if (ServerManager.getInstance ().getAllServers ().length == 0) {
        startServerConfigActivity ();
      } else if (streamer != null) {
        initContentView ();
      } else {
        Runnable onSuccess = new Runnable() {
          public void run() {
            if (started) {
              initContentView ();
            }
          }
        };
        initializeStreamer (R.string.connecting, onSuccess);
      }
    }
  }


  @Override
  protected void onStop () {
    super.onStop ();

    started = false;

    // The reference is dropped so the next showAboutDialog builds a fresh dialog.
    if (about_dialog != null) {
      about_dialog.dismiss ();
      about_dialog = null;
    }
  }


  @Override
  protected void onDestroy () {
    // This activity's streamer is released before ServerManager is disposed.
    if (streamer != null) {
      ServerManager.getInstance ().releaseStreamer (streamer);
    }
    ServerManager.getInstance ().dispose ();

    super.onDestroy ();
  }



  ///////////////////////////////////////////////////////////////////////////
  // OPTIONS MENU //

  @Override
  public boolean onCreateOptionsMenu (Menu menu) {
    getMenuInflater ().inflate (R.menu.main, menu);
    return super.onCreateOptionsMenu (menu);
  }


  @Override
  public boolean onOptionsItemSelected (MenuItem item) {
    // Handled items return true; any other item goes to the superclass.
    boolean result = true;
    switch (item.getItemId ()) {
      case R.id.switch_server:
        showServerSwitcher ();
        break;
      case R.id.manage_servers:
        startServerConfigActivity ();
        break;
      case R.id.about:
        showAboutDialog ();
        break;
      default:
        result = super.onOptionsItemSelected (item);
        break;
    }
    return result;
  }



  ///////////////////////////////////////////////////////////////////////////
  // SERVER SWITCHER //

  private void showServerSwitcher () {
    // Shows all servers as single-choice items with the active one checked. Picking one makes it
    // active, drops the path extra so the listing restarts at the new server's music directory,
    // and reruns doStart.
    Server servers[] = ServerManager.getInstance ().getAllServers ();
    int active_server_index = ServerManager.getInstance ().getActiveServerIndex ();
    assert (servers.length > 1);

    String server_names[] = new String[servers.length];
    for (int i = 0; i < servers.length; i++) {
      server_names[i] = servers[i].getName ();
    }

    AlertDialog.Builder builder = new AlertDialog.Builder (this);
    builder.setTitle (R.string.server_switcher_title);
    builder.setSingleChoiceItems (server_names, active_server_index, new DialogInterface.OnClickListener () {
      public void onClick (DialogInterface dialog, int which) {
        ServerManager.getInstance ().setActiveServerIndex (which);
        dialog.dismiss ();
        getIntent ().removeExtra (EXTRA_PATH);
        doStart ();
      }
    });
    AlertDialog alert_dialog = builder.create ();
    alert_dialog.getWindow ().setFlags (WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
        WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    alert_dialog.show ();
  }


  private void startServerConfigActivity () {
    Intent configIntent = new Intent (this, ServerManagerActivity.class);
    startActivity (configIntent);
  }



  ///////////////////////////////////////////////////////////////////////////
  // FILE LISTING //

  private void initContentView () {
    // Acquires a streamer if none is held, then lists the path extra or, without one, the active
    // server's music path.
    if (streamer == null) {
      streamer = ServerManager.getInstance ().acquireStreamer ();
    }
    String path = getIntent().getStringExtra (EXTRA_PATH);
    if (path == null) {
      path = ServerManager.getInstance ().getActiveServer ().getMusicPath ();
    }
    initContentView (path);
  }

  private void initContentView (String path) {
    assert (streamer != null);
    // A loading label stays up until ListFilesTask posts its result.
    setContentView (createTextView (R.string.loading));
    new ListFilesTask ().execute (path);
  }


  /**
   * Names ending in "/" are directories: they get an icon, and a tap opens a child listing without
   * the trailing slash, e.g. "jazz/" under /music opens /music/jazz. Every entry, file or
   * directory, asks on long press to start streaming its full path. A null array means listing
   * failed; an empty array shows the empty-list message.
   */
  private void initContentView (final String path, String[] file_names) {
    LinearLayout dir_contents = new LinearLayout (this);
    dir_contents.setOrientation (LinearLayout.VERTICAL);

    if (file_names != null) {
      if (file_names.length > 0) {

        for (String file_name : file_names) {
          TextView label = createTextView (file_name);

          // For directories this still ends with "/", which the tap handler strips.
          final String full_file_name = path + "/" + file_name;
          if (file_name.endsWith ("/")) {
            label.setCompoundDrawablesWithIntrinsicBounds (
                getResources ().getDrawable (android.R.drawable.sym_contact_card),
                null, null, null);
            label.setOnClickListener (new View.OnClickListener () {
              public void onClick (View view) {
                startChildActivity (full_file_name.substring (0,
                    full_file_name.length () - 1));
              }
            });
          }

          label.setOnLongClickListener (new View.OnLongClickListener () {
            public boolean onLongClick (View view) {
              askStartStreaming (full_file_name);
              return true;
            }
          });

          dir_contents.addView (label);
        }

      } else { // (file_names.length > 0)
        dir_contents.addView (createTextView (R.string.empty_list));
      }

    } else { // (file_names != null)
      dir_contents.addView (createTextView (R.string.connecting_failed));
    }

    ScrollView scroll = new ScrollView (this);
    scroll.addView (dir_contents);
    setContentView (scroll);
  }


  private TextView createTextView (int resource_id) {
    return createTextView (getString (resource_id));
  }

  /**
   * Every label uses 18 scale-independent pixels.
   */
  private TextView createTextView (String text) {
    TextView label = new TextView (this);
    label.setTextSize (TypedValue.COMPLEX_UNIT_SP, 18);
    label.setText (text);
    return label;
  }



  /**
   * Shows the reason text while ServerManager sets up a streamer. On failure the connection-failed
   * text appears only if the activity is still started; the cancel listener shows the
   * must-authenticate text.
   */
  private void initializeStreamer (int reason_text, Runnable on_success) {
    setContentView (createTextView (reason_text));

    Runnable on_failure = new Runnable() {
      public void run() {
        if (started) {
          setContentView (createTextView (R.string.connecting_failed));
        }
      }
    };

    DialogInterface.OnCancelListener on_cancel = new DialogInterface.OnCancelListener() {
      public void onCancel (DialogInterface dialog) {
        setContentView (createTextView (R.string.must_authenticate));
      }
    };

    ServerManager.getInstance ().initializeStreamer (this, on_success, on_failure, on_cancel);
  }



  /**
   * Opens a new instance of this activity on the given path, so Back returns to the parent
   * listing.
   */
  private void startChildActivity (String path) {
    Intent subdirIntent = new Intent (this, getClass());
    subdirIntent.putExtra (EXTRA_PATH, path);
    startActivity (subdirIntent);
  }


  /**
   * Lists one directory on a background thread and keeps the path and any IOException for
   * onPostExecute on the UI thread. With no streamer or after an error the result is null, so the
   * view shows connection-failed; an error's text is also shown in a dialog.
   */
  private class ListFilesTask extends AsyncTask<String, Void, String[]> {
    private String path;
    private IOException exception;

    protected String[] doInBackground (String... paths) {
      String[] files = null;
      path = paths[0];
      try {
        if (streamer != null) {
          files = streamer.listFiles (paths[0]);
        }
      } catch (IOException e) {
        exception = e;
      }
      return files;
    }

    protected void onPostExecute (String[] files) {
      // Nothing is shown if the activity stopped while listing.
      if (started) {
        if (exception != null) {
          (new AlertDialog.Builder (FileListActivity.this))
            .setTitle (R.string.error)
            .setMessage (exception.toString ())
            .create ().show ();
        }
        initContentView (path, files);
      }
    }
  }


  /**
   * Acquires a streamer only to check that one is available and releases it in the finally block.
   * If one is available, it starts StreamerService with the path and shows a toast. Otherwise it
   * reconnects and, on success, retries this method and reloads the listing.
   */
  private void startStreamerService (final String path) {
    Streamer probe_streamer = null;
    try {
      probe_streamer = ServerManager.getInstance ().acquireStreamer ();
      if (probe_streamer != null) {
        Intent intent = new Intent (this, StreamerService.class);
        intent.putExtra (EXTRA_PATH, path);
        startService (intent);
        Toast toast = Toast.makeText (this, R.string.starting_download, Toast.LENGTH_SHORT);
        toast.show ();
      } else {
        // reinitialize streamer
        Runnable on_success = new Runnable() {
          public void run() {
            assert (started);
            startStreamerService (path);
            initContentView ();
          }
        };
        initializeStreamer (R.string.connecting, on_success);
      }
    } finally {
      if (probe_streamer != null) {
        ServerManager.getInstance ().releaseStreamer (probe_streamer);
      }
    }
  }


  /**
   * "Yes" starts the service; "no" only closes the dialog.
   */
  private void askStartStreaming (final String path) {
    (new AlertDialog.Builder (this))
      .setTitle (R.string.ask_start_streaming_title)
      .setMessage (R.string.ask_start_streaming_message)
      .setPositiveButton (R.string.yes, new DialogInterface.OnClickListener () {
        public void onClick (DialogInterface dialog, int button) {
          startStreamerService (path);
        }
      })
      .setNegativeButton (R.string.no, null)
      .create ().show ();
  }

  /**
   * Shown for the "cancel" notification action. "Yes" sends a "cancel" action to StreamerService;
   * either button closes the activity.
   */
  private void askCancelStreaming () {
    (new AlertDialog.Builder (this))
      .setTitle (R.string.ask_cancel_title)
      .setMessage (R.string.ask_cancel_message)
      .setPositiveButton (R.string.yes, new DialogInterface.OnClickListener () {
        public void onClick (DialogInterface dialog, int button) {
          Intent intent = new Intent (FileListActivity.this, StreamerService.class);
          intent.setAction ("cancel");
          startService (intent);
          finish ();
        }
      })
      .setNegativeButton (R.string.no, new DialogInterface.OnClickListener () {
        public void onClick (DialogInterface dialog, int button) {
          finish ();
        }
      })
      .create ().show ();
  }



  ///////////////////////////////////////////////////////////////////////////
  // ABOUT DIALOG //

  private void showAboutDialog () {
    about_dialog = new Dialog (this);
    about_dialog.getWindow ().setFlags (WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
        WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    about_dialog.setTitle (R.string.about);
    about_dialog.setContentView (R.layout.about);

    String name = getString (R.string.app_name);
    String version;
    // A missing package entry for this app's own package is rethrown as an unchecked exception.
    try {
      version = (getPackageManager ().getPackageInfo (getPackageName (), 0)).versionName;
    } catch (PackageManager.NameNotFoundException ex) {
      throw new RuntimeException (ex);
    }
    TextView name_view = (TextView)about_dialog.findViewById (R.id.name);
    name_view.setText (getString (R.string.app_name_and_version, name, version));

    TextView about_text = (TextView)about_dialog.findViewById (R.id.about_text);
    // Makes links in the about text clickable.
    about_text.setMovementMethod (LinkMovementMethod.getInstance ());

    about_dialog.show ();
  }

}
