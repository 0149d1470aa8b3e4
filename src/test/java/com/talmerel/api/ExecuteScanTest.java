/*
 * Runs scans end to end through GlobalyzerAPI over small source folders, with one scratch
 * directory and one logged-in session shared by the whole class. Each test makes its own project
 * in its own folder so results don't mix. It runs executeScan and then checks the stored results,
 * read as "type|file|line|rule|text" keys, and often the text from getScanHistory. Tests that
 * change global state, such as System.out, verbose mode, dictionary filtering, the timeout or
 * history sending, restore it in finally so later tests see the defaults.
 */
package com.talmerel.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmerel.database.hibernate.pojos.ScanResult;
import com.talmerel.database.hibernate.util.MasterDao;
import com.talmerel.database.hibernate.util.ProjectDao;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Running scans over source folders: what they find, the rules of filters, comments, resolved
 * results, encodings, errors and timeouts, and the history they leave.
 */
class ExecuteScanTest {

  /**
   * Scratch root for this class; each test's sources go in a subfolder named after its project.
   */
  private static Path s_dir;
  /**
   * The server folder, where the tests read scanhistory.log and uselog.log and drop extra rule set
   * files.
   */
  private static Path s_server;

  @BeforeAll
  static void session() throws Exception {
    s_dir = TestSupport.scratch();
    s_server = TestSupport.sessionAndLogin(s_dir, null);
  }

  /** A project over the folder, and a scan with the TODO-I18N and IGNORE-NEXT comments. */
  private static String project(String name, Path src, GlobalyzerAPIScanDetails details) throws Exception {
    GlobalyzerAPI.createProject(name, src.toString());
    details.setTodoComment("TODO-I18N");
    details.setIgnoreNextLineComment("IGNORE-NEXT");
    // The scan's name is taken from the first element of the returned array.
    return (String) GlobalyzerAPI.createScanWithInfo(name, null, TestSupport.RULESET, null, details)[0];
  }

  /** The scan's results as "type|file|line|rule|text" to status. */
  private static Map<String, ScanResult.Status> results(String project, String scan) {
    Map<String, ScanResult.Status> map = new TreeMap<String, ScanResult.Status>();
    // If two results share a key, the later one replaces the earlier; the sorted map makes failure
    // messages easier to compare.
    ProjectDao.getScanResults(project, scan).forEach(r -> map.put(r.getKey(), r.getResultStatus()));
    return map;
  }

  @Test
  void scanFindsEachTypeReportsProgressAndKeepsHistory() throws Exception {
    String scan = project("run", TestSupport.sources(s_dir.resolve("run")), new GlobalyzerAPIScanDetails());
    PrintStream out = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    // Captures standard output so the verbose progress lines can be checked.
    System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
    APIController.getInstance().setVerbose(true);
    try {
      // With no output folder or report type, the four-argument call returns null.
      assertNull(GlobalyzerAPI.executeScan("run", scan, null, null));
    } finally {
      System.setOut(out);
      APIController.getInstance().setVerbose(false);
    }
    assertTrue(captured.toString(StandardCharsets.UTF_8).contains("Scanning: app/App.java"));
    // The two scanned files are app/App.java and app/Util.java.
    assertEquals(2, APIController.getInstance().getScannedFilesCount());
    assertEquals(Map.of("1|app/App.java|2|string|Hello world", ScanResult.Status.ACTIVE,
        "1|app/App.java|3|string|Fix me later", ScanResult.Status.TODO,
        "1|app/App.java|5|string|Not for translation", ScanResult.Status.IGNORE,
        "1|app/App.java|8|string|images/logo.png", ScanResult.Status.ACTIVE,
        "1|app/Util.java|1|stringFilter.2|CONFIG_KEY", ScanResult.Status.FILTERED,
        "2|app/App.java|6|lsm.2|.toUpperCase()", ScanResult.Status.ACTIVE,
        "4|app/App.java|7|gp.1|.getBytes()", ScanResult.Status.ACTIVE,
        "8|app/App.java|8|sfr.1|images/logo.png", ScanResult.Status.ACTIVE), results("run", scan));

    // A second run of the same scan; its second element is true because the run met no error.
    assertArrayEquals(new Object[] {null, true}, GlobalyzerAPI.executeScan("run", scan, null, null, true));
    String history = GlobalyzerAPI.getScanHistory("run", scan);
    assertTrue(history.contains("Active Resolved Todo DFP Filtered Ignore Invalid Errors Warnings"), history);
    assertTrue(history.matches("(?s).*Embedded Strings.*\n   1 [-0-9: ]+ : 2 0 1 0 1 1 0 0 0\n"
        + "   2 [-0-9: ]+ : 2 0 1 0 1 1 0 0 0\n.*General Patterns.*"), history);
    assertTrue(Files.readString(s_server.resolve("scanhistory.log")).contains("project=run"));

    GlobalyzerAPI.sendUseLog();
    assertTrue(Files.readString(s_server.resolve("uselog.log")).contains("\trun\t" + scan + "\t"));
    // After sending, the local use log is left empty.
    assertEquals(0, Files.size(s_dir.resolve("data/uselog.txt")));
  }

  @Test
  void checksSetToFalseLeaveTheirTypesOut() throws Exception {
    GlobalyzerAPIScanDetails details = new GlobalyzerAPIScanDetails();
    details.setCheckLocaleSensitiveMethods(false);
    // With these two checks off, only types 1 and 4 remain, and the history has no
    // Locale-Sensitive Methods section.
    details.setCheckStaticFileReferences(false);
    String scan = project("checks", TestSupport.sources(s_dir.resolve("checks")), details);
    GlobalyzerAPI.executeScan("checks", scan, null, null);
    assertTrue(results("checks", scan).keySet().stream().allMatch(k -> k.startsWith("1|") || k.startsWith("4|")));
    String history = GlobalyzerAPI.getScanHistory("checks", scan);
    assertTrue(history.contains("General Patterns") && !history.contains("Locale-Sensitive Methods"), history);
  }

  @Test
  void filtersAndIgnoreBlocksDecideTheStatusOfStrings() throws Exception {
    Path src = s_dir.resolve("filters");
    TestSupport.write(src.resolve("F.java"), String.join("\n", "LOG.debug(\"Debug only\");", "a = \"zzqx\";",
        "b = \"Save file\"; c = \"\";", "// BEGIN-SKIP", "d = \"Skipped text\";", "// END-SKIP", "e = \"Last one\";"));
    GlobalyzerAPIScanDetails details = new GlobalyzerAPIScanDetails();
    details.setStartIgnoreComment("BEGIN-SKIP");
    details.setEndIgnoreComment("END-SKIP");
    String scan = project("filters", src, details);
    // A database-wide setting, switched off again in finally so other scans are not filtered by
    // the dictionary.
    MasterDao.getInstance().setConfigValueBoolean("filterAgainstDictionary", true);
    try {
      GlobalyzerAPI.executeScan("filters", scan, null, null);
    } finally {
      MasterDao.getInstance().setConfigValueBoolean("filterAgainstDictionary", false);
    }
    assertEquals(Map.of("1|F.java|1|lineFilter.1|Debug only", ScanResult.Status.FILTERED,
        "1|F.java|2|dictionary|zzqx", ScanResult.Status.FILTERED,
        "1|F.java|3|string|Save file", ScanResult.Status.ACTIVE,
        "1|F.java|3|stringFilter.1|", ScanResult.Status.FILTERED,
        "1|F.java|5|string|Skipped text", ScanResult.Status.IGNORE,
        "1|F.java|7|string|Last one", ScanResult.Status.ACTIVE), results("filters", scan));
  }

  @Test
  void resultsGoneSinceTheLastRunAreResolvedOrInvalid() throws Exception {
    Path src = TestSupport.sources(s_dir.resolve("resolve"));
    String scan = project("resolve", src, new GlobalyzerAPIScanDetails());
    GlobalyzerAPI.executeScan("resolve", scan, null, null);
    Path app = src.resolve("app/App.java");
    // Changing the text turns the old result RESOLVED and adds a new ACTIVE one, while the deleted
    // file's results become INVALID instead.
    Files.writeString(app, Files.readString(app).replace("Hello world", "Hello again"));
    Files.delete(src.resolve("app/Util.java"));
    GlobalyzerAPI.executeScan("resolve", scan, null, null);

    Map<String, ScanResult.Status> results = results("resolve", scan);
    assertEquals(ScanResult.Status.RESOLVED, results.get("1|app/App.java|2|string|Hello world"));
    assertEquals(ScanResult.Status.ACTIVE, results.get("1|app/App.java|2|string|Hello again"));
    assertEquals(ScanResult.Status.INVALID, results.get("1|app/Util.java|1|stringFilter.2|CONFIG_KEY"));
    assertTrue(GlobalyzerAPI.getScanHistory("resolve", scan).contains(" : 2 1 1 0 0 1 1 0 0\n"));

    GlobalyzerAPI.deleteScanResults("resolve", scan);
    assertTrue(results("resolve", scan).isEmpty());
    // A null scan name runs every scan of the project, and at the next line deletes the results of
    // all of them.
    GlobalyzerAPI.executeScan("resolve", null, null, null);
    GlobalyzerAPI.deleteScanResults("resolve", null);
    assertTrue(ProjectDao.getScanResults("resolve", null).isEmpty());
  }

  @Test
  void theScanEncodingReadsFilesAndWarnsOfBadBytes() throws Exception {
    Path src = s_dir.resolve("latin");
    Files.createDirectories(src);
    // Written in ISO-8859-1, so the accented letters are single bytes that are not valid UTF-8.
    Files.write(src.resolve("L.java"), "s = \"Caf\u00e9 cr\u00e8me\";\n".getBytes(StandardCharsets.ISO_8859_1));
    GlobalyzerAPIScanDetails details = new GlobalyzerAPIScanDetails();
    details.setEncoding("ISO-8859-1");
    String latin = project("latin", src, details);
    // A second scan without the encoding setting reads the same file.
    GlobalyzerAPI.createScan("latin", "utf8", TestSupport.RULESET, null, new String[0]);
    GlobalyzerAPI.executeScan("latin", null, null, null);

    assertTrue(results("latin", latin).containsKey("1|L.java|1|string|Caf\u00e9 cr\u00e8me"));
    assertTrue(GlobalyzerAPI.getScanHistory("latin", latin).contains(" : 1 0 0 0 0 0 0 0 0\n"));
    // The scan without the encoding still finds the string but ends with one warning, the last
    // count.
    assertTrue(GlobalyzerAPI.getScanHistory("latin", "utf8").contains(" : 1 0 0 0 0 0 0 0 1\n"));
  }

  @Test
  void anUnreadableFileIsAnErrorAndPartialResultsDecideWhatFollows() throws Exception {
    Path src = s_dir.resolve("broken");
    TestSupport.write(src.resolve("A.java"), "s = \"Some text\";\n");
    // A link to a file that does not exist makes B.java unreadable.
    Files.createSymbolicLink(src.resolve("B.java"), src.resolve("gone.java"));
    String scan = project("broken", src, new GlobalyzerAPIScanDetails());
    String out = s_dir.resolve("out").toString();

    // With the last argument false, the errored run returns no report path and stores no results.
    Object[] stopped = GlobalyzerAPI.executeScan("broken", scan, out, GlobalyzerAPIReportTypes.ScanDetailedCSV, false);
    assertArrayEquals(new Object[] {null, false}, stopped);
    assertTrue(results("broken", scan).isEmpty());

    // With the last argument true, results from A.java are kept and the report is written,
    // although the second element still reports the error.
    Object[] partial = GlobalyzerAPI.executeScan("broken", scan, out, GlobalyzerAPIReportTypes.ScanDetailedCSV, true);
    assertEquals(false, partial[1]);
    assertTrue(Files.readString(Path.of((String) partial[0])).contains("Some text"));
    String history = GlobalyzerAPI.getScanHistory("broken", scan);
    // The first run's line has only the error count; the second has one active string plus the
    // error.
    assertTrue(history.matches("(?s).*Embedded Strings.*: 0 0 0 0 0 0 0 1 0\n.*: 1 0 0 0 0 0 0 1 0\n.*"), history);
  }

  @Test
  void aScanPastTheTimeoutStopsAsTimedOut() throws Exception {
    // The gp rule's nested repetition must backtrack at length on lines of 26 'a's with no 'b',
    // which is what makes the scan slow.
    Files.writeString(s_server.resolve("slow.ruleset"), "name=Slow Rules\nowner=" + TestSupport.OWNER
        + "\nfiles=.*\\\\.java\ngp.1=3|(.*a){7}b\n");
    GlobalyzerAPI.reloadRuleSets();
    Path src = s_dir.resolve("slow");
    TestSupport.write(src.resolve("S.java"), ("a".repeat(26) + "c\n").repeat(100));
    GlobalyzerAPI.createProject("slow", src.toString());
    GlobalyzerAPI.createScan("slow", "slow", "Slow Rules", TestSupport.OWNER);
    // A one-second limit, reset to 0 in finally.
    MasterDao.getInstance().setConfigValueInt("scanTimeoutSec", 1);
    long start = System.nanoTime();
    try {
      assertEquals(false, GlobalyzerAPI.executeScan("slow", "slow", null, null, false)[1]);
    } finally {
      MasterDao.getInstance().setConfigValueInt("scanTimeoutSec", 0);
    }
    // Finishing well under eight seconds shows that the timeout cut the match short instead of
    // letting it run out.
    assertTrue(System.nanoTime() - start < 8_000_000_000L);
    assertTrue(results("slow", "slow").isEmpty());
  }

  @Test
  void noHistoryIsKeptWhenSendingItIsOff() throws Exception {
    String scan = project("quiet", TestSupport.sources(s_dir.resolve("quiet")), new GlobalyzerAPIScanDetails());
    // History sending is switched back on in finally.
    GlobalyzerAPI.setSendScanHistory(false);
    try {
      GlobalyzerAPI.executeScan("quiet", scan, null, null);
    } finally {
      GlobalyzerAPI.setSendScanHistory(true);
    }
    // Looks for any numbered run line; the results below are still stored.
    assertFalse(GlobalyzerAPI.getScanHistory("quiet", scan).matches("(?s).*\n   \\d+ .*"));
    assertFalse(results("quiet", scan).isEmpty());
  }
}
