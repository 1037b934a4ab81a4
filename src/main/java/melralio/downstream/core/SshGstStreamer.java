/*
 * Acts as the Streamer over one SSH connection: connect opens it, disconnect closes it, and
 * listFiles and stream use it in between. Listing opens a new SFTP client on each call, identify
 * decides by the extension alone, and stream runs the command from the builder that matches the
 * file type in a new session. Both builders must be set before stream is called for a file of the
 * matching type.
 */
package melralio.downstream.core;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SFTPv3Client;
import ch.ethz.ssh2.SFTPv3DirectoryEntry;
import ch.ethz.ssh2.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Streams files from an SSH server: lists its directories over SFTP and runs a GStreamer pipeline
 * on it for each file, which sends the file to the receiving side.
 */
public class SshGstStreamer implements Streamer {

    private static final Logger logger = Logger.getLogger(SshGstStreamer.class.getName());
    /**
     * Checked against the lower-cased extension; lossless files are transcoded and lossy ones sent
     * as they are.
     */
    private static final List<String> LOSSLESS_EXTENSIONS = Arrays.asList(
            "flac", "wav", "aif", "aiff", "ape", "wv");
    private static final List<String> LOSSY_EXTENSIONS = Arrays.asList(
            "mp3", "ogg", "oga", "opus", "m4a", "aac", "wma", "mpc");
    private final Connection connection;
    private GstPipelineBuilder verbatimPipeline;
    private GstPipelineBuilder pipeline;

    public SshGstStreamer(final String hostname) {
        this.connection = new Connection(hostname);
    }

    /**
     * Returns whether the password was accepted; an unreachable host throws.
     */
    public boolean connect(final String username, final String password, final int timeoutMillis) throws IOException {
        // The same timeout is passed for both timeout arguments.
        connection.connect(null, timeoutMillis, timeoutMillis);
        final boolean authenticated = connection.authenticateWithPassword(username, password);
        if (!authenticated) {
            // Closed at once on rejection, so a failed attempt leaves no connection open.
            connection.close();
        }
        return authenticated;
    }

    public void disconnect() {
        connection.close();
    }

    /** Pipeline for lossy files, sent as they are. */
    public void setVerbatimPipeline(final GstPipelineBuilder verbatimPipeline) {
        this.verbatimPipeline = verbatimPipeline;
    }

    /** Pipeline for lossless files, transcoded. */
    public void setPipeline(final GstPipelineBuilder pipeline) {
        this.pipeline = pipeline;
    }

    @Override
    public String[] listFiles(final String path) throws IOException {
        final SFTPv3Client sftp = new SFTPv3Client(connection);
        try {
            // A plain file gives null rather than an empty array, so callers can tell it from an
            // empty directory.
            if (!sftp.stat(path).isDirectory()) {
                return null;
            }
            final List<String> names = new ArrayList<String>();
            for (SFTPv3DirectoryEntry entry : sftp.ls(path)) {
                if (!entry.filename.equals(".") && !entry.filename.equals("..")) {
                    // Directories get a trailing slash, which also affects the sort: "Album.txt"
                    // comes before "Album/" because '.' sorts before '/'.
                    names.add(entry.attributes.isDirectory() ? entry.filename + "/" : entry.filename);
                }
            }
            final String[] result = names.toArray(new String[0]);
            // Plain String order, so upper-case names sort before lower-case ones.
            Arrays.sort(result);
            return result;
        } finally {
            sftp.close();
        }
    }

    @Override
    public FileType identify(final String path) throws IOException {
        // Takes the text after the last dot; with no dot, lastIndexOf gives -1 and the whole path
        // is used, so "README" is unstreamable.
        final String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (LOSSLESS_EXTENSIONS.contains(extension)) {
            return FileType.LOSSLESS_AUDIO;
        } else if (LOSSY_EXTENSIONS.contains(extension)) {
            return FileType.LOSSY_AUDIO;
        }
        return FileType.UNSTREAMABLE;
    }

    /**
     * Runs the file's pipeline on the server and returns when it has ended.
     */
    @Override
    public void stream(final String path, final FileType fileType) throws IOException {
        // Lossy and unstreamable types both take the verbatim pipeline.
        final GstPipelineBuilder builder = (fileType == FileType.LOSSLESS_AUDIO) ? pipeline : verbatimPipeline;
        final String command = builder.build(path);
        logger.log(Level.INFO, "Running {0}", command);

        final Session session = connection.openSession();
        try {
            // Sends stderr into stdout, so gst-launch-1.0's error messages end up in the collected
            // output.
            session.execCommand(command + " 2>&1");
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final InputStream stdout = session.getStdout();
            final byte[] buffer = new byte[4096];
            // Reads to the end before waiting for the exit status, so the output is complete for
            // the error message.
            for (int read; (read = stdout.read(buffer)) != -1;) {
                output.write(buffer, 0, read);
            }
            // A timeout of 0 waits with no time limit.
            session.waitForCondition(ChannelCondition.EXIT_STATUS, 0);
            final Integer status = session.getExitStatus();
            // A missing exit status counts as a failure, like any non-zero one.
            if (status == null || status != 0) {
                throw new IOException("Streaming " + path + " failed (" + status + "): " + output);
            }
        } finally {
            session.close();
        }
    }
}
