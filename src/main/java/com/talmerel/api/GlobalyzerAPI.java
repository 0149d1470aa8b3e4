/*
 * Static facade over the Globalyzer scanner that sets up a session (config file, logging, data and
 * dictionary directories, dictionary index, database), logs in either to a server or against a
 * local license, and then creates, runs, reports on and deletes projects and scans. Every method
 * shares the static fields below. SESSION_SET makes setup happen once, and m_useLocalRulesets plus
 * the stored credentials decide how findRuleSet resolves a rule set and which calls are refused.
 * The expected order is session setup (login does it on demand), then a project, then scans in it,
 * then executeScan, which runs doScan, doPostScanProcessing and the report writers for each scan.
 * Failures are usually logged and rethrown as GlobalyzerAPIException with a method-prefixed
 * message.
 */
package com.talmerel.api;

import com.talmerel.CoreMessages;
import com.talmerel.database.hibernate.pojos.ScanFilter;
import com.talmerel.database.hibernate.pojos.ScanHistory;
import com.talmerel.database.hibernate.util.HibernateFactory;
import com.talmerel.database.hibernate.util.IncompatibleDatabaseException;
import com.talmerel.database.hibernate.util.MasterDao;
import com.talmerel.database.hibernate.util.ProjectDao;
import com.talmerel.database.hibernate.util.ProjectIODao;
import com.talmerel.database.hibernate.util.ScanResultType;
import com.talmerel.globalyzer.license.GlobalyzerLicense;
import com.talmerel.globalyzer.license.LicenseUtils;
import com.talmerel.scanner.dictionary.Indexer;
import com.talmerel.scanner.investigator.LoginExecutor;
import com.talmerel.scanner.investigator.LoginExecutorStatus;
import com.talmerel.scanner.investigator.LoginUser;
import com.talmerel.scanner.investigator.ScanController;
import com.talmerel.scanner.investigator.ScanExecutor;
import com.talmerel.scanner.util.GIUtilities;
import com.talmerel.scanner.util.GyzrConfig;
import com.talmerel.scanner.util.GyzrLogger;
import com.talmerel.scanner.util.RulesetComparator;
import com.talmerel.scanner.util.RulesetData;
import com.talmerel.scanner.util.RulesetTable;
import com.talmerel.scanner.util.ScanConfiguration;
import com.talmerel.scanner.util.SynchronizedDateFormatter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members and state, so every caller in the JVM shares one session, one login
 * mode and one set of stored credentials.
 */
public class GlobalyzerAPI {

    /**
     * Upper bound on scan name length: an explicit name longer than this is rejected in
     * createScanWithInfo, while generated default names are cut to this length instead.
     */
    private static final int MAX_SCANNAME_LEN = 255;
    /**
     * Project names longer than this many characters are rejected by createProject, after the
     * empty-name and illegal-character checks.
     */
    private static final int MAX_PROJNAME_LEN = 100;
    /**
     * Largest scan timeout in seconds that setSessionSettings accepts; any value from 0 up to this
     * is stored, and anything else is logged and ignored. getMaxScanTimeout exposes it to callers.
     */
    private static final int MAX_SCAN_TIMEOUT = 600;

    /**
     * Indicates whether an in-memory database is being used to store Globalyzer data
     */
    private static boolean USING_IN_MEMORY_DB = false;

    /**
     * Set to true at the very start of setSessionSettings and never reset in this class, so later
     * calls to setSessionSettings and initializeGlobalyzerForMaven return at once, even after
     * closeDatabaseConnection.
     */
    private static boolean SESSION_SET = false;

    /**
     * Changed only through setSendScanHistory; doScan records scan history only while this is true
     * and local rule sets are not in use.
     */
    private static boolean m_sendScanHistory = true;

    /**
     * login status for scanning process
     */
    private static boolean m_isLoggedIn = false;

    /**
     * Rewritten by every call to the full login overload. When true, findRuleSet reads rule sets
     * from disk, a rule set owner becomes mandatory, scan history is skipped, XML reports use the
     * local user, and createProjectScans, reloadRuleSets, sendUseLog and listRuleSets refuse to
     * run.
     */
    private static boolean m_useLocalRulesets = false;

    // location of local rule sets; when null the project's talmerel directory is used
    private static String m_rulesetLocation = null;

    /**
     * Recomputed on local-rule-set login as true only when username, password and server are all
     * non-null; findRuleSet tries its fallback server login only while this is true.
     */
    private static boolean m_canLogin = true;

    // keep these values around in case the current rule set needs to be found and
    // initializing the session had not setup a way to login to the server
    private static String m_username = null;
    private static String m_password = null;
    private static String m_server = null;
    private static String m_proxyUser = null;
    private static String m_proxyPassword = null;
    private static String m_proxyHost = null;
    private static String m_proxyPort = null;

    /**
     * Private so the class cannot be instantiated; all use goes through the static methods.
     */
    private GlobalyzerAPI() {
    }

    /**
     *
     * @param clientVersion
     * @param serverVersion
     *
     * This method is used to compare versions across Globalyzer
     *
     * @return boolean with true is versions match
     *
     */
    public static boolean isVersionMatch(String clientVersion, String serverVersion) {
        // True only when GIUtilities.compareVersions reports the two version strings as equal
        // (result 0); any ordering difference in either direction gives false.
        return (GIUtilities.compareVersions(clientVersion, serverVersion) == 0);
    }

    /**
     * @return the current version and build number
     */
    public static String getCoreVersionWithBuildNumber() {
        return GIUtilities.getCoreVersionWithBuildNumber();
    }

    /**
     * @return the current Globalyzer application program id (APID)
     */
    public static String getAPID() {
        return GIUtilities.getAPID();
    }

    /**
     * Lets callers check a timeout against the same limit that setSessionSettings enforces before
     * passing it in.
     */
    public static int getMaxScanTimeout() {
        return MAX_SCAN_TIMEOUT;
    }

    /**
     * The same validity test is used by executeScan, which only warns on failure, and by
     * convertPrioritiesFromStringToBooleanArray, which then falls back to all priorities.
     */
    public static boolean isValidPriorityString(String priorityString) {
        return GIUtilities.isValidPriorityString(priorityString);
    }

    /**
     * This method initializes Globalyzer API framework for Maven plugin execution.
     *
     * @param clazz class used to load the bundled resources
     * @param dataDictionaryDir
     *            Directory where log and dictionary files are stored.
     * @param log4jPropertiesFileDir
     *            Directory where log4j2.xml is located.
     * @param setLog4jProperties
     *            true means logging is set up from the log4j2.xml file.
     * @param filterWithDictionary
     *            true means that we want to filter warnings against Talmerel dictionary
     * @param scanTimeout
     *            An integer value in seconds.
     * @param enhancedScanning
     *            true means enhanced scanning needs to be enabled.
     * @param serverUrl
     * @param username
     * @param password
     * @throws GlobalyzerAPIException
     */
    public static synchronized void initializeGlobalyzerForMaven(Class<?> clazz, String dataDictionaryDir, String log4jPropertiesFileDir, Boolean setLog4jProperties,
                                                                 Boolean filterWithDictionary, String scanTimeout, boolean enhancedScanning, String serverUrl,
                                                                 String username, String password) throws GlobalyzerAPIException {
        // Returns before touching the file system once a session exists. SESSION_SET is only set
        // inside setSessionSettings, so a failure in the copy steps below leaves it false and a
        // retry repeats the whole sequence.
        if (SESSION_SET) {
            return;
        }

        try {
            File outDir = null;
            File outFile = null;

            // Creates the dictionary target directory up front so the Files.copy calls below have
            // a parent; if creation fails, the later copy throws and is reported as
            // GlobalyzerAPIException naming the file.
            outDir = new File(dataDictionaryDir + "/install/data/dict");
            if (!outDir.exists()) {
                outDir.mkdirs();
            }

            outDir = new File(dataDictionaryDir + "/log");
            if (!outDir.exists()) {
                outDir.mkdirs();
            }

            // The bundled configuration is copied only when no file is present, so an edited copy
            // in the install directory survives later runs. A missing resource or a failed copy
            // ends in the catch below with the target path in the message.
            outFile = new File(dataDictionaryDir + "/install/globalyzer.cfg.xml");
            if (!outFile.exists()) {
                try (InputStream inputS = clazz.getResourceAsStream("/globalyzer.cfg.xml")) {
                    Files.copy(inputS, outFile.toPath());
                } catch (Exception e) {
                    throw new GlobalyzerAPIException("GlobalyzerAPI.initializeGlobalyzerForMaven: Cannot copy resource to " + outFile.getAbsolutePath());
                }
            }

            outFile = new File(dataDictionaryDir + "/install/log4j2.xml");
            if (!outFile.exists()) {
                try (InputStream inputS = clazz.getResourceAsStream("/log4j2.xml");
                     Scanner s = new Scanner(inputS)) {
                    // The "\A" delimiter matches only at the start of input, so the first token is
                    // the entire stream; an empty resource yields no token and the content becomes
                    // "".
                    s.useDelimiter("\\A");
                    String content = s.hasNext() ? s.next() : "";
                    // Backslashes are turned into forward slashes before the path is used as a
                    // replaceAll replacement, because a backslash in a replacement string is read
                    // as an escape. A Windows-style path with backslashes therefore arrives as the
                    // same path with forward slashes, and every "DBLOC" placeholder in the
                    // template is replaced with it.
                    String normalizedDataDictionaryDir = dataDictionaryDir.replaceAll("[\\\\]", "/");
                    content = content.replaceAll("DBLOC", normalizedDataDictionaryDir);
                    Files.write(outFile.toPath(), content.getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    throw new GlobalyzerAPIException("GlobalyzerAPI.initializeGlobalyzerForMaven: Cannot copy resource to " + outFile.getAbsolutePath());
                }
            }

            // Names of dictionary files copied from the "/data/dict/" resources into
            // install/data/dict; each is copied only when absent, and adding a name here is enough
            // to ship another file.
            String[] dictNames = new String[]{"talmerel-dictionary",};
            for (String name : dictNames) {
                outFile = new File(dataDictionaryDir + "/install/data/dict/" + name);
                if (!outFile.exists()) {
                    try (InputStream inputS = clazz.getResourceAsStream("/data/dict/" + name);) {
                        Files.copy(inputS, outFile.toPath());
                    } catch (Exception e) {
                        throw new GlobalyzerAPIException("GlobalyzerAPI.initializeGlobalyzerForMaven: Cannot copy resource to " + outFile.getAbsolutePath());
                    }
                }
            }

            // The install directory is passed as both the dictionary-files directory and the
            // config directory, matching where the copies above were placed: setSessionSettings
            // looks for install/data/dict and install/globalyzer.cfg.xml.
            String installDir = dataDictionaryDir + "/install";
            setSessionSettings(dataDictionaryDir, installDir, installDir, log4jPropertiesFileDir, setLog4jProperties, filterWithDictionary, scanTimeout);
            // Comes after setSessionSettings, which configures the data and config locations and
            // first obtains MasterDao.
            MasterDao.getInstance().setEnhancedScanning(enhancedScanning);

            // Always a server login with no proxy settings and local rule sets off; a login
            // failure aborts initialization even though the session is already marked as set.
            login(username, password, serverUrl, null, null, null, null);
        } catch (Exception e) {
            // Every failure, including a GlobalyzerAPIException raised above, is rewrapped with
            // only its message text; the original exception is not attached as a cause.
            throw new GlobalyzerAPIException(e.getMessage());
        }
    }

    /**
     * This method initializes Globalyzer API framework.
     *
     * @param dataDictionaryDir
     *            Directory where log and dictionary files are stored. It is created if missing.
     * @param dataDictionaryFilesDir
     *            Directory where dictionary directory is stored. It must be a valid directory.
     *            The actual dictionary files are stored in the 'data/dict' subdirectory
     * @param cfgFileDir
     *            Directory where config files (globalyzer.cfg.xml) are stored. It must be a valid directory.
     * @param log4jPropertiesFileDir
     *            Directory where log4j2.xml is located.
     * @param setLog4jProperties
     *            true (or null) means logging is set up from the log4j2.xml file.
     * @param filterWithDictionary
     *            true means that we want to filter warnings against Talmerel dictionary
     * @param scanTimeout
     *            An integer value in seconds, between 0 and 600.
     * @throws GlobalyzerAPIException
     */
    public static void setSessionSettings(String dataDictionaryDir, String dataDictionaryFilesDir, String cfgFileDir,
                                          String log4jPropertiesFileDir, Boolean setLog4jProperties, Boolean filterWithDictionary,
                                          String scanTimeout) throws GlobalyzerAPIException {
        // Once SESSION_SET is true nothing here runs again. Because the flag is set before any
        // check, a first call that later throws still leaves the session marked as set, and later
        // calls return without retrying.
        if (SESSION_SET) {
            return;
        }
        SESSION_SET = true;

        // The config directory is optional; when null, HibernateFactory keeps whatever config
        // location it already has. When given, the file must exist or setup stops with an
        // exception.
        if (cfgFileDir != null) {
            File f = new File(cfgFileDir + "/globalyzer.cfg.xml");
            if (!f.exists()) {
                String message = "GlobalyzerAPI.setSessionSettings: Configuration File Not Found - " + f.getAbsolutePath();
                GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                throw new GlobalyzerAPIException(message);
            }

            HibernateFactory.setCfgFileDir(cfgFileDir);
        }

        // A null data directory falls back to GIUtilities.getGlobalyzerDir(); a blank string (or a
        // null fallback) skips data directory setup entirely.
        if (dataDictionaryDir == null) {
            dataDictionaryDir = GIUtilities.getGlobalyzerDir();
        }

        if (dataDictionaryDir != null && dataDictionaryDir.trim().length() > 0) {
            File f = new File(dataDictionaryDir);
            // An existing directory is used as is and a missing one is created. If creation fails,
            // for example because the path names a plain file, a localized message goes to
            // standard error, no data directory is registered and setup continues.
            if (f.exists() && f.isDirectory()) {
                HibernateFactory.setDataDirectory(dataDictionaryDir);
            } else if (!f.mkdirs()) {
                System.err.println(CoreMessages.format(CoreMessages.getString("com.talmerel.scanner.util.GIUtilities.DATADIR_525"), new Object[]{dataDictionaryDir}));
            } else {
                HibernateFactory.setDataDirectory(dataDictionaryDir);
            }
        }

        try {
            // Null counts as true, so the three-argument overload and the implicit setup done by
            // login configure logging as well. The log4j directory is optional; without it
            // setupLogging still runs with no registered directory.
            if (setLog4jProperties == null || setLog4jProperties) {
                if (log4jPropertiesFileDir != null) {
                    File f = new File(log4jPropertiesFileDir + "/log4j2.xml");
                    if (!f.exists()) {
                        String message = "GlobalyzerAPI.setSessionSettings: log4jproperties File Not Found - " + f.getAbsolutePath();
                        GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                        throw new GlobalyzerAPIException(message);
                    }

                    HibernateFactory.setLog4jPropertiesFileDir(log4jPropertiesFileDir);
                }

                GIUtilities.setupLogging(null, GlobalyzerAPI.class);
            }

            // The dictionary directory must contain a data/dict subdirectory; the check is on that
            // subdirectory, not on the given path itself.
            if (dataDictionaryFilesDir != null) {
                File f = new File(dataDictionaryFilesDir + "/data/dict");
                if (!f.exists() || !f.isDirectory()) {
                    String message = "GlobalyzerAPI.setSessionSettings: Dictionary Dir Not Found - " + f.getAbsolutePath();
                    GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                    throw new GlobalyzerAPIException(message);
                }

                HibernateFactory.setDataDictionaryFilesDir(dataDictionaryFilesDir);
            }

            // The index is built after the dictionary location has been registered above.
            Indexer.createIndex();

            // Clears any selected project so later calls start without one; project-specific
            // methods select their project explicitly.
            GyzrConfig.getInstance().setSelectedProjectName("");

            try {
                // Obtaining MasterDao here makes database problems show up during setup. The
                // in-memory flag is read once and later decides which scan-history call doScan
                // uses.
                MasterDao.getInstance();
                USING_IN_MEMORY_DB = HibernateFactory.usingInMemoryDb();

            } catch (Throwable ex) {
                // Neither database branch throws: both log, print to standard error and end the
                // JVM with status -1, so a caller cannot catch these failures.
                if (ex instanceof IncompatibleDatabaseException) {
                    GyzrLogger.getLogger(GlobalyzerAPI.class).warn(APIMessages.getString("com.talmerel.API.INCOMPA_9"), ex);
                    System.err.println(APIMessages.getString("com.talmerel.API.GLOBALY_10"));
                    System.exit(-1);
                } else {
                    GyzrLogger.getLogger(GlobalyzerAPI.class).error(APIMessages.getString("com.talmerel.API.FAILEDT_11"), ex);
                    System.err.println(APIMessages.getString("com.talmerel.API.GLOBALY_12"));

                    //look for the last cause thrown, it is usually the cause of the problem
                    Throwable cause = ex;
                    Throwable lastCause = null;
                    while ((cause = cause.getCause()) != null) {
                        lastCause = cause;
                    }

                    if (lastCause != null) {
                        System.err.println(APIMessages.getString("com.talmerel.API.DATABAS_13") + lastCause.toString());
                    }
                    System.exit(-1);
                }
            }
        } catch (GlobalyzerAPIException e) {
            // Missing-file errors raised above are passed on unchanged; any other Exception is
            // swallowed, and setup continues with the timeout and filter settings below.
            throw e;
        } catch (Exception e) {
            // do nothing
        }

        // A non-numeric string leaves valueInt at -1 and falls into the warning. For example "30"
        // stores 30 and "0" stores 0, while "900" or "abc" only log a warning and keep the stored
        // default.
        if (scanTimeout != null) {
            int valueInt = -1;
            try {
                valueInt = Integer.parseInt(scanTimeout);
            } catch (Exception e) {
                // do nothing
            }

            if (valueInt >= 0 && valueInt <= MAX_SCAN_TIMEOUT) {
                MasterDao.getInstance().setConfigValueInt("scanTimeoutSec", valueInt);
            } else {
                String message = "GlobalyzerAPI.sessionSettings: Scan Timeout setting incorrect, leaving as default";
                GyzrLogger.getLogger(GlobalyzerAPI.class).warn(message);
            }
        }

        // Null leaves the stored filter setting unchanged; MasterDao is used here, so this also
        // depends on the database having opened above.
        if (filterWithDictionary != null) {
            MasterDao.getInstance().setConfigValueBoolean("filterAgainstDictionary", filterWithDictionary);
        }
    }

    /**
     * Short form with no config, log4j or dictionary directories; logging is still set up, and
     * only the data location, filter flag and timeout are applied.
     */
    public static void setSessionSettings(String dataDictionaryLocation, Boolean filterWithDictionary, String scanTimeout) throws GlobalyzerAPIException {
        setSessionSettings(dataDictionaryLocation, null, null, null, true, filterWithDictionary, scanTimeout);
    }

    /**
     * Login and store configuration.
     *
     * @param username
     * @param password
     * @param server
     * @throws GlobalyzerAPIException
     */
    public static void login(String username, String password, String server, String proxyUser, String proxyPassword, String proxyHost, String proxyPort) throws GlobalyzerAPIException {
        // Server login that keeps the stored proxy settings for any null proxy argument and turns
        // local rule sets off.
        login(username, password, server, proxyUser, proxyPassword, proxyHost, proxyPort, false, null, null);
    }

    /**
     * Login and store configuration.
     * If useLocalRulesets is set to true, the license is validated instead of logging in to the server,
     * and the credentials are kept for a later login if a rule set cannot be found locally.
     *
     * @param username
     * @param password
     * @param server
     * @param proxyUser
     * @param proxyPassword
     * @param proxyHost
     * @param proxyPort
     * @param useLocalRulesets
     * @param rulesetLocation
     * @param licenseLocation
     * @throws GlobalyzerAPIException
     */
    public static void login(String username, String password, String server, String proxyUser, String proxyPassword,
                             String proxyHost, String proxyPort, boolean useLocalRulesets, String rulesetLocation, String licenseLocation)
            throws GlobalyzerAPIException {
        // Lets login be the first call: a default session is set up on demand, which also
        // configures logging and opens the database.
        if (!SESSION_SET) {
            setSessionSettings(null, null, null);
        }

        // Overwrites the mode on every call, so a later server login switches local mode off. The
        // flag is set before license validation, so a failed local login still leaves local mode
        // on.
        m_useLocalRulesets = useLocalRulesets;

        if (m_useLocalRulesets) {
            GlobalyzerLicense l;
            try {
                // The license must validate and be within its end date before any credential is
                // stored; any failure becomes a GlobalyzerAPIException prefixed
                // "GlobalyzerLicense: ".
                l = LicenseUtils.validateLicenseAndCheckEndDate(licenseLocation);
            } catch (Exception ex) {
                throw new GlobalyzerAPIException("GlobalyzerLicense: " + ex.getMessage());
            }
            // Credentials are kept only so findRuleSet can log in later when a rule set is missing
            // on disk. m_isLoggedIn is cleared even after an earlier successful server login, so
            // that fallback starts from a fresh login.
            m_username = username;
            m_password = password;
            m_server = server;
            m_proxyUser = proxyUser;
            m_proxyPassword = proxyPassword;
            m_proxyHost = proxyHost;
            m_proxyPort = proxyPort;
            m_isLoggedIn = false;
            m_rulesetLocation = rulesetLocation;
            m_canLogin = (username != null && password != null && server != null);
            // Builds a user from the license (company, end date and the line, project, product and
            // repository limits). Once registered with LoginExecutor it becomes the cache that
            // findRuleSet fills and the first source for getAccountExpirationDate.
            LoginUser u = new LoginUser();
            u.setCompanyName(l.getCompanyName());
            String dateStr = l.getEndDate();
            try {
                // An end date that fails to parse with the YYYYMMDD formatter is ignored, leaving
                // the local user's end date unset.
                u.setEndDate(GIUtilities.YYYYMMDD.parse(dateStr));
            } catch (Exception e) {
                // do nothing
            }
            u.setNumLines(l.getNumLines());
            u.setNumProjects(l.getNumProjects());
            u.setNumProducts(l.getNumProducts());
            u.setNumRepositories(l.getNumRepositories());
            LoginExecutor.setLocalUser(u);
            String message = "GlobalyzerAPI: Using local rule sets";
            GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
        } else {
            performLogin(username, password, server, proxyUser, proxyPassword, proxyHost, proxyPort);
        }
    }

    private static void performLogin(String username, String password, String server, String proxyUser, String proxyPassword,
                                     String proxyHost, String proxyPort) throws GlobalyzerAPIException {
        // Loads the stored configuration, overlays only the non-null server and proxy arguments
        // and stores it again, so null arguments keep persisted values and given ones persist for
        // later sessions.
        GyzrConfig.getInstance().loadConfig();

        if (server != null) {
            GyzrConfig.getInstance().setServerUrl(server);
        }
        if (proxyHost != null) {
            GyzrConfig.getInstance().setProxyHost(proxyHost);
        }
        if (proxyPort != null) {
            GyzrConfig.getInstance().setProxyPort(proxyPort);
        }
        if (proxyUser != null) {
            GyzrConfig.getInstance().setProxyUserName(proxyUser);
        }
        if (proxyPassword != null) {
            GyzrConfig.getInstance().setProxyPassword(proxyPassword);
        }

        GyzrConfig.getInstance().storeConfig();

        // A null username or password falls back to the stored "user_login" value or the decrypted
        // "user_password" value; if either is still null, the else branch below rejects the call.
        String t_username = null;
        if (username != null) {
            t_username = username;
        } else {
            t_username = MasterDao.getInstance().getConfigValue(GyzrConfig.class, "user_login");
        }

        String t_password = null;
        if (password != null) {
            t_password = password;
        } else {
            t_password = GIUtilities.cryptoDecrypt(MasterDao.getInstance().getConfigValue(GyzrConfig.class, "user_password"));
        }

        if (t_username != null && t_password != null) {
            try {
                // Only SUCCESS sets m_isLoggedIn; every other status throws a message naming the
                // cause, and an unrecognised status gives "Unknown failure".
                LoginExecutorStatus status = LoginExecutor.getInstance().login(t_username, t_password);
                if (status == LoginExecutorStatus.SUCCESS) {
                    // User has successfully logged in to Globalyzer Server
                    m_isLoggedIn = true;

                    String message = "GlobalyzerAPI.login: New user '" + t_username + "' successfully logged in";
                    GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
                } else if (status == LoginExecutorStatus.INVALID_USER) {
                    String message = "Invalid User '" + t_username + "'";
                    throw new GlobalyzerAPIException(message);
                } else if (status == LoginExecutorStatus.INVALID_PASSWORD) {
                    String message = "Invalid Password for user '" + t_username + "'";
                    throw new GlobalyzerAPIException(message);
                } else if (status == LoginExecutorStatus.AGREEMENT_EXPIRED) {
                    String message = "Account Expired for user '" + t_username + "'";
                    throw new GlobalyzerAPIException(message);
                } else if (status == LoginExecutorStatus.UNABLE_TO_CONNECT) {
                    String message = "Unable to connect to server";
                    throw new GlobalyzerAPIException(message);
                } else if (status == LoginExecutorStatus.NO_COMPANY) {
                    String message = "Cannot login to Globalyzer Client with an Admin account; must be a Member or Manager";
                    throw new GlobalyzerAPIException(message);
                } else {
                    String message = "Unknown failure";
                    throw new GlobalyzerAPIException(message);
                }
            } catch (Exception e) {
                // The catch also wraps the status exceptions thrown just above, so a bad user ends
                // as "GlobalyzerAPI.login: Login failed - Invalid User 'name'", logged once here.
                String message = "GlobalyzerAPI.login: Login failed - " + e.getMessage();
                GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                throw new GlobalyzerAPIException(message);
            }
        } else {
            String message = "GlobalyzerAPI.login: Username and password are required";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }
    }

    /**
     *
     * @param projectName
     * @param projectPath
     * @throws GlobalyzerAPIException
     */
    public static synchronized void createProject(String projectName, String projectPath) throws GlobalyzerAPIException {
        // Checks run in this order: empty name, illegal characters, length over MAX_PROJNAME_LEN
        // (a 101-character name fails), then empty path; each failure is logged and thrown.
        if (projectName == null || projectName.length() == 0) {
            String message = "GlobalyzerAPI.createProject: Project Name must be specified";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        if (!GIUtilities.validateName(projectName)) {
            String message = "GlobalyzerAPI.createProject: Project Name '" + projectName + "' contains illegal characters";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        if (projectName.length() > MAX_PROJNAME_LEN) {
            String message = "GlobalyzerAPI.createProject: Project Name '" + projectName + "' is longer than " + MAX_PROJNAME_LEN + " characters";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        if (projectPath == null || projectPath.length() == 0) {
            String message = "GlobalyzerAPI.createProject: Project Path must be specified";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        // An existing project is only warned about and left untouched, so repeated calls succeed
        // without updating its base path.
        if (MasterDao.getInstance().projectExists(projectName)) {
            String message = "GlobalyzerAPI.createProject: Project Name '" + projectName + "' already exists";
            GyzrLogger.getLogger(GlobalyzerAPI.class).warn(message);
            return;
        }

        try {
            // The project row is added first, then its base path, description and dashboard name
            // (set to the project name), and finally it is registered in GyzrConfig with its path.
            // Steps completed before a failure are not undone here.
            MasterDao.getInstance().addProject(projectName, false);
            ProjectDao.setBasePath(projectName, projectPath, false, false);
            ProjectDao.setDescription(projectName, "Project created by Globalyzer API");
            ProjectDao.setDashName(projectName, projectName);
            GyzrConfig.getInstance().addCurrentProjectName(projectName, projectPath);

            String message = "GlobalyzerAPI.createProject: New project '" + projectName + "' successfully created";
            GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
        } catch (Exception e) {
            String message = "GlobalyzerAPI.createProject: Failed - " + e.getMessage();
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }
    }

    /**
     *
     * @param projectName
     * @throws GlobalyzerAPIException
     */
    public static synchronized void deleteProject(String projectName) throws GlobalyzerAPIException {
        if (projectName == null || projectName.length() == 0) {
            String message = "GlobalyzerAPI.deleteProject: Project Name must be specified";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        // Deleting a project that does not exist only logs a warning and returns normally.
        if (!MasterDao.getInstance().projectExists(projectName)) {
            String message = "GlobalyzerAPI.deleteProject: Project Name '" + projectName + "' doesn't exist.";
            GyzrLogger.getLogger(GlobalyzerAPI.class).warn(message);
            return;
        }

        GyzrConfig.getInstance().setSelectedProjectName(projectName);

        //and then delete the project
        try {
            // The && short-circuits, so the GyzrConfig entry is removed only if the database
            // deletion returned true. Either false becomes an exception, which the catch rewraps
            // as "GlobalyzerAPI.deleteProject: Failed - Project 'x' was not successfully deleted."
            boolean status = (MasterDao.getInstance().deleteProject(projectName)
                    && GyzrConfig.getInstance().deleteProjectName(projectName));

            if (status) {
                String message = "GlobalyzerAPI.deleteProject: Project '" + projectName + "' successfully deleted";
                GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
            } else {
                String message = "Project '" + projectName + "' was not successfully deleted.";
                throw new GlobalyzerAPIException(message);
            }
        } catch (Exception e) {
            String message = "GlobalyzerAPI.deleteProject: Failed - " + e.getMessage();
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }
    }

    /**
     * Returns a two-element array: the RulesetData found (possibly null) and a Boolean that is
     * true when local mode could not find the rule set on disk. In local mode the lookup order is
     * the local user's cache, then a disk import, then a server fallback; otherwise only the
     * logged-in user's rule sets are searched.
     */
    private static Object[] findRuleSet(String projectName, String ruleSetName, String ruleSetOwner) throws GlobalyzerAPIException {
        LoginUser user = null;
        String message = null;
        RulesetData rsd = null;
        boolean cannotFindLocalRuleset = false;

        if (m_useLocalRulesets) {
            // m_rulesetLocation takes precedence; otherwise the rule set directory is the
            // "talmerel" folder under the project's base path.
            String dirName = (m_rulesetLocation != null) ? m_rulesetLocation : (ProjectDao.getBasePath(projectName) + "/talmerel");
            LoginUser localuser = LoginExecutor.getLocalUser();
            RulesetTable rulesets = localuser.getAllRulesets();
            // A hit in the local user's cache skips the import, but the else branch below still
            // checks that the rule set is present on disk.
            rsd = rulesets.getByNameAndOwner(ruleSetName, ruleSetOwner);
            if (rsd == null) {
                try {
                    // A null result means the rule set is not on disk; an IOException while
                    // reading stops the scan creation instead of falling back to the server.
                    rsd = GIUtilities.importRuleSet(dirName, ruleSetName, ruleSetOwner);
                } catch (IOException e) {
                    throw new GlobalyzerAPIException(e.getMessage());
                }

                if (rsd == null) {
                    cannotFindLocalRuleset = true;
                    message = "GlobalyzerAPI.createScan: Rule Set '" + ruleSetName + "' cannot be found locally";
                    GyzrLogger.getLogger(GlobalyzerAPI.class).warn(message);

                    // if possible, try to login
                    if (m_canLogin && !m_isLoggedIn) {
                        try {
                            performLogin(m_username, m_password, m_server, m_proxyUser, m_proxyPassword, m_proxyHost, m_proxyPort);
                        } catch (Exception e) {
                            // do nothing
                        }
                    }

                    if (!m_isLoggedIn) {
                        message = "GlobalyzerAPI.createScan: Rule Set '" + ruleSetName + "' cannot be found locally and unable to login to server";
                        GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                        throw new GlobalyzerAPIException(message);
                    }

                    user = LoginExecutor.getUser();
                    if (user == null) {
                        message = "GlobalyzerAPI.createScan: No current user";
                        GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                        throw new GlobalyzerAPIException(message);
                    }

                    rulesets = user.getAllRulesets();
                    rsd = rulesets.getByNameAndOwner(ruleSetName, ruleSetOwner);
                    // A rule set found on the server has its data loaded before it is cached
                    // locally; if the server has none either, rsd stays null and the caller
                    // reports it as missing.
                    if (rsd != null) {
                        // load rule set data from server
                        rsd.loadRulesetData();
                    }
                }

                if (rsd != null) {
                    // Rule sets from disk or the server are cached on the local user, so the next
                    // call for the same name and owner hits the cache without another import or
                    // login.
                    localuser.addRuleset(rsd);
                }
            } else {
                // the rule set is already loaded; check that it can still be found locally
                try {
                    // A cached rule set is checked against the disk again. One that came from the
                    // server is therefore reported with cannotFindLocalRuleset true on every later
                    // call, and its scan is not marked as using a local rule set.
                    RulesetData trsd = GIUtilities.importRuleSet(dirName, ruleSetName, ruleSetOwner);
                    if (trsd == null) {
                        cannotFindLocalRuleset = true;
                    }
                } catch (IOException e) {
                    cannotFindLocalRuleset = true;
                }
            }
        } else {
            // In server mode a missing user is an error, but a missing rule set is returned as
            // null for the caller to report.
            user = LoginExecutor.getUser();
            if (user == null) {
                message = "GlobalyzerAPI.createScan: No current user";
                GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                throw new GlobalyzerAPIException(message);
            }
            RulesetTable rulesets = user.getAllRulesets();
            rsd = rulesets.getByNameAndOwner(ruleSetName, ruleSetOwner);
        }
        return new Object[]{rsd, cannotFindLocalRuleset};
    }

    /**
     * @param projectName
     * @param scanName
     * @param ruleSetName
     * @param ruleSetOwner
     * @return scanName
     * @throws GlobalyzerAPIException
     * @deprecated use {@link #createScanWithInfo(String projectName, String scanName,
     * String ruleSetName, String ruleSetOwner, GlobalyzerAPIScanDetails details)} <br/><br/>
     *
     * This method will create a new scan. If you do not provide a scanName then its default will be
     * "projectName_ruleSetName_ruleSetOwner". If you do not provide ruleSetOwner then the current user email will be used
     *
     * If the createScan method has problems with the scan configuration (such as incorrect scanItems paths)
     * a list of non-existent items will be logged. While a scan may be successfully created, the set of
     * filtered files may exclude files that are expected to be included in the scan.
     */
    @Deprecated
    public static String createScan(String projectName, String scanName, String ruleSetName, String ruleSetOwner) throws GlobalyzerAPIException {
        // Runs with default details and returns only the scan name, element 0 of
        // createScanWithInfo's result.
        GlobalyzerAPIScanDetails details = new GlobalyzerAPIScanDetails();
        return (String) createScanWithInfo(projectName, scanName, ruleSetName, ruleSetOwner, details)[0];
    }

    /**
     *
     * @param projectName
     * @param scanName
     * @param ruleSetName
     * @param ruleSetOwner
     * @param scanItems
     * @return an array of scan items not found
     * @throws GlobalyzerAPIException
     * @deprecated use {@link #createScanWithInfo(String projectName, String scanName,
     * String ruleSetName, String ruleSetOwner, GlobalyzerAPIScanDetails details)} <br/><br/>
     */
    @Deprecated
    public static String[] createScan(String projectName, String scanName, String ruleSetName, String ruleSetOwner, String[] scanItems) throws GlobalyzerAPIException {
        // Returns element 1 of createScanWithInfo's result: the scan items not found, or null when
        // no items were given or the scan already existed.
        GlobalyzerAPIScanDetails details = new GlobalyzerAPIScanDetails();
        details.setScanItems(scanItems);
        return (String[]) createScanWithInfo(projectName, scanName, ruleSetName, ruleSetOwner, details)[1];
    }

    /**
     * @deprecated use {@link #createScanWithInfo(String projectName, String scanName, String ruleSetName,
     * String ruleSetOwner, GlobalyzerAPIScanDetails details)} <br/><br/>
     *
     * This method will create a new scan. If you do not provide a scanName then its default will be
     * "projectName_ruleSetName_ruleSetOwner". If you do not provide ruleSetOwner then the current user email will be used
     *
     * @return an array of scan items that were not found
     */
    @Deprecated
    public static String[] createScan(String projectName, String scanName, String ruleSetName, String ruleSetOwner, GlobalyzerAPIScanDetails details)
            throws GlobalyzerAPIException {
        return (String[]) createScanWithInfo(projectName, scanName, ruleSetName, ruleSetOwner, details)[1];
    }

    /**
     * This method will create a new scan. If you do not provide a scanName then its default will be
     * "projectName_ruleSetName_ruleSetOwner". If you do not provide ruleSetOwner then the current user email will be used
     *
     * @return an array of objects, the first object being the scan name, the second object being an array of
     * scan items that were not found, the third object being whether the local rule set could not be found.
     */
    public static Object[] createScanWithInfo(String projectName, String scanName, String ruleSetName, String ruleSetOwner, GlobalyzerAPIScanDetails details)
            throws GlobalyzerAPIException {
        RulesetData rsd = null;
        boolean cannotFindLocalRuleset = false;

        // Null details are replaced by defaults, so every getter below has an object to read from.
        if (details == null) {
            details = new GlobalyzerAPIScanDetails();
        }

        String[] scanItems = details.getScanItems();
        Boolean useMachineLearning = details.getUseMachineLearning();
        String encoding = details.getEncoding();
        Boolean checkEmbeddedStrings = details.getCheckEmbeddedStrings();
        Boolean checkLocaleSensitiveMethods = details.getCheckLocaleSensitiveMethods();
        Boolean checkGeneralPatterns = details.getCheckGeneralPatterns();
        Boolean checkStaticFileReferences = details.getCheckStaticFileReferences();
        String todoComment = details.getTodoComment();
        String ignoreNextLineComment = details.getIgnoreNextLineComment();
        String startIgnoreComment = details.getStartIgnoreComment();
        String endIgnoreComment = details.getEndIgnoreComment();

        String[] scanItemsNotFound = null;

        if (projectName == null || projectName.length() == 0) {
            String message = "GlobalyzerAPI.createScan: Project Name must be specified";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        if (ruleSetName == null || ruleSetName.length() == 0) {
            String message = "GlobalyzerAPI.createScan: Rule Set Name must be specified";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        if (!MasterDao.getInstance().projectExists(projectName)) {
            String message = "GlobalyzerAPI.createScan: Project '" + projectName + "' does not exist";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        // In local mode there may be no logged-in user whose email could stand in for the owner,
        // so the owner must be given explicitly.
        if (m_useLocalRulesets && (ruleSetOwner == null || ruleSetOwner.length() == 0)) {
            String message = "GlobalyzerAPI.createScan: Must provide rule set owner if using local rulesets";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        // In server mode a missing owner becomes the logged-in user's email; the same owner is
        // then used for the default scan name and the rule set lookup.
        if (ruleSetOwner == null || ruleSetOwner.length() == 0) {
            LoginUser user = LoginExecutor.getUser();
            if (user == null) {
                String message = "GlobalyzerAPI.createScan: No current user";
                GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                throw new GlobalyzerAPIException(message);
            }
            ruleSetOwner = user.getEmail();
        }

        if (scanName == null || scanName.length() == 0) {
            // use a default name
            scanName = generateDefaultScanName(projectName, ruleSetName, ruleSetOwner);
        } else {
            if (!GIUtilities.validateName(scanName)) {
                String message = "GlobalyzerAPI.createScan: Scan Name '" + scanName + "' contains illegal characters";
                GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                throw new GlobalyzerAPIException(message);
            }

            if (scanName.length() > MAX_SCANNAME_LEN) {
                String message = "GlobalyzerAPI.createScan: Scan Name '" + scanName + "' is longer than " + MAX_SCANNAME_LEN + " characters";
                GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                throw new GlobalyzerAPIException(message);
            }
        }

        // An existing scan is returned by name with a null not-found list and false, without any
        // rule set lookup, so its stored configuration is kept.
        if (ProjectDao.scanExists(projectName, scanName)) {
            String message = "GlobalyzerAPI.createScan: Scan Name '" + scanName + "' already exists for project '" + projectName + "'";
            GyzrLogger.getLogger(GlobalyzerAPI.class).warn(message);
            return new Object[]{scanName, null, false};
        }

        try {
            Object[] findRuleSetResult = findRuleSet(projectName, ruleSetName, ruleSetOwner);
            rsd = (RulesetData) findRuleSetResult[0];
            cannotFindLocalRuleset = (boolean) findRuleSetResult[1];
        } catch (GlobalyzerAPIException e) {
            throw new GlobalyzerAPIException("GlobalyzerAPI.createScan error: " + e.getMessage());
        }

        if (rsd == null) {
            String message = "GlobalyzerAPI.createScan: Rule Set '" + ruleSetName + "/" + ruleSetOwner + "' does not exist";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        try {
            // True only in local mode when the rule set was found on disk; a rule set that came
            // from the server fallback is recorded as not local.
            boolean usedLocalRuleset = m_useLocalRulesets && !cannotFindLocalRuleset;

            // The not-found list holds the caller's original strings, and normalizeScanItems
            // removes exactly those before stripping the project path from the rest.
            scanItemsNotFound = validateScanItems(projectName, scanItems);
            scanItems = normalizeScanItems(projectName, scanItems, scanItemsNotFound);

            if (scanItemsNotFound != null && scanItemsNotFound.length != 0) {
                StringBuilder listString = new StringBuilder();
                for (String s : scanItemsNotFound) {
                    if (listString.length() == 0) {
                        listString.append(s);
                    } else {
                        listString.append(", " + s);
                    }
                }
                // If every given item is missing, scan creation fails; if only some are missing,
                // the scan is created for the remaining items with a warning listing the rest, for
                // example "a, b".
                if (scanItems == null || scanItems.length == 0) {
                    String message = "None of the specified scan items were found - " + listString.toString();
                    throw new GlobalyzerAPIException(message);
                } else {
                    String message = "GlobalyzerAPI.createScan: The following scanItem(s) were not found in project '" + projectName +
                            "' and will not be scanned for scan '" + scanName + "': " + listString;
                    GyzrLogger.getLogger(GlobalyzerAPI.class).warn(message);
                }
            }

            ProjectDao.addScan(projectName, scanName, "API generated scan", rsd, scanItems, encoding,
                    checkEmbeddedStrings, checkLocaleSensitiveMethods, checkGeneralPatterns, checkStaticFileReferences,
                    todoComment, ignoreNextLineComment, startIgnoreComment, endIgnoreComment, usedLocalRuleset, useMachineLearning);

            String message = "GlobalyzerAPI.createScan: New scan '" + scanName + "' for project '" + projectName + "' successfully created";
            GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
        } catch (Exception e) {
            // The catch also covers the "None of the specified scan items were found" exception
            // above, which is rethrown as "GlobalyzerAPI.createScan: Failed - None of the
            // specified scan items were found - a, b".
            String message = "GlobalyzerAPI.createScan: Failed - " + e.getMessage();
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        // Element 2 is true when local mode fell back to the server or the cached rule set is no
        // longer on disk.
        return new Object[]{scanName, scanItemsNotFound, cannotFindLocalRuleset};
    }

    /**
     *
     * @param projectName
     * @param regex
     * @throws GlobalyzerAPIException
     */
    public static void createProjectScans(String projectName, String regex) throws GlobalyzerAPIException {
        GlobalyzerAPIScanDetails details = new GlobalyzerAPIScanDetails();
        createProjectScans(projectName, regex, details);
    }

    /**
     *
     * @param projectName
     * @param regex
     * @param scanItems
     * @return an array of scan items not found
     * @throws GlobalyzerAPIException
     */
    public static String[] createProjectScans(String projectName, String regex, String[] scanItems)
            throws GlobalyzerAPIException {
        GlobalyzerAPIScanDetails details = new GlobalyzerAPIScanDetails();
        details.setScanItems(scanItems);
        return createProjectScans(projectName, regex, details);
    }

    /**
     *
     * @param projectName
     * @param regex
     * @param details
     * @return an array of scan items not found
     * @throws GlobalyzerAPIException
     */
    public static String[] createProjectScans(String projectName, String regex, GlobalyzerAPIScanDetails details)
            throws GlobalyzerAPIException {
        // Refused in local mode because the scans are built from the logged-in server user's full
        // rule set list.
        if (m_useLocalRulesets) {
            String message = "GlobalyzerAPI.createProjectScans: Cannot call GlobalyzerAPI.createProjectScans when using local rule sets";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        if (details == null) {
            details = new GlobalyzerAPIScanDetails();
        }

        String[] scanItems = details.getScanItems();
        String encoding = details.getEncoding();
        Boolean checkEmbeddedStrings = details.getCheckEmbeddedStrings();
        Boolean checkLocaleSensitiveMethods = details.getCheckLocaleSensitiveMethods();
        Boolean checkGeneralPatterns = details.getCheckGeneralPatterns();
        Boolean checkStaticFileReferences = details.getCheckStaticFileReferences();
        String todoComment = details.getTodoComment();
        String ignoreNextLineComment = details.getIgnoreNextLineComment();
        String startIgnoreComment = details.getStartIgnoreComment();
        String endIgnoreComment = details.getEndIgnoreComment();

        String[] scanItemsNotFound = null;

        if (projectName == null || projectName.length() == 0) {
            String message = "GlobalyzerAPI.createProjectScans: Project Name must be specified";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        if (!MasterDao.getInstance().projectExists(projectName)) {
            String message = "GlobalyzerAPI.createProjectScans: Project '" + projectName + "' does not exist";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        LoginUser user = LoginExecutor.getUser();
        if (user == null) {
            String message = "GlobalyzerAPI.createProjectScans: No current user";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }
        RulesetTable rulesets = user.getAllRulesets();

        Pattern regexExp = null;
        Matcher regexMatcher = null;
        // A null or empty regex selects every rule set; a pattern that does not compile stops the
        // call before any scan is created.
        if (regex != null && regex.length() > 0) {
            try {
                regexExp = Pattern.compile(regex);
            } catch (Exception e) {
                String message = "GlobalyzerAPI.createProjectScans: Invalid regex " + regex;
                GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                throw new GlobalyzerAPIException(message);
            }
        }

        // Items are validated once and the same normalized list is used for every scan created
        // below.
        scanItemsNotFound = validateScanItems(projectName, scanItems);
        scanItems = normalizeScanItems(projectName, scanItems, scanItemsNotFound);

        String addScanFormattedMessage = null;
        if (scanItemsNotFound != null && scanItemsNotFound.length != 0) {
            StringBuilder listString = new StringBuilder();
            for (String s : scanItemsNotFound) {
                if (listString.length() == 0) {
                    listString.append(s);
                } else {
                    listString.append(", " + s);
                }
            }
            // Unlike createScanWithInfo, missing every item does not fail: scanItems becomes an
            // empty array, scans are still created, and the warning says all files will be
            // scanned.
            if (scanItems.length == 0) {
                addScanFormattedMessage = "GlobalyzerAPI.createProjectScans: All files within project '%s' will be scanned for scan '%s'. " +
                        "The following scanItem(s) were not found: " + listString;
            } else {
                addScanFormattedMessage = "GlobalyzerAPI.createProjectScans: The following scanItem(s) were not found in project '%s' " +
                        "and will not be scanned for scan '%s': " + listString;
            }
        }

        List<RulesetData> orderedRuleSets = new ArrayList<RulesetData>();
        orderedRuleSets.addAll(rulesets.values());
        // Sorting with RulesetComparator makes scan creation, and its log messages, follow a fixed
        // order.
        Collections.sort(orderedRuleSets, new RulesetComparator());

        for (int i = 0; i < orderedRuleSets.size(); i++) {
            RulesetData rsd = orderedRuleSets.get(i);
            // check if the rule set name matches the regex
            boolean addScan = false;
            if (regexExp != null) {
                // matches() must cover the whole rule set name: the regex "Java" selects a rule
                // set named "Java" but not "Java Web"; "Java.*" selects both.
                regexMatcher = regexExp.matcher(rsd.getName());
                if (regexMatcher.matches()) {
                    addScan = true;
                }
            } else {
                addScan = true;
            }
            if (addScan) {
                String scanName = generateDefaultScanName(projectName, rsd.getName(), rsd.getOwner());
                // Scans that already exist under the generated name are skipped with a warning, so
                // rerunning the method only adds scans for new rule sets.
                if (ProjectDao.scanExists(projectName, scanName)) {
                    String message = "GlobalyzerAPI.createProjectScans: Scan Name '" + scanName + "' already exists for project '" + projectName + "'";
                    GyzrLogger.getLogger(GlobalyzerAPI.class).warn(message);
                } else {
                    try {
                        // Always recorded as not using a local rule set. A failure for one rule
                        // set is logged and the loop goes on, so the method does not report
                        // per-scan failures to the caller.
                        ProjectDao.addScan(projectName, scanName, "API generated scan", rsd, scanItems, encoding,
                                checkEmbeddedStrings, checkLocaleSensitiveMethods, checkGeneralPatterns, checkStaticFileReferences,
                                todoComment, ignoreNextLineComment, startIgnoreComment, endIgnoreComment, false, details.getUseMachineLearning());
                        if (addScanFormattedMessage != null) {
                            GyzrLogger.getLogger(GlobalyzerAPI.class).warn(String.format(addScanFormattedMessage, projectName, scanName));
                        }

                        String message = "GlobalyzerAPI.createProjectScans: New scan '" + scanName + "' for project '" +
                                projectName + "' successfully created";
                        GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
                    } catch (Exception e) {
                        String message = "GlobalyzerAPI.createProjectScans: Failed - " + e.getMessage();
                        GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                    }
                }
            }
        }
        // Returns the caller's original strings for missing items, an empty array when all were
        // found, or null when no items were given.
        return scanItemsNotFound;
    }

    /**
     * Method to return the default scan name for a given project/rule set combination
     *
     * @param projectName
     * @param ruleSetName
     * @param ruleSetOwner
     * @return default scan name
     * @throws GlobalyzerAPIException
     */
    public static String generateDefaultScanName(String projectName, String ruleSetName, String ruleSetOwner)
            throws GlobalyzerAPIException {
        if (ruleSetName == null || ruleSetName.length() == 0) {
            String message = "GlobalyzerAPI.generateDefaultScanName: Rule Set Name must be specified";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        // A missing owner is an error in local mode; in server mode it becomes the logged-in
        // user's email, or an error when no one is logged in.
        if (ruleSetOwner == null || ruleSetOwner.length() == 0) {
            if (m_useLocalRulesets) {
                String message = "GlobalyzerAPI.generateDefaultScanName: Must provide Rule Set Owner if using local rule sets";
                GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                throw new GlobalyzerAPIException(message);
            }

            LoginUser user = LoginExecutor.getUser();
            if (user == null) {
                String message = "GlobalyzerAPI.generateDefaultScanName: No current user";
                GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                throw new GlobalyzerAPIException(message);
            }
            ruleSetOwner = user.getEmail();
        }

        // The name is project, rule set and owner joined by "_", with each "@" in the owner
        // replaced by ".", so an owner "x@y" ends in "_x.y".
        String result = projectName + "_" + ruleSetName + "_" + ruleSetOwner.replace('@', '.');

        // A result over MAX_SCANNAME_LEN keeps only its first 255 characters; a 300-character name
        // loses its last 45.
        if (result.length() <= MAX_SCANNAME_LEN) {
            return result;
        } else {
            return result.substring(0, MAX_SCANNAME_LEN);
        }
    }

    /**
     *
     * @param projectName
     * @param scanName
     * @throws GlobalyzerAPIException
     */
    public static void deleteScan(String projectName, String scanName) throws GlobalyzerAPIException {
        if (projectName == null || projectName.length() == 0) {
            String message = "GlobalyzerAPI.deleteScan: Project Name must be specified";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        if (scanName == null || scanName.length() == 0) {
            String message = "GlobalyzerAPI.deleteScan: Scan Name must be specified";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        // A missing project or scan only logs a warning and returns, so deleting twice is not an
        // error.
        if (!MasterDao.getInstance().projectExists(projectName)) {
            String message = "GlobalyzerAPI.deleteScan: Project '" + projectName + "' does not exist";
            GyzrLogger.getLogger(GlobalyzerAPI.class).warn(message);
            return;
        }

        if (!ProjectDao.scanExists(projectName, scanName)) {
            String message = "GlobalyzerAPI.deleteScan: Scan Name '" + scanName + "' does not exist for project '" + projectName + "'";
            GyzrLogger.getLogger(GlobalyzerAPI.class).warn(message);
            return;
        }

        try {
            // A false status becomes an exception, which the catch rewraps as
            // "GlobalyzerAPI.deleteScan failed: Scan 'x' was not successfully deleted from project
            // 'p'".
            boolean status = ProjectDao.deleteScan(projectName, scanName);

            if (status) {
                String message = "GlobalyzerAPI.deleteScan: Scan '" + scanName + "' for project '" + projectName + "' was successfully deleted";
                GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
            } else {
                String message = "Scan '" + scanName + "' was not successfully deleted from project '" + projectName + "'";
                throw new GlobalyzerAPIException(message);
            }
        } catch (Exception e) {
            String message = "GlobalyzerAPI.deleteScan failed: " + e.getMessage();
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }
    }

    /**
     *
     * @param projectName
     * @param scanName name of the scan to be performed
     * @param reportPath - if reportType is not null, the path where the report is placed
     * @param reportType - if null, no report is created
     * @return the pathed name of the generated report, or null if no report was generated.
     * @throws GlobalyzerAPIException
     */
    public static String executeScan(String projectName, String scanName, String reportPath, GlobalyzerAPIReportTypes reportType)
            throws GlobalyzerAPIException {
        // Uses all priorities and no partial results, and returns only the report path from
        // element 0.
        return (String) executeScan(projectName, scanName, reportPath, reportType, null, false)[0];
    }

    /**
     *
     * @param projectName
     * @param scanName name of the scan to be performed
     * @param reportPath - if reportType is not null, the path where the report is placed
     * @param reportType - if null, no report is created
     * @param generatePartialResults - set to true to generate partial results if observed problems.
     * @return an array of Objects, with first object being the path to the generated report,
     * 	and the second object being the boolean scan status
     * @throws GlobalyzerAPIException
     */
    public static Object[] executeScan(String projectName, String scanName, String reportPath,
                                       GlobalyzerAPIReportTypes reportType, boolean generatePartialResults)
            throws GlobalyzerAPIException {
        return executeScan(projectName, scanName, reportPath, reportType, null, generatePartialResults);
    }


    /**
     *
     * @param projectName
     * @param scanName name of the scan to be performed
     * @param reportPath - if reportType is not null, the path where the report is placed
     * @param reportType - if null, no report is created
     * @param reportPriorities - priorities that should be written to the report (an invalid value
     * results in all priorities)
     * @param generatePartialResults - set to true to generate partial results if observed problems.
     * @return an array of Objects, with first object being the path to the generated report,
     * 	and the second object being the boolean scan status
     * @throws GlobalyzerAPIException
     */
    public static Object[] executeScan(String projectName, String scanName, String reportPath,
                                       GlobalyzerAPIReportTypes reportType, String reportPriorities, boolean generatePartialResults)
            throws GlobalyzerAPIException {

        String scanReportName = null;
        String projectReportName = null;
        boolean allPerfect = true;

        if (projectName == null || projectName.length() == 0) {
            String message = "GlobalyzerAPI.executeScan: Project Name must be specified";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        if (!MasterDao.getInstance().projectExists(projectName)) {
            String message = "GlobalyzerAPI.executeScan: Project '" + projectName + "' does not exist";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        // An invalid priority string does not stop the scan;
        // convertPrioritiesFromStringToBooleanArray later falls back to all priorities.
        if (!GIUtilities.isValidPriorityString(reportPriorities)) {
            String message = "GlobalyzerAPI.executeScan: The reportPriorities value '" + reportPriorities + "' is invalid; will use all priorities";
            GyzrLogger.getLogger(GlobalyzerAPI.class).warn(message);
        }

        // The project is selected before any scan configuration is read for it.
        GyzrConfig.getInstance().setSelectedProjectName(projectName);

        if (scanName != null && scanName.length() != 0) {
            if (!ProjectDao.scanExists(projectName, scanName)) {
                String message = "GlobalyzerAPI.executeScan: Scan Name '" + scanName + "' does not exist for project '" + projectName + "'";
                GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                throw new GlobalyzerAPIException(message);
            }

            try {
                // Each scan runs, then its results are updated from the prediction and machine
                // learning files, and only after that is its report written. A report is written
                // when the scan finished successfully, or otherwise only when
                // generatePartialResults is true.
                boolean perfect = doScan(projectName, scanName, reportPath, reportType, generatePartialResults);
                doPostScanProcessing(projectName, scanName);
                if (perfect) {
                    scanReportName = generateScanReport(projectName, scanName, reportPath, reportType, reportPriorities);
                    String message = "GlobalyzerAPI.executeScan: Scan '" + scanName + "' for project '" + projectName + "' was successfully executed";
                    GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
                } else {
                    allPerfect = false;
                    String message = "GlobalyzerAPI.executeScan: Scan '" + scanName + "' for project '" + projectName + "' has errors";
                    GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                    if (generatePartialResults) {
                        scanReportName = generateScanReport(projectName, scanName, reportPath, reportType, reportPriorities);
                    }
                }
            } catch (Exception e) {
                // Any failure is rethrown with its message only, losing the GlobalyzerAPIException
                // type's original prefix context only if it had none.
                throw new GlobalyzerAPIException(e.getMessage());
            }
        } else {
            // no scan name specified so scan all scans in project
            String[] scanNames = ProjectDao.getScanNames(projectName, false);
            for (String sname : scanNames) {
                try {
                    boolean perfect = doScan(projectName, sname, reportPath, reportType, generatePartialResults);
                    doPostScanProcessing(projectName, sname);
                    if (perfect) {
                        scanReportName = generateScanReport(projectName, sname, reportPath, reportType, reportPriorities);
                        String message = "GlobalyzerAPI.executeScan: Scan '" + sname + "' for project '" + projectName + "' was successfully executed";
                        GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
                    } else {
                        allPerfect = false;
                        String message = "GlobalyzerAPI.executeScan: Scan '" + sname + "' for project '" + projectName + "' has errors";
                        GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                        if (generatePartialResults) {
                            scanReportName = generateScanReport(projectName, sname, reportPath, reportType, reportPriorities);
                        }
                    }
                } catch (Exception e) {
                    throw new GlobalyzerAPIException(e.getMessage());
                }
            }
        }

        // A project report is produced only for the aggregate report types; for the scan-level
        // types it returns null and the last scan report path is returned instead.
        projectReportName = generateProjectReport(projectName, reportPath, reportType, reportPriorities);

        String rname = (projectReportName != null ? projectReportName : scanReportName);
        return new Object[]{rname, allPerfect};
    }

    private static boolean doScan(String projectName, String scanName, String reportPath, GlobalyzerAPIReportTypes reportType,
                                  boolean generatePartialResults) throws GlobalyzerAPIException {
        // The scan configuration is read first, then the project and the scan are each checked for
        // validity before anything is reset or run.
        ScanConfiguration scanConfig = GyzrConfig.getInstance().getScanConfiguration(projectName, scanName);
        if (!GyzrConfig.getInstance().isProjectValid(projectName)) {
            String message = "GlobalyzerAPI.executeScan: Project configuration is invalid for project '" + projectName + "'";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        if (!scanConfig.isValid()) {
            String message = "GlobalyzerAPI.executeScan: Scan configuration is invalid for Scan Name '" + scanName + "' in project '" + projectName + "'";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        // Rule set data is loaded into the configuration before the executor is built from it.
        scanConfig.loadRulesetData();

        // Reset the files
        APIController.getInstance().resetScannedFilesCount();
        // and the error and warning tallies, which the scan history reports per run
        Arrays.fill(APIController.getInstance().getErrorCount(), 0);
        Arrays.fill(APIController.getInstance().getWarningCount(), 0);

        // execute scanner
        ScanExecutor executor = new ScanExecutor(APIController.getInstance(), scanConfig);
        executor.addObserver(APIController.getInstance());
        APIController.getInstance().setExecutor(executor);

        // The second argument is the inverse of generatePartialResults. A false return is treated
        // as a failed scan and throws.
        Boolean scanStatus = executor.executeScan(false, !generatePartialResults);

        if (!scanStatus) {
            String message = "GlobalyzerAPI.executeScan: Failed for scan '" + scanName + "' in project '" + projectName + "'";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        // Only three end states are accepted: finished successfully, finished with error and timed
        // out. Any other state throws before history is recorded.
        if (executor.getState() != ScanController.ScanExecutionStatus.SCAN_FINISHED_SUCESSFULLY
                && executor.getState() != ScanController.ScanExecutionStatus.SCAN_FINISHED_WITH_ERROR
                && executor.getState() != ScanController.ScanExecutionStatus.SCAN_TIMEDOUT) {
            String message = "GlobalyzerAPI.executeScan: Failed for scan '" + scanName + "' in project '" + projectName + "'";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

		/*
         * Add scan history
		 */
        if (m_sendScanHistory && !m_useLocalRulesets) {
            // The database mode read at session setup decides which history call is used; in both
            // modes a history failure is only logged as a warning.
            if (USING_IN_MEMORY_DB) {
                try {
                    ProjectDao.addScanHistoryNoDb(projectName, scanName, APIController.getInstance().getErrorCount(), APIController.getInstance().getWarningCount());
                    String message = "GlobalyzerAPI.executeScan: Add scan history succeeded for " + projectName + "/" + scanName;
                    GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
                } catch (Exception e) {
                    String message = "GlobalyzerAPI.executeScan: Add scan history failed - " + e.getMessage();
                    GyzrLogger.getLogger(GlobalyzerAPI.class).warn(message);
                    // Do not throw exception since the scan occurred correctly.
                }
            } else {
                try {
                    ProjectDao.addScanHistory(projectName, scanName, APIController.getInstance().getErrorCount(), APIController.getInstance().getWarningCount());
                } catch (Exception e) {
                    String message = "GlobalyzerAPI.executeScan: Add scan history failed - " + e.getMessage();
                    GyzrLogger.getLogger(GlobalyzerAPI.class).warn(message);
                    // Do not throw exception since the scan occurred correctly.
                }
            }
        }
        // Only a successful finish counts as perfect; finishing with errors or timing out returns
        // false after history has been recorded.
        if (executor.getState() == ScanController.ScanExecutionStatus.SCAN_FINISHED_SUCESSFULLY) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs after every scan in executeScan. The prediction report update always happens, while the
     * GBM model and word list are applied only when the scan is configured to use machine
     * learning.
     */
    private static void doPostScanProcessing(String projName, String scanName) {

        String projectPath = ProjectDao.getBasePath(projName);
        // The machine learning and prediction files for a scan are kept in the "talmerel" folder
        // under the project's base path.
        String mlPath = projectPath + "/talmerel"; // machine learning files are under the project's talmerel directory

        // prefix of the prediction report file name for this scan
        String csvPrefix = GIUtilities.generatePredictionReportPrefix(mlPath, scanName);

        // update the scan results from the prediction report
        ProjectDao.updateScanResultsWithPredictionReport(projName, scanName, csvPrefix);

        if (ProjectDao.scanConfiguredToUseML(projName, scanName)) {

            // paths of the GBM model file and the word list file for this scan
            String gbmPath = GIUtilities.generateGBMFilePath(mlPath, scanName);
            String wordPath = GIUtilities.generateWordFilePath(mlPath, scanName);

            // save that model GBM file AND word list
            ProjectDao.updateScanResultsWithML(projName, scanName, gbmPath, wordPath);
        }
    }

    // convert a priority string - defaults to all if the string can't be converted to a list
    private static Boolean[] convertPrioritiesFromStringToBooleanArray(String reportPriorities) {
        // Index 0 is "C" in either case and indexes 1 to 5 are the digits "1" to "5". For example
        // "C, 3" gives true, false, false, true, false, false; null, blank or invalid input gives
        // all six true.
        Boolean all[] = {true, true, true, true, true, true};
        Boolean result[] = {false, false, false, false, false, false}; // create a new array to be safe

        if (reportPriorities == null) {
            return all;
        }

        if (reportPriorities.trim().length() == 0) {
            return all;
        }

        if (!GIUtilities.isValidPriorityString(reportPriorities)) {
            return all;
        }

        // Each comma-separated entry is trimmed before matching; entries outside the known values
        // are ignored.
        String[] priorities = reportPriorities.split(",");
        for (String p : priorities) {
            String v = p.trim();
            switch (v) {
                case "C":
                    result[0] = true;
                    break;
                case "c":
                    result[0] = true;
                    break;
                case "1":
                    result[1] = true;
                    break;
                case "2":
                    result[2] = true;
                    break;
                case "3":
                    result[3] = true;
                    break;
                case "4":
                    result[4] = true;
                    break;
                case "5":
                    result[5] = true;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    private static String generateProjectReport(String projectName, String reportPath, GlobalyzerAPIReportTypes reportType,
                                                String reportPriorities) throws GlobalyzerAPIException {
        File file = null;
        String fileName = null;

        // No report path or no report type means no project report, and null is returned.
        if (reportPath == null || reportPath.length() == 0) {
            return null;
        }

        if (reportType == null) {
            return null;
        }

        Boolean[] priorities = convertPrioritiesFromStringToBooleanArray(reportPriorities);

        switch (reportType) {

            // Whitespace in the whole path is replaced by "_" here but removed in the summary case
            // below. With path "/r" and project "My App" on a system whose separator is "/", the
            // detailed file is "/r/My_App_aggregate_report.xls" and the summary file
            // "/r/MyApp_aggregate_summary_report.xls".
            case AggregateDetailedExcel:
                fileName = reportPath + File.separatorChar + projectName + "_aggregate_report.xls";
                fileName = fileName.replaceAll("\\s", "_");
                file = new File(fileName);
                String message = "GlobalyzerAPI.executeProjectScans: Generating aggregate report for '" + projectName + "'";
                GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
                // Only the detailed aggregate report receives the priority filter; the summary
                // report call takes just the project and file.
                boolean status = ProjectIODao.getInstance().generateAggReport(projectName, file, null, priorities, null);
                if (status) {
                    message = "GlobalyzerAPI.executeProjectScans: Generated aggregate report to '" + file.getAbsolutePath() + "'";
                    GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
                    return file.getAbsolutePath();
                } else {
                    message = "GlobalyzerAPI.executeProjectScans: Report generation failed for '" + file.getAbsolutePath() + "'";
                    GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                    throw new GlobalyzerAPIException(message);
                }
            case AggregateSummaryExcel:
                fileName = reportPath + File.separatorChar + projectName + "_aggregate_summary_report.xls";
                fileName = fileName.replaceAll("\\s", "");
                file = new File(fileName);
                message = "GlobalyzerAPI.executeProjectScans: Generating aggregate report for '" + projectName + "'";
                GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
                status = ProjectIODao.getInstance().generateAggSummaryReport(projectName, file);
                if (status) {
                    message = "GlobalyzerAPI.executeProjectScans: Generated aggregate report to '" + file.getAbsolutePath() + "'";
                    GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
                    return file.getAbsolutePath();
                } else {
                    message = "GlobalyzerAPI.executeProjectScans: Report generation failed for '" + file.getAbsolutePath() + "'";
                    GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                    throw new GlobalyzerAPIException(message);
                }
            // Scan-level report types produce no project report.
            default:
                return null;

        }
    }


    private static String generateScanReport(String projectName, String scanName, String reportPath, GlobalyzerAPIReportTypes reportType,
                                             String reportPriorities)
            throws GlobalyzerAPIException {
        File file = null;
        String fileName = null;
        // The "systemDefault" encoding and all result types are used for every scan report that
        // accepts them.
        String encoding = "systemDefault";
        int resultTypes = ScanResultType.ALL_RESULTS_TYPES_VALUE;

        if (reportPath == null || reportPath.length() == 0) {
            return null;
        }

        if (reportType == null) {
            return null;
        }

        Boolean[] priorities = convertPrioritiesFromStringToBooleanArray(reportPriorities);

        switch (reportType) {
            case ScanDetailedCSV:
                // The file name is the scan name plus a fixed suffix, and all whitespace in the
                // full path is removed, so "/my reports" with scan "a b" becomes
                // "/myreports/ab_detailed_report.csv".
                fileName = reportPath + File.separatorChar + scanName + "_detailed_report.csv";
                fileName = fileName.replaceAll("\\s", "");
                file = new File(fileName);
                String message = "GlobalyzerAPI.executeScan: Generating CSV report for '" + projectName + "/" + scanName + "'";
                GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
                boolean status = ProjectIODao.getInstance().generateDetailedCSVReport(projectName, scanName, file, encoding,
                        resultTypes, null, priorities, null);
                if (status) {
                    message = "GlobalyzerAPI.executeScan: Generated csv report to '" + file.getAbsolutePath() + "'";
                    GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
                    return file.getAbsolutePath();
                } else {
                    message = "GlobalyzerAPI.executeScan: Report generation failed for '" + file.getAbsolutePath() + "'";
                    GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                    throw new GlobalyzerAPIException(message);
                }
            case ScanDetailedExcel:
                fileName = reportPath + File.separatorChar + scanName + "_detailed_report.xls";
                fileName = fileName.replaceAll("\\s", "");
                file = new File(fileName);
                message = "GlobalyzerAPI.executeScan: Generating excel report for '" + projectName + "/" + scanName + "'";
                GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
                status = ProjectIODao.getInstance().generateDetailedExcelReport(projectName, scanName, file, resultTypes, null, priorities, null);
                if (status) {
                    message = "GlobalyzerAPI.executeScan: Generated excel report to '" + file.getAbsolutePath() + "'";
                    GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
                    return file.getAbsolutePath();
                } else {
                    message = "GlobalyzerAPI.executeScan: Report generation failed for '" + file.getAbsolutePath() + "'";
                    GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                    throw new GlobalyzerAPIException(message);
                }
            case ScanDetailedXML:
                fileName = reportPath + File.separatorChar + scanName + "_detailed_report.xml";
                fileName = fileName.replaceAll("\\s", "");
                file = new File(fileName);
                message = "GlobalyzerAPI.executeScan: Generating XML report for '" + projectName + "/" + scanName + "'";
                GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
                // The XML report uses the local license user in local mode and the logged-in
                // server user otherwise, with every prediction flag set to true.
                LoginUser user = null;
                if (m_useLocalRulesets) {
                    user = LoginExecutor.getLocalUser();
                } else {
                    user = LoginExecutor.getUser();
                }
                Boolean[] allTruePredictions = ScanFilter.createTruePredictions();
                status = ProjectIODao.getInstance().generateDetailedXMLReport(user, projectName, scanName, file, encoding, resultTypes, null, priorities, allTruePredictions);
                if (status) {
                    message = "GlobalyzerAPI.executeScan: Generated XML report to '" + file.getAbsolutePath() + "'";
                    GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
                    return file.getAbsolutePath();
                } else {
                    message = "GlobalyzerAPI.executeScan: Report generation failed for '" + file.getAbsolutePath() + "'";
                    GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                    throw new GlobalyzerAPIException(message);
                }
            case ScanSummaryHtml:
                fileName = reportPath + File.separatorChar + scanName + "_summary_report.html";
                fileName = fileName.replaceAll("\\s", "");
                file = new File(fileName);
                message = "GlobalyzerAPI.executeScan: Generating HTML report for '" + projectName + "/" + scanName + "'";
                GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
                // The HTML summary takes its title from the message bundle and includes the server
                // URL.
                String reportTitle = APIMessages.getString("com.talmerel.scanner.api.Report.SUMMARY_183");
                status = ProjectIODao.getInstance().generateHTMLSummaryReport(projectName, scanName, file, encoding,
                        GIUtilities.getServerUrl(), reportTitle, resultTypes);
                if (status) {
                    message = "GlobalyzerAPI.executeScan: Generated HTML report to '" + file.getAbsolutePath() + "'";
                    GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
                    return file.getAbsolutePath();
                } else {
                    message = "GlobalyzerAPI.executeScan: Report generation failed for '" + file.getAbsolutePath() + "'";
                    GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                    throw new GlobalyzerAPIException(message);
                }
            case ScanSummaryText:
                fileName = reportPath + File.separatorChar + scanName + "_summary_report.txt";
                fileName = fileName.replaceAll("\\s", "");
                file = new File(fileName);
                message = "GlobalyzerAPI.executeScan: Generating Text report for '" + projectName + "/" + scanName + "'";
                GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
                status = ProjectIODao.getInstance().generateTextSummaryReport(projectName, scanName, file, encoding, resultTypes);
                if (status) {
                    message = "GlobalyzerAPI.executeScan: Generated Text report to '" + file.getAbsolutePath() + "'";
                    GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
                    return file.getAbsolutePath();
                } else {
                    message = "GlobalyzerAPI.executeScan: Report generation failed for '" + file.getAbsolutePath() + "'";
                    GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                    throw new GlobalyzerAPIException(message);
                }
            // Aggregate report types produce no scan report, so executeScan returns the project
            // report path for them.
            default:
                return null;
        }
    }

    /**
     *
     * @param projectName
     * @param scanName
     * @throws GlobalyzerAPIException
     * @return the scan history for that scan name
     */
    public static String getScanHistory(String projectName, String scanName) throws GlobalyzerAPIException {
        if (projectName == null || projectName.length() == 0) {
            String message = "GlobalyzerAPI.getScanHistory: Project Name must be specified";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        if (scanName == null || scanName.length() == 0) {
            String message = "GlobalyzerAPI.getScanHistory: Scan Name must be specified";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        if (!MasterDao.getInstance().projectExists(projectName)) {
            String message = "GlobalyzerAPI.getScanHistory: Project '" + projectName + "' does not exist";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        if (!ProjectDao.scanExists(projectName, scanName)) {
            String message = "GlobalyzerAPI.getScanHistory: Scan Name '" + scanName + "' does not exist for project '" + projectName + "'";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        // The project is selected before its scan configuration is read and checked.
        GyzrConfig.getInstance().setSelectedProjectName(projectName);

        // Retrieve the scan configuration
        ScanConfiguration scanConfig = GyzrConfig.getInstance().getScanConfiguration(projectName, scanName);

        if (!GyzrConfig.getInstance().isProjectValid(projectName)) {
            String message = "GlobalyzerAPI.getScanHistory: Project configuration is invalid for project '" + projectName + "'";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        if (!scanConfig.isValid()) {
            String message = "GlobalyzerAPI.getScanHistory: Scan configuration is invalid for Scan Name '" + scanName + "' in project '" + projectName + "'";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        // The header names the project, scan and logged-in user's email, left empty when no server
        // user is logged in.
        StringBuilder result = new StringBuilder("Scan History for Project/Scan \"" + projectName + "/" + scanName + "\", user " +
                (LoginExecutor.getUser() == null ? "" : LoginExecutor.getUser().getEmail()) + "\n");

        try {
            List<ScanHistory> history = ProjectDao.getScanHistory(projectName, scanName, null);

            // generate history report for each result type
            ScanResultType[] typeArr = ScanResultType.getReportTypes(ScanResultType.ALL_RESULTS_TYPES_VALUE, projectName, scanName);

            for (ScanResultType t : typeArr) {
                // reportScanHistory returns a new builder holding the old text plus one section,
                // so the result must be reassigned on every pass.
                result = reportScanHistory(t, history, result);
            }
        } catch (Exception e) {
            String message = "GlobalyzerAPI.getScanHistory failed: " + e.getMessage();
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        String message = "GlobalyzerAPI.getScanHistory: Scan History for scan '" + scanName + "' in project '" + projectName + "' successfully created";
        GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);

        return result.toString();
    }

    /**
     *
     * @param projectName
     * @param scanName
     * @throws GlobalyzerAPIException
     */
    public static void deleteScanResults(String projectName, String scanName) throws GlobalyzerAPIException {
        if (projectName == null || projectName.length() == 0) {
            String message = "GlobalyzerAPI.deleteScanResults: Project Name must be specified";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        // A missing project, or a named scan that does not exist, only logs a warning and returns.
        if (!MasterDao.getInstance().projectExists(projectName)) {
            String message = "GlobalyzerAPI.deleteScanResults: Project '" + projectName + "' does not exist";
            GyzrLogger.getLogger(GlobalyzerAPI.class).warn(message);
            return;
        }

        if (scanName != null && scanName.length() != 0) { // delete results for that specific scan
            if (!ProjectDao.scanExists(projectName, scanName)) {
                String message = "GlobalyzerAPI.deleteScanResults: Scan Name '" + scanName + "' does not exist for project '" + projectName + "'";
                GyzrLogger.getLogger(GlobalyzerAPI.class).warn(message);
                return;
            }

            GyzrConfig.getInstance().setSelectedProjectName(projectName);

            // Retrieve the scan configuration
            ScanConfiguration config = GyzrConfig.getInstance().getScanConfiguration(projectName, scanName);

            // A named scan must have a valid configuration before its results are deleted; with no
            // scan name, results for every scan in the project are deleted without that check.
            if (!config.isValid()) {
                String message = "GlobalyzerAPI.deleteScanResults: Scan configuration is invalid for Scan Name '" + scanName + "' in project '" + projectName + "'";
                GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                throw new GlobalyzerAPIException(message);
            }

            try {
                ProjectDao.deleteScanResults(projectName, scanName);
                String message = "GlobalyzerAPI.deleteScanResults: Scan Results for scan '" + scanName + "' in project '" + projectName + "' have been successfully deleted";
                GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
            } catch (Exception e) {
                String message = "GlobalyzerAPI.deleteScanResults failed: " + e.getMessage();
                GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                throw new GlobalyzerAPIException(message);
            }
        } else {	// delete all scan results for this project
            try {
                GyzrConfig.getInstance().setSelectedProjectName(projectName);
                ProjectDao.deleteAllScanResults(projectName);
                String message = "GlobalyzerAPI.deleteScanResults: All scan results in project '" + projectName + "' have been successfully deleted";
                GyzrLogger.getLogger(GlobalyzerAPI.class).info(message);
            } catch (Exception e) {
                String message = "GlobalyzerAPI.deleteScanResults failed: " + e.getMessage();
                GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
                throw new GlobalyzerAPIException(message);
            }
        }
    }

    public static void reloadRuleSets() throws GlobalyzerAPIException {
        // Refused in local mode, where rule sets come from disk and the local user's cache rather
        // than from the server user.
        if (m_useLocalRulesets) {
            String message = "GlobalyzerAPI.reloadRuleSets: Cannot reload rule sets if using local rule sets";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }
        GyzrConfig.getInstance().loadUserRulesets();
    }

    public static void sendUseLog() throws GlobalyzerAPIException {
        // Refused in local mode in the same way as the other server-only calls.
        if (m_useLocalRulesets) {
            String message = "GlobalyzerAPI.sendUseLog: Cannot send Use Log if using local rule sets";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }
        GIUtilities.sendUselog();
    }

    /**
     * Closes the database connection.
     *
     * @throws GlobalyzerAPIException
     */
    public static void closeDatabaseConnection() throws GlobalyzerAPIException {
        // Closes both Hibernate session factories. SESSION_SET stays true, so a later
        // setSessionSettings call returns without setting anything up again.
        HibernateFactory.closeSessionFactory();
        HibernateFactory.closeMasterSessionFactory();
    }

    /**
     * This method returns the version of the server that the user is currently logged into.
     *
     * @return version string
     */
    public static String getServerVersion() throws GlobalyzerAPIException {
        // Needs a logged-in server user; a local license user is not considered here.
        LoginUser user = LoginExecutor.getUser();
        if (user == null) {
            throw new GlobalyzerAPIException("GlobalyzerAPI.getServerVersion failed: user must be logged in before calling");
        }

        return user.getServerVersion();
    }

    /**
     * This method returns the account expiration date for the user.
     *
     * @return expiration date or null if user is not logged in
     */
    public static Date getAccountExpirationDate() {
        // The local license user is checked first, so after a local-mode login this returns the
        // license end date, unset if it could not be parsed.
        LoginUser user = LoginExecutor.getLocalUser();
        if (user == null) {
            user = LoginExecutor.getUser();
        }

        if (user == null) {
            return null;
        }

        return user.getEndDate();
    }

    public static RuleSetNameAndOwner[] listRuleSets() throws GlobalyzerAPIException {
        if (m_useLocalRulesets) {
            String message = "GlobalyzerAPI.listRuleSets: Cannot List Rule Sets if using local rule sets";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        String message;
        List<RuleSetNameAndOwner> result = new ArrayList<>();

        // The "No current user" exception is raised inside the try and rewrapped as
        // "GlobalyzerAPI.listRuleSets failed: No current user".
        try {
            LoginUser user = LoginExecutor.getUser();
            if (user == null) {
                message = "No current user";
                throw new GlobalyzerAPIException(message);
            }

            RulesetTable rulesets = user.getAllRulesets();

            List<RulesetData> list = new ArrayList<>();
            list.addAll(rulesets.values());
            // Sorted with RulesetComparator, the same order createProjectScans uses when creating
            // scans.
            Collections.sort(list, new RulesetComparator());
            for (int i = 0; i < list.size(); i++) {
                result.add(new RuleSetNameAndOwner(list.get(i).getName(), list.get(i).getOwner()));
            }

            return result.toArray(new RuleSetNameAndOwner[result.size()]);
        } catch (Exception e) {
            message = "GlobalyzerAPI.listRuleSets failed: " + e.getMessage();
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }
    }

    public static String[] listProjects() throws GlobalyzerAPIException {
        try {
            return MasterDao.getInstance().getProjectNames();
        } catch (Exception e) {
            String message = "GlobalyzerAPI.listProjects failed: " + e.getMessage();
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }
    }

    public static String[] listScans(String projectName) throws GlobalyzerAPIException {
        if (projectName == null || projectName.length() == 0) {
            String message = "GlobalyzerAPI.listScans: Project Name must be specified";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        if (!MasterDao.getInstance().projectExists(projectName)) {
            String message = "GlobalyzerAPI.listScans: Project '" + projectName + "' does not exist";
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }

        try {
            GyzrConfig.getInstance().setSelectedProjectName(projectName);
            // The project is selected before its scan names are read.
            return ProjectDao.getScanNames(projectName, true);
        } catch (Exception e) {
            String message = "GlobalyzerAPI.listScans failed: " + e.getMessage();
            GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
            throw new GlobalyzerAPIException(message);
        }
    }

    /**
     * Only affects scans run after the change; in local mode history is skipped whatever this is
     * set to.
     */
    public static void setSendScanHistory(boolean setting) {
        m_sendScanHistory = setting;
    }

    public static boolean getSendScanHistory() {
        return m_sendScanHistory;
    }

    /**
     *
     * @param projectPath
     * @param scanName
     * @return whether the scan has valid machine learning results
     */
    public static boolean isValidML(String projectPath, String scanName) {
        // Takes a project path, not a project name, and passes it straight to ProjectDao.
        return ProjectDao.isValidML(projectPath, scanName);
    }

    private static StringBuilder reportScanHistory(ScanResultType type, List<ScanHistory> history, StringBuilder report) {
        // Works on a copy of the incoming text, so the caller must use the returned builder.
        StringBuilder localResult = new StringBuilder(report);

        localResult.append("Scan History for result type \"" + ScanResultType.getTypeName(type) + "\":\n");

        // print header
        localResult.append(APIMessages.getString("com.talmerel.scanner.api.ScanHistory.IDDATEA_254") + "\n");

        for (ScanHistory scanHistory : history) {
            // Only rows whose result type value matches this section's type are written.
            if (scanHistory.getResultType() != type.getValue()) {
                continue;
            }

            StringBuilder buf = new StringBuilder("   ");
            buf.append(scanHistory.getHistoryId() == null ? scanHistory.getId().toString() : scanHistory.getHistoryId().toString());
            buf.append(" ");
            buf.append(SynchronizedDateFormatter.formatDate(scanHistory.getScanDate()));
            buf.append(" : ");
            buf.append(scanHistory.getActiveCount().toString());
            buf.append(" ");
            buf.append(scanHistory.getResolvedCount().toString());
            buf.append(" ");
            buf.append(scanHistory.getTodoCount().toString());
            buf.append(" ");
            if (scanHistory.getDfpCount() != null) {
                buf.append(scanHistory.getDfpCount().toString());
            } else {
                buf.append("0"); // table doesn't have FPs count
            }
            buf.append(" ");
            buf.append(scanHistory.getFilteredCount().toString());
            buf.append(" ");
            buf.append(scanHistory.getIgnoreCount().toString());
            buf.append(" ");
            buf.append(scanHistory.getInvalidCount().toString());
            buf.append(" ");
            if (scanHistory.getErrorsCount() != null) {
                buf.append(scanHistory.getErrorsCount().toString());
            } else {
                buf.append("0"); // table doesn't have errors count
            }
            buf.append(" ");
            if (scanHistory.getWarningsCount() != null) {
                buf.append(scanHistory.getWarningsCount().toString());
            } else {
                buf.append("0"); // table doesn't have warnings count
            }
            buf.append("\n");

            localResult.append(buf);
        }

        return localResult;
    }

    private static String[] validateScanItems(String projectName, String[] scanItems)
            throws GlobalyzerAPIException {
        // Null or empty input returns null; otherwise the result is an array, empty when every
        // item exists.
        if (scanItems != null && scanItems.length != 0) {

            ArrayList<String> scanItemsNotFound = new ArrayList<String>();
            String projectPath = ProjectDao.getBasePath(projectName);

            for (String item : scanItems) {
                String originalItem = item;

                // Normalize the scan item
                item = GIUtilities.normalizePath(item);

                // The project path prefix is stripped case-insensitively, then one leading "/" is
                // removed. For project path "/home/p", the item "/HOME/p/src" becomes "src" and is
                // checked as "/home/p/src".
                if (item.toLowerCase().startsWith(projectPath.toLowerCase())) {
                    item = item.substring(projectPath.length());
                }

                if (item.startsWith("/")) {
                    item = item.substring(1);
                }

                File checkf = new File(projectPath + "/" + item);
                if (!checkf.exists()) {
                    // The caller's original string is recorded, not the normalized one, so
                    // normalizeScanItems can remove it by equality.
                    scanItemsNotFound.add(originalItem);
                }
            }

            return scanItemsNotFound.toArray(new String[scanItemsNotFound.size()]);
        } else {
            return null;
        }
    }

    private static String[] normalizeScanItems(String projectName, String[] scanItems, String[] scanItemsNotFound)
            throws GlobalyzerAPIException {
        if (scanItems != null && scanItems.length != 0) {
            ArrayList<String> scanItemsList = new ArrayList<String>(Arrays.asList(scanItems));
            ArrayList<String> normalizedScanItems = new ArrayList<String>();
            String projectPath = ProjectDao.getBasePath(projectName);

            // Missing items are removed by matching the caller's original strings from
            // validateScanItems before any normalization.
            if (scanItemsNotFound != null) {
                for (String s : scanItemsNotFound) {
                    scanItemsList.remove(s);
                }
            }

            for (String item : scanItemsList) {
                // Normalize the scan item
                item = GIUtilities.normalizePath(item);

                if (item.toLowerCase().startsWith(projectPath.toLowerCase())) {
                    item = item.substring(projectPath.length());
                }

                if (item.startsWith("/")) {
                    item = item.substring(1);
                }

                normalizedScanItems.add(item);
            }

            // Returns only existing items relative to the project path, an empty array when all
            // were missing, or null when none were given.
            return normalizedScanItems.toArray(new String[normalizedScanItems.size()]);
        } else {
            return null;
        }
    }
}
