/*
 * Runs each Receiver on its own new thread inside a FutureTask. The future yields null on success.
 * An exception is logged and rethrown, so get() reports it as an ExecutionException. cancel(true)
 * interrupts the receiving thread.
 */
package melralio.downstream.core;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReceiverThreadRunner implements ReceiverRunner {

    private static final Logger logger = Logger.getLogger(ReceiverThreadRunner.class.getName());

    @Override
    public Future<Object> startReceiver(final int destPort, final String fullDestPath, final ProgressReport progressReport) {
        final FutureTask<Object> future = new FutureTask<>(new Callable<Object>() {

            @Override
            public Object call() throws Exception {
                try {
                    // Binding happens here, on the new thread, so a busy port shows up only
                    // through the future.
                    final Receiver receiver = new Receiver(destPort);
                    receiver.setProgressReport(progressReport);
                    receiver.saveAs(fullDestPath);
                    return null;
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Receiving failed", e);
                    throw e;
                }
            }
        });
        final Thread thread = new Thread(future);
        thread.start();
        return future;
    }
}
