/*
 * Redirects java.util.logging output from the core streamer package, this package and the SSH
 * library package to the Android log. One handler formats each record, tags it with its source
 * class and method, and maps its level to a log priority. Each logger gets this handler in place
 * of its existing ones, with parent handlers turned off. Levels then follow the most verbose
 * priority Android allows for the "downstream" tag.
 */
package melralio.downstream.android;

import android.util.Log;

import ch.ethz.ssh2.Connection;

import java.text.MessageFormat;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import melralio.downstream.core.Streamer;

class LoggingAdapter
{
  private static final String LOG_CORE_TAG = "downstream";

  public static void initLogging () {
    Handler handler = new Handler () {
      @Override
      public void publish (LogRecord record) {
        // Tag format is "downstream:<class>.<method>".
        String tag = LOG_CORE_TAG + ":" + record.getSourceClassName () + "." + record.getSourceMethodName ();
        String message;
        if (record.getParameters () == null) {
          message = record.getMessage ();
        } else {
          message = MessageFormat.format (record.getMessage (), record.getParameters ());
        }
        // FINEST and FINER map to verbose, FINE to debug, CONFIG and INFO to info, WARNING to
        // warn, and anything higher to error.
        if (record.getLevel ().intValue () <= Level.FINER.intValue ()) {
          Log.v (tag, message, record.getThrown ());
        } else if (record.getLevel ().intValue () <= Level.FINE.intValue ()) {
          Log.d (tag, message, record.getThrown ());
        } else if (record.getLevel ().intValue () <= Level.INFO.intValue ()) {
          Log.i (tag, message, record.getThrown ());
        } else if (record.getLevel ().intValue () <= Level.WARNING.intValue ()) {
          Log.w (tag, message, record.getThrown ());
        } else {
          Log.e (tag, message, record.getThrown ());
        }
      }

      @Override
      public void flush () {}

      @Override
      public void close () throws SecurityException {}
    };

    // Set up loggers
    Logger[] loggers = {
      Logger.getLogger (Streamer.class.getPackage ().getName ()),
      Logger.getLogger (LoggingAdapter.class.getPackage ().getName ()),
      Logger.getLogger (Connection.class.getPackage ().getName ())
    };
    for (Logger logger : loggers) { 
      for (Handler h : logger.getHandlers ()) {
        logger.removeHandler (h);
      }
      logger.addHandler (handler);
      logger.setUseParentHandlers (false);
    }

    // Priorities are tried from most verbose down, and the first loggable one sets the level; e.g.
    // if DEBUG is the lowest allowed, FINE is used and FINER records are dropped. If none is
    // loggable, levels stay unchanged.
    int[] android_levels = { Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR };
    Level[] java_levels = { Level.FINEST, Level.FINE, Level.INFO, Level.WARNING, Level.SEVERE };
    for (int i = 0; i < android_levels.length; i++) {
      if (Log.isLoggable (LOG_CORE_TAG, android_levels[i])) {
        for (Logger logger : loggers) {
          logger.setLevel (java_levels[i]);
        }
        handler.setLevel (java_levels[i]);
        break;
      }
    }
  }
}
