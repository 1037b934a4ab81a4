/*
 * Starts receiving one file on a port; the future completes when done.
 */
package melralio.downstream.core;

import java.util.concurrent.Future;

public interface ReceiverRunner {

    public Future<Object> startReceiver(final int destPort, final String fullDestPath, final ProgressReport progressReport);
}
