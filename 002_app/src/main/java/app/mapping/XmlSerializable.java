package app.mapping;

/**
 * A project element kept in its own element of the project file
 */
public interface XmlSerializable extends Configurable {
}
