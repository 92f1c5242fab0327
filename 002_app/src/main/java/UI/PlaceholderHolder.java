/*
 * Declares an empty package-private class in the UI package, with no members.
 */
package UI;

class PlaceholderHolder {
}
