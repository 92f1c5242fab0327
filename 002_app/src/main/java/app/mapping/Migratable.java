/*
 * Declares no members; implementing it only marks a type as Migratable.
 */
package app.mapping;

public interface Migratable {
}
