package com.talmerel.database.hibernate.util;

/**
 * Thrown when the master database was written by a version whose schema this one cannot use.
 */
public class IncompatibleDatabaseException extends RuntimeException {

  /**
   * Unchecked, so it passes out of MasterDao.getInstance without a throws clause.
   */
  public IncompatibleDatabaseException(String message) {
    super(message);
  }
}
