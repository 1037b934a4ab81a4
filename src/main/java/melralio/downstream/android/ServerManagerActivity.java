/*
 * Serves as the server list and, when started again with a server id extra, as the editor of that
 * one server, choosing between them on every resume. The list screen holds the audio format
 * choice, one entry per stored server, and an entry that creates a server and opens its editor.
 * Every field is a preference keyed through ServerManager, so edits go straight to the shared
 * preferences with no save step. Removal goes through ServerManager and then rebuilds the list.
 */
package melralio.downstream.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;

import melralio.downstream.android.servermanager.Server;
import melralio.downstream.android.servermanager.ServerManager;

/**
 * Lists the servers, with the general settings; with EXTRA_SERVER_ID, edits that one server. The
 * preferences write the SharedPreferences that ServerManager reads and listens to.
 */
public class ServerManagerActivity extends PreferenceActivity
{
  /**
   * Intent extra with the id of the server to edit; when it is absent, the list is shown.
   */
  private static final String EXTRA_SERVER_ID = "server-id";


  @Override
  protected void onCreate (Bundle saved_instance_state) {
    super.onCreate (saved_instance_state);
    // Also when restored on its own, without FileListActivity.
    ServerManager.getInstance ().initialize (this);
    setContentView (R.layout.server_preferences);
  }


  /** Built on every resume, so that the list shows what the server editor changed. */
  @Override
  protected void onResume () {
    super.onResume ();

    // -1 is the default when the extra is missing, so any negative value shows the list and only
    // ids of 0 and above open the editor.
    int server_id = getIntent ().getIntExtra (EXTRA_SERVER_ID, -1);
    if (server_id < 0) {
      showServerList ();
    } else {
      showServerEditor (server_id);
    }
  }



  ///////////////////////////////////////////////////////////////////////////
  // SERVER LIST //

  private void showServerList () {
    setTitle (R.string.manage_servers);
    PreferenceScreen screen = getPreferenceManager ().createPreferenceScreen (this);
    setPreferenceScreen (screen);

    PreferenceCategory general = new PreferenceCategory (this);
    general.setTitle (R.string.general);
    screen.addPreference (general);

    // Entries and stored values are both the constant names, so the stored string is a name such
    // as "MP3".
    String format_names[] = new String[Format.values ().length];
    for (int i = 0; i < format_names.length; i++) {
      format_names[i] = Format.values ()[i].name ();
    }
    ListPreference format = new ListPreference (this);
    format.setKey (ServerManager.PREFERENCE_FORMAT);
    format.setTitle (R.string.audio_format);
    format.setDialogTitle (R.string.audio_format);
    format.setSummary (R.string.audio_format_summary);
    format.setEntries (format_names);
    format.setEntryValues (format_names);
    // Takes effect only while nothing is stored under the key.
    format.setDefaultValue (Format.OGG_VORBIS.name ());
    general.addPreference (format);

    PreferenceCategory server_list = new PreferenceCategory (this);
    server_list.setTitle (R.string.manage_servers);
    screen.addPreference (server_list);

    // The position i is what removeServer takes, while editing goes by server.getId(), so
    // ServerPreference keeps both.
    Server servers[] = ServerManager.getInstance ().getAllServers ();
    for (int i = 0; i < servers.length; i++) {
      server_list.addPreference (new ServerPreference (i, servers[i]));
    }

    Preference add_server = new Preference (this);
    add_server.setTitle (R.string.add_server);
    add_server.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
      public boolean onPreferenceClick (Preference preference) {
        // A server exists only once its name is stored, so the name is written at once.
        int id = ServerManager.getInstance ().createServer ();
        getPreferenceManager ().getSharedPreferences ().edit ()
          .putString (ServerManager.getInstance ().getPreferenceKey (getString (R.string.server_name), id),
              getString (R.string.add_server))
          .commit ();
        // Opens the new server in a second instance of this activity; this list is rebuilt when it
        // resumes after the editor closes.
        startServerEditor (id);
        return true;
      }
    });
    server_list.addPreference (add_server);
  }


  /** One server in the list: a tap edits it, its widget removes it. */
  private class ServerPreference extends Preference {
    private final int index;
    private final Server server;

    ServerPreference (int index, Server server) {
      super (ServerManagerActivity.this);
      this.index = index;
      this.server = server;
      setTitle (server.getName ());
      setSummary (server.getHostname ());
      // The widget layout supplies the removal control shown in android.R.id.widget_frame.
      setWidgetLayoutResource (R.layout.server_list_item_widget);
    }

    @Override
    protected void onClick () {
      startServerEditor (server.getId ());
    }

    @Override
    protected void onBindView (View view) {
      super.onBindView (view);
      // Set at every bind, because the row's views may be created anew each time they are shown.
      view.findViewById (android.R.id.widget_frame).setOnClickListener (new View.OnClickListener () {
        public void onClick (View widget) {
          askRemoveServer (index, server.getName ());
        }
      });
    }
  }


  private void askRemoveServer (final int index, String name) {
    (new AlertDialog.Builder (this))
      .setTitle (R.string.ask_remove_title)
      .setMessage (getString (R.string.ask_remove_message, name))
      .setPositiveButton (R.string.yes, new DialogInterface.OnClickListener () {
        public void onClick (DialogInterface dialog, int button) {
          // Removal is by position in the list just shown; rebuilding right after keeps the
          // positions held by each ServerPreference in step with the stored servers.
          ServerManager.getInstance ().removeServer (index);
          showServerList ();
        }
      })
      .setNegativeButton (R.string.no, null)
      .create ().show ();
  }



  ///////////////////////////////////////////////////////////////////////////
  // SERVER EDITOR //

  private void startServerEditor (int server_id) {
    // Same activity class, so the new instance's onResume finds the extra and shows the editor.
    Intent intent = new Intent (this, ServerManagerActivity.class);
    intent.putExtra (EXTRA_SERVER_ID, server_id);
    startActivity (intent);
  }


  /** The four server_* strings are both the fields' titles and their keys' suffixes. */
  private void showServerEditor (int server_id) {
    setTitle (R.string.edit_server);
    PreferenceScreen screen = getPreferenceManager ().createPreferenceScreen (this);
    setPreferenceScreen (screen);

    Preference.OnPreferenceChangeListener show_value = new Preference.OnPreferenceChangeListener () {
      public boolean onPreferenceChange (Preference preference, Object value) {
        // Shows the new text as the summary; returning true lets the preference store it.
        preference.setSummary ((String)value);
        return true;
      }
    };
    int keys[] = { R.string.server_name, R.string.server_hostname, R.string.server_username,
        R.string.server_dir_path };
    for (int key : keys) {
      EditTextPreference field = new EditTextPreference (this);
      // Key built from the field's string and the server id, the same kind of key that the add
      // entry used to store the name.
      field.setKey (ServerManager.getInstance ().getPreferenceKey (getString (key), server_id));
      field.setTitle (key);
      field.setDialogTitle (key);
      field.setOnPreferenceChangeListener (show_value);
      screen.addPreference (field);
      // Read after addPreference, since the field loads its stored text when it joins the screen;
      // an unset field gives a null summary.
      field.setSummary (field.getText ());
    }
  }
}
