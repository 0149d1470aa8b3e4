package com.talmerel.scanner.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hands out the log4j2 logger of a class.
 */
public class GyzrLogger {

  private GyzrLogger() {
  }

  /**
   * The logger is named after the class.
   */
  public static Logger getLogger(Class<?> clazz) {
    return LogManager.getLogger(clazz);
  }
}
