/*
 * Receives one file over TCP. The constructor binds a listening channel on the port. saveAs
 * accepts a single connection, copies everything it sends into the destination file until end of
 * stream, and reports the transfer rate along the way. saveAs closes the listening channel when it
 * ends, so each instance serves one transfer.
 */
package melralio.downstream.core;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Receiver {

    private static final Logger logger = Logger.getLogger(Receiver.class.getName());
    private ProgressReport progressReport;
    private final ServerSocketChannel server;

    public Receiver(int port) throws IOException {
        server = ServerSocketChannel.open();
        try {
            server.socket().bind(new InetSocketAddress(port));
        } catch (IOException e) {
            // Closes the channel before rethrowing, so a failed bind leaves no channel open.
            server.close();
            throw e;
        }
    }

    private void close() {
        if (server != null) {
            try {
                server.close();
                logger.log(Level.INFO, "Stopped listening on {0}", server);
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "Could not close socket", ex);
            }
        }
    }

    public void setProgressReport(ProgressReport progressReport) {
        this.progressReport = progressReport;
    }

    public void saveAs(String destPath) throws IOException {
        if (server == null) {
            throw new IllegalStateException("Not listening");
        }

        logger.log(Level.INFO, "Listening on {0}", server);

        SocketChannel client = null;
        FileChannel output = null;

        try {
            client = server.accept();
            logger.log(Level.INFO, "Accepted connection from {0}", client);

            // FileOutputStream creates the file or truncates an existing one.
            output = new FileOutputStream(destPath).getChannel();

            final ByteBuffer buffer = ByteBuffer.allocate(16384);
            long startTime = System.nanoTime();
            long bytes = 0;

            while (true) {
                final long read = client.read(buffer);

                // read returns -1 only after the sender has closed its side.
                if (read == -1) {
                    break;
                }

                buffer.flip();
                output.write(buffer);
                buffer.clear();

                if (progressReport != null) {
                    bytes += read;
                    final long endTime = System.nanoTime();

                    // The period is compared in nanoseconds, so it is read as milliseconds: a
                    // period of 500 becomes 500,000,000 ns.
                    if (endTime - startTime >= progressReport.getRateUpdatePeriod() * 1000 * 1000) {
                        // Rate in KiB per second: 2,097,152 bytes over 1,000,000,000 ns gives
                        // 2,097,152e9 / 1,024e9 = 2048.
                        progressReport.updateRate((int) ((bytes * 1000 * 1000 * 1000) / ((endTime - startTime) * 1024)));
                        startTime = endTime;
                        bytes = 0;
                    }
                }
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Interrupted", e);
            throw e;
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Interrupted", e);
            throw e;
        } finally {
            if (client != null) {
                client.close();
            }
            if (output != null) {
                output.close();
            }
            // Runs whether or not the copy succeeded, so the port is freed after every attempt.
            close();
        }
    }
}
