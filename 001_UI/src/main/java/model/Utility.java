/*
 * Static helpers that find and check the AR API library folder and the ojdbc jar, and detect the
 * OS and 64-bit architecture; ConfigurationSettings uses them for its memory defaults and its
 * validation. The check methods report a problem by throwing an Exception whose message names the
 * missing file. getDefaultARAPILibFolder chains the folder search with the jar check.
 */
package model;

import java.io.File;
import java.io.FilenameFilter;

public class Utility {
	
	public static String AR_API_JAR_PREFIX = "arapi";
	public static String AR_API_JAR_EXT_PREFIX = "arapiext";
	public static String AR_API_JAR_DOC_PREFIX = "ardoc";
	
	public static String AR_API_LOG4J = "log4j-1.2.14.jar";
	
	
	public static final int TYPE_ABORT_RETRY_SKIP = 12;
    public static final int TYPE_ABORT_RETRY = 9;
    public static final int TYPE_ABORT_SKIP_OVERRIDE_RETRY = 7;
    public static final int TYPE_CANCEL_CONTINUE = 6;
    
    public static final int TYPE_ERROR      = 0x0002;
    public static final int TYPE_CONFIRM    = 0x0003;
    public static final int TYPE_YESNOCANCEL= 0x0005;
    public static final int TYPE_INFO       = 0x0000;
    public static final int TYPE_YESNO      = 0x0004;
    public static final int TYPE_WARNING    = 0x0001;
    
    public static final int TYPE_USE_INVALIDATE_CANCEL = 10;
    
    public static final int TYPE_YESNO_WARNING = 8;
    public static final int TYPE_ABORT_RETRY_OVERRIDE = 11;
	        
    /**
     * Looks for the AR API library folder in the default Windows install locations.
     * @return the folder, or null if none exists
     */
	public static File getWINDefaultARAPI() {
		// Candidates are tried in order: the 64-bit program folder before the x86 one, and the
		// arserver subfolder before the plain one; each later step runs only while no directory
		// has been found. An unset variable formats as "null", giving a path that does not exist.
		File f = new File(String.format("%s\\BMC Software\\AR System\\arserver\\api\\lib", System.getenv("ProgramW6432"))); //Default x64
		System.out.printf("Default AR API Path: %s", f.getAbsolutePath());
		if(!f.isDirectory()) {
			// Try other possibilities
			f = new File(String.format("%s\\BMC Software\\AR System\\api\\lib", System.getenv("ProgramW6432")));
			System.out.printf("Default AR API Path: %s", f.getAbsolutePath());
		}
		if(!f.isDirectory()) {	
			f = new File(String.format("%s\\BMC Software\\AR System\\arserver\\api\\lib", System.getenv("ProgramFiles(X86)")));//x86
			System.out.printf("Default AR API Path: %s", f.getAbsolutePath());
		}
		if(!f.isDirectory()) {	
			f = new File(String.format("%s\\BMC Software\\AR System\\api\\lib", System.getenv("ProgramFiles(X86)")));//x86
			System.out.printf("Default AR API Path: %s", f.getAbsolutePath());
		}
		return f.isDirectory() ? f : null;
	}
	
	/**
	 * Derives a suffix from the first arapiext*.jar listed and requires matching arapi and ardoc
	 * files plus the log4j jar: arapiext91.jar gives suffix 91.jar, so arapi91.jar and ardoc91.jar
	 * must exist.
	 */
	public static void checkForARAPIJars(File libFolder) throws Exception {
		File[] files = libFolder.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(AR_API_JAR_EXT_PREFIX) && name.endsWith(".jar");
			}
		});
		if(files.length == 0) {
			throw new Exception (String.format("Unable to detect the %s... jar file in the folder %s.", AR_API_JAR_EXT_PREFIX, libFolder.getAbsolutePath()));
		}
		
		String fileSuffix = files[0].getName().substring(AR_API_JAR_EXT_PREFIX.length());
		int vEnd = fileSuffix.indexOf(".jar");
		fileSuffix.substring(0,vEnd);
		
		if(!hasFile(libFolder, AR_API_JAR_PREFIX + fileSuffix)) {
			throw new Exception (String.format("Unable to detect the %s file in the folder %s.", AR_API_JAR_PREFIX + fileSuffix, libFolder.getAbsolutePath()));
		} else if(!hasFile(libFolder, AR_API_JAR_DOC_PREFIX + fileSuffix)) {
			throw new Exception (String.format("Unable to detect the %s file in the folder %s.", AR_API_JAR_DOC_PREFIX + fileSuffix, libFolder.getAbsolutePath()));
		} else if(!hasFile(libFolder, AR_API_LOG4J)) {
			throw new Exception (String.format("Unable to detect the %s file in the folder %s.", AR_API_LOG4J, libFolder.getAbsolutePath()));
		}
	}
	
	public static void checkForOracleDriver(File ojdbcFile) throws Exception {
		// Both a missing path and a directory are rejected.
		if(! ojdbcFile.exists() || ! ojdbcFile.isFile() ) {
			throw new Exception (String.format("Unable to locate file %s", ojdbcFile));
		}
		
		// Only the name pattern ojdbc*.jar is checked, so ojdbc8.jar is accepted as well; the
		// jar's contents are not opened.
		if(! ojdbcFile.getName().endsWith(".jar") || !ojdbcFile.getName().startsWith("ojdbc")) {
			throw new Exception (String.format("Selected file must be named ojdbc6.jar or ojdbc7.jar", ojdbcFile));
		} 
	}
	
	
	/**
	 * Lists dir filtered by exact name, then requires the match to be a regular file rather than a
	 * subdirectory.
	 */
	private static boolean hasFile(File dir, String fileName) {
		File[] files = dir.listFiles( (parent, name) -> name.equals(fileName));
		return (files.length > 0 && files[0].isFile());
	}
	
	public static boolean isWindows() {
		   // Prints the OS name on every call, without a newline.
		   System.out.printf("OS: %s", System.getProperty("os.name"));
		   return System.getProperty("os.name").toLowerCase().startsWith("windows");

		}
	
	public boolean isMacOS() {
		   System.out.printf("OS: %s", System.getProperty("os.name"));
		   return System.getProperty("os.name").toLowerCase().startsWith("mac os x");

		}
	
	public static boolean is64BitArchitecture() {
		// os.arch reports the JVM's bitness, for example "amd64" or "x86".
		boolean is64Bit = System.getProperty("os.arch").endsWith("64");
		
		// On Windows the environment gives the OS bitness instead: a 32-bit JVM on 64-bit Windows
		// sees PROCESSOR_ARCHITECTURE "x86" but PROCESSOR_ARCHITEW6432 "AMD64", so this returns
		// true.
		if(isWindows()) {
			String arch = System.getenv("PROCESSOR_ARCHITECTURE");
			// Only set for a 32-bit process running on 64-bit Windows (WOW64)
			String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
			return arch.endsWith("64") || (wow64Arch != null && wow64Arch.endsWith("64"));
		}
		return is64Bit;
	}
	
	/**
	 * Returns "" when not on Windows or when no default folder exists, which ConfigurationSettings
	 * treats as unsupported; a folder that exists but lacks the jars throws instead.
	 */
	public static String getDefaultARAPILibFolder() throws Exception {
		
		if(isWindows()) {
			File f = getWINDefaultARAPI();	
			if(f != null) {
				checkForARAPIJars(f);
				return f.getAbsolutePath();
			}
		}
		return ""; //Empty means not defined
	}
	
	
}
