package com.talmerel.scanner.util;

import com.talmerel.api.GlobalyzerAPIException;
import com.talmerel.database.hibernate.pojos.Scan;
import com.talmerel.database.hibernate.util.ProjectDao;
import com.talmerel.scanner.investigator.LoginExecutor;
import com.talmerel.scanner.investigator.LoginUser;

import java.io.File;

/**
 * What a run of a scan needs: the stored scan, its project's base path and its rule set.
 */
public class ScanConfiguration {

  private final String m_projectName;
  private final String m_scanName;
  private final Scan m_scan;
  private final String m_basePath;
  private RulesetData m_rulesetData = null;

  public ScanConfiguration(String projectName, String scanName) {
    m_projectName = projectName;
    m_scanName = scanName;
    // Scan and base path are read once here; later changes to the project are not seen.
    m_scan = ProjectDao.getScan(projectName, scanName);
    m_basePath = ProjectDao.getBasePath(projectName);
  }

  /**
   * Whether the scan exists, names a rule set, and its project's base path is a directory.
   */
  public boolean isValid() {
    // loadRulesetData reads the scan without a null check, so this must pass first.
    return m_scan != null && m_scan.getRulesetName() != null && m_basePath != null
        && new File(m_basePath).isDirectory();
  }

  /**
   * Finds the scan's rule set among the user's (the local user's for a local rule set) and loads
   * its rules.
   */
  public void loadRulesetData() throws GlobalyzerAPIException {
    // A scan marked as using a local rule set looks among the local user's rule sets.
    LoginUser user = m_scan.isLocalRuleset() ? LoginExecutor.getLocalUser() : LoginExecutor.getUser();
    // No signed-in user counts as the rule set not being available.
    RulesetData rsd = user == null ? null
        : user.getAllRulesets().getByNameAndOwner(m_scan.getRulesetName(), m_scan.getRulesetOwner());
    if (rsd == null) {
      throw new GlobalyzerAPIException("Rule set '" + m_scan.getRulesetName() + "/" + m_scan.getRulesetOwner()
          + "' is not available to the current user");
    }
    // If loading throws, m_rulesetData keeps its earlier value, null on a first attempt.
    rsd.loadRulesetData();
    m_rulesetData = rsd;
  }

  public String getProjectName() {
    return m_projectName;
  }

  public String getScanName() {
    return m_scanName;
  }

  public Scan getScan() {
    return m_scan;
  }

  public String getBasePath() {
    return m_basePath;
  }

  /**
   * The loaded rule set, or null before loadRulesetData.
   */
  public RulesetData getRulesetData() {
    return m_rulesetData;
  }
}
