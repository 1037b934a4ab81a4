package melralio.downstream.android.servermanager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import melralio.downstream.android.Format;
import melralio.downstream.android.R;
import melralio.downstream.core.Streamer;

/**
 * SharedPreferences holder and manager.
 * 
 * This singleton class provides a mean of accessing server related preferences.
 * It also observes changes made in SharedPreferences and propagates them to
 * it's clients if needed. Server configuration is kept in SharedPreferences:
 * for each server choosable data is stored as separate value prefixed with
 * server ID number and a colon, e.g. for server ID=10 server name is stored
 * under "10:" followed by the server name key.
 */
public class ServerManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Stream port used when initializing streamers.
     */
    public static final int STREAM_PORT = 3000;

    /**
     * Key associated with preference that holds format preferred by user.
     */
    public static final String PREFERENCE_FORMAT = "format";

    /** Key associated with preference that holds active server ID number. */
    private static final String PREFERENCE_ACTIVE_ID = "active-id";

    /**
     * Key associated with preference that holds ID of last server created.
     * Valid IDs range from 0 to the value of this preference inclusive, but
     * some servers with lower IDs may have been deleted and thus corresponding
     * configurations will be absent.
     */
    private static final String PREFERENCE_LAST_ID = "last-id";

    /** {@link Server} implementation storing raw properties. */
    private class ServerImpl implements Server {
        /**
         * Raw preference values. Apart from name, any of them may be null when the key is absent.
         */
        public int id;
        public String name;
        public String hostname;
        public String username;
        public String musicPath;

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getHostname() {
            return hostname;
        }

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public String getMusicPath() {
            return musicPath;
        }

        @Override
        public String toString() {
            return "ServerImpl{" + "id=" + id + ", name=" + name
                    + ", hostname=" + hostname + ", username=" + username
                    + ", musicPath=" + musicPath + '}';
        }
    }

    /** Singleton instance. */
    private static ServerManager instance;

    /** Logging facility. */
    private static final Logger logger = Logger.getLogger(ServerManager.class
            .getName());

    /** ApplicationContext obtained from passed instance. */
    private Context appContext;

    /** SharedPreferences used by this instance. */
    private SharedPreferences prefs;

    /** Private constructor. Use {@link #getInstance()} instead. */
    private ServerManager() {}
    
    /**
     * Return singleton instance of ServerManager.
     * 
     * This function is safe for concurrent use (minimal synchronization is
     * enforced).
     */
    public static synchronized ServerManager getInstance() {
        if (instance == null) {
            instance = new ServerManager();
        }
        return instance;
    }

    /**
     * Initialize instance.
     * 
     * This method must be successfully called at least once before other
     * methods can operate correctly. Each call replaces the previously used
     * preferences and re-registers the change listener.
     */
    public void initialize(Context context) {
        // Unregistering first keeps a repeat call from leaving the listener attached to the old
        // preferences.
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        // Only the application context is kept, so no activity is referenced after it closes.
        appContext = context.getApplicationContext();
        prefs = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }
    
    /**
     * Dispose instance after use.
     * 
     * Call this on closing activity to free resources allocated during its
     * creation.
     */
    public void dispose() {
        // initialize must have run first; otherwise prefs is null.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Return the currently active {@link Server} or <code>null</code> if
     * there is no active server.
     */
    public Server getActiveServer() {
        int index = getActiveServerIndex();
        // The index refers to getAllServers, the same cached array used by getActiveServerIndex.
        return index >= 0 ? getAllServers()[index] : null;
    }

    /**
     * Return index of currently active server.
     * 
     * @return index of currently active server or <code>-1</code> if there is
     *     no active server.
     */
    public int getActiveServerIndex() {
        int activeId = getActiveServerId();
        if (activeId >= 0) {
            Server[] servers = getAllServers();
            for (int i = 0; i < servers.length; ++i) {
                if (servers[i].getId() == activeId) {
                    logger.info("Server no. " + i + ", ID=" + getActiveServerId()
                            + " is the active one");
                    return i;
                }
            }
        }
        logger.info("No active server");
        return -1;
    }

    /**
     * Set active server with given index.
     * 
     * @throws IndexOutOfBoundsException if passed index is out of range
     */
    public void setActiveServerIndex(int active) {
        if (active < 0 || active >= getAllServers().length) {
            throw new IndexOutOfBoundsException();
        }
        int activeId = getAllServers()[active].getId();
        setActiveServerId(activeId);
    }

    /**
     * Return the ID number of currently active server.
     * 
     * @return currently active server ID. Negative number is returned if there
     *     is no active server.
     */
    private int getActiveServerId() {
        return prefs.getInt(PREFERENCE_ACTIVE_ID, -1);
    }

    /**
     * Set new active server ID.
     * 
     * @param activeId new active server ID
     */
    private void setActiveServerId(int activeId) {
        // An unchanged ID causes neither a commit nor a reset of activeStreamerHolder.
        if (activeId == getActiveServerId()) {
            // Active ID already set - ignore request
            return;
        }
        logger.info("New active server ID=" + activeId);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREFERENCE_ACTIVE_ID, activeId);
        if (editor.commit()) { // true if written successfully
            // Holder for the new active server is looked up on next use.
            activeStreamerHolder = null;
        }
    }

    /**
     * Return ID assigned to newly created {@link Server}.
     * 
     * @return ID assigned to newly created Server
     */
    public int createServer() {
        // -1 when no server was ever created, so the scan below starts by testing ID 0.
        int lastId = prefs.getInt(PREFERENCE_LAST_ID, -1);
        logger.info("Last used ID: " + lastId);
        // Returns the lowest free ID, reusing gaps. With servers 0 and 2 and last-id 2, this
        // returns 1 and leaves last-id alone. With 0, 1 and 2 all present, it returns 3 and stores
        // last-id 3.
        for (int id = 0; id <= lastId + 1; id++) {
            // A server counts as existing only once its name key is stored, so until the caller
            // writes the name for the returned ID, the same ID can be handed out again.
            if (readServer(id) == null) {
                if (id > lastId) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(PREFERENCE_LAST_ID, id);
                    // A failed commit falls through to the assert and the return of 0.
                    if (!editor.commit()) {
                        break;
                    }
                }
                logger.info("New server created, ID = " + id);
                // ID 0 becomes active whenever it is handed out, including when it is reused after
                // a removal.
                if (id == 0) {
                    setActiveServerId(0);
                }
                return id;
            }
        }
        assert false : "Your prefs are a mess";
        return 0;
    }

    /**
     * Remove {@link Server} with given index from servers list.
     * 
     * @param index series number of server to be removed
     */
    public void removeServer(int index) {
        // The index is a position in getAllServers, not a server ID.
        removeServerById(getAllServers()[index].getId());
    }

    // CACHED DATA ///////////////////////////////////////////////////////////

    /** Allows to uncache list of servers in onSharedPreferenceChanged(). */
    private boolean dirty = true;

    /** Last acquired value of {@link #getAllServers()}. */
    private Server[] cachedServers;

    /**
     * Return array of all {@link Server} objects currently in list.
     * 
     * @return array of all Server objects currently in list
     */
    public Server[] getAllServers() {
        // Because dirty starts true, the first call reads the preferences. After that, only
        // onSharedPreferenceChanged marks the cache stale.
        if (dirty) {
            cachedServers = readServers();
            dirty = false;
        }
        return cachedServers;
    }

    /**
     * Maps server ID to holder. A holder is put here when it yields a streamer, and taken out when
     * its references drop to zero or its server is removed.
     */
    private Map<Integer, StreamerHolder> streamerHolders
            = new HashMap<Integer, StreamerHolder>();

    /**
     * Holder of the active server. It is reset to null when the active ID changes and looked up
     * again on the next acquire.
     */
    private StreamerHolder activeStreamerHolder;

    /**
     * Borrow a {@link Streamer} object that can be used to stream from active
     * server.
     * 
     * @return Streamer object that can be used to stream from active server
     * 
     * @throws IllegalStateException if there is no active server
     * @see #releaseStreamer(Streamer)
     */
    public Streamer acquireStreamer() {
        if (getActiveServerId() < 0) {
            throw new IllegalStateException("Need active server");
        }

        if (activeStreamerHolder == null) {
            activeStreamerHolder = streamerHolders.get(getActiveServerId());
        }

        // A new holder has no connection, so it yields no streamer until initializeStreamer
        // connects it. It is still kept in activeStreamerHolder so that initializeStreamer can use
        // it.
        if (activeStreamerHolder == null) {
            activeStreamerHolder = new StreamerHolder();
        }

        Streamer streamer = activeStreamerHolder.getStreamer();
        if (streamer != null) {
            // Registering the holder lets releaseStreamer find it later.
            streamerHolders.put(getActiveServerId(), activeStreamerHolder);
        }
        // Null when the holder has no connection or needs a reconnect; the caller then has to run
        // initializeStreamer.
        return streamer;
    }

    /**
     * Notify ServerManager that it can reuse given {@link Streamer}.
     * 
     * @param streamer Streamer object no longer used by client
     */
    public void releaseStreamer(Streamer streamer) {
        // Every holder is offered the streamer, but only the one that issued it counts the
        // release. A streamer no holder recognises changes no counts.
        StreamerHolder unreferencedHolder = null;
        for (StreamerHolder streamerHolder : streamerHolders.values()) {
            streamerHolder.releaseStreamer(streamer);
            if (!streamerHolder.hasReferences()) {
                if (unreferencedHolder != null) {
                    throw new IllegalStateException("Only one can go "
                            + "unreferenced at a time");
                }
                unreferencedHolder = streamerHolder;
            }            
        }
        if (unreferencedHolder != null) {
            // Removing through values() drops the map entry. activeStreamerHolder may still point
            // at this holder, which then yields null until it is initialized again.
            streamerHolders.values().remove(unreferencedHolder);
        }
    }

    public void initializeStreamer(final Context activityContext,
            final Runnable onSuccess, final Runnable onFailure,
            final DialogInterface.OnCancelListener onCancel) {
        Server activeServer = getActiveServer();

        // acquireStreamer must already have run for the current active server, because that is
        // where activeStreamerHolder is created.
        if (activeServer == null || activeStreamerHolder == null) {
            throw new IllegalStateException("Need active server");
        }

        activeStreamerHolder.initializeStreamer(activeServer.getHostname(),
                STREAM_PORT, activeServer.getUsername(),
                getFormat(), activityContext, onSuccess, onFailure, onCancel);
    }

    /**
     * Reads all server configurations from SharedPreferences.
     * 
     * @return array of all available server configurations
     */
    private Server[] readServers() {
        ArrayList<Server> serverList = new ArrayList<Server>();
        int lastId = prefs.getInt(PREFERENCE_LAST_ID, -1);
        for (int id = 0; id <= lastId; ++id) {
            Server s = readServer(id);
            if (s != null) {
                serverList.add(s);
            }
        }
        return serverList.toArray(new Server[0]);
    }

    /**
     * Reads server configuration with given id from SharedPreferences.
     * 
     * @return server configuration with given id or <code>null</code> if no
     *         such configuration is present
     */
    private Server readServer(final int serverId) {
        ServerImpl s = new ServerImpl();
        s.name = getPreference(R.string.server_name, serverId);
        // The name key marks whether a server exists. Without it the server is treated as absent,
        // even if its other keys remain.
        if (s.name == null) {
            logger.info("No server with ID " + serverId);
            s = null;
        } else {
            s.hostname = getPreference(R.string.server_hostname, serverId);
            s.username = getPreference(R.string.server_username, serverId);
            s.musicPath = getPreference(R.string.server_dir_path, serverId);
            s.id = serverId;
            logger.info("Read server " + s);
        }
        return s;
    }

    private void removeServerById(int serverId) {
        SharedPreferences.Editor prefEraser = prefs.edit();
        prefEraser.remove(getPreferenceKey(R.string.server_name, serverId));
        prefEraser.remove(getPreferenceKey(R.string.server_hostname, serverId));
        prefEraser.remove(getPreferenceKey(R.string.server_username, serverId));
        prefEraser
                .remove(getPreferenceKey(R.string.server_dir_path, serverId));
        int lastId = prefs.getInt(PREFERENCE_LAST_ID, -1);
        // When the highest ID is removed, last-id drops to the next existing ID, or to -1 if none
        // is left. For example, with servers 0, 3 and 5, removing 5 stores last-id 3.
        if (serverId == prefs.getInt(PREFERENCE_LAST_ID, -1)) {
            for (lastId = serverId - 1; lastId >= 0; --lastId) {
                if (readServer(lastId) != null) {
                    break;
                }
            }
            prefEraser.putInt(PREFERENCE_LAST_ID, lastId);
        }
        if (serverId == getActiveServerId()) {
            activeStreamerHolder = null;
            // The removal is not committed yet, so the list still includes the server being
            // removed. In both cases lastId is the remaining server: with servers 1 and 4,
            // removing 4 gives 1, and removing 1 keeps 4.
            if (getAllServers().length == 2) {
                // Only one server remains; make it the active one.
                prefEraser.putInt(PREFERENCE_ACTIVE_ID, lastId);
            } else {
                prefEraser.putInt(PREFERENCE_ACTIVE_ID, -1);
            }
        }
        // The removed server's holder is marked for reconnect, so proxies already handed out stop
        // being served new streamers.
        StreamerHolder streamerHolder = streamerHolders.remove(serverId);
        if (streamerHolder != null) {
            streamerHolder.disconnectStreamer();
        }
        // A single commit applies every removal at once, and only then do the listeners fire.
        boolean result = prefEraser.commit();
        logger.info("Removing server with ID " + serverId + ": "
                + (result ? "success" : "failure"));
    }

    private String getPreference(final int keyId, final int serverId) {
        return prefs.getString(getPreferenceKey(keyId, serverId), null);
    }

    /**
     * Returns SharedPreferences key associated with server property.
     * 
     * Server property keys are defined as server_* string resources.
     * 
     * @param keyId id of string resource containing proper key
     * @param serverId ID number of corresponding server
     * 
     * @return key associated with server property to be used internally in
     *     SharedPreferences: server ID, a colon and the property key
     */
    private String getPreferenceKey(final int keyId, final int serverId) {
        return getPreferenceKey(appContext.getString(keyId), serverId);
    }

    /**
     * Returns SharedPreferences key associated with server property.
     * 
     * Server property keys are defined as server_* string resources.
     * 
     * This function is similar to 
     * {@link #getPreferenceKey(int, int) getPreferenceKey(int, int)}.
     * 
     * @param key key suffix associated with given property
     * @param serverId ID number of corresponding server
     * 
     * @return key associated with server property to be used internally in
     *     SharedPreferences: server ID, a colon and the property key
     */
    public String getPreferenceKey(final String key, final int serverId) {
        // For example, server ID 10 and key "name" give "10:name".
        return serverId + ":" + key;
    }

    /* (non-Javadoc)
     * 
     * Implements
     * {@link SharedPreferences.OnSharedPreferenceChangeListener}.
     * 
     * Performance oriented implementation: blind invalidation based only on few
     * known key suffices.
     * 
     * <p>Revision notes: if more than few bytes of data needs to be cached
     * reimplement as more fine-grained cache, where asking for preference value
     * can be retrieved from both memory and shared prefs (write-through cache).
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        if (key.equals(PREFERENCE_LAST_ID)) {
            // Values of "last-id" preference represent list of servers directly
            dirty = true;
        } else if (key.equals(PREFERENCE_FORMAT)) {
            // The pipeline is chosen when the connection is made, so a format change forces every
            // holder to reconnect.
            for (StreamerHolder streamerHolder : streamerHolders.values()) {
                streamerHolder.disconnectStreamer();
            }
        } else {
            int pos = key.indexOf(':');
            if (pos != -1) {
                String suffix = key.substring(pos + 1);
                // Name and music path changes only affect the cached server list.
                if (suffix.equals(appContext.getString(R.string.server_name))
                        || suffix.equals(appContext.getString(R.string.server_dir_path))) {
                    // Name and music path
                    dirty = true;
                } else if (suffix.equals(appContext.getString(R.string.server_hostname))
                        || suffix.equals(appContext.getString(R.string.server_username))) {
                    // A hostname or username change also invalidates that server's connection.
                    dirty = true;
                    String prefix = key.substring(0, pos);
                    try {
                        // A key whose prefix is not a number belongs to no server and is ignored.
                        int serverId = Integer.parseInt(prefix);
                        if (serverId >= 0) {
                            StreamerHolder streamerHolder = streamerHolders
                                      .get(serverId);
                            if (streamerHolder != null) {
                                streamerHolder.disconnectStreamer();
                            }
                        }
                    } catch (NumberFormatException e) {
                        // no ID, ok
                    }
                }
            }
        }
        logger.info("Prefs changed, we're " + (dirty ? "dirty" : "still clean"));
    }

    /**
     * Return format preferred by user.
     * 
     * @return format preferred by user
     */
    public Format getFormat() {
        // Defaults to OGG_VORBIS. The stored value must be a Format constant name, or valueOf
        // throws IllegalArgumentException.
        return Format.valueOf(prefs.getString(PREFERENCE_FORMAT,
                Format.OGG_VORBIS.name()));
    }
}
