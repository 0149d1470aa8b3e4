/*
 * Reads and changes a project's settings through HibernateFactory.inMaster, and keeps its scans,
 * their results and their history rows through HibernateFactory.inProject. Each of those calls
 * hands a Session to a callback and passes back the callback's return value. Scans, results and
 * history are all keyed by project name and scan name, and deleteWhere drops the rows of one scan
 * or of every scan. History comes from stored results: countHistory counts them per reported type,
 * addScanHistory stores the rows and then posts them to the server, and a prediction report can
 * later rewrite results and the newest run's counts.
 */
package com.talmerel.database.hibernate.util;

import com.talmerel.database.hibernate.pojos.Project;
import com.talmerel.database.hibernate.pojos.Scan;
import com.talmerel.database.hibernate.pojos.ScanHistory;
import com.talmerel.database.hibernate.pojos.ScanResult;
import com.talmerel.scanner.investigator.LoginExecutor;
import com.talmerel.scanner.util.GIUtilities;
import com.talmerel.scanner.util.GyzrLogger;
import com.talmerel.scanner.util.RulesetData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import org.hibernate.Session;
import org.hibernate.query.Query;

/**
 * A project's settings, and its scans, results and history in the project database.
 */
public class ProjectDao {

  /**
   * Unordered, unlike the query in getScanResults; only updateScanResultsWithPredictionReport uses
   * it, where the order of results does not affect the outcome.
   */
  private static final String RESULTS_OF_SCAN =
      "from ScanResult r where r.projectName = :p and r.scanName = :s";

  private ProjectDao() {
  }

  /**
   * @param normalize store the path through GIUtilities.normalizePath
   * @param mustExist refuse a path that is not a directory
   */
  public static void setBasePath(String projectName, String basePath, boolean normalize, boolean mustExist)
      throws IOException {
    // The existence check runs on the path as given, before any normalizing, and fails before the
    // database is touched.
    if (mustExist && !new File(basePath).isDirectory()) {
      throw new IOException("Not a directory: " + basePath);
    }
    String path = normalize ? GIUtilities.normalizePath(basePath) : basePath;
    // updateProject throws IllegalArgumentException when the project does not exist.
    updateProject(projectName, p -> p.setBasePath(path));
  }

  public static String getBasePath(String projectName) {
    // Gives null both for a missing project and for a project whose base path is null.
    Project p = HibernateFactory.inMaster(s -> s.get(Project.class, projectName));
    return p == null ? null : p.getBasePath();
  }

  public static void setDescription(String projectName, String description) {
    updateProject(projectName, p -> p.setDescription(description));
  }

  public static void setDashName(String projectName, String dashName) {
    updateProject(projectName, p -> p.setDashName(dashName));
  }

  /**
   * Loads the project and applies the change to that loaded entity inside the same inMaster call,
   * with no explicit save.
   */
  private static void updateProject(String projectName, Consumer<Project> change) {
    HibernateFactory.inMaster(s -> {
      Project p = s.get(Project.class, projectName);
      if (p == null) {
        throw new IllegalArgumentException("No project " + projectName);
      }
      change.accept(p);
      return null;
    });
  }

  public static boolean scanExists(String projectName, String scanName) {
    return getScan(projectName, scanName) != null;
  }

  public static Scan getScan(String projectName, String scanName) {
    return HibernateFactory.inProject(s -> findScan(s, projectName, scanName));
  }

  /**
   * uniqueResult returns null when no row matches and throws when several match, so a project must
   * not hold two scans of one name.
   */
  private static Scan findScan(Session s, String projectName, String scanName) {
    return s.createQuery("from Scan c where c.projectName = :p and c.scanName = :s", Scan.class)
        .setParameter("p", projectName).setParameter("s", scanName).uniqueResult();
  }

  public static void addScan(String projectName, String scanName, String description, RulesetData rsd,
      String[] scanItems, String encoding, Boolean checkEmbeddedStrings, Boolean checkLocaleSensitiveMethods,
      Boolean checkGeneralPatterns, Boolean checkStaticFileReferences, String todoComment,
      String ignoreNextLineComment, String startIgnoreComment, String endIgnoreComment,
      boolean localRuleset, Boolean useMachineLearning) {
    // rsd must be non-null, since its name and owner are read; nothing here checks whether a scan
    // of this name already exists.
    Scan scan = new Scan(projectName, scanName);
    scan.setDescription(description);
    scan.setRulesetName(rsd.getName());
    scan.setRulesetOwner(rsd.getOwner());
    scan.setLocalRuleset(localRuleset);
    scan.setScanItems(scanItems);
    scan.setEncoding(encoding);
    scan.setCheckEmbeddedStrings(checkEmbeddedStrings);
    scan.setCheckLocaleSensitiveMethods(checkLocaleSensitiveMethods);
    scan.setCheckGeneralPatterns(checkGeneralPatterns);
    scan.setCheckStaticFileReferences(checkStaticFileReferences);
    scan.setTodoComment(todoComment);
    scan.setIgnoreNextLineComment(ignoreNextLineComment);
    scan.setStartIgnoreComment(startIgnoreComment);
    scan.setEndIgnoreComment(endIgnoreComment);
    scan.setUseMachineLearning(useMachineLearning);
    HibernateFactory.inProject(s -> s.save(scan));
  }

  /**
   * Deletes the scan with its results and history.
   */
  public static boolean deleteScan(String projectName, String scanName) {
    // Results and history go first, then the scan row; the return value reflects only whether a
    // Scan row matched, so false can still follow the removal of results or history of that name.
    return HibernateFactory.inProject(s -> {
      deleteWhere(s, "ScanResult", projectName, scanName);
      deleteWhere(s, "ScanHistory", projectName, scanName);
      return deleteWhere(s, "Scan", projectName, scanName) > 0;
    });
  }

  /**
   * @param sorted by name when true, else in the order the scans were created
   */
  public static String[] getScanNames(String projectName, boolean sorted) {
    // Only the ordering column changes: scanName when sorted, otherwise the row id; a project with
    // no scans gives an empty array.
    List<String> names = HibernateFactory.inProject(s -> s.createQuery(
        "select c.scanName from Scan c where c.projectName = :p order by " + (sorted ? "c.scanName" : "c.id"),
        String.class).setParameter("p", projectName).list());
    return names.toArray(new String[names.size()]);
  }

  static void deleteProjectData(String projectName) {
    // A null scan name makes deleteWhere drop the rows of every scan of the project, for each of
    // the three entities in turn.
    HibernateFactory.inProject(s -> {
      for (String entity : new String[] {"ScanResult", "ScanHistory", "Scan"}) {
        deleteWhere(s, entity, projectName, null);
      }
      return null;
    });
  }

  private static int deleteWhere(Session s, String entity, String projectName, String scanName) {
    // The entity name is concatenated into the HQL, so callers pass only fixed entity names; a
    // null scanName leaves out both the scan condition and its parameter.
    Query<?> q = s.createQuery("delete from " + entity + " e where e.projectName = :p"
        + (scanName == null ? "" : " and e.scanName = :s")).setParameter("p", projectName);
    // Returns the number of rows deleted, e.g. 3 for a scan with three stored results.
    return (scanName == null ? q : q.setParameter("s", scanName)).executeUpdate();
  }

  /**
   * The results of one scan, or of every scan of the project when scanName is null, by scan, type,
   * file and line.
   */
  public static List<ScanResult> getScanResults(String projectName, String scanName) {
    return HibernateFactory.inProject(s -> {
      Query<ScanResult> q = s.createQuery("from ScanResult r where r.projectName = :p"
          + (scanName == null ? "" : " and r.scanName = :s")
          + " order by r.scanName, r.resultType, r.filePath, r.lineNumber, r.id", ScanResult.class)
          .setParameter("p", projectName);
      // The scan parameter is bound only when the query text names it, which happens only for a
      // non-null scanName.
      return (scanName == null ? q : q.setParameter("s", scanName)).list();
    });
  }

  /**
   * Puts a run's results in place of the scan's stored ones.
   */
  public static void replaceScanResults(String projectName, String scanName, List<ScanResult> results) {
    // The delete and the saves run in one inProject call; an empty list leaves the scan with no
    // stored results.
    HibernateFactory.inProject(s -> {
      deleteWhere(s, "ScanResult", projectName, scanName);
      results.forEach(s::save);
      return null;
    });
  }

  public static void deleteScanResults(String projectName, String scanName) {
    // Unlike deleteScan, the scan row and its history stay.
    HibernateFactory.inProject(s -> deleteWhere(s, "ScanResult", projectName, scanName));
  }

  public static void deleteAllScanResults(String projectName) {
    HibernateFactory.inProject(s -> deleteWhere(s, "ScanResult", projectName, null));
  }

  /**
   * Stores one history row per result type of the scan and sends them to the server.
   */
  public static void addScanHistory(String projectName, String scanName, int[] errorCount, int[] warningCount)
      throws IOException {
    List<ScanHistory> rows = HibernateFactory.inProject(s -> {
      // The run's historyId is one past the highest stored for this scan, or 1 when there is none:
      // with runs 1 to 3 stored, every row of the new run gets 4.
      Integer last = s.createQuery("select max(h.historyId) from ScanHistory h where h.projectName = :p"
          + " and h.scanName = :s", Integer.class)
          .setParameter("p", projectName).setParameter("s", scanName).uniqueResult();
      List<ScanHistory> history = countHistory(projectName, scanName, last == null ? 1 : last + 1,
          errorCount, warningCount);
      history.forEach(s::save);
      return history;
    });
    // Sending happens only after the inProject call has saved the rows, so an IOException from the
    // server leaves them stored.
    sendScanHistory(rows);
  }

  /**
   * Sends the history rows of the run to the server without storing them.
   */
  public static void addScanHistoryNoDb(String projectName, String scanName, int[] errorCount, int[] warningCount)
      throws IOException {
    // Rows carry a null historyId here because they are never saved.
    sendScanHistory(countHistory(projectName, scanName, null, errorCount, warningCount));
  }

  private static List<ScanHistory> countHistory(String projectName, String scanName, Integer historyId,
      int[] errorCount, int[] warningCount) {
    // getScanResults opens its own inProject call, nested inside addScanHistory's call when
    // reached from there.
    List<ScanResult> results = getScanResults(projectName, scanName);
    List<ScanHistory> rows = new ArrayList<ScanHistory>();
    Date now = new Date();
    // One row per type the scan checks, all sharing one timestamp; errorCount and warningCount are
    // indexed by type ordinal, so four entries cover every type.
    for (ScanResultType t : ScanResultType.getReportTypes(ScanResultType.ALL_RESULTS_TYPES_VALUE, projectName, scanName)) {
      rows.add(new ScanHistory(projectName, scanName, historyId, now, t.getValue(), countByStatus(results, t),
          errorCount[t.ordinal()], warningCount[t.ordinal()]));
    }
    return rows;
  }

  /**
   * Counts the results of a type by status, indexed by status ordinal.
   */
  public static int[] countByStatus(List<ScanResult> results, ScanResultType type) {
    // Sized by the number of statuses so any status ordinal fits; a type with no results yields
    // all zeros.
    int[] counts = new int[ScanResult.Status.values().length];
    for (ScanResult r : results) {
      // Compares the stored type value with the enum's bit value, e.g. 1 for embedded strings.
      if (r.getResultType() == type.getValue()) {
        counts[r.getResultStatus().ordinal()]++;
      }
    }
    return counts;
  }

  private static void sendScanHistory(List<ScanHistory> rows) throws IOException {
    // All rows go into one request body, each as a block from storeProperties; with no rows an
    // empty body is still sent.
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    for (ScanHistory h : rows) {
      Properties p = new Properties();
      // When no user is logged in, the user value is empty.
      p.setProperty("user", LoginExecutor.getUser() == null ? "" : LoginExecutor.getUser().getEmail());
      p.setProperty("project", h.getProjectName());
      p.setProperty("scan", h.getScanName());
      p.setProperty("date", GIUtilities.YYYYMMDD.format(h.getScanDate()));
      p.setProperty("resultType", ScanResultType.fromValue(h.getResultType()).name());
      p.setProperty("counts", h.getActiveCount() + " " + h.getResolvedCount() + " " + h.getTodoCount() + " "
          + h.getDfpCount() + " " + h.getFilteredCount() + " " + h.getIgnoreCount() + " " + h.getInvalidCount()
          + " " + h.getErrorsCount() + " " + h.getWarningsCount());
      text.write(GIUtilities.storeProperties(p));
    }
    GIUtilities.serverRequest("/scanhistory", text.toByteArray());
  }

  /**
   * The scan's history, oldest first; a null type gives every type.
   */
  public static List<ScanHistory> getScanHistory(String projectName, String scanName, ScanResultType type) {
    return HibernateFactory.inProject(s -> {
      Query<ScanHistory> q = s.createQuery("from ScanHistory h where h.projectName = :p and h.scanName = :s"
          + (type == null ? "" : " and h.resultType = :t") + " order by h.id", ScanHistory.class)
          .setParameter("p", projectName).setParameter("s", scanName);
      // The type filter compares the stored type value; rows come back in id order.
      return (type == null ? q : q.setParameter("t", type.getValue())).list();
    });
  }

  /**
   * Reads the scan's newest prediction report (a CSV whose name starts with the prefix: file, line,
   * text, prediction), keeps each embedded-string result's prediction and marks active ones predicted
   * 0 as DFP; the counts of the scan's last history run follow. No report: nothing changes.
   */
  public static void updateScanResultsWithPredictionReport(String projectName, String scanName, String csvPrefix) {
    File prefix = new File(csvPrefix);
    // Matches files in the prefix's directory whose names start with the prefix's last path
    // element and end in .csv; listFiles gives null when that directory cannot be listed.
    File[] reports = prefix.getParentFile().listFiles(
        (dir, name) -> name.startsWith(prefix.getName()) && name.endsWith(".csv"));
    if (reports == null || reports.length == 0) {
      return;
    }
    File report = reports[0];
    // Picks the newest file by modification time; on a tie the file listed first is kept, since
    // the comparison is strict.
    for (File f : reports) {
      report = f.lastModified() > report.lastModified() ? f : report;
    }
    Map<String, Integer> predictions = new HashMap<String, Integer>();
    try {
      for (String line : Files.readAllLines(report.toPath(), StandardCharsets.UTF_8)) {
        List<String> row = GIUtilities.parseCsvLine(line);
        // Rows with fewer than four fields, or with a fourth field other than 0 or 1 after
        // trimming, such as a header line, are skipped.
        if (row.size() >= 4 && row.get(3).trim().matches("[01]")) {
          // The key is file|line|text with only the line trimmed, e.g. a.java, " 12", Hello, 1
          // gives a.java|12|Hello mapped to 1; a later row with the same key overwrites an earlier
          // one.
          predictions.put(row.get(0) + "|" + row.get(1).trim() + "|" + row.get(2), Integer.valueOf(row.get(3).trim()));
        }
      }
    } catch (IOException e) {
      // A read failure is logged and returns before any stored result changes.
      GyzrLogger.getLogger(ProjectDao.class).error("Cannot read prediction report " + report, e);
      return;
    }
    HibernateFactory.inProject(s -> {
      List<ScanResult> results = s.createQuery(RESULTS_OF_SCAN, ScanResult.class)
          .setParameter("p", projectName).setParameter("s", scanName).list();
      for (ScanResult r : results) {
        // The key must match the CSV one exactly, since file path and text are compared untrimmed.
        Integer p = predictions.get(r.getFilePath() + "|" + r.getLineNumber() + "|" + r.getResultText());
        // Only embedded-string results take predictions; a 1 sets the prediction but leaves the
        // status, and only ACTIVE results predicted 0 turn DFP.
        if (r.getResultType() == ScanResultType.EMBEDDED_STRING.getValue() && p != null) {
          r.setPrediction(p);
          if (p == 0 && r.getResultStatus() == ScanResult.Status.ACTIVE) {
            r.setResultStatus(ScanResult.Status.DFP);
          }
        }
      }
      // The newest run is the one with the highest historyId of this scan, one row per type it
      // reported.
      List<ScanHistory> last = s.createQuery("from ScanHistory h where h.projectName = :p and h.scanName = :s"
          + " and h.historyId = (select max(m.historyId) from ScanHistory m where m.projectName = :p"
          + " and m.scanName = :s)", ScanHistory.class)
          .setParameter("p", projectName).setParameter("s", scanName).list();
      for (ScanHistory h : last) {
        ScanResultType type = ScanResultType.fromValue(h.getResultType());
        // Counts come from the in-memory list just changed above, so they include the new DFP
        // statuses; with no history rows nothing is recounted.
        h.setCounts(countByStatus(results, type));
      }
      return null;
    });
  }

  public static boolean scanConfiguredToUseML(String projectName, String scanName) {
    Scan scan = getScan(projectName, scanName);
    // A missing scan and a null flag both count as not using machine learning.
    return scan != null && Boolean.TRUE.equals(scan.getUseMachineLearning());
  }

  /**
   * Stores the scan's model file and word list, each one only when it exists.
   */
  public static void updateScanResultsWithML(String projectName, String scanName, String gbmPath, String wordPath) {
    HibernateFactory.inProject(s -> {
      // Each path is stored only if it names a regular file at this moment, otherwise null.
      findScan(s, projectName, scanName).setMachineLearningFiles(new File(gbmPath).isFile() ? gbmPath : null,
          new File(wordPath).isFile() ? wordPath : null);
      return null;
    });
  }

  /**
   * Whether the scan's model file and word list both exist under the project's talmerel folder.
   */
  public static boolean isValidML(String projectPath, String scanName) {
    // The folder is projectPath plus /talmerel; the result is false unless both generated paths
    // are regular files.
    String mlPath = projectPath + "/talmerel";
    return new File(GIUtilities.generateGBMFilePath(mlPath, scanName)).isFile()
        && new File(GIUtilities.generateWordFilePath(mlPath, scanName)).isFile();
  }
}
