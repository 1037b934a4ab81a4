/*
 * A write location that is committed to its final path or released.
 */
package melralio.downstream.core;

import java.io.File;
import java.io.IOException;

public interface TargetFile {

    public File getFile();

    public String getPath();

    public void commit() throws IOException;

    public void release();
}
