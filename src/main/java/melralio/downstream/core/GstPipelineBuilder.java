/*
 * Collects the encoder settings through chained calls and renders them as one shell command per
 * file in build. A call to toOggVorbis or toMp3 replaces the encoder, so it has to come before
 * quality or preset, which append to it. A builder on which neither is called sends files
 * unchanged.
 */
package melralio.downstream.core;

/**
 * Builds the gst-launch-1.0 command that sends one file to host:port over TCP, as it is or
 * transcoded. The command runs through the server's shell: the host goes in unquoted, so it may be
 * a shell expression, and the file path is quoted, for the shell and for gst-launch-1.0's own parser.
 */
public class GstPipelineBuilder {

    private final String host;
    private final int port;
    /** Encoder element and its properties; null sends the file's bytes as they are. */
    private String encoder;
    /**
     * Text placed after the encoder, including its leading " ! " link; empty when the encoder's
     * output goes straight to the sink.
     */
    private String muxer = "";

    private GstPipelineBuilder(final String host, final int port) {
        this.host = host;
        this.port = port;
    }

    public static GstPipelineBuilder via(final String host, final int port) {
        return new GstPipelineBuilder(host, port);
    }

    public GstPipelineBuilder toOggVorbis() {
        this.encoder = "vorbisenc";
        this.muxer = " ! oggmux";
        return this;
    }

    public GstPipelineBuilder toMp3() {
        this.encoder = "lamemp3enc";
        this.muxer = "";
        return this;
    }

    /** Encoder quality: 0 to 1 for Ogg Vorbis (best 1), 0 to 10 for MP3 (best 0). */
    public GstPipelineBuilder quality(final double quality) {
        // Appends, so calling it twice leaves two quality properties on the element.
        this.encoder += " quality=" + quality;
        return this;
    }

    /** A LAME preset number, expressed with lamemp3enc's own properties. */
    public GstPipelineBuilder preset(final int preset) {
        // For example, preset 192 gives " target=bitrate bitrate=192", preset 1003 a constant 320
        // kbit/s, and preset 5 throws.
        switch (preset) {
            case 1001: // standard
            case 1004: // standard, fast
                return quality(2);
            case 1002: // extreme
            case 1005: // extreme, fast
                return quality(0);
            case 1003: // insane
                this.encoder += " target=bitrate bitrate=320 cbr=true";
                return this;
            case 1006: // medium
            case 1007: // medium, fast
                return quality(4);
            default:
                if (preset < 8 || preset > 320) {
                    throw new IllegalArgumentException("Unknown LAME preset " + preset);
                }
                // average bitrate in kbit/s
                this.encoder += " target=bitrate bitrate=" + preset;
                return this;
        }
    }

    public String build(final String path) {
        final StringBuilder command = new StringBuilder("gst-launch-1.0 -q filesrc ")
                .append(quote("location=\"" + path.replace("\\", "\\\\").replace("\"", "\\\"") + "\""));
        if (encoder != null) {
            command.append(" ! decodebin ! audioconvert ! audioresample ! ").append(encoder).append(muxer);
        }
        // Without an encoder this gives, for a.mp3, gst-launch-1.0 -q filesrc 'location="a.mp3"' !
        // tcpclientsink host=h port=p.
        return command.append(" ! tcpclientsink host=").append(host).append(" port=").append(port).toString();
    }

    /** Quotes a word for a POSIX shell. */
    private static String quote(final String word) {
        // Each ' ends the quoted run, adds an escaped quote and starts a new run, so ' becomes
        // '\''.
        return "'" + word.replace("'", "'\\''") + "'";
    }
}
