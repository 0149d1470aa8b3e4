/*
 * Holds the client's settings in one shared instance whose fields mirror config values in the
 * master database, all keyed by this class. loadConfig copies the server URL and proxy values from
 * the database into the fields, and storeConfig writes them back, so the setters change nothing
 * stored until storeConfig runs. The proxy password is encrypted in the database and plain in the
 * field. The list of current projects and the saved login are read and written straight through
 * the database without being cached. Project and scan lookups go through ProjectDao.
 */
package com.talmerel.scanner.util;

import com.talmerel.api.GlobalyzerAPIException;
import com.talmerel.database.hibernate.util.MasterDao;
import com.talmerel.database.hibernate.util.ProjectDao;
import com.talmerel.scanner.investigator.LoginExecutor;
import com.talmerel.scanner.investigator.LoginExecutorStatus;

import java.io.File;

/**
 * The client's settings: the server URL and proxy, kept in the master database, the selected
 * project and the list of current projects.
 */
public class GyzrConfig {

  /**
   * Created eagerly when the class loads; the private constructor makes this the only instance.
   */
  private static final GyzrConfig INSTANCE = new GyzrConfig();
  /**
   * Prefix of the per-project keys: project "demo" is stored under "currentProject.demo" with its
   * path as the value, and deleteProjectName removes that same key.
   */
  private static final String CURRENT_PROJECT = "currentProject.";

  /**
   * Null until loadConfig or a setter runs; loadConfig overwrites all five of these fields at once
   * with what the database holds.
   */
  private String m_serverUrl = null;
  private String m_proxyHost = null;
  private String m_proxyPort = null;
  private String m_proxyUserName = null;
  private String m_proxyPassword = null;
  /**
   * Starts as an empty string rather than null, and neither loadConfig nor storeConfig touches it,
   * so the selection lives only in memory.
   */
  private String m_selectedProjectName = "";

  private GyzrConfig() {
  }

  public static GyzrConfig getInstance() {
    return INSTANCE;
  }

  public void loadConfig() {
    MasterDao dao = MasterDao.getInstance();
    m_serverUrl = dao.getConfigValue(GyzrConfig.class, "serverUrl");
    m_proxyHost = dao.getConfigValue(GyzrConfig.class, "proxyHost");
    m_proxyPort = dao.getConfigValue(GyzrConfig.class, "proxyPort");
    m_proxyUserName = dao.getConfigValue(GyzrConfig.class, "proxyUserName");
    // The stored value is encrypted, so it is decrypted here and the field holds the plain
    // password that getProxyPassword returns.
    m_proxyPassword = GIUtilities.cryptoDecrypt(dao.getConfigValue(GyzrConfig.class, "proxyPassword"));
  }

  public void storeConfig() {
    MasterDao dao = MasterDao.getInstance();
    dao.setConfigValue(GyzrConfig.class, "serverUrl", m_serverUrl);
    dao.setConfigValue(GyzrConfig.class, "proxyHost", m_proxyHost);
    dao.setConfigValue(GyzrConfig.class, "proxyPort", m_proxyPort);
    dao.setConfigValue(GyzrConfig.class, "proxyUserName", m_proxyUserName);
    // Encrypting before storing keeps the saved value in the form that loadConfig decrypts.
    dao.setConfigValue(GyzrConfig.class, "proxyPassword", GIUtilities.cryptoEncrypt(m_proxyPassword));
  }

  /**
   * Signs in again with the saved credentials, which gives the user the server's rule sets anew.
   */
  public void loadUserRulesets() throws GlobalyzerAPIException {
    MasterDao dao = MasterDao.getInstance();
    // The saved login shares this class's config namespace with the server and proxy settings.
    String user = dao.getConfigValue(GyzrConfig.class, "user_login");
    String password = GIUtilities.cryptoDecrypt(dao.getConfigValue(GyzrConfig.class, "user_password"));
    // A missing user or password stops here, before any login is attempted.
    if (user == null || password == null) {
      throw new GlobalyzerAPIException("No saved login to reload the rule sets with");
    }
    // Any status other than SUCCESS becomes an exception whose message names the status.
    LoginExecutorStatus status = LoginExecutor.getInstance().login(user, password);
    if (status != LoginExecutorStatus.SUCCESS) {
      throw new GlobalyzerAPIException("Reloading the rule sets failed: " + status);
    }
  }

  public String getServerUrl() {
    return m_serverUrl;
  }

  public void setServerUrl(String serverUrl) {
    m_serverUrl = serverUrl;
  }

  public String getProxyHost() {
    return m_proxyHost;
  }

  public void setProxyHost(String proxyHost) {
    m_proxyHost = proxyHost;
  }

  public String getProxyPort() {
    return m_proxyPort;
  }

  public void setProxyPort(String proxyPort) {
    m_proxyPort = proxyPort;
  }

  public String getProxyUserName() {
    return m_proxyUserName;
  }

  public void setProxyUserName(String proxyUserName) {
    m_proxyUserName = proxyUserName;
  }

  public String getProxyPassword() {
    return m_proxyPassword;
  }

  public void setProxyPassword(String proxyPassword) {
    m_proxyPassword = proxyPassword;
  }

  public String getSelectedProjectName() {
    return m_selectedProjectName;
  }

  public void setSelectedProjectName(String projectName) {
    m_selectedProjectName = projectName;
  }

  public void addCurrentProjectName(String projectName, String projectPath) {
    MasterDao.getInstance().setConfigValue(GyzrConfig.class, CURRENT_PROJECT + projectName, projectPath);
  }

  /**
   * @return whether the project was in the list
   */
  public boolean deleteProjectName(String projectName) {
    return MasterDao.getInstance().removeConfigValue(GyzrConfig.class, CURRENT_PROJECT + projectName);
  }

  public ScanConfiguration getScanConfiguration(String projectName, String scanName) {
    // Builds a new configuration on each call, and its constructor queries ProjectDao for the scan
    // and base path every time.
    return new ScanConfiguration(projectName, scanName);
  }

  /**
   * Whether the project exists and its base path is a directory.
   */
  public boolean isProjectValid(String projectName) {
    String basePath = ProjectDao.getBasePath(projectName);
    // The null check comes first so no File is built from null; a base path that names a plain
    // file also counts as invalid.
    return basePath != null && new File(basePath).isDirectory();
  }
}
