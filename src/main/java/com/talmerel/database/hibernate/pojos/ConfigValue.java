package com.talmerel.database.hibernate.pojos;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A configuration value of the master database, keyed by a class name and a key.
 */
@Entity
@Table(name = "GZ_CONFIG")
public class ConfigValue {

  /**
   * The whole key lives in this one column, so each class name and key pair maps to at most one
   * row.
   */
  @Id
  @Column(length = 512)
  private String id;
  @Column(length = 8192)
  private String configValue;

  /**
   * JPA needs this constructor to load rows.
   */
  public ConfigValue() {
  }

  public ConfigValue(String id, String configValue) {
    this.id = id;
    this.configValue = configValue;
  }

  public String getConfigValue() {
    return configValue;
  }

  public void setConfigValue(String configValue) {
    this.configValue = configValue;
  }
}
