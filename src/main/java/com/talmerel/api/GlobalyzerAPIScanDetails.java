package com.talmerel.api;

import com.talmerel.scanner.util.EncodingUtilities;
import com.talmerel.scanner.util.GyzrLogger;

import java.nio.charset.Charset;

/**
 * Optional scan configuration specifying how to perform a scan.
 * <p>
 * The default behavior for the scan details object is null for all values.
 */
public class GlobalyzerAPIScanDetails {

  /**
   * Boxed Booleans allow three states: null leaves the setting unspecified, true or false sets it
   * explicitly.
   */
  private Boolean m_useMachineLearning = null;
  /**
   * The array is stored as given; later changes by the caller show through getScanItems.
   */
  private String[] m_scanItems = null;
  private String m_encoding = null;

  private Boolean m_checkEmbeddedStrings = null;
  private Boolean m_checkLSMs = null;
  private Boolean m_checkGPs = null;
  private Boolean m_checkSFRs = null;

  /**
   * The four comment patterns are stored as given with no checking; null leaves each unspecified.
   */
  private String m_todoComment = null;
  private String m_ignoreNextLineComment = null;
  private String m_startIgnoreComment = null;
  private String m_endIgnoreComment = null;

  /**
   * Sets the scan items for the scan
   */
  public void setScanItems(String[] scanItems) {
    m_scanItems = scanItems;
  }

  /**
   * Enables/disables the use of machine learning for the scan
   */
  public void setUseMachineLearning(Boolean useMachineLearning) {
    m_useMachineLearning = useMachineLearning;
  }

  /**
   * Sets the encoding for the scan
   * 
   * @throws GlobalyzerAPIException if the encoding is not supported
   */
  public void setEncoding(String encoding) throws GlobalyzerAPIException {
    // A null encoding is accepted and clears any earlier setting.
    String theEncoding = encoding;
    if (theEncoding != null) {
      // The name is first normalized by EncodingUtilities; the normalized form is what gets
      // validated and stored.
      theEncoding = EncodingUtilities.createEncoding(theEncoding);
      // "systemDefault" is let through as a special value even though it is not a charset name.
      if (!theEncoding.equals("systemDefault")
          && !Charset.isSupported(theEncoding)) {
        String message =
            "GlobalyzerAPIScanDetails.setEncoding: Bad encoding '" + theEncoding + "'";
        GyzrLogger.getLogger(GlobalyzerAPI.class).error(message);
        // On rejection the previous encoding stays in place, because the field is assigned only
        // after validation passes.
        throw new GlobalyzerAPIException(message);
      }
    }
    m_encoding = theEncoding;
  }

  /**
   * Enables/disables the checking for embedded strings
   */
  public void setCheckEmbeddedStrings(Boolean check) {
    m_checkEmbeddedStrings = check;
  }

  /**
   * Enables/disables the checking for locale sensitive methods
   */
  public void setCheckLocaleSensitiveMethods(Boolean check) {
    m_checkLSMs = check;
  }

  /**
   * Enables/disables the checking for general patterns
   */
  public void setCheckGeneralPatterns(Boolean check) {
    m_checkGPs = check;
  }

  /**
   * Enables/disables the checking for static file references
   */
  public void setCheckStaticFileReferences(Boolean check) {
    m_checkSFRs = check;
  }

  /**
   * Sets the todo comment pattern for the scan
   */
  public void setTodoComment(String comment) {
    m_todoComment = comment;
  }

  /**
   * Sets the ignore next line comment pattern for the scan
   */
  public void setIgnoreNextLineComment(String comment) {
    m_ignoreNextLineComment = comment;
  }

  /**
   * Sets the start ignore comment pattern for the scan
   */
  public void setStartIgnoreComment(String comment) {
    m_startIgnoreComment = comment;
  }

  /**
   * Sets the end ignore comment pattern for the scan
   */
  public void setEndIgnoreComment(String comment) {
    m_endIgnoreComment = comment;
  }

  /**
   * Get the scan items
   */
  public String[] getScanItems() {
    return m_scanItems;
  }

  /**
   * Returns whether machine learning is used
   * 
   * @return true if uses machine learning
   */
  public Boolean getUseMachineLearning() {
    return m_useMachineLearning;
  }

  /**
   * Returns the encoding setting
   */
  public String getEncoding() {
    return m_encoding;
  }

  /**
   * Returns whether embedded strings are checked
   */
  public Boolean getCheckEmbeddedStrings() {
    return m_checkEmbeddedStrings;
  }

  /**
   * Returns whether locale-sensitive methods are checked
   */
  public Boolean getCheckLocaleSensitiveMethods() {
    return m_checkLSMs;
  }

  /**
   * Returns whether general patterns are checked
   */
  public Boolean getCheckGeneralPatterns() {
    return m_checkGPs;
  }

  /**
   * Returns whether static file references are checked
   */
  public Boolean getCheckStaticFileReferences() {
    return m_checkSFRs;
  }

  /**
   * Returns the todo comment
   */
  public String getTodoComment() {
    return m_todoComment;
  }

  /**
   * Returns the ignore next line comment
   */
  public String getIgnoreNextLineComment() {
    return m_ignoreNextLineComment;
  }

  /**
   * Returns the start ignore comment
   */
  public String getStartIgnoreComment() {
    return m_startIgnoreComment;
  }

  /**
   * Returns the end ignore comment
   */
  public String getEndIgnoreComment() {
    return m_endIgnoreComment;
  }
}
