package com.talmerel.api;

/**
 * Object containing rule set name and owner name
 */
public class RuleSetNameAndOwner {

  /**
   * Plain mutable holder; name and owner may be null, since neither the constructor nor the
   * setters check their arguments.
   */
  private String name;
  private String owner;

  /**
   * Creates a {@link RuleSetNameAndOwner} object with the given name and owner
   * 
   * @param ruleSetName name of the rule set
   * @param ruleSetOwner owner of the rule set
   */
  public RuleSetNameAndOwner(String ruleSetName, String ruleSetOwner) {
    // Both values are stored as passed, without trimming or validation, so equal-looking pairs may
    // differ by whitespace.
    name = ruleSetName;
    owner = ruleSetOwner;
  }

  /**
   * Sets the name of the rule set
   */
  public void setRuleSetName(String ruleSetName) {
    name = ruleSetName;
  }

  /**
   * Returns the name of the rule set
   * 
   * @return rule set name
   */
  public String getRuleSetName() {
    return name;
  }

  /**
   * Sets the owner of the rule set
   */
  public void setRuleSetOwner(String ruleSetOwner) {
    owner = ruleSetOwner;
  }

  /**
   * Returns the owner of the rule set
   * 
   * @return owner of rule set
   */
  public String getRuleSetOwner() {
    return owner;
  }

}
