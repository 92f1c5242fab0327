/*
 * Writes LogEntry lines to a file, filtered by a threshold Level. An entry is written only when
 * the writer is open and the logger's level ordinal is at least the entry's. With the enum order
 * NONE, ERROR, WARNING, INFO, DETAIL, a WARNING logger writes ERROR and WARNING entries but drops
 * INFO and DETAIL. A failure while writing calls disable and prints the trace to standard error
 * instead of throwing.
 */
package app.connection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Logger extends BaseFileWriter {

    public static enum Level { NONE,ERROR,WARNING,INFO,DETAIL };
    /**
     * Display names are indexed by Level ordinal, so their order must match the enum for levelName
     * and levelOf to work.
     */
    private static final String[] levelNames = new String[] {"None","Error","Warning","Information","Detail"};
    private Level level = Level.NONE;
    private boolean includeStack = true;
    
    public Logger() {
        level = Level.NONE;
    }
    
    @Override
    public void disable() {
        // Disabling only lowers the threshold: the writer stays open, but calls at ERROR or above
        // are filtered out.
        level = Level.NONE;
    }
            
    public Logger(String path, boolean append) {
        filePath = path;
        this.append = append;    
        if (level != Level.NONE) {
            try {
                open(this.append);
            } catch (Exception e) {
                try {
                    System.err.print(LogEntry.stackTraceOf(e));
                } catch (Exception e2) {}
            }
        }
    }
        
    /**
     * setLevel opens the file whenever it is given a non-null level and a path, so this
     * constructor can start writing straight away.
     */
    public Logger(String path, Level logLevel, boolean append) {
        filePath = path;
        this.append = append;         
        setLevel(logLevel);
    }
        
    /**
     * Requires an open writer and file. It deletes the current file and reopens the path, which
     * creates the file again and marks it as needing a header.
     */
    public void reset() throws Exception {
        writer.close();
        writer = null;
        file.delete();
        file = null;
        open(append);        
    }
    
    /**
     * Returns the entry whenever it passed the level filter, even if printing then failed;
     * otherwise it returns null.
     */
    private LogEntry logThrowable(Throwable e,Level l) {                 
        if (writer != null && level.ordinal() >= l.ordinal()) {
            LogEntry entry = new LogEntry(e,l,includeStack);
            try {writer.println(entry.toString()); writer.flush();
            } catch (Exception ex) {        
                try {
                    disable();
                    System.err.print(LogEntry.stackTraceOf(ex));           
                } catch (Exception e1) {}
            }
            return entry;
        }       
        return null;
    }
        
    public LogEntry logError(Throwable e) {
        return logThrowable(e,Level.ERROR);
    }
    
    public LogEntry logWarning(Throwable e) {
        return logThrowable(e,Level.WARNING);
    }
    
    public LogEntry logWarning(String msg) {
        return logMessage(msg,Level.WARNING); 
    }
    
    public LogEntry logError(String header, Throwable e) {         
        if (writer != null && level.ordinal() >= Level.ERROR.ordinal()) {            
            LogEntry entry = new LogEntry(header,e, includeStack);
            try {writer.println(entry.toString()); writer.flush();
            } catch (Exception ex) {        
                try {
                    disable();
                    System.err.print(LogEntry.stackTraceOf(e));           
                } catch (Exception e1) {}
            }
            return entry;
        }       
        return null;
    }
        
    /**
     * Unlike the other logging methods, this one always builds and returns the entry, whether or
     * not it was written. The level used for filtering comes from parsing the type prefix.
     */
    public LogEntry logMessage(String msg, boolean messageContainsType) {
        LogEntry e = new LogEntry(msg,messageContainsType);
        try {
            if (writer != null && level.ordinal() >= e.getLevel().ordinal()) {
                writer.println(e.toString());
                writer.flush();
            }
        } catch (Exception ex) {    
            try {
                disable();
                System.err.print(LogEntry.stackTraceOf(ex));    
            } catch (Exception e1) {}
        }           
        return e;
    }
    
    public LogEntry logMessage(String msg, Level l) {  
        if (msg == null) {
            msg = "";
        }
        try {            
            if (writer == null || level.ordinal() < l.ordinal()) {
                return null;
            }

            LogEntry e = new LogEntry(msg, l);
            writer.println(e.toString());
            writer.flush();
            return e;
        } catch (Exception ex) {
            try {
                disable();
                System.err.print(LogEntry.stackTraceOf(ex));
            } catch (Exception e1) {}
            return null;
        }
    }
    
    /**
     * A filtered call returns before formatting. A template that fails in String.format is caught,
     * and the logger is disabled.
     */
    public LogEntry logFormat(Level l,String msgTemplate,Object... args) {
        try {
            if (writer == null || level.ordinal() < l.ordinal()) {
                return null;
            }
        
            LogEntry e = new LogEntry(String.format(msgTemplate,args),l);
            writer.println(e.toString());
            writer.flush();
            return e;
        } catch (Exception ex) {    
            try {
                disable();
                System.err.print(LogEntry.stackTraceOf(ex)); 
            } catch (Exception e1) {}
            return null;
        }
    }
        
    /**
     * A null level or a missing path forces NONE without opening anything. Otherwise open does
     * nothing if the file is already open. The INFO notice appears only when the new level is INFO
     * or DETAIL, so setting WARNING writes nothing.
     */
    public final void setLevel(Level l) {
        if (l == null || filePath == null) {
            level = Level.NONE;
        } else {
            level = l;    
            open(append); // make sure file exists
            logFormat(Level.INFO,"Log Level set to %s",levelName(l));
        }
    }

    public Level getLevel() {
        return level;
    }
    
    public String getPath() {
        return filePath;
    }
    
    public boolean isDetailEnabled() {
        return level.ordinal() >= Level.DETAIL.ordinal();
    }
    
    public void setIncludeStack(boolean includeStack) {
        this.includeStack = includeStack;
    }

    public boolean isIncludeStack() {
        return includeStack;
    }
    
    /**
     * Returns a new list on each call, so callers can change it without touching levelNames.
     */
    public static List<String> getLevelNames() {
        List<String> names = new ArrayList<>();
        names.addAll(Arrays.asList(levelNames));
        return names;
    }
    
    public static String levelName(Level l) {
        if (l != null) {
            return levelNames[l.ordinal()];
        }
        return null;
    }
    
    /**
     * Matches display names first, then enum constant names. For example, "Information" and "INFO"
     * both give INFO, while "Info" gives null.
     */
    public static Level levelOf(String name) {
        for (int i = 0; i < levelNames.length; i++) {
            if (levelNames[i].equals(name)) {
                return Level.values()[i];
            } 
        }
        
        try {
            return Level.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
