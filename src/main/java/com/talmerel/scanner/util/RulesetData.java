package com.talmerel.scanner.util;

import com.talmerel.api.GlobalyzerAPIException;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * A rule set: its name and owner and, once loaded from the server or a local file, its rules. The
 * file is java.util.Properties text: files (regex on the path relative to the project), string
 * (regex of a string literal, group 1 its content), stringPriority, and rules KIND.N=PRIORITY|REGEX.
 */
public class RulesetData {

  public static final String STRING_FILTER = "stringFilter";
  public static final String LINE_FILTER = "lineFilter";
  public static final String LSM = "lsm";
  public static final String GP = "gp";
  /**
   * The rule kinds parse accepts; keys of any other kind are not rules.
   */
  public static final String SFR = "sfr";

  /**
   * One numbered rule of a rule set; priority is an index, 0 for "C" and 1-5.
   */
  public static class Rule {
    public final String kind;
    /**
     * The whole property key, such as "gp.1", which scan results name as their rule.
     */
    public final String key;
    public final int priority;
    public final Pattern pattern;

    Rule(String kind, String key, int priority, Pattern pattern) {
      this.kind = kind;
      this.key = key;
      this.priority = priority;
      this.pattern = pattern;
    }
  }

  private final String m_name;
  private final String m_owner;
  /**
   * Set only at the end of parse, so a parse that throws leaves it false and the next load tries
   * again.
   */
  private boolean m_loaded = false;
  private Pattern m_filesPattern = null;
  private Pattern m_stringPattern = null;
  private int m_stringPriority = 0;
  private final List<Rule> m_rules = new ArrayList<Rule>();

  public RulesetData(String name, String owner) {
    m_name = name;
    m_owner = owner;
  }

  /**
   * A loaded rule set read from its file's properties.
   */
  public static RulesetData fromProperties(Properties p) {
    // Name and owner come from the file itself; a file lacking them gives null ones.
    RulesetData rsd = new RulesetData(p.getProperty("name"), p.getProperty("owner"));
    rsd.parse(p);
    return rsd;
  }

  public String getName() {
    return m_name;
  }

  public String getOwner() {
    return m_owner;
  }

  /**
   * Downloads the rules from the server unless they are loaded.
   */
  public void loadRulesetData() throws GlobalyzerAPIException {
    if (m_loaded) {
      return;
    }
    try {
      // Name and owner are URL-encoded, so "Slow Rules" is sent as "Slow+Rules".
      parse(GIUtilities.loadProperties(GIUtilities.serverRequest("/ruleset?name="
          + URLEncoder.encode(m_name, StandardCharsets.UTF_8) + "&owner="
          + URLEncoder.encode(m_owner, StandardCharsets.UTF_8), null)));
    } catch (IOException | RuntimeException e) {
      // Failed requests and bad contents, such as an invalid regex or priority, both surface as
      // this exception.
      throw new GlobalyzerAPIException("Rule set '" + m_name + "/" + m_owner + "' cannot be loaded: " + e.getMessage());
    }
  }

  private void parse(Properties p) {
    // Without a files entry every path matches.
    m_filesPattern = Pattern.compile(p.getProperty("files", ".*"));
    String string = p.getProperty("string");
    m_stringPattern = string == null ? null : Pattern.compile(string);
    // Without a stringPriority the priority is 3.
    m_stringPriority = priorityIndex(p.getProperty("stringPriority", "3"));
    // Cleared so parsing again does not keep earlier rules.
    m_rules.clear();
    // Keys sort as text, so "gp.10" comes before "gp.2"; this is the order getRules returns.
    for (String key : new TreeSet<String>(p.stringPropertyNames())) {
      // The kind is the text before the first dot; a key with no dot is its own kind.
      String kind = key.contains(".") ? key.substring(0, key.indexOf('.')) : key;
      if (List.of(STRING_FILTER, LINE_FILTER, LSM, GP, SFR).contains(kind)) {
        // Only the first "|" splits, so "3|a|b" gives priority 3 and the pattern "a|b"; a value
        // with no "|" throws ArrayIndexOutOfBoundsException.
        String[] value = p.getProperty(key).split("\\|", 2);
        m_rules.add(new Rule(kind, key, priorityIndex(value[0]), Pattern.compile(value[1])));
      }
    }
    m_loaded = true;
  }

  private static int priorityIndex(String priority) {
    // "C" in either case is 0; anything else is trimmed and parsed, so " 2 " is 2 and text throws
    // NumberFormatException.
    return priority.trim().equalsIgnoreCase("C") ? 0 : Integer.parseInt(priority.trim());
  }

  public Pattern getFilesPattern() {
    return m_filesPattern;
  }

  /**
   * The string-literal pattern, or null when the rule set finds no strings.
   */
  public Pattern getStringPattern() {
    return m_stringPattern;
  }

  public int getStringPriority() {
    return m_stringPriority;
  }

  /**
   * A new list each call, in key order, empty when the kind has no rules.
   */
  public List<Rule> getRules(String kind) {
    List<Rule> rules = new ArrayList<Rule>();
    for (Rule r : m_rules) {
      if (r.kind.equals(kind)) {
        rules.add(r);
      }
    }
    return rules;
  }
}
