/*
 * Tests scan creation, default names, listing and deletion in one project over the small source
 * folder, after a single session with a file database and sign-in to a local rule server.
 * createScanWithInfo is checked for what it stores from a GlobalyzerAPIScanDetails, which inputs
 * it refuses with an exception and which it only reports back, such as missing scan items. The
 * deprecated createScan forms and scan creation for a whole project are checked for their results
 * and default names. The last test reads rule set files straight from a folder with
 * GIUtilities.importRuleSet.
 */
package com.talmerel.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmerel.database.hibernate.pojos.Scan;
import com.talmerel.database.hibernate.util.ProjectDao;
import com.talmerel.scanner.util.GIUtilities;
import com.talmerel.scanner.util.RulesetData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Creating, naming, listing and deleting scans, and rule set files.
 */
class ScansTest {

  private static final String PROJECT = "proj";
  /**
   * Folder the rule server answers from; one test writes an extra rule set file into it.
   */
  private static Path s_server;
  private static Path s_src;

  @BeforeAll
  static void session() throws Exception {
    Path dir = TestSupport.scratch();
    s_server = TestSupport.sessionAndLogin(dir, null);
    s_src = TestSupport.sources(dir);
    GlobalyzerAPI.createProject(PROJECT, s_src.toString());
  }

  @Test
  void scanWithInfoStoresWhatItIsGiven() throws Exception {
    GlobalyzerAPIScanDetails details = new GlobalyzerAPIScanDetails();
    // Items may be given relative to the project base path or as an absolute path inside it, and
    // may end in a slash; they are expected to be stored relative with no trailing slash, while
    // missing is reported back in the result instead of refusing the scan.
    details.setScanItems(new String[] {"app/", s_src + "/app/Util.java", "missing"});
    details.setEncoding("UTF-8");
    details.setCheckLocaleSensitiveMethods(false);
    details.setTodoComment("TODO-I18N");
    details.setEndIgnoreComment("END-IGNORE");
    details.setUseMachineLearning(true);
    Object[] result = GlobalyzerAPI.createScanWithInfo(PROJECT, "full", TestSupport.RULESET, TestSupport.OWNER, details);
    assertArrayEquals(new Object[] {"full", new String[] {"missing"}, false}, result);

    Scan scan = ProjectDao.getScan(PROJECT, "full");
    assertArrayEquals(new String[] {"app", "app/Util.java"}, scan.getScanItems());
    assertEquals(TestSupport.RULESET + "/" + TestSupport.OWNER, scan.getRulesetName() + "/" + scan.getRulesetOwner());
    // The scan is expected to refer to a rule set from the server, not a local one.
    assertFalse(scan.isLocalRuleset());
    assertEquals("UTF-8", scan.getEncoding());
    // Checks left unset are expected to stay null rather than take a default; only the
    // locale-sensitive check, set to false, is stored.
    assertEquals(Arrays.asList(null, false, null, null), Arrays.asList(scan.getCheckEmbeddedStrings(),
        scan.getCheckLocaleSensitiveMethods(), scan.getCheckGeneralPatterns(), scan.getCheckStaticFileReferences()));
    // The unset ignore-next comment likewise reads back as null, which the concatenation turns
    // into the text null.
    assertEquals("TODO-I18N|null|END-IGNORE|true", scan.getTodoComment() + "|" + scan.getIgnoreNextLineComment()
        + "|" + scan.getEndIgnoreComment() + "|" + scan.getUseMachineLearning());
  }

  @Test
  void deprecatedFormsDefaultNamesListAndDelete() throws Exception {
    // With no scan name and no owner, the name is built from project, rule set and the signed-in
    // user's email with @ turned into a dot, and the owner is filled in from the session.
    String name = GlobalyzerAPI.createScan(PROJECT, null, TestSupport.RULESET, null);
    assertEquals("proj_Java Rules_member.example.com", name);
    assertEquals(TestSupport.OWNER, ProjectDao.getScan(PROJECT, name).getRulesetOwner());
    // The deprecated forms return the missing items: null when no item list is given, an empty
    // array when every item exists.
    assertNull(GlobalyzerAPI.createScan(PROJECT, "b", TestSupport.RULESET, TestSupport.OWNER, (String[]) null));
    assertArrayEquals(new String[0], GlobalyzerAPI.createScan(PROJECT, "a", TestSupport.RULESET, TestSupport.OWNER,
        new String[] {"app"}));
    GlobalyzerAPIScanDetails details = new GlobalyzerAPIScanDetails();
    details.setScanItems(new String[] {"nothing", "notes.txt"});
    // notes.txt exists in the source folder, so only nothing is reported missing; one found item
    // is enough for the scan to be created, while the refusal case below has none found.
    assertArrayEquals(new String[] {"nothing"}, GlobalyzerAPI.createScan(PROJECT, "c", TestSupport.RULESET,
        TestSupport.OWNER, details));

    assertEquals("p_r_a.b.c", GlobalyzerAPI.generateDefaultScanName("p", "r", "a@b.c"));
    // A 300-character project name still yields a name of 255 characters, the same limit
    // createScanWithInfo enforces on names it is given.
    assertEquals(255, GlobalyzerAPI.generateDefaultScanName("p".repeat(300), "r", "o").length());

    GlobalyzerAPI.deleteScan(PROJECT, "b");
    assertTrue(Arrays.asList(GlobalyzerAPI.listScans(PROJECT)).containsAll(Arrays.asList("a", "c", name)));
    assertFalse(Arrays.asList(GlobalyzerAPI.listScans(PROJECT)).contains("b"));
  }

  @Test
  void scanCreationIsRefusedOrOnlyWarned() throws Exception {
    GlobalyzerAPIScanDetails missingItems = new GlobalyzerAPIScanDetails();
    missingItems.setScanItems(new String[] {"missing"});
    // Each case is project, scan name, rule set, details and part of the expected message, with a
    // null owner throughout: a missing project or rule set name, an unknown project, a name with
    // illegal characters or over 255 characters, an unknown rule set, and items of which none
    // exist.
    Object[][] cases = {{null, "s", TestSupport.RULESET, null, "Project Name must be specified"},
        {PROJECT, "s", null, null, "Rule Set Name must be specified"}, {"nope", "s", TestSupport.RULESET, null, "does not exist"},
        {PROJECT, "a:b", TestSupport.RULESET, null, "illegal characters"},
        {PROJECT, "s".repeat(256), TestSupport.RULESET, null, "longer than 255"},
        {PROJECT, "s", "Unknown Rules", null, "does not exist"},
        {PROJECT, "s", TestSupport.RULESET, missingItems, "None of the specified scan items were found - missing"}};
    for (Object[] c : cases) {
      GlobalyzerAPIException e = assertThrows(GlobalyzerAPIException.class, () -> GlobalyzerAPI.createScanWithInfo(
          (String) c[0], (String) c[1], (String) c[2], null, (GlobalyzerAPIScanDetails) c[3]));
      assertTrue(e.getMessage().contains((String) c[4]), e.getMessage());
    }
    // Creating a scan whose name already exists is expected to return the name, null for missing
    // items and false without throwing, even with a rule set name that would otherwise be refused.
    GlobalyzerAPI.createScanWithInfo(PROJECT, "dup", TestSupport.RULESET, null, null);
    assertArrayEquals(new Object[] {"dup", null, false},
        GlobalyzerAPI.createScanWithInfo(PROJECT, "dup", "Unknown Rules", null, null));
  }

  @Test
  void projectScansOnePerMatchingRuleSetInOrder() throws Exception {
    String rules = Files.readString(s_server.resolve("java.ruleset"));
    // A copy of the Java rule set renamed alpha rules is written to the server's folder and the
    // rule sets are reloaded, so two rule sets are known for the next steps.
    Files.writeString(s_server.resolve("z.ruleset"), rules.replace("name=Java Rules", "name=alpha rules"));
    GlobalyzerAPI.reloadRuleSets();
    GlobalyzerAPI.createProject("p2", s_src.toString());
    GlobalyzerAPI.createProject("p3", s_src.toString());

    // The pattern alpha.* matches only the new rule set, giving one scan with a default name; the
    // missing items come back as from createScan.
    assertArrayEquals(new String[] {"nothing"}, GlobalyzerAPI.createProjectScans("p2", "alpha.*",
        new String[] {"app", "nothing"}));
    assertArrayEquals(new String[] {"p2_alpha rules_member.example.com"}, GlobalyzerAPI.listScans("p2"));
    // With a null pattern each known rule set gets a scan, two here, both with default names.
    GlobalyzerAPI.createProjectScans("p3", null);
    assertArrayEquals(new String[] {"p3_alpha rules_member.example.com", "p3_Java Rules_member.example.com"},
        ProjectDao.getScanNames("p3", false));
  }

  @Test
  void importRuleSetFindsTheOneOfThatNameAndOwner() throws Exception {
    Path dir = TestSupport.scratch();
    // The sample rule set is read by a path relative to the working directory, so the test must
    // run from the project root.
    String rules = Files.readString(Path.of("stubs/rule-server/data/java.ruleset"));
    Files.writeString(dir.resolve("a.ruleset"), rules);
    // Replacing lsm.4 leaves Other with 3 locale-sensitive rules against 4 in the original, so the
    // counts below show which file was picked.
    Files.writeString(dir.resolve("b.ruleset"), rules.replace("name=Java Rules", "name=Other").replace("lsm.4", "x"));
    RulesetData other = GIUtilities.importRuleSet(dir.toString(), "Other", TestSupport.OWNER);
    assertEquals("Other", other.getName());
    assertEquals(3, other.getRules(RulesetData.LSM).size());
    assertEquals(4, GIUtilities.importRuleSet(dir.toString(), TestSupport.RULESET, TestSupport.OWNER)
        .getRules(RulesetData.LSM).size());
    // A matching name with a different owner finds no file and gives null.
    assertNull(GIUtilities.importRuleSet(dir.toString(), "Other", "someone@example.com"));
  }
}
