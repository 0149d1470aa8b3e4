package com.talmerel.database.hibernate.util;

import com.talmerel.scanner.investigator.LoginUser;

import java.io.File;

/**
 * Writes the reports of a scan, or of every scan of a project, from the stored results. Each
 * filter is an array of flags: statuses by ScanResult.Status ordinal, priorities by index (0 for
 * "C", 1-5), predictions as ScanFilter describes; a null filter keeps everything.
 */
public class ProjectIODao {

  private static final ProjectIODao INSTANCE = new ProjectIODao();

  private ProjectIODao() {
  }

  public static ProjectIODao getInstance() {
    return INSTANCE;
  }

  public boolean generateDetailedCSVReport(String projectName, String scanName, File file, String encoding,
      int resultTypes, Boolean[] statuses, Boolean[] priorities, Boolean[] predictions) {
    throw new UnsupportedOperationException("not yet");
  }

  public boolean generateDetailedExcelReport(String projectName, String scanName, File file, int resultTypes,
      Boolean[] statuses, Boolean[] priorities, Boolean[] predictions) {
    throw new UnsupportedOperationException("not yet");
  }

  public boolean generateDetailedXMLReport(LoginUser user, String projectName, String scanName, File file,
      String encoding, int resultTypes, Boolean[] statuses, Boolean[] priorities, Boolean[] predictions) {
    throw new UnsupportedOperationException("not yet");
  }

  public boolean generateHTMLSummaryReport(String projectName, String scanName, File file, String encoding,
      String serverUrl, String reportTitle, int resultTypes) {
    throw new UnsupportedOperationException("not yet");
  }

  public boolean generateTextSummaryReport(String projectName, String scanName, File file, String encoding,
      int resultTypes) {
    throw new UnsupportedOperationException("not yet");
  }

  public boolean generateAggReport(String projectName, File file, Boolean[] statuses, Boolean[] priorities,
      Boolean[] predictions) {
    throw new UnsupportedOperationException("not yet");
  }

  public boolean generateAggSummaryReport(String projectName, File file) {
    throw new UnsupportedOperationException("not yet");
  }
}
