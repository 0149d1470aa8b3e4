/*
 * A JPA entity storing, for one run of a scan, the result counts of a single result type by
 * status, plus that run's error and warning counts. One run thus gives one row per result type,
 * all sharing a history id. The constructor takes the status counts as an array indexed by
 * ScanResult.Status ordinal and copies them into named columns.
 */
package com.talmerel.database.hibernate.pojos;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The counts of one result type after one run of a scan. The history id numbers the runs of a
 * scan.
 */
@Entity
@Table(name = "GZ_SCAN_HISTORY")
public class ScanHistory {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * Numbers the runs of one scan; several rows share it, one per result type.
   */
  private Integer historyId;
  @Column(length = 100)
  private String projectName;
  @Column(length = 255)
  private String scanName;
  private Date scanDate;
  /**
   * The result type's index, the same value ScanResult.resultType holds.
   */
  private int resultType;
  private Integer activeCount;
  private Integer resolvedCount;
  private Integer todoCount;
  private Integer dfpCount;
  private Integer filteredCount;
  private Integer ignoreCount;
  private Integer invalidCount;
  private Integer errorsCount;
  private Integer warningsCount;

  public ScanHistory() {
  }

  /**
   * Counts come from the array; errors and warnings are passed separately because they are tallied
   * per result type outside the status counts.
   */
  public ScanHistory(String projectName, String scanName, Integer historyId, Date scanDate,
      int resultType, int[] counts, int errors, int warnings) {
    this.projectName = projectName;
    this.scanName = scanName;
    this.historyId = historyId;
    this.scanDate = scanDate;
    this.resultType = resultType;
    setCounts(counts);
    errorsCount = errors;
    warningsCount = warnings;
  }

  /**
   * @param counts results of the type by status, indexed by ScanResult.Status ordinal
   */
  public void setCounts(int[] counts) {
    activeCount = counts[ScanResult.Status.ACTIVE.ordinal()];
    resolvedCount = counts[ScanResult.Status.RESOLVED.ordinal()];
    todoCount = counts[ScanResult.Status.TODO.ordinal()];
    dfpCount = counts[ScanResult.Status.DFP.ordinal()];
    filteredCount = counts[ScanResult.Status.FILTERED.ordinal()];
    ignoreCount = counts[ScanResult.Status.IGNORE.ordinal()];
    invalidCount = counts[ScanResult.Status.INVALID.ordinal()];
  }

  public Long getId() {
    return id;
  }

  public Integer getHistoryId() {
    return historyId;
  }

  public String getProjectName() {
    return projectName;
  }

  public String getScanName() {
    return scanName;
  }

  public Date getScanDate() {
    return scanDate;
  }

  public int getResultType() {
    return resultType;
  }

  public Integer getActiveCount() {
    return activeCount;
  }

  public Integer getResolvedCount() {
    return resolvedCount;
  }

  public Integer getTodoCount() {
    return todoCount;
  }

  public Integer getDfpCount() {
    return dfpCount;
  }

  public Integer getFilteredCount() {
    return filteredCount;
  }

  public Integer getIgnoreCount() {
    return ignoreCount;
  }

  public Integer getInvalidCount() {
    return invalidCount;
  }

  public Integer getErrorsCount() {
    return errorsCount;
  }

  public Integer getWarningsCount() {
    return warningsCount;
  }
}
