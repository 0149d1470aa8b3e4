package com.talmerel.scanner.investigator;

/**
 * How a login ended.
 */
public enum LoginExecutorStatus {
  /**
   * These names must match the status values the server sends, because login reads them with
   * valueOf.
   */
  SUCCESS, INVALID_USER, INVALID_PASSWORD, AGREEMENT_EXPIRED, NO_COMPANY, UNABLE_TO_CONNECT
}
