/*
 * A JPA entity for one finding of a scan run. It holds the location and rule of the finding, its
 * priority, its status, and an optional prediction. getKey builds the identity that matches a
 * finding to the same finding in the next run, so that status can carry over.
 */
package com.talmerel.database.hibernate.pojos;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One finding of a scan: its result type value, file, line, text, rule, priority index (0 for
 * "C", 1-5), status and, when a prediction report named it, its prediction (1 real, 0 false
 * positive).
 */
@Entity
@Table(name = "GZ_SCAN_RESULT")
public class ScanResult {

  public enum Status {
    ACTIVE, RESOLVED, TODO, DFP, FILTERED, IGNORE, INVALID
  }

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  @Column(length = 100)
  private String projectName;
  @Column(length = 255)
  private String scanName;
  private int resultType;
  @Column(length = 4096)
  private String filePath;
  private int lineNumber;
  @Column(length = 8192)
  private String resultText;
  @Column(length = 255)
  private String ruleName;
  private int priority;
  private Status resultStatus;
  /**
   * Null when no prediction was supplied; otherwise 1 for a real issue and 0 for a false positive.
   */
  private Integer prediction;

  public ScanResult() {
  }

  public ScanResult(String projectName, String scanName, int resultType, String filePath,
      int lineNumber, String resultText, String ruleName, int priority, Status resultStatus) {
    this.projectName = projectName;
    this.scanName = scanName;
    this.resultType = resultType;
    this.filePath = filePath;
    this.lineNumber = lineNumber;
    this.resultText = resultText;
    this.ruleName = ruleName;
    this.priority = priority;
    this.resultStatus = resultStatus;
  }

  /**
   * What makes a result the same one in the next run.
   */
  public String getKey() {
    return resultType + "|" + filePath + "|" + lineNumber + "|" + ruleName + "|" + resultText;
  }

  public String getScanName() {
    return scanName;
  }

  public int getResultType() {
    return resultType;
  }

  public String getFilePath() {
    return filePath;
  }

  public int getLineNumber() {
    return lineNumber;
  }

  public String getResultText() {
    return resultText;
  }

  public String getRuleName() {
    return ruleName;
  }

  public int getPriority() {
    return priority;
  }

  public Status getResultStatus() {
    return resultStatus;
  }

  public void setResultStatus(Status resultStatus) {
    this.resultStatus = resultStatus;
  }

  public Integer getPrediction() {
    return prediction;
  }

  public void setPrediction(Integer prediction) {
    this.prediction = prediction;
  }
}
