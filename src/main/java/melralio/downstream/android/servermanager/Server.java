package melralio.downstream.android.servermanager;

/**
 * Configuration properties describing one server.
 */
public interface Server {
    /**
     * Prefix of this server's preference keys. IDs can have gaps after removals.
     */
    int getId();
    String getName();
    String getHostname();
    String getUsername();
    String getMusicPath();
}
