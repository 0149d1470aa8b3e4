/*
 * Holds what a login reply or a licence sets for one user, through plain setters and getters. Its
 * rule sets go into one RulesetTable, created with the object and never replaced, so addRuleset
 * fills the same table that getAllRulesets returns.
 */
package com.talmerel.scanner.investigator;

import com.talmerel.scanner.util.RulesetData;
import com.talmerel.scanner.util.RulesetTable;

import java.util.Date;

/**
 * A signed-in user (or the local user of a licence) and the rule sets open to them.
 */
public class LoginUser {

  private String m_email = null;
  private String m_companyName = null;
  /**
   * Stays null until setEndDate is called; LoginExecutor leaves it null when the reply's date
   * cannot be parsed.
   */
  private Date m_endDate = null;
  private String m_serverVersion = null;
  /**
   * These counts start at 0 and change only through their setters.
   */
  private int m_numLines = 0;
  private int m_numProjects = 0;
  private int m_numProducts = 0;
  private int m_numRepositories = 0;
  private final RulesetTable m_rulesets = new RulesetTable();

  /**
   * Returns the table itself, not a copy, so changes made through it show in this user.
   */
  public RulesetTable getAllRulesets() {
    return m_rulesets;
  }

  public void addRuleset(RulesetData rsd) {
    m_rulesets.add(rsd);
  }

  public String getEmail() {
    return m_email;
  }

  public void setEmail(String email) {
    m_email = email;
  }

  public String getCompanyName() {
    return m_companyName;
  }

  public void setCompanyName(String companyName) {
    m_companyName = companyName;
  }

  public Date getEndDate() {
    return m_endDate;
  }

  public void setEndDate(Date endDate) {
    m_endDate = endDate;
  }

  public String getServerVersion() {
    return m_serverVersion;
  }

  public void setServerVersion(String serverVersion) {
    m_serverVersion = serverVersion;
  }

  public void setNumLines(int numLines) {
    m_numLines = numLines;
  }

  public void setNumProjects(int numProjects) {
    m_numProjects = numProjects;
  }

  public void setNumProducts(int numProducts) {
    m_numProducts = numProducts;
  }

  public void setNumRepositories(int numRepositories) {
    m_numRepositories = numRepositories;
  }
}
