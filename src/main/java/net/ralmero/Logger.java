/*
 * Passes tagged messages to android.util.Log at info, warn or error level, through the one shared
 * instance that getInstance returns.
 */
package net.ralmero;

import android.util.Log;

/**
 * Writes the library's messages to the Android log.
 */
public class Logger {
  public static final Logger INSTANCE = new Logger();

  public static Logger getInstance() {
    return INSTANCE;
  }

  public void info(String tag, String message) {
    Log.i(tag, message);
  }

  public void warn(String tag, String message) {
    Log.w(tag, message);
  }

  public void error(String tag, String message, Throwable throwable) {
    Log.e(tag, message, throwable);
  }
}
