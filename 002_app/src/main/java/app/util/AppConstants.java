/*
 * Holds shared values for the application: numeric and text constants, folder and file names,
 * labels, and a few static helpers for null-tolerant comparison, array lookup, sorting, prefix
 * skipping and stream reading. Most strings are public static fields that are not final, so any
 * code can reassign them. The helpers keep no state and do not depend on each other.
 * FileUtils.sanitizeFileName reads the illegal character list defined here.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/*
 * Contains application wide definitions of constants and helper methods
 *
 */
public class AppConstants {

    // Useful Constants
    public static final int SECONDS_PER_DAY = 86400;
    public static final int JULIAN_DAY_OFFSET = 2440588;
        /**
         * FileUtils.sanitizeFileName replaces these characters with '#'. It also handles control
         * characters separately, so this list need not hold all of them.
         */
        public static final String ILLEGAL_FILENAME_CHARS = new String(new char[]{'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'});
    
    //Application Config Properties
    public static String APP_NAME = "ITSM Bridge";
    public static String JAR_NAME = "RunITSMBridge.jar";
    public static final String STARTUP_LOG_FILE = "startup.log";
    
    // Application Labels, Files and Folders
    public static String ALL_UNMAPPED = "All Unmapped";
    public static String ALL_MAPPED = "All Mapped";
    public static String ALL_MANDATORY = "All Mandatory";
    public static String MANDATORY_UNMAPPED = "Mandatory Unmapped";
    public static String MANDATORY_MAPPED = "Mandatory Mapped";
    public static String USER_GUIDE_FILE = "ITSM Bridge User Guide.pdf";
    public static String DOCUMENTATION_FOLDER = "Documentation";
    public static String LOGS_FOLDER = "logs";
    public static String REPORTS_FOLDER = "reports";
    public static String EXECUTION_FOLDER = "execution";
    public static String BACKUPS_FOLDER = "backups";
    public static String ID_HISTORY_FOLDER = "IDHistory";
    public static String MIGRATION_REPORT_PREFIX = "migration_report_";
    public static String EXECUTION_PREFIX = "execution_";
    public static String SETTINGS_SUFFIX = "_settings";
    
    // Application Fixed Strings
    public static SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
    public static String ERROR_LABEL = "ERROR";
    public static String INFO_LABEL = "INFO";
    public static String WARNING_LABEL = "WARNING";
    
    // Application Options
    public static String LINE_SEPARATOR = System.lineSeparator();

    // Integer constants
    public static final int TWELVE = 12;
    public static final int ELEVEN = 11;
    public static final int TEN = 10;
    public static final int NINE = 9;
    public static final int EIGHT = 8;
    public static final int SEVEN = 7;
    public static final int SIX = 6;
    public static final int FIVE = 5;
    public static final int FOUR = 4;
    public static final int THREE = 3;
    public static final int TWO = 2;
    public static final int ONE = 1;
    public static final int ZERO = 0;
    public static final int ONE_FLAG = 1;
    public static final int ONE_OPTION = 1;
    public static final int ONE_STATE = 1;
    public static final int ONE_MODE = 1;
    public static final int ZERO_MODE = 0;
    public static final int ZERO_OPTION = 0;
    public static final int MINUS_ONE = -1;
    public static final int TWO_STATE = 2;
    public static final int MINUS_ONE_STATE = -1;
    public static String EXECUTION_FILE_PREFIX = "exec_";
    public static String LOG_EXTENSION = "log";
    /**
     * Status labels sit at indexes 0 to 4, and an index outside that range throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String[] STATUS_NAMES = {"Not Completed","Created","Updated","Deleted","Failed Retry"};
    public static int MAX_ROWS = 10000;
    
    // Static Methods
    public static boolean equalsOrEmpty(String str1, String str2) {
        // Null and empty count as the same value, so equalsOrEmpty(null, "") and ("", null) are
        // true while ("", "a") is false. A non-empty first string needs an exact equals match, so
        // ("a", null) is false.
        if (str1 == null || str1.isEmpty()) {
            return str2 == null || str2.isEmpty();
        }else {
            return str1.equals(str2);
        }
    }
    
    /**
     * Compares the toString text, so Integer 5 and the string "5" are equal. Two nulls are equal,
     * and a single null never is.
     */
    public static boolean equalsAsString(Object obj1, Object obj2) {
        if (obj1 == null) {
            return obj2 == null;
        } else if (obj2 == null) {
            return false;
        } else {
            return obj1.toString().equals(obj2.toString());
        }
    }
    
    /**
     * Objects.equals lets a null val match a null element. The array itself must not be null.
     */
    public static boolean contains(final String[] array, final String val) {
        for (String element : array) {
            if (Objects.equals(element, val)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The collection is copied first, so the caller's collection keeps its order. Elements are
     * sorted by natural order, and a null element throws during sorting.
     */
    public static <T extends Comparable<? super T>> List<T> sortedList(Collection<T> c) {
        List<T> list = new ArrayList<>(c);
        java.util.Collections.sort(list);
        return list;
    }
    
    /**
     * Drops the first maxLen characters only when the string is longer than maxLen: ("abcdef", 2)
     * gives "cdef", while ("ab", 2) returns "ab" unchanged. Null comes back as null.
     */
    public static String skipPrefix(String source, int maxLen) {
        if (source == null) {
            return null;
        }else if (source.length() > maxLen) {
            return source.substring(maxLen);
        } else {
            return source;
        }
    }
    
    public static String readToString(InputStream inputStream, String encoding) throws Exception {
        if (encoding == null) {
            encoding = "UTF-8";
        }
        // Bytes are collected whole and decoded once at the end, so a multibyte character split
        // across two 1024-byte reads still decodes correctly. The stream is read to its end but
        // not closed here, and an unknown encoding name throws when decoding.
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        return result.toString(encoding);
    } 
}
