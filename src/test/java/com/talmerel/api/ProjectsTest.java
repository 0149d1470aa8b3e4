/*
 * Exercises project creation, listing, deletion and base paths against a file database in a
 * scratch data folder, set up once for the class without signing in to a rule server. The
 * session's short form is given the timeout 601, one above the 600 that getMaxScanTimeout reports
 * in SessionTest, and the last test checks that it was not stored. All tests share the one
 * database, so each uses its own project names.
 */
package com.talmerel.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmerel.database.hibernate.util.MasterDao;
import com.talmerel.database.hibernate.util.ProjectDao;
import com.talmerel.scanner.util.RulesetData;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Projects in a file database, and the session's short form with a timeout out of range.
 */
class ProjectsTest {

  private static Path s_dir;

  @BeforeAll
  static void session() throws Exception {
    s_dir = TestSupport.scratch();
    GlobalyzerAPI.setSessionSettings(s_dir.resolve("data").toString(), null, "601");
  }

  @Test
  void projectsAreCreatedListedDeletedAndSurviveReopening() throws Exception {
    GlobalyzerAPI.createProject("alpha", s_dir.toString());
    GlobalyzerAPI.createProject("beta", s_dir.toString());
    // Creating an existing name again is expected to change nothing: alpha keeps its first base
    // path and the list still holds only two names.
    GlobalyzerAPI.createProject("alpha", "/elsewhere");
    assertEquals(s_dir.toString(), ProjectDao.getBasePath("alpha"));
    assertArrayEquals(new String[] {"alpha", "beta"}, GlobalyzerAPI.listProjects());

    GlobalyzerAPI.deleteProject("beta");
    // Deleting an unknown project must not throw.
    GlobalyzerAPI.deleteProject("no-such-project");
    // After the connection is closed, listing reopens the database from master.mv.db and must
    // still find alpha alone, which shows the delete of beta was written to the file.
    GlobalyzerAPI.closeDatabaseConnection();
    assertTrue(Files.exists(s_dir.resolve("data/master.mv.db")));
    assertArrayEquals(new String[] {"alpha"}, GlobalyzerAPI.listProjects());
  }

  @Test
  void projectNamesAndPathsAreChecked() {
    // 101 characters is one past the 100-character limit the message names.
    String longName = "x".repeat(101);
    // Each case pairs a name with part of the expected message; the last uses a valid name with an
    // empty path so only the path check can fail, while the others pass /tmp so only the name
    // check can fail.
    String[][] cases = {{"", "must be specified"}, {"a/b", "illegal characters"}, {longName, "longer than 100"},
        {"ok", "Path must be specified"}};
    for (String[] c : cases) {
      GlobalyzerAPIException e = assertThrows(GlobalyzerAPIException.class,
          () -> GlobalyzerAPI.createProject(c[0], c[0].equals("ok") ? "" : "/tmp"));
      assertTrue(e.getMessage().contains(c[1]), e.getMessage());
    }
  }

  @Test
  void historyOfAnEarlierScanNeedsNoSignedInUser() throws Exception {
    GlobalyzerAPI.createProject("gamma", s_dir.toString());
    // The scan is added straight through ProjectDao with no user signed in, so the history header
    // is expected to end with an empty user name.
    ProjectDao.addScan("gamma", "s", "", new RulesetData("Java Rules", "member@example.com"), null, null, true, true,
        true, true, null, null, null, null, false, false);
    assertTrue(GlobalyzerAPI.getScanHistory("gamma", "s").startsWith("Scan History for Project/Scan \"gamma/s\", user \n"));
    GlobalyzerAPI.deleteProject("gamma");
  }

  @Test
  void timeoutOutOfRangeLeavesTheDefault() {
    // -1 comes back only if no scanTimeoutSec was stored, showing that 601 was rejected rather
    // than clamped to the maximum.
    assertEquals(-1, MasterDao.getInstance().getConfigValueInt("scanTimeoutSec", -1));
    assertFalse(MasterDao.getInstance().getConfigValueBoolean("filterAgainstDictionary", false));
  }
}
