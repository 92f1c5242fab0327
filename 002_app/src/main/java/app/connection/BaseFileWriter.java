package app.connection;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Files;

/**
 * A base class for writing to a file.
 * Handles setting the file path, copying, and moving the file.
 */
public abstract class BaseFileWriter {
    /**
     * Full path of the target file. While it is null, moveTo, copyTo and setLocation return false
     * and open does nothing.
     */
    protected String filePath;
    protected PrintWriter writer;
    protected File file;
    protected boolean append = true;
    protected boolean needsHeader = false;
        
    /**
    * Prevent all further writes to disk either because error or need to close.
    */
    public abstract void disable();
    
    /**
    * Can be called to set a new location of the file.
    * @param newLocation The full path of the new location of the file.
    * @return boolean True if the file was successfully connected or reconnected, else false.
    */
    public boolean moveTo(String newLocation) {
        try {
            if (filePath == null) {
                return false;
            }
            File oldFile = new File(filePath);
            File newFile = new File(newLocation);
            // A bare file name has no parent, so getParentFile returns null and the resulting
            // exception makes the method return false.
            if (!newFile.getParentFile().exists()) {
                newFile.getParentFile().mkdirs();
            }
            if (!oldFile.exists() || !newFile.getParentFile().exists()) {
                return false;
            }
            // The writer is closed before the rename and reopened in append mode afterwards, so
            // text already in the file is kept.
            closeWriter();
            if (!oldFile.renameTo(newFile)) {
                // The rename failed, so the writer reopens at the unchanged old path.
                open(true);
                return false;
            }
            filePath = newLocation;
            open(true);
            return true;
        } catch (Exception ex) {
           return false;
        }
    }
    
    /**
    * Can be called to set a new location of the file and make a copy.
    * @param newLocation The full path of the new location of the file.
    * @return boolean True if the file was successfully copied, else false.
    */
    public boolean copyTo(String newLocation) {
        try {
            if (filePath == null) {
                return false;
            }
            File oldFile = new File(filePath);
            File newFile = new File(newLocation);
            if (!newFile.getParentFile().exists()) {
                newFile.getParentFile().mkdirs();
            }
            if (!oldFile.exists() || !newFile.getParentFile().exists()) {
                return false;
            }
            closeWriter();
            // Without copy options this fails if the target already exists. The catch then reopens
            // the old path, because filePath has not changed yet.
            Files.copy(oldFile.toPath(),newFile.toPath());
            // From here on, writes go to the copy and the original file is left as it was.
            filePath = newLocation;
            open(true);
            return true;
        } catch (Exception ex) {
           open(true);
           return false;
        }
    }
    
    /**
    * Can be called to set a new location of the file to be pointed to by this writer.
    * @param newLocation The full path of the new location of the file.
    * @return boolean True if the file was successfully connected or reconnected, else false.
    */
    public boolean setLocation(String newLocation) {
        try {
            if (filePath == null) {
                return false;
            }
            File newFile = new File(newLocation);
            if (!newFile.getParentFile().exists()) {
                newFile.getParentFile().mkdirs();
            }
            if (!newFile.getParentFile().exists()) {
                return false;
            }
            // Nothing is moved or copied here; open creates the new file if it is missing.
            closeWriter();
            filePath = newLocation;
            open(true);
            return true;
        } catch (Exception ex) {
           return false;
        }
    }
    
    /**
    * Make a physical connection to the file to store the object representations to disk.
    * If the file does not exist will create it. If the file exists and opened in write mode the file will be overwritten.
    * @param append If true append to file, else overwrite file.
    */
    public void open(boolean append) {
        try {
            // Does nothing while a writer is open, so the append argument is ignored then. Call
            // closeWriter first to switch files.
            if (writer == null && this.filePath != null) {            
                file = new File(filePath);
                if (!file.isFile()) {
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    file.createNewFile();
                    // A newly created file always needs a header row.
                    needsHeader = true;
                } else {
                    // An existing file needs a header only when it is being overwritten.
                    needsHeader = !append;
                }
                writer = new PrintWriter(new FileWriter(filePath,append));
            }
        } catch (Exception e) {
            try {
                // On any failure the writer stays null and the subclass is told to stop further
                // output.
                disable();
                System.err.print(LogEntry.stackTraceOf(e));
            } catch (Exception e1) {}
        }
    }
     
    /**
    * Close the writer if it is open.
    */
    public final void closeWriter() {
        if (writer != null) {
            writer.close();
        }
        // Cleared even after close, so isOpen reports false and open will create a new writer.
        writer = null;
    } 
    
    public final boolean isOpen() {
        return writer != null;
    }

}
