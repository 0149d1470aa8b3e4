package com.talmerel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Each report of one scan of the small source folder, read back from the file it writes.
 */
class ReportsTest {

  /**
   * One result row in column order type, file, line, priority, status, text, rule; aggregate
   * reports put the scan name in front.
   */
  private static final String HELLO = "Embedded Strings,app/App.java,2,3,ACTIVE,Hello world,string";
  private static String s_scan;
  private static Path s_out;

  @BeforeAll
  static void scan() throws Exception {
    Path dir = TestSupport.scratch();
    TestSupport.sessionAndLogin(dir, null);
    GlobalyzerAPI.createProject("reports", TestSupport.sources(dir).toString());
    GlobalyzerAPIScanDetails details = new GlobalyzerAPIScanDetails();
    details.setTodoComment("TODO-I18N");
    details.setIgnoreNextLineComment("IGNORE-NEXT");
    // No scan name is passed, so the generated name is taken from the first element of the result.
    s_scan = (String) GlobalyzerAPI.createScanWithInfo("reports", null, TestSupport.RULESET, null, details)[0];
    s_out = dir.resolve("out");
  }

  /** Runs the scan with the report and gives its lines; an .xls sheet's rows as comma-joined cells. */
  private static List<String> report(GlobalyzerAPIReportTypes type, String priorities) throws Exception {
    // Each call runs the scan again with the given report type and priority filter; the first
    // element of the result is the path of the written report.
    Path file = Path.of((String) GlobalyzerAPI.executeScan("reports", s_scan, s_out.toString(), type, priorities,
        false)[0]);
    if (!file.toString().endsWith(".xls")) {
      return Files.readAllLines(file, Charset.defaultCharset());
    }
    List<String> rows = new ArrayList<>();
    try (HSSFWorkbook book = new HSSFWorkbook(Files.newInputStream(file))) {
      for (Row row : book.getSheetAt(0)) {
        List<String> cells = new ArrayList<>();
        // DataFormatter gives each cell as it is displayed in the sheet, so a numeric line cell
        // such as 2 comes out as 2, not 2.0, and matches the CSV text.
        row.forEach(c -> cells.add(new DataFormatter().formatCellValue(c)));
        rows.add(String.join(",", cells));
      }
    }
    return rows;
  }

  @ParameterizedTest
  @EnumSource(names = {"ScanDetailedCSV", "ScanDetailedExcel", "AggregateDetailedExcel"})
  void detailedReportsListEveryResult(GlobalyzerAPIReportTypes type) throws Exception {
    List<String> rows = report(type, null);
    // Only the aggregate report has a leading Scan column, so scan holds the scan name plus a
    // comma for it and stays empty for the other two types; the expected header is built the same
    // way.
    String scan = type == GlobalyzerAPIReportTypes.AggregateDetailedExcel ? s_scan + "," : "";
    // Nine rows: the header plus eight results, the same eight the XML report counts.
    assertEquals(9, rows.size());
    assertEquals((scan.isEmpty() ? "" : "Scan,") + "Type,File,Line,Priority,Status,Text,Rule", rows.get(0));
    assertEquals(scan + HELLO, rows.get(1));
    // Filtered results are still listed, only with status FILTERED.
    assertTrue(rows.contains(scan + "Embedded Strings,app/Util.java,1,3,FILTERED,CONFIG_KEY,stringFilter.2"));
    assertTrue(rows.contains(scan + "Static File References,app/App.java,8,4,ACTIVE,images/logo.png,sfr.1"));
  }

  @Test
  void priorityFilterKeepsOnlyThatPriority() throws Exception {
    // With priority 2 only the toUpperCase result is left, so the report holds the header and that
    // single row.
    List<String> rows = report(GlobalyzerAPIReportTypes.ScanDetailedCSV, "2");
    assertEquals(List.of("Type,File,Line,Priority,Status,Text,Rule",
        "Locale-Sensitive Methods,app/App.java,6,2,ACTIVE,.toUpperCase(),lsm.2"), rows);
  }

  @Test
  void xmlNamesTheUserAndEachResult() throws Exception {
    String xml = String.join("\n", report(GlobalyzerAPIReportTypes.ScanDetailedXML, null));
    assertTrue(xml.contains("company=\"Example Co\"") && xml.contains("email=\"member@example.com\""), xml);
    assertTrue(xml.contains("<text>Hello world</text>") && xml.contains("status=\"FILTERED\""), xml);
    // Splitting on the element start gives one more piece than there are result elements: 8
    // results give 9 pieces.
    assertEquals(8, xml.split("<result ").length - 1);
  }

  @Test
  void summariesCountByTypeAndStatus() throws Exception {
    String text = String.join("\n", report(GlobalyzerAPIReportTypes.ScanSummaryText, null));
    assertTrue(text.contains("Scan: " + s_scan), text);
    assertTrue(text.matches("(?s).*Embedded Strings +2 +0 +1 +0 +1 +1 +0\n.*"), text);
    String html = String.join("\n", report(GlobalyzerAPIReportTypes.ScanSummaryHtml, null));
    assertTrue(html.contains("<title>Scan Summary Report</title>") && html.contains("Server: http://localhost:"));
    assertTrue(html.contains("<tr><th>General Patterns</th><td>1</td><td>0</td>"), html);
    // The counts in each aggregate row add up to that type's results: 2+0+1+0+1+1+0 = 5 embedded
    // strings plus one each of the other three types gives the 8 results of the detailed reports.
    List<String> agg = report(GlobalyzerAPIReportTypes.AggregateSummaryExcel, null);
    assertEquals(List.of("Scan,Type,ACTIVE,RESOLVED,TODO,DFP,FILTERED,IGNORE,INVALID",
        s_scan + ",Embedded Strings,2,0,1,0,1,1,0", s_scan + ",Locale-Sensitive Methods,1,0,0,0,0,0,0",
        s_scan + ",General Patterns,1,0,0,0,0,0,0", s_scan + ",Static File References,1,0,0,0,0,0,0"), agg);
  }
}
