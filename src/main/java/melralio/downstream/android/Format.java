/*
 * Names the two formats that lossless files are transcoded to, each with the extension that the
 * transcoded file gets.
 */
package melralio.downstream.android;

/**
 * Format that lossless files are transcoded to. ServerManager stores the constant's name.
 */
public enum Format {
    OGG_VORBIS(".ogg"), MP3(".mp3");

    /** Appended, with its dot, to the name of a transcoded file. */
    public final String extension;

    Format(final String extension) {
        this.extension = extension;
    }
}
