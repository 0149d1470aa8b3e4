/*
 * Turns the results stored through ProjectDao into report files. select filters a scan's results
 * by type mask, priority, status and prediction, detailRow shapes each result into the
 * DETAIL_HEADER columns, and countRows tallies results per type and status through
 * ProjectDao.countByStatus. The CSV, XML, HTML and text writers build the whole document in
 * memory, the .xls writers go through writeXls, and every writer first creates missing parent
 * folders. Each public method returns true once the file is written and false after logging an I/O
 * or XML failure, instead of passing that error on.
 */
package com.talmerel.database.hibernate.util;

import com.talmerel.database.hibernate.pojos.ScanFilter;
import com.talmerel.database.hibernate.pojos.ScanResult;
import com.talmerel.scanner.investigator.LoginUser;
import com.talmerel.scanner.util.EncodingUtilities;
import com.talmerel.scanner.util.GyzrLogger;
import com.talmerel.scanner.util.SynchronizedDateFormatter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the reports of a scan, or of every scan of a project, from the stored results. Each
 * filter is an array of flags: statuses by ScanResult.Status ordinal, priorities by index (0 for
 * "C", 1-5), predictions as ScanFilter describes; a null filter keeps everything.
 */
public class ProjectIODao {

  /**
   * A single shared instance; the instance methods keep no state of their own.
   */
  private static final ProjectIODao INSTANCE = new ProjectIODao();
  /**
   * Column order shared by the CSV and XLS reports, whose first five names also become the XML
   * result attributes.
   */
  private static final String[] DETAIL_HEADER = {"Type", "File", "Line", "Priority", "Status", "Text", "Rule"};

  private ProjectIODao() {
  }

  public static ProjectIODao getInstance() {
    return INSTANCE;
  }

  /**
   * Writes the scan's filtered results as CSV, a header row first, in the given encoding.
   */
  public boolean generateDetailedCSVReport(String projectName, String scanName, File file, String encoding,
      int resultTypes, Boolean[] statuses, Boolean[] priorities, Boolean[] predictions) {
    StringBuilder csv = new StringBuilder();
    List<Object[]> rows = detailRows(projectName, scanName, resultTypes, statuses, priorities, predictions, false);
    // detailRows returns a fresh list, so inserting the header at the front changes no stored
    // data.
    rows.add(0, DETAIL_HEADER);
    for (Object[] row : rows) {
      for (int i = 0; i < row.length; i++) {
        String v = text(row[i]);
        // Fields holding a comma, quote, CR or LF are wrapped in quotes with inner quotes doubled,
        // e.g. He said "hi" becomes "He said ""hi""".
        boolean quote = v.contains(",") || v.contains("\"") || v.contains("\n") || v.contains("\r");
        csv.append(i == 0 ? "" : ",").append(quote ? "\"" + v.replace("\"", "\"\"") + "\"" : v);
      }
      // Every row ends in CRLF, whatever the platform's line separator.
      csv.append("\r\n");
    }
    return writeText(file, encoding, csv.toString());
  }

  /**
   * Writes the scan's filtered results as one .xls sheet with the columns of the CSV report.
   */
  public boolean generateDetailedExcelReport(String projectName, String scanName, File file, int resultTypes,
      Boolean[] statuses, Boolean[] priorities, Boolean[] predictions) {
    // writeXls puts the header in as row 0.
    return writeXls(file, "Detailed Report", DETAIL_HEADER,
        detailRows(projectName, scanName, resultTypes, statuses, priorities, predictions, false));
  }

  /**
   * Writes the scan's filtered results as XML under a root naming the project, scan, date and,
   * when there is a user, its email and company.
   */
  public boolean generateDetailedXMLReport(LoginUser user, String projectName, String scanName, File file,
      String encoding, int resultTypes, Boolean[] statuses, Boolean[] priorities, Boolean[] predictions) {
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = doc.createElement("report");
      doc.appendChild(root);
      attr(root, "project", projectName);
      attr(root, "scan", scanName);
      attr(root, "date", SynchronizedDateFormatter.formatDate(new Date()));
      // attr skips null values, so without a user the email and company attributes are left out.
      attr(root, "email", user == null ? null : user.getEmail());
      attr(root, "company", user == null ? null : user.getCompanyName());
      for (ScanResult r : select(projectName, scanName, resultTypes, statuses, priorities, predictions)) {
        Element e = doc.createElement("result");
        Object[] row = detailRow(r, false);
        // Type, file, line, priority and status become lowercased attributes; the text goes into a
        // child element.
        for (int i = 0; i < 5; i++) {
          attr(e, DETAIL_HEADER[i].toLowerCase(), row[i]);
        }
        // A null prediction leaves the attribute out.
        attr(e, "prediction", r.getPrediction());
        attr(e, "rule", r.getRuleName());
        Element t = doc.createElement("text");
        // A null result text gives an empty text element.
        t.setTextContent(xmlSafe(r.getResultText()));
        e.appendChild(t);
        root.appendChild(e);
      }
      Transformer out = TransformerFactory.newInstance().newTransformer();
      // The declared encoding comes from the same toCharset lookup that names the bytes written.
      out.setOutputProperty(OutputKeys.ENCODING, EncodingUtilities.toCharset(encoding).name());
      out.setOutputProperty(OutputKeys.INDENT, "yes");
      out.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      // try-with-resources closes the stream before true is returned.
      try (OutputStream stream = Files.newOutputStream(prepare(file))) {
        out.transform(new DOMSource(doc), new StreamResult(stream));
      }
      return true;
    } catch (IOException | ParserConfigurationException | TransformerException e) {
      return failed(file, e);
    }
  }

  /**
   * Writes an HTML page with the title, project, scan, server URL and the scan's counts of each
   * reported type by status.
   */
  public boolean generateHTMLSummaryReport(String projectName, String scanName, File file, String encoding,
      String serverUrl, String reportTitle, int resultTypes) {
    // Every inserted string passes through html(), which also turns null into an empty string.
    StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html>\n<head><meta charset=\"")
        .append(EncodingUtilities.toCharset(encoding).name()).append("\"><title>").append(html(reportTitle))
        .append("</title></head>\n<body>\n<h1>").append(html(reportTitle)).append("</h1>\n<p>Project: ")
        .append(html(projectName)).append("<br>\nScan: ").append(html(scanName))
        .append("<br>\nServer: ").append(html(serverUrl)).append("</p>\n<table border=\"1\">\n");
    for (Object[] row : countRows(projectName, scanName, resultTypes, true)) {
      html.append("<tr>");
      for (Object v : row) {
        // Numbers become td cells; strings, including the header and each row's leading type name,
        // become th cells.
        html.append(v instanceof Number ? "<td>" : "<th>").append(html(text(v)))
            .append(v instanceof Number ? "</td>" : "</th>");
      }
      html.append("</tr>\n");
    }
    return writeText(file, encoding, html.append("</table>\n</body>\n</html>\n").toString());
  }

  /**
   * Writes plain text with the project, scan, date and the scan's counts of each reported type by
   * status.
   */
  public boolean generateTextSummaryReport(String projectName, String scanName, File file, String encoding,
      int resultTypes) {
    String nl = System.lineSeparator();
    StringBuilder text = new StringBuilder("Project: ").append(projectName).append(nl).append("Scan: ")
        .append(scanName).append(nl).append("Date: ").append(SynchronizedDateFormatter.formatDate(new Date()))
        .append(nl).append(nl);
    for (Object[] row : countRows(projectName, scanName, resultTypes, true)) {
      // The type name is left-aligned in 26 columns and each count right-aligned in 10, e.g.
      // "Embedded Strings" followed by ten spaces.
      text.append(String.format("%-26s", row[0]));
      for (int i = 1; i < row.length; i++) {
        text.append(String.format("%10s", row[i]));
      }
      text.append(nl);
    }
    return writeText(file, encoding, text.toString());
  }

  /**
   * Writes every scan's filtered results of the project as one .xls sheet, with a leading scan
   * column.
   */
  public boolean generateAggReport(String projectName, File file, Boolean[] statuses, Boolean[] priorities,
      Boolean[] predictions) {
    // A null scan name selects results of every scan, with a Scan column put in front of each
    // detail row.
    return writeXls(file, "Aggregate Report", prepend("Scan", DETAIL_HEADER), detailRows(projectName, null,
        ScanResultType.ALL_RESULTS_TYPES_VALUE, statuses, priorities, predictions, true));
  }

  /**
   * Writes one .xls row per scan of the project and type the scan checks, with its counts by
   * status.
   */
  public boolean generateAggSummaryReport(String projectName, File file) {
    List<Object[]> rows = new ArrayList<Object[]>();
    // Scans run in name order, and each countRows call reads that scan's results again.
    for (String scan : ProjectDao.getScanNames(projectName, true)) {
      for (Object[] row : countRows(projectName, scan, ScanResultType.ALL_RESULTS_TYPES_VALUE, false)) {
        rows.add(prepend(scan, row));
      }
    }
    return writeXls(file, "Aggregate Summary", prepend("Scan", countHeader()), rows);
  }

  /**
   * The results of a scan, or of every scan when scanName is null, whose type is in the mask and
   * checked by their scan and that every filter accepts.
   */
  private static List<ScanResult> select(String projectName, String scanName, int resultTypes,
      Boolean[] statuses, Boolean[] priorities, Boolean[] predictions) {
    Map<String, Integer> masks = new HashMap<String, Integer>();
    List<ScanResult> kept = new ArrayList<ScanResult>();
    for (ScanResult r : ProjectDao.getScanResults(projectName, scanName)) {
      // The mask is worked out once per scan name, since getReportTypes looks up the scan; e.g.
      // resultTypes 5 on a scan not checking general patterns gives mask 1.
      int mask = masks.computeIfAbsent(r.getScanName(), s -> {
        int m = 0;
        for (ScanResultType t : ScanResultType.getReportTypes(resultTypes, projectName, s)) {
          m |= t.getValue();
        }
        return m;
      });
      if ((mask & r.getResultType()) != 0 && accepts(priorities, r.getPriority())
          && accepts(statuses, r.getResultStatus().ordinal())
          && ScanFilter.acceptsPrediction(predictions, r.getPrediction())) {
        kept.add(r);
      }
    }
    return kept;
  }

  private static boolean accepts(Boolean[] flags, int index) {
    // A null filter accepts everything; an index past the array's end or a null entry is rejected,
    // e.g. priority 7 against six flags.
    return flags == null || (index < flags.length && Boolean.TRUE.equals(flags[index]));
  }

  private static List<Object[]> detailRows(String projectName, String scanName, int resultTypes,
      Boolean[] statuses, Boolean[] priorities, Boolean[] predictions, boolean withScan) {
    List<Object[]> rows = new ArrayList<Object[]>();
    for (ScanResult r : select(projectName, scanName, resultTypes, statuses, priorities, predictions)) {
      rows.add(detailRow(r, withScan));
    }
    return rows;
  }

  private static Object[] detailRow(ScanResult r, boolean withScan) {
    // Priority 0 is shown as "C"; the line number stays a number, so writeXls gives it a numeric
    // cell.
    Object[] row = {ScanResultType.getTypeName(ScanResultType.fromValue(r.getResultType())), r.getFilePath(),
        r.getLineNumber(), r.getPriority() == 0 ? "C" : String.valueOf(r.getPriority()),
        r.getResultStatus().name(), r.getResultText(), r.getRuleName()};
    return withScan ? prepend(r.getScanName(), row) : row;
  }

  private static Object[] countHeader() {
    // Status names follow enum order, matching the indexes of countByStatus.
    return Stream.concat(Stream.of("Type"), Arrays.stream(ScanResult.Status.values()).map(Enum::name)).toArray();
  }

  /**
   * One row per type of the mask that the scan checks: the type name, then its counts by status;
   * the header row first when asked.
   */
  private static List<Object[]> countRows(String projectName, String scanName, int resultTypes, boolean header) {
    // Results are loaded once and counted for each type from that one list.
    List<ScanResult> results = ProjectDao.getScanResults(projectName, scanName);
    List<Object[]> rows = new ArrayList<Object[]>();
    if (header) {
      rows.add(countHeader());
    }
    for (ScanResultType t : ScanResultType.getReportTypes(resultTypes, projectName, scanName)) {
      rows.add(prepend(ScanResultType.getTypeName(t),
          Arrays.stream(ProjectDao.countByStatus(results, t)).boxed().toArray()));
    }
    return rows;
  }

  private static Object[] prepend(Object first, Object[] rest) {
    Object[] row = new Object[rest.length + 1];
    row[0] = first;
    System.arraycopy(rest, 0, row, 1, rest.length);
    return row;
  }

  private static boolean writeXls(File file, String sheetName, Object[] header, List<Object[]> rows) {
    try (HSSFWorkbook book = new HSSFWorkbook()) {
      HSSFSheet sheet = book.createSheet(sheetName);
      // The header is inserted into the caller's list itself; the callers pass lists they built
      // for this call.
      rows.add(0, header);
      for (int i = 0; i < rows.size(); i++) {
        HSSFRow row = sheet.createRow(i);
        for (int j = 0; j < rows.get(i).length; j++) {
          Object v = rows.get(i)[j];
          if (v instanceof Number) {
            // Numbers become numeric cells as doubles, and anything else becomes text, with null
            // as an empty string.
            row.createCell(j).setCellValue(((Number) v).doubleValue());
          } else {
            row.createCell(j).setCellValue(text(v));
          }
        }
      }
      try (OutputStream out = Files.newOutputStream(prepare(file))) {
        book.write(out);
      }
      return true;
    } catch (IOException e) {
      return failed(file, e);
    }
  }

  private static boolean writeText(File file, String encoding, String text) {
    try {
      // Files.write with no options creates the file or truncates an existing one.
      Files.write(prepare(file), text.getBytes(EncodingUtilities.toCharset(encoding)));
      return true;
    } catch (IOException e) {
      return failed(file, e);
    }
  }

  private static Path prepare(File file) throws IOException {
    // getAbsoluteFile lets a bare file name resolve to a parent folder, the working directory.
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) {
      Files.createDirectories(parent.toPath());
    }
    return file.toPath();
  }

  private static boolean failed(File file, Exception e) {
    // Only the exception message is logged, not its stack trace.
    GyzrLogger.getLogger(ProjectIODao.class).error("Writing report '" + file + "' failed: " + e.getMessage());
    return false;
  }

  private static String text(Object v) {
    return v == null ? "" : v.toString();
  }

  private static String html(String s) {
    // The ampersand is replaced first so the entities added afterwards are not escaped again.
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }

  /**
   * Sets the attribute when there is a value, less any character XML 1.0 cannot hold.
   */
  private static void attr(Element e, String name, Object value) {
    if (value != null) {
      e.setAttribute(name, xmlSafe(value.toString()));
    }
  }

  private static String xmlSafe(String s) {
    // Keeps tab, LF, CR and the XML 1.0 character ranges; other control characters, unpaired
    // surrogates, U+FFFE and U+FFFF are removed.
    return s == null ? "" : s.replaceAll("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]", "");
  }
}
