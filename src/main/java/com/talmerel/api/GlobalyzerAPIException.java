package com.talmerel.api;

/**
 * Exception object for {@link GlobalyzerAPI}
 */
public class GlobalyzerAPIException extends Exception {

  /**
   * Checked exception signalling a rejected API argument or operation.
   */
  public GlobalyzerAPIException() {
    super();
  }

  public GlobalyzerAPIException(String message) {
    super(message);
  }

}
