package app.mapping;

import app.connection.LogEntry;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A part of a project that is written to and read from the project file, validated and tracked for changes
 */
public interface Configurable {

    Element toXml(Document doc, Element parent);

    void fromXml(Document doc, Element root);

    boolean validate(List<LogEntry> errorList, String source);

    void clearModified();

    String describe();

    boolean isModified();
}
