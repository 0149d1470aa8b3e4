package com.talmerel.database.hibernate.util;

import com.talmerel.database.hibernate.pojos.Scan;

import java.util.ArrayList;
import java.util.List;

/**
 * The kinds of results a scan finds; each value is one bit of a result-type mask.
 */
public enum ScanResultType {
  /**
   * Each value is a distinct bit, and the declaration order must follow the bits, because
   * fromValue uses the bit's position as the index into values().
   */
  EMBEDDED_STRING(1, "Embedded Strings"),
  LOCALE_SENSITIVE_METHOD(2, "Locale-Sensitive Methods"),
  GENERAL_PATTERN(4, "General Patterns"),
  STATIC_FILE_REFERENCE(8, "Static File References");

  /**
   * The OR of all four bits: 1 | 2 | 4 | 8 = 15.
   */
  public static final int ALL_RESULTS_TYPES_VALUE = 15;

  private final int m_value;
  private final String m_name;

  ScanResultType(int value, String name) {
    m_value = value;
    m_name = name;
  }

  public int getValue() {
    return m_value;
  }

  public static ScanResultType fromValue(int value) {
    // Index of the lowest set bit, e.g. 4 -> 2 -> GENERAL_PATTERN. A mask with several bits gives
    // only its lowest type, and 0 gives index 32, which throws ArrayIndexOutOfBoundsException.
    return values()[Integer.numberOfTrailingZeros(value)];
  }

  public static String getTypeName(ScanResultType type) {
    return type.m_name;
  }

  /**
   * Whether the scan checks this type; a null flag means it does.
   */
  public boolean isCheckedBy(Scan scan) {
    Boolean check;
    switch (this) {
      case EMBEDDED_STRING:
        check = scan.getCheckEmbeddedStrings();
        break;
      case LOCALE_SENSITIVE_METHOD:
        check = scan.getCheckLocaleSensitiveMethods();
        break;
      case GENERAL_PATTERN:
        check = scan.getCheckGeneralPatterns();
        break;
      // STATIC_FILE_REFERENCE, and any constant added later, falls here.
      default:
        check = scan.getCheckStaticFileReferences();
    }
    return check == null || check;
  }

  /**
   * The types of the mask that the scan checks.
   */
  public static ScanResultType[] getReportTypes(int mask, String projectName, String scanName) {
    Scan scan = ProjectDao.getScan(projectName, scanName);
    List<ScanResultType> types = new ArrayList<ScanResultType>();
    for (ScanResultType type : values()) {
      // When no scan of that name is found, every type in the mask is kept.
      if ((mask & type.m_value) != 0 && (scan == null || type.isCheckedBy(scan))) {
        types.add(type);
      }
    }
    return types.toArray(new ScanResultType[types.size()]);
  }
}
