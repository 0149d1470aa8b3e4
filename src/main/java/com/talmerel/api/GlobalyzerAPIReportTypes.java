package com.talmerel.api;

/**
 * Lists the report types available
 * <p>
 * Summary Reports
 * <ul>
 * <li>ScanSummaryHtml
 * <li>ScanSummaryText
 * </ul>
 * <p>
 * Detailed Reports
 * <ul>
 * <li>ScanDetailedCSV
 * <li>ScanDetailedExcel
 * <li>ScanDetailedXML
 * <li>AggregateDetailedExcel
 * </ul>
 * <p>
 * For Aggregate Summary
 * <ul>
 * <li>AggregateSummaryExcel
 * </ul>
 */
public enum GlobalyzerAPIReportTypes {
  /**
   * Detailed Excel Aggregate Report
   */
  AggregateDetailedExcel,
  /**
   * Summary Excel Aggregate Report
   */
  AggregateSummaryExcel,
  /**
   * Detailed CSV Scan Report
   */
  ScanDetailedCSV,
  /**
   * Detailed Excel Scan Report
   */
  ScanDetailedExcel,
  /**
   * Detailed XML Scan Report
   */
  ScanDetailedXML,
  /**
   * Summary HTML Scan Report
   */
  ScanSummaryHtml,
  /**
   * Summary Text Scan Report
   */
  ScanSummaryText
}
