/*
 * A JPA entity for the master database's project record: the project name is its key, with
 * optional base path, description and dash name.
 */
package com.talmerel.database.hibernate.pojos;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A project of the master database: a name over a source folder.
 */
@Entity
@Table(name = "GZ_PROJECT")
public class Project {

  /**
   * The primary key, so project names are unique and at most 100 characters.
   */
  @Id
  @Column(length = 100)
  private String name;
  @Column(length = 4096)
  private String basePath;
  @Column(length = 4096)
  private String description;
  @Column(length = 255)
  private String dashName;

  public Project() {
  }

  /**
   * Leaves base path, description and dash name null; merging such a record over an existing one
   * clears those columns.
   */
  public Project(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getBasePath() {
    return basePath;
  }

  public void setBasePath(String basePath) {
    this.basePath = basePath;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDashName() {
    return dashName;
  }

  public void setDashName(String dashName) {
    this.dashName = dashName;
  }
}
