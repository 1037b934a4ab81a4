/*
 * Source side of a transfer: lists entries (null for a plain file, trailing slash for
 * subdirectories), classifies paths and streams them.
 */
package melralio.downstream.core;

import java.io.IOException;

public interface Streamer {

    public static enum FileType {

        LOSSLESS_AUDIO, LOSSY_AUDIO, UNSTREAMABLE
    }

    public String[] listFiles(String path) throws IOException;

    public FileType identify(String path) throws IOException;

    public void stream(String path, FileType fileType) throws IOException;
}
