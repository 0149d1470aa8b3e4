/*
 * Tests a session set up from explicit folders: a config whose database URL is switched to an
 * in-memory H2 database, a log4j folder, a dictionary holding one word, dictionary filtering on
 * and a timeout of 30. Because the session is set once per JVM before all tests, every test here
 * runs against it; one also signs in to a local rule server and runs a scan. The others check the
 * version and priority helpers, that every message key used in the API sources resolves, and how
 * scan details accept charset names.
 */
package com.talmerel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmerel.database.hibernate.util.HibernateFactory;
import com.talmerel.database.hibernate.util.MasterDao;
import com.talmerel.scanner.dictionary.Indexer;
import com.talmerel.scanner.util.GyzrLogger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Session settings from given folders with an in-memory database, version calls, messages and
 * encodings.
 */
class SessionTest {

  private static Path s_dir;

  @BeforeAll
  static void session() throws Exception {
    s_dir = TestSupport.scratch();
    String cfg = new String(SessionTest.class.getResourceAsStream("/globalyzer.cfg.xml").readAllBytes());
    // Replacing the file URL with a jdbc:h2:mem one keeps the database in memory, which the first
    // test checks by finding no master.mv.db afterwards.
    TestSupport.write(s_dir.resolve("cfg/globalyzer.cfg.xml"), cfg.replace("jdbc:h2:file:talmerel", "jdbc:h2:mem:test"));
    TestSupport.write(s_dir.resolve("log4j/log4j2.xml"),
        new String(SessionTest.class.getResourceAsStream("/log4j2.xml").readAllBytes()));
    // The dictionary folder gets data/dict/talmerel-dictionary holding the single word zebra.
    TestSupport.write(s_dir.resolve("dict/data/dict/talmerel-dictionary"), "zebra\n");
    // The data folder new/data does not exist yet; the first test expects this call to create it.
    GlobalyzerAPI.setSessionSettings(s_dir.resolve("new/data").toString(), s_dir.resolve("dict").toString(),
        s_dir.resolve("cfg").toString(), s_dir.resolve("log4j").toString(), true, true, "30");
  }

  @Test
  void sessionSettingsUseTheGivenFolders() throws Exception {
    Path data = s_dir.resolve("new/data");
    assertTrue(Files.isDirectory(data));
    assertTrue(HibernateFactory.usingInMemoryDb());
    assertEquals(30, MasterDao.getInstance().getConfigValueInt("scanTimeoutSec", 0));
    assertTrue(MasterDao.getInstance().getConfigValueBoolean("filterAgainstDictionary", false));
    // Zebra is expected to match the lowercase entry, while hello is not in the one-word
    // dictionary.
    assertTrue(Indexer.isWord("Zebra"));
    assertFalse(Indexer.isWord("hello"));
    GyzrLogger.getLogger(SessionTest.class).info("log marker");
    // The log file is expected under the data folder even though log4j2.xml came from a separate
    // folder.
    assertTrue(Files.readString(data.resolve("log/talmerel.log")).contains("log marker"));

    GlobalyzerAPI.createProject("mem", s_dir.toString());
    // Closing the connection is expected to keep the in-memory projects, and still no database
    // file appears.
    GlobalyzerAPI.closeDatabaseConnection();
    assertTrue(Arrays.asList(GlobalyzerAPI.listProjects()).contains("mem"));
    assertFalse(Files.exists(data.resolve("master.mv.db")));
  }

  @Test
  void inMemoryScanHistoryIsOnlySent() throws Exception {
    GlobalyzerAPI.login(TestSupport.USER, TestSupport.PASSWORD, TestSupport.startServer(s_dir), null, null, null, null);
    GlobalyzerAPI.createProject("inmem", TestSupport.sources(s_dir).toString());
    String scan = GlobalyzerAPI.createScan("inmem", null, TestSupport.RULESET, null);
    // With an in-memory database the scan history is expected to be sent to the server, which
    // appends it to server/scanhistory.log, and the local history to hold no numbered entry lines.
    GlobalyzerAPI.executeScan("inmem", scan, null, null);
    assertTrue(Files.readString(s_dir.resolve("server/scanhistory.log")).contains("project=inmem"));
    assertFalse(GlobalyzerAPI.getScanHistory("inmem", scan).matches("(?s).*\n   \\d+ .*"));
  }

  @Test
  void versionCalls() {
    assertTrue(GlobalyzerAPI.isVersionMatch("7.1", "7.1.0"));
    assertFalse(GlobalyzerAPI.isVersionMatch("7.2", "7.10"));
    assertTrue(GlobalyzerAPI.getCoreVersionWithBuildNumber().matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
    assertEquals("TALMEREL-API", GlobalyzerAPI.getAPID());
    assertEquals(600, GlobalyzerAPI.getMaxScanTimeout());
    // Priority strings are comma lists of C and numbers such as 1 and 5, with spaces and case
    // ignored; 6 and a semicolon separator are refused.
    assertTrue(GlobalyzerAPI.isValidPriorityString("C, 1,5"));
    assertTrue(GlobalyzerAPI.isValidPriorityString("c"));
    assertFalse(GlobalyzerAPI.isValidPriorityString("6"));
    assertFalse(GlobalyzerAPI.isValidPriorityString("C;1"));
  }

  @Test
  void everyMessageKeyIsFound() throws Exception {
    // The API sources are read by paths relative to the working directory, so the test must run
    // from the project root; every literal key passed to APIMessages.getString is collected.
    String code = Files.readString(Paths.get("src/main/java/com/talmerel/api/GlobalyzerAPI.java"))
        + Files.readString(Paths.get("src/main/java/com/talmerel/api/APIController.java"));
    Matcher m = Pattern.compile("APIMessages\\.getString\\(\\s*\"([^\"]+)\"").matcher(code);
    Set<String> keys = new HashSet<String>();
    while (m.find()) {
      // A result starting with ! is taken as a key the message bundle lacks.
      assertFalse(APIMessages.getString(m.group(1)).startsWith("!"), m.group(1));
      keys.add(m.group(1));
    }
    // The count of distinct keys is pinned at 14, so adding or removing a message key in either
    // source needs this number changed.
    assertEquals(14, keys.size());
    assertFalse(com.talmerel.CoreMessages.getString("com.talmerel.scanner.util.GIUtilities.DATADIR_525").startsWith("!"));
  }

  @Test
  void encodingsAreNormalizedOrRefused() throws Exception {
    GlobalyzerAPIScanDetails details = new GlobalyzerAPIScanDetails();
    details.setEncoding("utf8");
    assertEquals("UTF-8", details.getEncoding());
    details.setEncoding("SystemDefault");
    // SystemDefault is accepted regardless of case and stored as systemDefault.
    assertEquals("systemDefault", details.getEncoding());
    // A refused charset name throws and the previous encoding is kept, as the next assertion
    // checks.
    assertThrows(GlobalyzerAPIException.class, () -> details.setEncoding("no-such-charset"));
    assertEquals("systemDefault", details.getEncoding());
  }
}
