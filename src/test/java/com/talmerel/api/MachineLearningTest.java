/*
 * Tests what a scan does with machine-learning files after it runs. Prediction and model files are
 * written under a "talmerel" folder in the project's source root, named after the scan. The
 * library reads them, and the results are then checked. All tests share one project, "ml", and
 * each test creates its own scan with machine learning turned on.
 */
package com.talmerel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmerel.database.hibernate.pojos.ScanResult;
import com.talmerel.database.hibernate.util.ProjectDao;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The library's side of machine learning after a scan: prediction reports and model files.
 */
class MachineLearningTest {

  private static Path s_dir;
  private static Path s_src;

  @BeforeAll
  static void session() throws Exception {
    s_dir = TestSupport.scratch();
    TestSupport.sessionAndLogin(s_dir, null);
    s_src = TestSupport.sources(s_dir);
    GlobalyzerAPI.createProject("ml", s_src.toString());
  }

  private static String scan(String name) throws Exception {
    GlobalyzerAPIScanDetails details = new GlobalyzerAPIScanDetails();
    details.setUseMachineLearning(true);
    return (String) GlobalyzerAPI.createScanWithInfo("ml", name, TestSupport.RULESET, null, details)[0];
  }

  /** The scan's embedded strings as text to "status prediction". */
  private static Map<String, String> strings(String scan) {
    Map<String, String> map = new HashMap<String, String>();
    for (ScanResult r : ProjectDao.getScanResults("ml", scan)) {
      // Only type 1, the embedded strings, carry predictions in these tests.
      if (r.getResultType() == 1) {
        // The value reads "STATUS prediction", and prediction is "null" when a string got none.
        map.put(r.getResultText(), r.getResultStatus() + " " + r.getPrediction());
      }
    }
    return map;
  }

  @Test
  void predictionReportMarksFalsePositivesAndTheModelIsStored() throws Exception {
    String scan = scan("withml");
    Path ml = s_src.resolve("talmerel");
    // Prediction 0 marks "Hello world" as DFP, the quoted row gives the logo prediction 1 and it
    // stays ACTIVE, and the non-numeric "x" leaves "Fix me later" without a prediction.
    TestSupport.write(ml.resolve("withml_predictions_1.csv"), "file,line,text,prediction\n"
        + "app/App.java,2,Hello world,0\n\"app/App.java\",8,\"images/logo.png\",1\napp/App.java,3,Fix me later,x\n");
    TestSupport.write(ml.resolve("withml_model.gbm"), "model");
    TestSupport.write(ml.resolve("withml_words.txt"), "words");
    assertTrue(GlobalyzerAPI.isValidML(s_src.toString(), scan));

    // The first element of the result is the written report's path.
    String xml = Files.readString(Path.of((String) GlobalyzerAPI.executeScan("ml", scan, s_dir.resolve("out").toString(),
        GlobalyzerAPIReportTypes.ScanDetailedXML, null, false)[0]));
    assertEquals(Map.of("Hello world", "DFP 0", "images/logo.png", "ACTIVE 1", "Fix me later", "ACTIVE null",
        "Not for translation", "ACTIVE null", "CONFIG_KEY", "FILTERED null"), strings(scan));
    assertTrue(xml.contains("prediction=\"0\"") && xml.contains("status=\"DFP\""), xml);
    // Active 3 (logo, Fix me later, Not for translation), DFP 1 and Filtered 1 give these counts.
    assertTrue(GlobalyzerAPI.getScanHistory("ml", scan).contains(" : 3 0 0 1 1 0 0 0 0\n"));
    // The scan records the paths of the model and words files it found.
    assertEquals(ml + "/withml_model.gbm", ProjectDao.getScan("ml", scan).getGbmFile());
    assertEquals(ml + "/withml_words.txt", ProjectDao.getScan("ml", scan).getWordFile());
  }

  @Test
  void withoutPredictionReportOrModelNothingChanges() throws Exception {
    String scan = scan("noml");
    assertFalse(GlobalyzerAPI.isValidML(s_src.toString(), scan));
    GlobalyzerAPI.executeScan("ml", scan, null, null);
    // Without prediction files, no string gets a prediction or the DFP status.
    assertTrue(strings(scan).values().stream().allMatch(v -> v.endsWith(" null") && !v.startsWith("DFP")));
    assertNull(ProjectDao.getScan("ml", scan).getGbmFile());
  }
}
