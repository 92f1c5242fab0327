/*
 * Declares an empty public class in the UI package, with no members.
 */
package UI;

public class EmptyMarker {
}
