/*
 * Deletes file trees bottom-up: the children go first, because a directory can be deleted only
 * once it is empty.
 */
package melralio.downstream.core;

import java.io.File;

public class FileUtils {

    /**
     * Deletes a file, or a directory with everything below it. Returns false when something could
     * not be deleted.
     */
    public static boolean deleteRecursively(File file) {
        final File[] children = file.listFiles();

        if (children != null) {
            for (File child : children) {
                // A child's result is not checked; a child that stays leaves the directory
                // non-empty, so the directory's own delete returns false.
                deleteRecursively(child);
            }
        }
        return file.delete();
    }
}
