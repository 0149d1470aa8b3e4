package com.talmerel.scanner.util;

import java.util.Comparator;

/**
 * Orders rule sets by name, ignoring case, then by owner.
 */
public class RulesetComparator implements Comparator<RulesetData> {

  @Override
  public int compare(RulesetData a, RulesetData b) {
    int c = a.getName().compareToIgnoreCase(b.getName());
    // Names equal apart from case are then ordered by case, so they never compare equal unless
    // identical.
    if (c == 0) {
      c = a.getName().compareTo(b.getName());
    }
    return c != 0 ? c : a.getOwner().compareTo(b.getOwner());
  }
}
