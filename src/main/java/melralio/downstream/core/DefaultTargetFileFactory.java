/*
 * Stages output beside its destination: each target is a temporary file or directory in the same
 * parent as the real path, written through getFile or getPath, moved onto the real path by commit
 * and cleaned up by release, after which getFile returns null.
 */
package melralio.downstream.core;

import java.io.File;
import java.io.IOException;

public class DefaultTargetFileFactory implements TargetFileFactory {

    public TargetFile getTargetFile(File file) throws IOException {
        return new DefaultTargetFile(file);
    }

    public TargetFile getTargetFile(String path) throws IOException {
        return getTargetFile(new File(path));
    }

    public TargetFile getTargetDirectory(File directory) throws IOException {
        return new DefaultTargetDirectory(directory);
    }

    private static class DefaultTargetDirectory implements TargetFile {

        /**
         * Final destination; directory holds the working location, which equals realDirectory once
         * it already exists or has been committed.
         */
        private final File realDirectory;
        private File directory;

        public DefaultTargetDirectory(File directory) throws IOException {
            this.realDirectory = directory;

            if (this.realDirectory.exists()) {
                this.directory = this.realDirectory;
            } else {
                // createTempFile reserves a unique name as an empty file, which is then deleted
                // and recreated as a directory under that name.
                this.directory = File.createTempFile("downstream-", "", this.realDirectory.getAbsoluteFile().getParentFile());
                if (!this.directory.delete() || !this.directory.mkdir()) {
                    throw new IOException("Failed to create temporary directory");
                }
            }
        }

        public File getFile() {
            return this.directory;
        }

        public String getPath() {
            return getFile().getPath();
        }

        public void commit() throws IOException {
            // When the real directory already existed there is nothing to rename.
            if (this.directory != this.realDirectory) {
                if (!this.directory.renameTo(this.realDirectory)) {
                    // A failed rename removes the whole staged tree before the error is reported.
                    FileUtils.deleteRecursively(this.directory);
                    throw new IOException("Failed to commit target directory");
                }
            }

            this.directory = this.realDirectory;
        }

        public void release() {
            if (this.directory != this.realDirectory) {
                String[] children = this.directory.list();

                // An uncommitted directory that holds entries is still moved to the real path,
                // while an empty one is removed.
                if (children != null && children.length > 0) {
                    this.directory.renameTo(this.realDirectory);
                } else {
                    this.directory.delete();
                }
            }

            this.directory = null;
        }
    }

    private static class DefaultTargetFile implements TargetFile {

        private final File realFile;
        private File file;

        public DefaultTargetFile(File realFile) throws IOException {
            this.realFile = realFile;
            // The empty temporary file is created at once, so its name is reserved before anything
            // is written.
            this.file = File.createTempFile("downstream-", "", this.realFile.getAbsoluteFile().getParentFile());
        }

        public File getFile() {
            return this.file;
        }

        public String getPath() {
            return getFile().getPath();
        }

        public void commit() throws IOException {
            if (!this.file.renameTo(this.realFile)) {
                throw new IOException("Failed to commit target file");
            }

            this.file = this.realFile;
        }

        public void release() {
            // After a commit, file equals realFile, so only an uncommitted temporary file is
            // deleted.
            if (this.file != this.realFile) {
                this.file.delete();
            }

            this.file = null;
        }
    }
}
