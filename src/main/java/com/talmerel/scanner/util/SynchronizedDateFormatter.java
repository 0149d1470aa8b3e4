package com.talmerel.scanner.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One date format shared by reports and history, safe to use from several threads.
 */
public class SynchronizedDateFormatter {

  /**
   * SimpleDateFormat is not thread-safe, so every use goes through the synchronized method below.
   */
  private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  private SynchronizedDateFormatter() {
  }

  public static synchronized String formatDate(Date date) {
    // A null date gives an empty string.
    return date == null ? "" : FORMAT.format(date);
  }
}
