package com.talmerel.scanner.investigator;

/**
 * The states of a scan run.
 */
public class ScanController {

  public enum ScanExecutionStatus {
    /**
     * ScanExecutor writes these names into the use log, so renaming a constant changes what that
     * log records.
     */
    SCAN_NOT_STARTED, SCAN_RUNNING, SCAN_FINISHED_SUCESSFULLY, SCAN_FINISHED_WITH_ERROR, SCAN_TIMEDOUT, SCAN_FAILED
  }

  private ScanController() {
  }
}
