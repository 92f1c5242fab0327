/*
 * Pairs a configurable project with a description, both fixed at construction.
 */
package app.mapping;

public class ProjectReference {
  public final Configurable project;
  public final String description;

  public ProjectReference(Configurable project, String refDescription) {
    this.project = project;
    this.description = refDescription;
  }
}
