package com.talmerel.scanner.util;

import java.util.Observable;

/**
 * An Observable that tells its observers a status, a message, optional user data and whether the
 * application should exit.
 */
@SuppressWarnings("deprecation")
public class GObservable extends Observable {

  /**
   * Observers read these statuses through getStatus inside update; an exitApp flag travels with
   * the status rather than being implied by it.
   */
  public enum GObservableReportStatus {
    OUT_OF_MEMORY, FATAL, ERROR, WARNING, FINISHED, SET_BASE_PATH, SCANNING_FILE,
    SKIPPING_FILTERED_FILE, SKIPPING_FILTERED_DIRECTORY, SCAN_RESULT_TYPE, RECONCILE_ALL_IMPORT_DATA,
    RECONCILE_PROJECT_IMPORT_DATA, RECONCILE_SCAN_IMPORT_DATA, OVERWRITE_PROJECT_IMPORT_DATA,
    OVERWRITE_SCAN_IMPORT_DATA
  }

  private GObservableReportStatus m_status = null;
  private String m_message = null;
  private Object m_userData = null;
  private boolean m_exitApp = false;

  /**
   * Sets the report and notifies every observer at once.
   */
  protected synchronized void report(GObservableReportStatus status, String message, Object userData,
      boolean exitApp) {
    // All four fields are set before notifying, so observers reading the getters see one
    // consistent report; synchronized keeps two reports from mixing their fields.
    m_status = status;
    m_message = message;
    m_userData = userData;
    m_exitApp = exitApp;
    // Without setChanged, notifyObservers does nothing.
    setChanged();
    notifyObservers();
  }

  /**
   * Reports without user data and without asking the application to exit.
   */
  protected void report(GObservableReportStatus status, String message) {
    report(status, message, null, false);
  }

  public GObservableReportStatus getStatus() {
    return m_status;
  }

  public String getMessage() {
    return m_message;
  }

  public Object getUserData() {
    return m_userData;
  }

  public boolean getExitApp() {
    return m_exitApp;
  }
}
