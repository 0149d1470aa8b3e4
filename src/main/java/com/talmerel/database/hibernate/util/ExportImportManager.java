package com.talmerel.database.hibernate.util;

import com.talmerel.scanner.util.GObservable;

/**
 * Reports the progress of project exports and imports to its observers.
 */
public class ExportImportManager extends GObservable {

  /**
   * The only instance; the private constructor keeps any other from being made, so every caller
   * shares this one.
   */
  private static final ExportImportManager INSTANCE = new ExportImportManager();

  private ExportImportManager() {
  }

  public static ExportImportManager getInstance() {
    return INSTANCE;
  }
}
