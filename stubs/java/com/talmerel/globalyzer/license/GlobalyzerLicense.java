/*
 * Stand-in for the licence library, which can't be had here: a licence with the fields that
 * login reads. Nothing in this stand-in ever creates one; see LicenseUtils.
 */
package com.talmerel.globalyzer.license;

public class GlobalyzerLicense {

  private String companyName;
  private String endDate;
  private int numLines;
  private int numProjects;
  private int numProducts;
  private int numRepositories;

  public String getCompanyName() {
    return companyName;
  }

  /** The last valid day, yyyyMMdd. */
  public String getEndDate() {
    return endDate;
  }

  public int getNumLines() {
    return numLines;
  }

  public int getNumProjects() {
    return numProjects;
  }

  public int getNumProducts() {
    return numProducts;
  }

  public int getNumRepositories() {
    return numRepositories;
  }
}
