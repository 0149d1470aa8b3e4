package com.talmerel.scanner.util;

import java.util.TreeMap;

/**
 * The rule sets of a user, keyed by name and owner.
 */
public class RulesetTable extends TreeMap<String, RulesetData> {

  private static final long serialVersionUID = 1L;

  public void add(RulesetData rsd) {
    // The key is name, newline, owner, so a second rule set with the same name and owner replaces
    // the first.
    put(rsd.getName() + "\n" + rsd.getOwner(), rsd);
  }

  public RulesetData getByNameAndOwner(String name, String owner) {
    return get(name + "\n" + owner);
  }
}
