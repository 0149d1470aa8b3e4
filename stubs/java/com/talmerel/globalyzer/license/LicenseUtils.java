/*
 * Stand-in for the licence library, which can't be had here. It validates no licence: every
 * call is refused, so local rule sets stay behind the licence check.
 */
package com.talmerel.globalyzer.license;

public class LicenseUtils {

  private LicenseUtils() {
  }

  /**
   * Always refuses.
   *
   * @throws Exception naming the licence file
   */
  public static GlobalyzerLicense validateLicenseAndCheckEndDate(String licenseFile) throws Exception {
    throw new Exception("License file '" + licenseFile + "' cannot be validated: no licence service is available");
  }
}
