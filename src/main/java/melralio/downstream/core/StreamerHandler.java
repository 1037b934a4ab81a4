/*
 * Copies a source tree, seen through a Streamer, into local files. Directories are staged and
 * committed only after all their children finish. Each streamable file is sent to destPort and
 * written by a receiver started through ReceiverRunner. cancel may come from another thread; it
 * stops further files and cancels the receiver in progress. Progress uses a predicted file count
 * that is adjusted as directories are listed and entries are skipped.
 */
package melralio.downstream.core;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StreamerHandler {

    private static final Logger logger = Logger.getLogger(StreamerHandler.class.getName());
    private final TargetFileFactory targetFileFactory;
    private final ReceiverRunner receiverRunner;
    private final ProgressReport progressReport;
    private Streamer streamer;
    private int destPort;
    private String extension;
    /**
     * Starts at 1 for the root; a listed directory removes itself and adds its entries, so a root
     * with 3 entries predicts 1 - 1 + 3 = 3.
     */
    private int predictedFileCount;
    private int currentFileCount;
    /**
     * Volatile so that a cancel from another thread is seen by the walk, and the walk's current
     * receiver is seen by cancel.
     */
    private volatile boolean canceled;
    private volatile Future<Object> activeReceiver;

    public StreamerHandler(final TargetFileFactory targetFileFactory, final ReceiverRunner receiverRunner, final ProgressReport progressReport) {
        this.targetFileFactory = targetFileFactory;
        this.receiverRunner = receiverRunner;
        this.progressReport = progressReport;
    }

    public void stream(final Streamer streamer, final int destPort, final String sourcePath, final String destPath, final String extension) throws IOException {
        this.streamer = streamer;
        this.destPort = destPort;
        this.extension = extension;
        this.predictedFileCount = 1;
        this.currentFileCount = 0;
        this.canceled = false;
        streamRecursive(sourcePath, destPath, 0);
        progressReport.updateProgress(predictedFileCount, currentFileCount);
    }

    public void cancel() {
        if (!canceled) {
            canceled = true;
            logger.info("Canceling");
            // Read once into a local, since streamFile may set the field to null in between.
            final Future<Object> receiver = activeReceiver;
            if (receiver != null) {
                receiver.cancel(true);
            }
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    private void streamRecursive(final String sourcePath, final String destPath, final int depth) throws IOException {
        // A null listing means the source is a single file; an empty array is an empty directory,
        // for which nothing is created.
        final String[] sourcePaths = streamer.listFiles(sourcePath);
        final File sourceFile = new File(sourcePath);
        File destFile = new File(destPath);

        // At the top level, an existing destination directory receives the source under the
        // source's own name.
        if (depth == 0 && destFile.isDirectory()) {
            destFile = new File(destFile, sourceFile.getName());
        }

        if (sourcePaths != null) {
            --predictedFileCount; // directory itself not included in estimate
        }

        if (sourcePaths != null && sourcePaths.length != 0) {
            if (destFile.exists() && !destFile.isDirectory()) {
                throw new IOException("Cannot overwrite file with directory");
            }

            final TargetFile destDirectory = targetFileFactory.getTargetDirectory(destFile);
            predictedFileCount += sourcePaths.length;

            try {
                // only commit when every child was visited without a cancel
                boolean completed = true;

                for (String childPath : sourcePaths) {
                    if (canceled) {
                        completed = false;
                        break;
                    }

                    boolean childIsDirectory = false;

                    // A trailing slash marks a directory entry; it is stripped before the name is
                    // checked and joined.
                    if (childPath.endsWith("/")) {
                        childIsDirectory = true;
                        childPath = childPath.substring(0, childPath.length() - 1);
                    }

                    // Rejects empty, dot and dot-dot names and any name containing a separator, so
                    // every entry stays inside the staged directory.
                    if (!isPlainName(childPath)) {
                        logger.log(Level.WARNING, "Skipping invalid file name {0}", childPath);
                        --predictedFileCount; // not streamed, removed from estimate
                        continue;
                    }

                    final String fullSourcePath = sourcePath + "/" + childPath;
                    final String fullDestPath = destDirectory.getPath() + "/" + childPath;

                    if (childIsDirectory) {
                        streamRecursive(fullSourcePath, fullDestPath, depth + 1);
                    } else {
                        streamFile(fullSourcePath, fullDestPath);
                    }
                }

                if (completed) {
                    destDirectory.commit();
                }
            } finally {
                // Runs after success, cancel or a child's exception alike.
                destDirectory.release();
            }
        } else if (sourcePaths == null) {
            streamFile(sourcePath, destFile.getPath());
        }
    }

    private static boolean isPlainName(final String name) {
        return !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    private void streamFile(String sourcePath, String destPath) throws IOException {
        final Streamer.FileType fileType = streamer.identify(sourcePath);

        switch (fileType) {
            // Skipped files leave the estimate, so 3 predicted files with one unstreamable file
            // become 2.
            case UNSTREAMABLE:
                --predictedFileCount; // not streamed, removed from estimate
                return;
            case LOSSLESS_AUDIO:
                // Lossless sources get the configured extension appended, then follow the same
                // path as lossy ones.
                destPath += extension;
                // no break: go to default
            default:
                logger.log(Level.INFO, "Streaming {0} -> {1}", new Object[]{sourcePath, destPath});
                progressReport.updateProgress(predictedFileCount, currentFileCount);

                if (!canceled) {
                    final TargetFile destFile = targetFileFactory.getTargetFile(destPath);
                    // The receiver is started before the source is streamed to destPort; get()
                    // then waits until it has finished writing, and only then is the staged file
                    // committed.
                    activeReceiver = receiverRunner.startReceiver(destPort, destFile.getPath(), progressReport);

                    try {
                        streamer.stream(sourcePath, fileType);
                        activeReceiver.get();
                        destFile.commit();
                    } catch (InterruptedException e) {
                        // Failures from waiting are rewrapped as IOException, carrying only the
                        // exception's string form.
                        throw new IOException(e.toString());
                    } catch (ExecutionException e) {
                        throw new IOException(e.toString());
                    } catch (CancellationException e) {
                        throw new IOException(e.toString());
                    } finally {
                        if (!canceled) {
                            // A file counts as done even when it failed, unless the run was
                            // canceled.
                            ++currentFileCount;
                        }
                        // Stops a receiver that the source never reached, which frees the port.
                        activeReceiver.cancel(true);
                        activeReceiver = null;
                        destFile.release();
                    }
                }
        }
    }
}
