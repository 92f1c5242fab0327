/*
 * Provides static file and folder helpers: validating and sanitising file names, shortening paths
 * for display, picking an unused file name in a folder, locating the running jar and the folder
 * above it, letting the user pick a project folder, and locating or creating per-user projects and
 * settings folders. The methods are independent except that getAppRootDirectory builds on
 * getJarDirectory. sanitizeFileName reads AppConstants.ILLEGAL_FILENAME_CHARS.
 */
package app.util;

import java.io.File;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

public class FileUtils {
    public static final String ERROR_LOG_FILE = "error.log";

    /**
     * Pattern.COMMENTS makes the regex ignore unescaped whitespace and any text after '#', so the
     * layout below is only annotation, while the escaped space in the last class is still matched.
     * The final class needs one character, so an empty name fails. "report." and "report " fail
     * while "report" passes.
     */
    public static boolean isValidFileName(String name) {

        String regex =
                "# Match a valid Windows filename (unspecified file system).          \n"
                + "^                                # Anchor to start of string.        \n"
                + "[^<>:\"/\\\\|?*\\x00-\\x1F]*     # Zero or more valid filename chars.\n"
                + "[^<>:\"/\\\\|?*\\x00-\\x1F\\ .]  # Last char is not a space or dot.  \n"
                + "$                                # Anchor to end of string.            ";
        Pattern pattern = Pattern.compile(regex, 
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.COMMENTS);
        Matcher matcher = pattern.matcher(name);
        boolean isMatch = matcher.matches();
        return isMatch;
    }
    
    /**
     * Builds a display path from the file and at most maxElements-1 of its ancestors, with the
     * last component rightmost and each component preceded by the separator. For
     * /home/u/docs/a.txt with maxElements 2, the result on Unix is "/docs/a.txt". maxElements must
     * be at least 1, because slot 0 is always written. A root entry has an empty name, so reaching
     * it adds only a separator.
     */
    public static String toPathString(File file, int maxElements) {
        File[] fileElements = new File[maxElements];
        StringBuilder builder = new StringBuilder();
        fileElements[0] = file;
        for(int i=1; i<maxElements && fileElements[i-1] != null;i++) {
            fileElements[i] = fileElements[i-1].getParentFile();
        }
        for (int i = maxElements-1; i>=0; i--) {
            if (fileElements[i] != null) {
                builder.append(String.format("%s%s", File.separator, fileElements[i].getName()));
            }
        }
        return builder.toString();
    }
    
    /**
     * Returns only a file name, never a path. If the folder is not a directory, or prefix.type is
     * not taken, that plain name is returned. Otherwise the suffixes _1, _2 and so on are tried.
     */
    public static String uniqueFileName(File folder, String prefix, String type) {
        boolean isUnique = true;
        int suffix;
        File file;
        if (folder.isDirectory()) {
            file = new File(String.format("%s%s%s.%s",folder.getPath(),File.separator,prefix, type));
            if (file.exists()) {
                isUnique=false;
            }
        }
        if (isUnique) {
            return String.format("%s.%s", prefix, type);
        }else {
            suffix=1;
            do {
                file = new File(String.format("%s%s%s_%d.%s", folder.getPath(), File.separator, prefix, suffix, type));
            } while (++suffix < 1000 && file.exists());
            return file.getName();
        }
    }
    /**
     * Returns the folder three levels above the directory of the application
     * Jar file, or fewer levels if the file system root is reached first.
     *
     * @return String: The resulting folder path.
     */
    public static String getAppRootDirectory() {
        // Each step checks getParent first, so dir stays at the root instead of becoming null when
        // fewer than three ancestors exist.
        File dir = new File(FileUtils.getJarDirectory());
        if (dir != null) {
            if (dir.getParent() != null) {
                dir = dir.getParentFile();
            }
            if (dir.getParent() != null) {
                dir = dir.getParentFile();
            }
            if (dir.getParent() != null) {
                dir = dir.getParentFile();
            }
            return dir.toString();
        }
        return null;
    }
    /**
     * Returns the directory of the current Jar file.
     *
     * @return String: Directory containing the executable Jar File
     */
    public static String getJarDirectory() {
        File jarFile = null;
        try {
            // The code source location is where AppConstants was loaded from: the jar file when
            // run from a jar, or the classes folder otherwise. toURI().getPath() decodes escapes
            // such as %20.
            jarFile = new File(AppConstants.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
        } catch (URISyntaxException ex) {
            System.err.printf("WARNING: Unable to obtain URI using getProtectionDomain\n%s\n", ex.getMessage());
            ex.printStackTrace(System.err);
        }
        // This fallback runs only when the first lookup threw, and resolves the package folder of
        // AppConstants instead.
        if (jarFile == null) {
            try {
                jarFile = new File(AppConstants.class.getResource("").toURI().getPath());
            } catch (URISyntaxException ex) {
                System.err.printf("ERROR: Unable to obtain URI using getResource\n%s\n", ex.getMessage());
                ex.printStackTrace(System.err);
            }
        }
        if (jarFile != null) {
            // The parent of the located file, i.e. the folder holding the jar. It is null when
            // both lookups failed.
            return jarFile.getParent();
        }
        return null;
    }
    
    public static String sanitizeFileName(String identifier) {
        // String.format turns a null identifier into the text "null" rather than throwing.
        String fileName = String.format("%s", identifier);
        char[] chars = fileName.toCharArray();
        for (int i=0; i<chars.length;i++) {
            // Replaces with '#' the listed characters, control characters below space, and the
            // range from DEL up to just before U+00A0. Spaces then become underscores, so "a/b c"
            // gives "a#b_c".
            if (AppConstants.ILLEGAL_FILENAME_CHARS.indexOf(chars[i]) >=0 || 
                    chars[i] < ' ' || (chars[i]> '~' && chars[i] < '\u00A0')) {
                chars[i] = '#';
            }
        }
        return String.copyValueOf(chars).replace(" ", "_");
    }
    
    public static String chooseProjectLocation(Stage parentStage, String startLocation, String projectName) throws Exception {
        String location=startLocation;
        DirectoryChooser dc = new DirectoryChooser();
        dc.setTitle("Select Project Location");
        // The initial directory is set only when the start location names an existing folder.
        // Otherwise the dialog opens at its default location.
        if (startLocation != null && !startLocation.isEmpty()) {
            File initialFolder = new File(startLocation);
            if (initialFolder.isDirectory()) {
                dc.setInitialDirectory(initialFolder);
            }
        }
        //Pass the stage object as parent to the directory chooser dialog box
        File f = dc.showDialog(parentStage);
        //check if not null
        if (f != null) {
            // If the selected directory is the project folder itself (it holds
            // the project's .xml file), return its parent instead
            if (projectName != null && f.getName().equals(projectName) && f.isDirectory()) {
                File[] fList = f.listFiles();
                for (File child : fList) {
                    if (child.getName().equals(String.format("%s.xml", projectName))) {
                        return f.getParent();
                    }
                }

            }
            return f.getPath();
        }
        
        // Cancelling the dialog returns the start location unchanged, which may be null.
        return startLocation;
    }
    
    public static String getProjectsFolder(String folderName, boolean create) {
        try {
            File itsmBridgeFolder;
            // Windows
            if (System.getProperty("os.name").startsWith("Windows")) {
                // On Windows the projects folder goes under Documents in the user's home; on other
                // systems it goes directly in the home folder. In both cases folderName is the
                // last level.
                itsmBridgeFolder = new File(String.format("%s%sDocuments%sITSM Bridge Projects%s%s",
                        System.getProperty("user.home"), File.separator, File.separator, File.separator, folderName));
            } else {
                itsmBridgeFolder = new File(String.format("%s%sITSM Bridge Projects%s%s",
                        System.getProperty("user.home"), File.separator, File.separator, folderName));
            }
            // A missing folder yields "" when create is false, and with create true mkdirs builds
            // every missing level. Any exception, such as a missing os.name property, also yields
            // "".
            if (!itsmBridgeFolder.exists()) {
                if (!create) return "";
                if (itsmBridgeFolder.mkdirs()) {
                    if (itsmBridgeFolder.exists()) {
                        return itsmBridgeFolder.getPath();
                    }else {
                        return "";
                    }
                }
            }
            return itsmBridgeFolder.getPath();
        } catch (Exception ex) {
            return "";
        }
    }
    
    public static String getSettingsFolder() {
        File itsmBridgeUserHome;
        // Uses the same platform split as getProjectsFolder, placing the folder under
        // AppData\Local on Windows.
        if (System.getProperty("os.name").startsWith("Windows")) {
            itsmBridgeUserHome = new File(String.format("%s%sAppData%sLocal%sITSMBridge",System.getProperty("user.home"),
                File.separator, File.separator,File.separator));
        } else {
            itsmBridgeUserHome = new File(String.format("%s%sITSMBridge",System.getProperty("user.home"),File.separator));
        }
        if (!itsmBridgeUserHome.exists()) {
            // mkdir creates only the last level, so its parent must already exist. If creation
            // fails, an empty string is returned instead of a path.
            if (!itsmBridgeUserHome.mkdir()) {
                return "";
            }
        }
        return itsmBridgeUserHome.getPath();
    }
}
