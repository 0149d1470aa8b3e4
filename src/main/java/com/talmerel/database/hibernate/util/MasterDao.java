/*
 * Reads and writes projects and configuration values in the master database. Each public method
 * runs in its own transaction through HibernateFactory.inMaster. getInstance ensures the master
 * factory is open on every call. On the first call it creates the instance and checks the stored
 * schema version. Configuration values are keyed by a class name joined to a key.
 */
package com.talmerel.database.hibernate.util;

import com.talmerel.database.hibernate.pojos.ConfigValue;
import com.talmerel.database.hibernate.pojos.Project;

import java.util.List;

/**
 * The master database: projects and configuration values. Getting the instance opens the
 * database.
 */
public class MasterDao {

  /** The schema version this code writes; a database holding another one is refused. */
  private static final String DB_VERSION = "1";

  /**
   * Stays null until a version check passes, so after a refusal the next getInstance call checks
   * again.
   */
  private static MasterDao s_instance = null;

  private MasterDao() {
  }

  public static synchronized MasterDao getInstance() {
    // Runs on every call, so a master factory closed with closeMasterSessionFactory is reopened
    // here before the cached instance is returned.
    HibernateFactory.getMasterSessionFactory();
    if (s_instance == null) {
      MasterDao dao = new MasterDao();
      // A fresh database has no version, so it is stamped with DB_VERSION; any other stored value
      // is refused with IncompatibleDatabaseException.
      String version = dao.getConfigValue(MasterDao.class, "dbVersion");
      if (version == null) {
        dao.setConfigValue(MasterDao.class, "dbVersion", DB_VERSION);
      } else if (!version.equals(DB_VERSION)) {
        throw new IncompatibleDatabaseException("Database version " + version + ", expected " + DB_VERSION);
      }
      s_instance = dao;
    }
    return s_instance;
  }

  public boolean projectExists(String projectName) {
    return HibernateFactory.inMaster(s -> s.get(Project.class, projectName) != null);
  }

  /**
   * Adds a project record; an existing one is replaced only when overwrite is set.
   *
   * @return whether the record was written
   */
  public boolean addProject(String projectName, boolean overwrite) {
    // The existence check and the write are separate transactions.
    if (projectExists(projectName) && !overwrite) {
      return false;
    }
    return HibernateFactory.inMaster(s -> {
      // Merges a record with only the name set, so overwriting an existing project clears its base
      // path, description and dash name.
      s.merge(new Project(projectName));
      return true;
    });
  }

  /**
   * Deletes the project record with the project's scans, results and history.
   */
  public boolean deleteProject(String projectName) {
    // Project data in the project database is removed first, even when no project record exists;
    // the result reports only whether the record existed.
    ProjectDao.deleteProjectData(projectName);
    return HibernateFactory.inMaster(s -> {
      Project p = s.get(Project.class, projectName);
      if (p != null) {
        s.delete(p);
      }
      return p != null;
    });
  }

  public String[] getProjectNames() {
    // Returned sorted by name; an empty database gives an empty array.
    List<String> names = HibernateFactory.inMaster(
        s -> s.createQuery("select p.name from Project p order by p.name", String.class).list());
    return names.toArray(new String[names.size()]);
  }

  public String getConfigValue(Class<?> clazz, String key) {
    return HibernateFactory.inMaster(s -> {
      // A missing entry gives null; callers such as the int and boolean getters treat null as no
      // value.
      ConfigValue v = s.get(ConfigValue.class, id(clazz, key));
      return v == null ? null : v.getConfigValue();
    });
  }

  public void setConfigValue(Class<?> clazz, String key, String value) {
    HibernateFactory.inMaster(s -> {
      // Merge inserts a new entry or replaces an existing value under the same id.
      s.merge(new ConfigValue(id(clazz, key), value));
      return null;
    });
  }

  /**
   * @return whether there was a value to remove
   */
  public boolean removeConfigValue(Class<?> clazz, String key) {
    return HibernateFactory.inMaster(s -> {
      ConfigValue v = s.get(ConfigValue.class, id(clazz, key));
      if (v != null) {
        s.delete(v);
      }
      return v != null;
    });
  }

  public void setConfigValueInt(String key, int value) {
    // The int and boolean helpers all store under MasterDao's class name, so they share one key
    // space.
    setConfigValue(MasterDao.class, key, String.valueOf(value));
  }

  public int getConfigValueInt(String key, int defaultValue) {
    String v = getConfigValue(MasterDao.class, key);
    // A stored value that is not an integer makes Integer.parseInt throw NumberFormatException.
    return v == null ? defaultValue : Integer.parseInt(v);
  }

  public void setConfigValueBoolean(String key, boolean value) {
    setConfigValue(MasterDao.class, key, String.valueOf(value));
  }

  public boolean getConfigValueBoolean(String key, boolean defaultValue) {
    String v = getConfigValue(MasterDao.class, key);
    // Any stored text other than "true", ignoring case, reads as false; only a missing value gives
    // the default.
    return v == null ? defaultValue : Boolean.parseBoolean(v);
  }

  public void setEnhancedScanning(boolean enhancedScanning) {
    setConfigValueBoolean("enhancedScanning", enhancedScanning);
  }

  private static String id(Class<?> clazz, String key) {
    // For example, MasterDao.class with "dbVersion" gives
    // "com.talmerel.database.hibernate.util.MasterDao:dbVersion".
    return clazz.getName() + ":" + key;
  }
}
