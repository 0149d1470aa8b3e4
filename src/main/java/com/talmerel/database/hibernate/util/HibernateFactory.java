package com.talmerel.database.hibernate.util;

import com.talmerel.scanner.util.GIUtilities;

import java.io.File;
import java.util.function.Function;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

/**
 * Holds the two session factories built from globalyzer.cfg.xml: the master one (projects and
 * configuration values) and the project one (scans, results and history of every project). The
 * databases are H2 files in the data directory, or in memory when the cfg's connection URL is an
 * H2 in-memory URL. A closed factory is opened again at its next use.
 */
public class HibernateFactory {

  private static final String CFG_FILE = "globalyzer.cfg.xml";
  private static final String URL_KEY = "hibernate.connection.url";

  private static String s_cfgFileDir = null;
  private static String s_dataDirectory = null;
  private static String s_log4jPropertiesFileDir = null;
  private static String s_dataDictionaryFilesDir = null;
  private static boolean s_inMemoryDb = false;

  private static SessionFactory s_masterSessionFactory = null;
  private static SessionFactory s_sessionFactory = null;

  private HibernateFactory() {
  }

  public static void setCfgFileDir(String dir) {
    s_cfgFileDir = dir;
  }

  public static void setDataDirectory(String dir) {
    s_dataDirectory = dir;
  }

  /**
   * The data directory, or the default one when none was set.
   */
  public static String getDataDirectory() {
    return s_dataDirectory != null ? s_dataDirectory : GIUtilities.getGlobalyzerDir();
  }

  public static void setLog4jPropertiesFileDir(String dir) {
    s_log4jPropertiesFileDir = dir;
  }

  public static String getLog4jPropertiesFileDir() {
    return s_log4jPropertiesFileDir;
  }

  public static void setDataDictionaryFilesDir(String dir) {
    s_dataDictionaryFilesDir = dir;
  }

  public static String getDataDictionaryFilesDir() {
    return s_dataDictionaryFilesDir;
  }

  public static boolean usingInMemoryDb() {
    return s_inMemoryDb;
  }

  /**
   * Synchronized so that concurrent first calls build only one factory.
   */
  public static synchronized SessionFactory getMasterSessionFactory() {
    if (s_masterSessionFactory == null) {
      s_masterSessionFactory = build("master");
    }
    return s_masterSessionFactory;
  }

  /**
   * Synchronized so that concurrent first calls build only one factory.
   */
  public static synchronized SessionFactory getSessionFactory() {
    if (s_sessionFactory == null) {
      s_sessionFactory = build("projects");
    }
    return s_sessionFactory;
  }

  public static synchronized void closeSessionFactory() {
    if (s_sessionFactory != null) {
      // Set to null after closing so the next get builds a fresh factory.
      s_sessionFactory.close();
      s_sessionFactory = null;
    }
  }

  public static synchronized void closeMasterSessionFactory() {
    if (s_masterSessionFactory != null) {
      s_masterSessionFactory.close();
      s_masterSessionFactory = null;
    }
  }

  private static SessionFactory build(String dbName) {
    Configuration cfg = new Configuration();
    if (s_cfgFileDir != null) {
      // An explicit directory takes precedence over the cfg found as a classpath resource.
      cfg.configure(new File(s_cfgFileDir, CFG_FILE));
    } else {
      cfg.configure(CFG_FILE);
    }
    // This is set on every build, so it reflects the cfg read last. It only has meaning once a
    // factory has been built.
    s_inMemoryDb = cfg.getProperty(URL_KEY).startsWith("jdbc:h2:mem:");
    // Each database gets its own name. In memory, build("master") gives
    // jdbc:h2:mem:master;DB_CLOSE_DELAY=-1, which keeps the database alive after its last
    // connection closes. On file, it is the absolute path of "master" in the data directory.
    String url = s_inMemoryDb ? "jdbc:h2:mem:" + dbName + ";DB_CLOSE_DELAY=-1"
        : "jdbc:h2:file:" + new File(getDataDirectory(), dbName).getAbsolutePath();
    cfg.setProperty(URL_KEY, url);
    return cfg.buildSessionFactory();
  }

  /**
   * Runs work in one transaction of the master database.
   */
  static <T> T inMaster(Function<Session, T> work) {
    return inTransaction(getMasterSessionFactory(), work);
  }

  /**
   * Runs work in one transaction of the project database.
   */
  static <T> T inProject(Function<Session, T> work) {
    return inTransaction(getSessionFactory(), work);
  }

  private static <T> T inTransaction(SessionFactory factory, Function<Session, T> work) {
    // The session closes on every path, whether after a commit or a rollback.
    try (Session session = factory.openSession()) {
      Transaction tx = session.beginTransaction();
      try {
        T result = work.apply(session);
        tx.commit();
        return result;
      } catch (RuntimeException e) {
        // The rollback runs before the rethrow, so the caller gets the original exception and
        // nothing of the failed work is committed.
        tx.rollback();
        throw e;
      }
    }
  }
}
