/*
 * Keeps at most one SSH streaming connection for a server and shares it among callers through a
 * single proxy object and a reference count. initializeStreamer asks the user for a password in a
 * dialog; the OK button starts InitStreamerTask, which connects in the background, configures the
 * GStreamer pipelines for the chosen format and then runs onSuccess, or shows any error and runs
 * onFailure, on the UI thread. getStreamer hands out the proxy only while a connection exists and
 * no reconnect is pending, and releaseStreamer closes the connection when the last reference is
 * returned.
 */
package melralio.downstream.android.servermanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import java.io.IOException;

import melralio.downstream.android.Format;
import melralio.downstream.android.R;
import melralio.downstream.core.GstPipelineBuilder;
import melralio.downstream.core.SshGstStreamer;
import melralio.downstream.core.Streamer;

class StreamerHolder {
    private class InitStreamerTask extends AsyncTask<String, Void, Boolean> {
        private final Context context;
        private final String hostname;
        private final int port;
        private final String username;
        private final Format format;
        private final Runnable onSuccess;
        private final Runnable onFailure;
        private Exception exception;

        public InitStreamerTask(final String hostname,
                final int port, final String username, Format format,
                final Context context, final Runnable onSuccess,
                final Runnable onFailure) {
            this.hostname = hostname;
            this.port = port;
            this.username = username;
            this.format = format;
            this.context = context;
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
        }

        @Override
        protected Boolean doInBackground(final String... passwords) {
            exception = null;
            // The new connection is stored straight into the holder's field, so the proxy and
            // getStreamer see it as soon as the task assigns it.
            sshGstStreamer = new SshGstStreamer(hostname);
            boolean connected = false;
            try {
                // Only the first password is used; the OK handler always passes exactly one.
                connected = sshGstStreamer
                        .connect(username, passwords[0], 12000);
                if (!connected) {
                    sshGstStreamer = null;
                } else {
                    // Clearing the flag lets getStreamer hand out the proxy again after
                    // disconnectStreamer marked the holder.
                    needsReconnect = false;
                    // Expands on the server to the address of this client
                    String myHostname = "`echo $SSH_CONNECTION | "
                            + "cut -f 1 -d \" \"`";
                    sshGstStreamer.setVerbatimPipeline(GstPipelineBuilder.via(
                            myHostname, port));
                    // The format-specific pipeline is set after the verbatim one; with assertions
                    // disabled, any other format keeps only the verbatim pipeline.
                    switch (format) {
                    case OGG_VORBIS:
                        sshGstStreamer.setPipeline(GstPipelineBuilder.via(
                            myHostname, port).toOggVorbis().quality(0.8));
                        break;
                    case MP3:
                        sshGstStreamer.setPipeline(GstPipelineBuilder.via(
                            myHostname, port).toMp3().
                                preset(1001));
                        break;
                    default:
                        assert false : "Unknown format";
                    }
                }
            } catch (Exception e) {
                exception = e;
                sshGstStreamer = null;
            }
            // True only if connect returned true and nothing was thrown, since both failure paths
            // null the field.
            connected = (sshGstStreamer != null);

            return connected;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (result) {
                assert sshGstStreamer != null;
                onSuccess.run();
            } else {
                // A connect that returns false without throwing shows no dialog and only runs
                // onFailure.
                if (exception != null) {
                    new AlertDialog.Builder(context)
                    .setTitle(R.string.error)
                    .setMessage(exception.getMessage())
                    .create().show();
                }
                onFailure.run();
            }
        }
    }

    private SshGstStreamer sshGstStreamer;
    /**
     * Set by disconnectStreamer and by proxy failures; while true, getStreamer returns null.
     */
    private boolean needsReconnect;
    /**
     * Created once and reused, so every caller gets the same object and a later connection is
     * reached through it too.
     */
    private StreamerProxy proxy;
    /**
     * Number of getStreamer results not yet released.
     */
    private int streamerRefCount;

    /**
     * Returns null when a reconnect is pending or there is no connection, and counts only the
     * calls that get the proxy. Example: two acquisitions give a count of 2, one release leaves 1,
     * and the second release brings it to 0 and disconnects.
     */
    Streamer getStreamer() {
        StreamerProxy ret = null;
        if (!needsReconnect) {
            if (sshGstStreamer != null) {
                ++streamerRefCount;
            }
            if (sshGstStreamer != null) {
                // One proxy for every caller, so that releases match it by identity.
                if (proxy == null) {
                    proxy = new StreamerProxy();
                }
                ret = proxy;
            }
        }
        return ret;
    }

    void releaseStreamer(Streamer streamer) {
        // ServerManager passes each streamer to every holder, so a streamer whose identity differs
        // from this proxy is ignored here.
        if (streamer == proxy) {
            if (streamerRefCount <= 0) {
                throw new IllegalStateException("releaseStreamer() unmatched "
                        + "by acquireStreamer()");
            }
            if (--streamerRefCount == 0 && sshGstStreamer != null) {
                sshGstStreamer.disconnect();
                sshGstStreamer = null;
            }
        }
    }

    /**
     * ServerManager drops a holder once this turns false.
     */
    boolean hasReferences() {
        return streamerRefCount > 0;
    }

    void initializeStreamer(final String hostname, final int port,
            final String username, final Format format,
            final Context activityContext, final Runnable onSuccess,
            final Runnable onFailure,
            final DialogInterface.OnCancelListener onCancelListener) {
        // The application context is used only to format the dialog message.
        final Context appContext = activityContext.getApplicationContext();
        final EditText passwordView = new EditText(activityContext);
        passwordView.setSingleLine();
        passwordView.setTransformationMethod(
                new PasswordTransformationMethod());
        passwordView.setRawInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(activityContext)
        .setTitle(R.string.ask_password_title)
        .setMessage(appContext.getString(R.string.ask_password_message,
                username, hostname))
        .setView(passwordView)
        .setNeutralButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String password = passwordView.getText().toString();
                InitStreamerTask streamerFactory = new InitStreamerTask(
                        hostname, port, username, format,
                        activityContext, onSuccess, onFailure);
                streamerFactory.execute(password);
            }
        })
        .setOnCancelListener(onCancelListener)
        .create().show();
    }

    /**
     * Only marks the holder; an open connection stays usable through existing references and is
     * closed when the count drops to zero.
     */
    void disconnectStreamer() {
        needsReconnect = true;
    }

    /**
     * Each call delegates to whatever connection the field holds at that moment, so a null field
     * raises a NullPointerException, which is also handled as a runtime failure.
     */
    private class StreamerProxy implements Streamer {
        @Override
        public String[] listFiles(String path) throws IOException {
            try {
                return sshGstStreamer.listFiles(path);
            } catch (IOException e) {
                throw handleException(e);
            } catch (RuntimeException e) {
                throw handleException(e);
            }
        }

        @Override
        public FileType identify(String path) throws IOException {
            try {
                return sshGstStreamer.identify(path);
            } catch (IOException e) {
                throw handleException(e);
            } catch (RuntimeException e) {
                throw handleException(e);
            }
        }

        @Override
        public void stream(String path, FileType type) throws IOException {
            try {
                sshGstStreamer.stream(path, type);
            } catch (IOException e) {
                throw handleException(e);
            } catch (RuntimeException e) {
                throw handleException(e);
            }
        }

        /**
         * Returns the exception unchanged so callers can write throw handleException(e) and
         * rethrow it with its original type.
         */
        private IOException handleException(IOException e) {
            disconnectStreamer();
            return e;
        }

        /**
         * A separate overload keeps unchecked exceptions unchecked rather than wrapping them in
         * IOException.
         */
        private RuntimeException handleException(RuntimeException e) {
            disconnectStreamer();
            return e;
        }
    }
}
