package com.talmerel.scanner.investigator;

import com.talmerel.database.hibernate.pojos.Scan;
import com.talmerel.database.hibernate.pojos.ScanResult;
import com.talmerel.database.hibernate.pojos.ScanResult.Status;
import com.talmerel.database.hibernate.util.MasterDao;
import com.talmerel.database.hibernate.util.ProjectDao;
import com.talmerel.database.hibernate.util.ScanResultType;
import com.talmerel.scanner.dictionary.Indexer;
import com.talmerel.scanner.investigator.ScanController.ScanExecutionStatus;
import com.talmerel.scanner.util.EncodingUtilities;
import com.talmerel.scanner.util.GIUtilities;
import com.talmerel.scanner.util.GObservable;
import com.talmerel.scanner.util.RulesetData;
import com.talmerel.scanner.util.ScanConfiguration;
import com.talmerel.scanner.util.SynchronizedDateFormatter;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Observer;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs one scan: reads the project's files that the rule set and the scan items select, finds the
 * results of each result type the scan checks, and stores them. Progress goes to the observers.
 */
@SuppressWarnings("deprecation")
public class ScanExecutor extends GObservable {

  private final ScanConfiguration m_config;
  /**
   * Stays SCAN_NOT_STARTED when executeScan returns false. Otherwise it ends as one of the other
   * states.
   */
  private ScanExecutionStatus m_state = ScanExecutionStatus.SCAN_NOT_STARTED;

  public ScanExecutor(Observer observer, ScanConfiguration config) {
    m_config = config;
    addObserver(observer);
  }

  public ScanExecutionStatus getState() {
    return m_state;
  }

  public PrintStream getOut() {
    return System.out;
  }

  public PrintStream getErr() {
    return System.err;
  }

  /**
   * Runs the scan. A file that can't be read is an error; past the scan timeout the scan stops as
   * timed out. A stopped scan leaves the stored results as they were; a finished one stores what it
   * found, and a result of the last run not found again becomes resolved, or invalid where its file
   * is gone.
   *
   * @param exitOnError ask the observers to end the application at an error
   * @param stopOnError stop at the first error; otherwise go on and store what is found
   * @return false when the scan cannot start: it is invalid or its rule set is not loaded
   */
  public Boolean executeScan(boolean exitOnError, boolean stopOnError) {
    RulesetData rules = m_config.getRulesetData();
    if (rules == null || !m_config.isValid()) {
      return false;
    }
    Scan scan = m_config.getScan();
    m_state = ScanExecutionStatus.SCAN_RUNNING;
    int timeout = MasterDao.getInstance().getConfigValueInt("scanTimeoutSec", 0);
    // Seconds to nanoseconds, done in long: 30 -> 30,000,000,000. A timeout of 0 or less means no
    // deadline.
    long deadline = timeout > 0 ? System.nanoTime() + timeout * 1000000000L : Long.MAX_VALUE;
    boolean dictionaryFilter = MasterDao.getInstance().getConfigValueBoolean("filterAgainstDictionary", false);
    try {
      Path base = Paths.get(m_config.getBasePath());
      // Every file is chosen before any is read. The walk is sorted, so results and file counts
      // come out in path order.
      List<Path> files = selectFiles(base, scan.getScanItems(), rules.getFilesPattern());
      Charset charset = EncodingUtilities.toCharset(scan.getEncoding());
      List<ScanResult> found = new ArrayList<ScanResult>();
      boolean errors = false;
      run:
      for (Path file : files) {
        String rel = relative(base, file);
        report(GObservableReportStatus.SCANNING_FILE, rel);
        String[] lines = null;
        String problem = null;
        try {
          byte[] bytes = Files.readAllBytes(file);
          // A strict decode comes first. When it fails, the file is still scanned with replacement
          // characters, and a warning is given for each checked type.
          String text = decodeCleanly(bytes, charset);
          if (text == null) {
            problem = "File " + rel + " does not decode cleanly as " + charset.name();
            text = new String(bytes, charset);
          }
          // The -1 limit keeps trailing empty lines, and all three line endings count as breaks,
          // so i + 1 is the file's real line number.
          lines = text.split("\r\n|\r|\n", -1);
        } catch (IOException e) {
          problem = "Cannot read file " + rel + ": " + e;
        }
        // The file is read once; its error or warning counts against each type the scan checks.
        for (ScanResultType type : ScanResultType.values()) {
          if (!type.isCheckedBy(scan)) {
            continue;
          }
          // The type is reported by its ordinal, not by its bit value.
          report(GObservableReportStatus.SCAN_RESULT_TYPE, String.valueOf(type.ordinal()));
          if (lines == null) {
            errors = true;
            report(GObservableReportStatus.ERROR, problem, null, exitOnError);
            if (stopOnError) {
              m_state = ScanExecutionStatus.SCAN_FINISHED_WITH_ERROR;
              // Leaving the loop with a state other than SCAN_RUNNING skips the store below, so
              // the stored results stay as they were.
              break run;
            }
            continue;
          }
          if (problem != null) {
            report(GObservableReportStatus.WARNING, problem);
          }
          if (!find(type, rules, scan, rel, lines, dictionaryFilter, found, deadline)) {
            m_state = ScanExecutionStatus.SCAN_TIMEDOUT;
            break run;
          }
        }
      }
      // Only a run that went through every file replaces the stored results.
      if (m_state == ScanExecutionStatus.SCAN_RUNNING) {
        ProjectDao.replaceScanResults(scan.getProjectName(), scan.getScanName(), reconcile(base, scan, found));
        m_state = errors ? ScanExecutionStatus.SCAN_FINISHED_WITH_ERROR : ScanExecutionStatus.SCAN_FINISHED_SUCESSFULLY;
      }
      LoginUser user = LoginExecutor.getUser();
      // One tab-separated line per scan that started and did not throw; a run that can't start
      // writes none.
      GIUtilities.appendUselog(SynchronizedDateFormatter.formatDate(new Date()) + "\t"
          + (user == null ? "" : user.getEmail()) + "\t" + scan.getProjectName() + "\t" + scan.getScanName() + "\t"
          + rules.getName() + "\t" + files.size() + " files\t" + found.size() + " results\t" + m_state);
      report(GObservableReportStatus.FINISHED, "Scan '" + scan.getScanName() + "': " + m_state + ", "
          + files.size() + " files, " + found.size() + " results");
    } catch (OutOfMemoryError e) {
      m_state = ScanExecutionStatus.SCAN_FAILED;
      report(GObservableReportStatus.OUT_OF_MEMORY, e.toString());
    } catch (IOException | RuntimeException e) {
      m_state = ScanExecutionStatus.SCAN_FAILED;
      report(GObservableReportStatus.FATAL, "Scan '" + scan.getScanName() + "' failed: " + e);
    }
    // True even when the scan failed; getState tells how it ended.
    return true;
  }

  /**
   * The files under the base path, in the scan items when there are any, whose relative path the
   * rule set's files pattern matches. A link that leads nowhere counts as a file.
   */
  private List<Path> selectFiles(Path base, String[] items, Pattern filesPattern) throws IOException {
    List<Path> files = new ArrayList<Path>();
    try (Stream<Path> walk = Files.walk(base)) {
      // The whole tree is collected and sorted before filtering. Files.isDirectory follows links,
      // so a dangling link is kept as a file and then fails to read.
      for (Path p : walk.sorted().collect(Collectors.toList())) {
        String rel = relative(base, p);
        if (Files.isDirectory(p) || !inScanItems(rel, items)) {
          continue;
        }
        if (filesPattern.matcher(rel).matches()) {
          files.add(p);
        } else {
          report(GObservableReportStatus.SKIPPING_FILTERED_FILE, rel);
        }
      }
    }
    return files;
  }

  private static boolean inScanItems(String rel, String[] items) {
    if (items == null) {
      return true;
    }
    for (String item : items) {
      // An empty item selects everything. "src" selects "src" and "src/a" but not "srcx".
      if (item.isEmpty() || rel.equals(item) || rel.startsWith(item + "/")) {
        return true;
      }
    }
    return false;
  }

  private static String relative(Path base, Path file) {
    // Separators become '/', so scan items and files patterns are written with '/' on every
    // platform.
    return base.relativize(file).toString().replace(File.separatorChar, '/');
  }

  /**
   * The text of the bytes, or null when they do not decode cleanly in the charset.
   */
  private static String decodeCleanly(byte[] bytes, Charset charset) {
    try {
      // A new decoder reports malformed or unmappable input with an exception, whereas new
      // String(bytes, charset) would replace it silently.
      return charset.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
    } catch (CharacterCodingException e) {
      return null;
    }
  }

  /**
   * Finds the results of one type in a file's lines.
   *
   * @return false when the deadline passed
   */
  private boolean find(ScanResultType type, RulesetData rules, Scan scan, String rel, String[] lines,
      boolean dictionaryFilter, List<ScanResult> found, long deadline) {
    boolean ignoreNext = false;
    boolean inIgnoreBlock = false;
    for (int i = 0; i < lines.length; i++) {
      // The deadline is checked once per line for each type, so a long file can be cut off partway
      // through.
      if (System.nanoTime() > deadline) {
        return false;
      }
      String line = lines[i];
      // The end marker is checked before the status is set, so its own line is no longer ignored.
      // The start marker is checked after, so its own line is not ignored either.
      if (contains(line, scan.getEndIgnoreComment())) {
        inIgnoreBlock = false;
      }
      Status status = contains(line, scan.getTodoComment()) ? Status.TODO
          : (ignoreNext || inIgnoreBlock) ? Status.IGNORE : Status.ACTIVE;
      ignoreNext = contains(line, scan.getIgnoreNextLineComment());
      if (contains(line, scan.getStartIgnoreComment())) {
        inIgnoreBlock = true;
      }
      if (type == ScanResultType.LOCALE_SENSITIVE_METHOD || type == ScanResultType.GENERAL_PATTERN) {
        for (RulesetData.Rule rule : rules.getRules(type == ScanResultType.GENERAL_PATTERN ? RulesetData.GP : RulesetData.LSM)) {
          Matcher m = rule.pattern.matcher(line);
          // Every match on the line becomes a result of its own.
          while (m.find()) {
            found.add(result(scan, type, rel, i + 1, m.group(), rule.key, rule.priority, status));
          }
        }
      } else if (rules.getStringPattern() != null) {
        Matcher m = rules.getStringPattern().matcher(line);
        while (m.find()) {
          // The first group when the pattern captured one, e.g. the text inside quotes; otherwise
          // the whole match.
          String literal = m.groupCount() > 0 && m.group(1) != null ? m.group(1) : m.group();
          if (type == ScanResultType.EMBEDDED_STRING) {
            String filter = filterRule(rules, line, literal, dictionaryFilter);
            // A filtered literal is still stored, with status FILTERED and the filter's key as its
            // rule.
            found.add(result(scan, type, rel, i + 1, literal, filter == null ? "string" : filter,
                rules.getStringPriority(), filter == null ? status : Status.FILTERED));
          } else {
            for (RulesetData.Rule rule : rules.getRules(RulesetData.SFR)) {
              // A literal gives one static-file-reference result for every SFR rule it matches.
              if (rule.pattern.matcher(literal).find()) {
                found.add(result(scan, type, rel, i + 1, literal, rule.key, rule.priority, status));
              }
            }
          }
        }
      }
    }
    return true;
  }

  private static boolean contains(String line, String comment) {
    // A null or empty marker never matches, so that marker is off.
    return comment != null && !comment.isEmpty() && line.contains(comment);
  }

  /**
   * The rule that filters a literal out: a line filter, a string filter, or the dictionary when no
   * word of the literal is in it; null when none does.
   */
  private static String filterRule(RulesetData rules, String line, String literal, boolean dictionaryFilter) {
    // Line filters take precedence over string filters, and string filters over the dictionary.
    for (RulesetData.Rule rule : rules.getRules(RulesetData.LINE_FILTER)) {
      if (rule.pattern.matcher(line).find()) {
        return rule.key;
      }
    }
    for (RulesetData.Rule rule : rules.getRules(RulesetData.STRING_FILTER)) {
      if (rule.pattern.matcher(literal).find()) {
        return rule.key;
      }
    }
    if (dictionaryFilter) {
      // Literals split on runs of non-letters, so "Save file_2" gives "Save" and "file". One known
      // word keeps the literal, and a literal with no letters is filtered as "dictionary".
      for (String word : literal.split("[^\\p{L}]+")) {
        if (!word.isEmpty() && Indexer.isWord(word)) {
          return null;
        }
      }
      return "dictionary";
    }
    return null;
  }

  private static ScanResult result(Scan scan, ScanResultType type, String rel, int line, String text, String rule,
      int priority, Status status) {
    return new ScanResult(scan.getProjectName(), scan.getScanName(), type.getValue(), rel, line, text, rule,
        priority, status);
  }

  /**
   * The run's results, and the last run's results not found again as resolved, or invalid where
   * their file is gone.
   */
  private static List<ScanResult> reconcile(Path base, Scan scan, List<ScanResult> found) {
    Set<String> keys = new HashSet<String>();
    // Old results are matched against this run's results by key alone.
    found.forEach(r -> keys.add(r.getKey()));
    List<ScanResult> results = new ArrayList<ScanResult>(found);
    for (ScanResult old : ProjectDao.getScanResults(scan.getProjectName(), scan.getScanName())) {
      Status s = old.getResultStatus();
      // Results already resolved or invalid are dropped, not carried into the new set.
      if (s != Status.RESOLVED && s != Status.INVALID && !keys.contains(old.getKey())) {
        // An old result becomes RESOLVED when its file still exists and INVALID when the file is
        // gone.
        Status gone = Files.exists(base.resolve(old.getFilePath())) ? Status.RESOLVED : Status.INVALID;
        // fromValue needs the stored type to be a single bit.
        results.add(result(scan, ScanResultType.fromValue(old.getResultType()), old.getFilePath(),
            old.getLineNumber(), old.getResultText(), old.getRuleName(), old.getPriority(), gone));
      }
    }
    return results;
  }
}
