/*
 * Creates staged write targets for a file, given as a File or a path, or for a directory.
 */
package melralio.downstream.core;

import java.io.File;
import java.io.IOException;

public interface TargetFileFactory {

    public TargetFile getTargetFile(File file) throws IOException;

    public TargetFile getTargetFile(String path) throws IOException;

    public TargetFile getTargetDirectory(File directory) throws IOException;
}
