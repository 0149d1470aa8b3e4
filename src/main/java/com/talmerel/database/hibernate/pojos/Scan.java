/*
 * A JPA entity recording one named scan of a project and its settings. The row id is generated by
 * the database, and the scan is addressed by project name and scan name. Scan items are kept as
 * one newline-joined column, and the check flags are nullable Booleans. The two-argument
 * constructor stamps the creation time.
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
 * A scan of a project: the rule set it runs and every setting it was created with. A null check
 * flag means the type is checked.
 */
@Entity
@Table(name = "GZ_SCAN")
public class Scan {

  /**
   * Filled by the database identity column on insert; null until the entity is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  @Column(length = 100)
  private String projectName;
  @Column(length = 255)
  private String scanName;
  @Column(length = 4096)
  private String description;
  @Column(length = 255)
  private String rulesetName;
  @Column(length = 255)
  private String rulesetOwner;
  /**
   * A primitive, so it is false unless set.
   */
  private boolean localRuleset;
  /** Scan items, one a line; null for the whole project. */
  @Column(length = 65536)
  private String scanItems;
  @Column(length = 100)
  private String encoding;
  /**
   * Null counts as checked, so a getter returning null must not be read as false.
   */
  private Boolean checkEmbeddedStrings;
  private Boolean checkLocaleSensitiveMethods;
  private Boolean checkGeneralPatterns;
  private Boolean checkStaticFileReferences;
  @Column(length = 1024)
  private String todoComment;
  @Column(length = 1024)
  private String ignoreNextLineComment;
  @Column(length = 1024)
  private String startIgnoreComment;
  @Column(length = 1024)
  private String endIgnoreComment;
  /**
   * A Boolean like the check flags; null means no choice was stored.
   */
  private Boolean useMachineLearning;
  @Column(length = 4096)
  private String gbmFile;
  @Column(length = 4096)
  private String wordFile;
  /**
   * Set only by the two-argument constructor; the no-argument constructor used by JPA leaves it to
   * the loaded row.
   */
  private Date created;

  public Scan() {
  }

  /**
   * Records the creation time as now.
   */
  public Scan(String projectName, String scanName) {
    this.projectName = projectName;
    this.scanName = scanName;
    this.created = new Date();
  }

  public String getProjectName() {
    return projectName;
  }

  public String getScanName() {
    return scanName;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getRulesetName() {
    return rulesetName;
  }

  public void setRulesetName(String rulesetName) {
    this.rulesetName = rulesetName;
  }

  public String getRulesetOwner() {
    return rulesetOwner;
  }

  public void setRulesetOwner(String rulesetOwner) {
    this.rulesetOwner = rulesetOwner;
  }

  public boolean isLocalRuleset() {
    return localRuleset;
  }

  public void setLocalRuleset(boolean localRuleset) {
    this.localRuleset = localRuleset;
  }

  public String[] getScanItems() {
    // Rebuilds the items by splitting on newline: "src\nlib" gives ["src", "lib"]. An item that
    // itself holds a newline comes back as two items, and trailing empty items are dropped by
    // split.
    return scanItems == null ? null : scanItems.split("\n");
  }

  public void setScanItems(String[] items) {
    // Null and an empty array are both stored as null, which getScanItems returns as null (whole
    // project), never as an empty array. For example, ["src", "lib"] is stored as "src\nlib".
    this.scanItems = (items == null || items.length == 0) ? null : String.join("\n", items);
  }

  public String getEncoding() {
    return encoding;
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public Boolean getCheckEmbeddedStrings() {
    return checkEmbeddedStrings;
  }

  public void setCheckEmbeddedStrings(Boolean check) {
    this.checkEmbeddedStrings = check;
  }

  public Boolean getCheckLocaleSensitiveMethods() {
    return checkLocaleSensitiveMethods;
  }

  public void setCheckLocaleSensitiveMethods(Boolean check) {
    this.checkLocaleSensitiveMethods = check;
  }

  public Boolean getCheckGeneralPatterns() {
    return checkGeneralPatterns;
  }

  public void setCheckGeneralPatterns(Boolean check) {
    this.checkGeneralPatterns = check;
  }

  public Boolean getCheckStaticFileReferences() {
    return checkStaticFileReferences;
  }

  public void setCheckStaticFileReferences(Boolean check) {
    this.checkStaticFileReferences = check;
  }

  public String getTodoComment() {
    return todoComment;
  }

  public void setTodoComment(String todoComment) {
    this.todoComment = todoComment;
  }

  public String getIgnoreNextLineComment() {
    return ignoreNextLineComment;
  }

  public void setIgnoreNextLineComment(String comment) {
    this.ignoreNextLineComment = comment;
  }

  public String getStartIgnoreComment() {
    return startIgnoreComment;
  }

  public void setStartIgnoreComment(String comment) {
    this.startIgnoreComment = comment;
  }

  public String getEndIgnoreComment() {
    return endIgnoreComment;
  }

  public void setEndIgnoreComment(String comment) {
    this.endIgnoreComment = comment;
  }

  public Boolean getUseMachineLearning() {
    return useMachineLearning;
  }

  public void setUseMachineLearning(Boolean useMachineLearning) {
    this.useMachineLearning = useMachineLearning;
  }

  public String getGbmFile() {
    return gbmFile;
  }

  public String getWordFile() {
    return wordFile;
  }

  /**
   * Sets both model file paths together, so neither can be changed alone through this class.
   */
  public void setMachineLearningFiles(String gbmFile, String wordFile) {
    this.gbmFile = gbmFile;
    this.wordFile = wordFile;
  }
}
