/*
 * Builds immutable log records: each constructor turns a message, a Throwable or both into a final
 * message text and a Logger.Level, and stamps the creation time. Line separators inside messages
 * are replaced by a new line plus tab indent, so continuation lines sit under the first. Logger
 * writes each entry's toString() to its file. getSummary and the three property methods give
 * one-line views built from the first line of the message.
 */
package app.connection;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.util.AppConstants;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;

public class LogEntry {
    private final String message;
    private final Date timestamp = new Date();
    private final Logger.Level level;
    /**
     * Both static formats are shared by every entry; toString uses the millisecond form and
     * timeProperty the seconds form.
     */
    private static SimpleDateFormat millisFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * When messageContainsType is true, the text before the first colon is compared with the three
     * labels in AppConstants. On a match, that label sets the level and the trimmed remainder
     * becomes the message; for example, ERROR_LABEL followed by ": disk full" gives ERROR and
     * "disk full". Any other prefix, or no colon at all, keeps the whole text as an INFO message.
     */
    public LogEntry(String msg, boolean messageContainsType) {
        // This constructor indents continuation lines with two tabs, while the others use one.
        msg = msg.replace(AppConstants.LINE_SEPARATOR, String.format("%n\t\t"));

        if (messageContainsType) {
            String[] parts = msg.split(":", 2);
            if (parts.length > 1) {
                if (parts[0].equals(AppConstants.ERROR_LABEL)) {
                    level = Logger.Level.ERROR;
                    msg = parts[1].trim();
                } else if (parts[0].equals(AppConstants.WARNING_LABEL)) {
                    level = Logger.Level.WARNING;
                    msg = parts[1].trim();
                } else if (parts[0].equals(AppConstants.INFO_LABEL)) { 
                    level = Logger.Level.INFO;
                    msg = parts[1].trim();                        
                } else {
                    level = Logger.Level.INFO;
                }
            } else {
                level = Logger.Level.INFO;
            }
        } else {
            level = Logger.Level.INFO;
        }

        message = msg;
    }

    public LogEntry(String msg, Logger.Level level) {
        msg = msg.replace(AppConstants.LINE_SEPARATOR, String.format("%n\t"));
        message = msg;
        this.level = level;
    }

    /**
     * With includeStackTrace, the message is the first line of the exception message (or the class
     * name when it has none), followed by the full trace. Without it, the plain message is used,
     * or getClass().toString(), such as "class java.io.IOException", when the message is null. A
     * null Throwable yields an empty message.
     */
    public LogEntry(Throwable ex, Logger.Level level, boolean includeStackTrace) {
        this.level = level;
        if (ex != null) {
            if (includeStackTrace) {
                message = String.format("%s%n%s", firstLine(ex.getMessage(), ex.getClass().getName()), stackTraceOf(ex)).replace(AppConstants.LINE_SEPARATOR, String.format("%n\t"));
            } else if (ex.getMessage() == null) {
                message = ex.getClass().toString();
            } else {
                message = ex.getMessage().replace(AppConstants.LINE_SEPARATOR, String.format("%n\t"));
            }
        } else {
            message = "";
        }
    }

    public LogEntry(Throwable ex, boolean includeStackTrace) {
        level = Logger.Level.ERROR;
        if (ex != null) {
            if (includeStackTrace) {
                message = String.format("%s%n%s", firstLine(ex.getMessage(), ex.getClass().getName()), stackTraceOf(ex)).replace(AppConstants.LINE_SEPARATOR, String.format("%n\t"));
            } else if (ex.getMessage() == null) {
                message = ex.getClass().toString();
            } else {
                message = ex.getMessage().replace(AppConstants.LINE_SEPARATOR, String.format("%n\t"));
            }
        } else {
            message = "";
        }
    }

    /**
     * The caller's text always comes first; the exception lines follow only when ex is present and
     * includeStackTrace is true.
     */
    public LogEntry(String msg, Throwable ex, boolean includeStackTrace) {
        level = Logger.Level.ERROR;
        if (ex == null || !includeStackTrace) {
            message = msg.replace(AppConstants.LINE_SEPARATOR, String.format("%n\t"));
        } else {
            message = String.format("%s%n%s%n%s", msg, firstLine(ex.getMessage(), ex.getClass().getName()), stackTraceOf(ex)).replace(AppConstants.LINE_SEPARATOR, String.format("%n\t"));
        }
    }
    
    @Override
    public String toString() {
        return String.format("%s [%s] %s", millisFormat.format(timestamp), level.toString(), message);
    }
    
    public String getSummary() {
        return summarize(message,level);
    }
    
    /**
     * Returns the text up to the first LINE_SEPARATOR, or exName when msg is null.
     */
    private static String firstLine(String msg, String exName) {
        if (msg == null) {
            return exName;
        }
        int i = msg.indexOf(AppConstants.LINE_SEPARATOR);
        if (i < 0) {
            return msg;
        }
        return msg.substring(0, i);
    }
    
    /**
     * Prefixes the first line with the enum constant name, giving for example "WARNING: low
     * space".
     */
    private static String summarize(String msg,Logger.Level level) {        
        int i = msg.indexOf(AppConstants.LINE_SEPARATOR);        
        if (i < 0) {
            return String.format("%s: %s",level.name(),msg);
        }        
        return String.format("%s: %s",level.name(),msg.substring(0, i));        
    }

    public String getMessage() {
        return message;
    }

    public Logger.Level getLevel() {
        return level;
    }

    public java.util.Date getTime() {
        return timestamp;
    }

    /**
     * The try-with-resources closes the PrintStream before the buffer is read, so the whole trace
     * is in it.
     */
    public static String stackTraceOf(Throwable e) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (PrintStream ps = new PrintStream(baos)) {
            e.printStackTrace(ps);
        }
        return baos.toString();
    }

    /**
     * Each call builds a new property from the entry's final fields, so the property is a snapshot
     * rather than a binding.
     */
    public Property detailProperty() {
        return new SimpleStringProperty(firstLine(message, "{No Detail}"));
    }

    public Property timeProperty() {
        return new SimpleStringProperty(timeFormat.format(timestamp));
    }

    public Property levelProperty() {
        return new SimpleStringProperty(level.toString());
    }
}
