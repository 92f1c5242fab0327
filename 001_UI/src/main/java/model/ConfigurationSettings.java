/*
 * Holds the settings for launching a JVM: initial and maximum heap in MB, the paths to a Java
 * executable, an AR API library folder and an ojdbc jar, and extra JVM parameters, each starting
 * from a default. loadConfig records the file path and overrides fields from "tag : value" lines.
 * validateSettings collects errors and warnings into a caller's StringBuilder, and writeSettings
 * rewrites every field to the recorded path. Calling loadConfig first makes writeSettings target
 * the file that was read; otherwise it writes config.cfg relative to the working directory.
 */
package model;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class ConfigurationSettings {
	
	
	/**
	 * Tags are matched exactly after trimming, and the same constants are used when reading and
	 * when writing the file.
	 */
	public static final String MEMORY_MAX_TAG = "Memory_Max_MB";
	public static final String MEMORY_INITIAL_TAG = "Memory_Initial_MB";
	public static final String PATH_TO_AR_API_LIB_TAG = "Path_To_ARAPI_LIB";
	public static final String PATH_TO_OJDBC_DRIVER_TAG = "Oracle_Driver_Location";
	public static final String OTHER_JVM_PARAMS_TAG = "Other_RT_Params";
	public static final String PATH_TO_JAVA_EXE_TAG = "Path_To_Java_Exec";
	public static final String CONFIG_VERSION_TAG = "ConfigVersion";
	
	/**
	 * Relative name, so it resolves against the process working directory.
	 */
	public static final String CONFIG_FILE_NAME = "config.cfg";
	/**
	 * isCurrentVersion compares this with the ConfigVersion read from the file.
	 */
	public static final String CONFIG_VERSION = "3.4";
	
	
	/**
	 * Defaults in MB: 1024 max and 512 initial on a 64-bit system, 512 and 128 otherwise.
	 */
	private int maxMemory = Utility.is64BitArchitecture() ? 1024 : 512; //Default memory number
	private int initMemory = Utility.is64BitArchitecture() ? 512 : 128; //Default memory number
	
	/**
	 * An empty path means the feature is unsupported; see getARAPISupported and
	 * getOracleSupported.
	 */
	private String arApiPath = "";
	private String ojdbcPath = "";
	private String otherJVMParams = "";
	private String pathToJava = "java";
	
	private String configFilePath = CONFIG_FILE_NAME;
	
	/**
	 * Stays at CONFIG_VERSION when the file has no ConfigVersion line, so such a file counts as
	 * current.
	 */
	private String configVersion = CONFIG_VERSION;
	
	
	public int getInitialMemory() {
		return initMemory;
	}
	
	public void setInitialMemory(int memory) {
		this.initMemory = memory;
	}
	
	public String getConfigFilePath() {
		return this.configFilePath;
	}
	
	public int getMaxMemory() {
		return this.maxMemory;
	}
	
	public void setMaxMemory(int memory) {
		this.maxMemory = memory;
	}
	
	public String getARAPILib() {
		return this.arApiPath;
	}
	
	public boolean getARAPISupported() {
		return !this.arApiPath.isEmpty();
	}
	
	public String getOracleDriverPath() {
		return this.ojdbcPath;
	}
	
	public boolean getOracleSupported() {
		return !this.ojdbcPath.isEmpty();
	}
	
	public void setARAPIUnsupported() {
		this.arApiPath = "";
	}
	
	public void setOracleUnsupported() {
		this.ojdbcPath = "";
	}
	
	public String getPathToJava() {
		return this.pathToJava;
	}
	
	public void setPathToJava(String path) {
		// A null path falls back to a default command name rather than storing null.
		if(path == null) {
			this.pathToJava = "Java";
		} else {
			this.pathToJava = path;
		}
	}
	
	public void setARAPILib(String path) {
		if(path == null) {
			this.arApiPath = "";
		} else {
			this.arApiPath = path;
		}
	}
	
	public void setOracleDriverPath(String path) {
		if(path == null) {
			this.ojdbcPath = "";
		} else {
			this.ojdbcPath = path;
		}
	}
	
	public void setConfigFilePath(String path) {
		if(path == null) {
			this.configFilePath = CONFIG_FILE_NAME;
		} else {
			this.configFilePath = path;
		}
	}
	
	public String getOtherJVMParams() {
		return this.otherJVMParams;
	}
	
	
	public void setOtherJVMParams(String params) {
		if(params == null) {
			this.otherJVMParams = "";
		} else {
			this.otherJVMParams = params;
		}
	}
	
	
	/**
	 * Returns false without reading when the file is missing or is a directory, but the path is
	 * still recorded so a later writeSettings creates the file there; null means config.cfg in the
	 * working directory.
	 */
	public boolean loadConfig(File cfgFile) throws Exception {
		
		//Load the main config file
		if(cfgFile == null) {
			cfgFile = new File(CONFIG_FILE_NAME);
		}
		this.configFilePath = cfgFile.getAbsolutePath();
		
		return cfgFile.isFile() ? loadSettings(cfgFile) : false;
				
	}
	
	/**
	 * Reads line by line; a line without a colon or with an unknown tag is ignored, and a later
	 * line with the same tag overrides an earlier one.
	 */
	private boolean loadSettings(File cfgFile) throws Exception {
		BufferedReader reader;
		
		try {
			reader = new BufferedReader(new FileReader(cfgFile));
		} catch (FileNotFoundException ex) {
			// FileReader also throws this for a file that exists but cannot be opened, such as an
			// unreadable one.
			throw new Exception(String.format("ERROR: Unable to find config file [%s]\n", cfgFile.getAbsoluteFile()), ex);			
		}
		
		try {
			for(String line = reader.readLine(); line != null; line = reader.readLine()) {
				// Limit 2 splits only at the first colon, so Windows paths keep theirs:
				// "Path_To_Java_Exec : C:\jdk\bin\java.exe" gives tag Path_To_Java_Exec and value
				// C:\jdk\bin\java.exe.
				String[] parts = line.split(":", 2);
				if(parts.length >= 2 && parts[0] != null && parts[1] != null) {
					String header = parts[0].trim(), value = parts[1].trim();
					// Each parsed pair is echoed to standard output.
					System.out.printf("%s:%s\n", header, value);
					switch (header) {
							case ConfigurationSettings.CONFIG_VERSION_TAG:
								configVersion = value;
								break;
							case ConfigurationSettings.MEMORY_INITIAL_TAG:
								// A non-numeric value such as "1G" leaves the current value, which
								// is the default unless an earlier line set it.
								try {
									this.initMemory = Integer.parseInt(value);
								} catch(NumberFormatException exe) {
									//Do nothing. don't load a wrong param
								}
								break;
							case ConfigurationSettings.MEMORY_MAX_TAG:
								try {
									this.maxMemory = Integer.parseInt(value);
								} catch(NumberFormatException exe) {
									//Do nothing. don't load a wrong param
								}
								
								break;
							case ConfigurationSettings.PATH_TO_AR_API_LIB_TAG:
								this.arApiPath = value;
								break;
							case ConfigurationSettings.PATH_TO_OJDBC_DRIVER_TAG:
								this.ojdbcPath = value;
								break;
							case ConfigurationSettings.OTHER_JVM_PARAMS_TAG:
								this.otherJVMParams = value;
								break;
							case ConfigurationSettings.PATH_TO_JAVA_EXE_TAG:
								this.pathToJava = value;
								break;
					}
				}
			}
		} catch (IOException ex) {
			throw new Exception(String.format("ERROR: Failure while reading config file %s\n", cfgFile.getAbsoluteFile()), ex);
		} finally {
			// Runs on both success and failure, so the reader is always closed; a failure to close
			// is ignored.
			try {
				reader.close();
			} catch (IOException e) {
				//Do nothing
			}
		}
		
		return true;
	}
	
	/**
	 * Appends to messages and returns false only for hard errors; library files missing from a
	 * valid folder and a bad ojdbc file are warnings that still return true.
	 */
	public boolean validateSettings(StringBuilder messages) {
		
		boolean hasErrors = false;
		
		// Equal values pass; initial 512 with max 256 is an error.
		if(this.maxMemory < this.initMemory) {
			messages.append("ERROR: Max Memory should not be less than Initial Memory.\n"); 
			hasErrors = true;
		}
		
		// An empty path skips the check entirely.
		if(!arApiPath.isEmpty()) {
			File f = new File(this.arApiPath);
			// A path that is not a directory is an error, but a directory missing the required
			// jars only warns.
			if(!f.isDirectory()) {
				messages.append("ERROR: AR API Library path is not a valid directory.\n");
				hasErrors = true;
			} else {
				try {
					Utility.checkForARAPIJars(f);
				} catch (Exception ex) {
					messages.append(String.format("WARNING: AR API Library directory indicated does not contain all required API files to support AR System interaction\n     [%s]\n", ex.getMessage()));
				}
			}
		}
		
		if(!ojdbcPath.isEmpty()) {
			
			try {
				File f = new File(this.ojdbcPath);
				Utility.checkForOracleDriver(f);
			} catch (Exception ex) {
				messages.append(String.format("WARNING: The Oracle Driver indicated is invalid. Select the location of file ojdbc6.jar or ojdbc7.jar\n     [%s]\n", ex.getMessage()));
			}

		}
		
		return !hasErrors;
	}
	
	public boolean cfgFileExists() {
		return this.configFilePath != null && new File(this.configFilePath).isFile();
		}

	/**
	 * True for a file written with this version and for one with no version line.
	 */
	public boolean isCurrentVersion() {
		return this.configVersion.equals(ConfigurationSettings.CONFIG_VERSION);
	}
	
	/**
	 * Returns true or throws; the stored configVersion is written back unchanged, so a file loaded
	 * with an older version keeps that version number.
	 */
	public boolean writeSettings() throws Exception {
		File configFile = new File(this.configFilePath);
		
		//If the file doesn't exist, try to create it.
		if(!configFile.isFile()) {
			try {
				// A missing parent directory makes this throw, which is reported as an error.
				configFile.createNewFile();
			} catch (IOException ex) {
				throw new Exception(String.format("ERROR: Unable to create config file [%s]\n%s", configFile.getAbsolutePath(), ex.getMessage()));
			}
		} 
		
		//Verify if the file is writeable
		if(!configFile.canWrite()) {
			throw new Exception(String.format("ERROR: Unable to write to config file [%s]\n", configFile.getAbsolutePath()));
		}
		
		//Open a writer, and save the parameters in the file
		
		BufferedWriter writer;
		try {
			// Append false truncates the file, so every field is rewritten in the fixed order
			// below.
			writer = new BufferedWriter(new FileWriter(configFile, false));
		} catch (IOException ex) {
			throw new Exception(String.format("ERROR: Error while writing to config file [%s]\n%s\n", configFile.getAbsolutePath(), ex.getMessage()), ex);
		}
		
		try {
			
			// loadSettings trims the spaces around the colon, so the output reads back to the same
			// values; %n uses the platform line separator, which readLine accepts.
			writer.write(String.format ("%s : %s%n", CONFIG_VERSION_TAG, configVersion));
			writer.write(String.format ("%s : %d%n", MEMORY_INITIAL_TAG, initMemory));
			writer.write(String.format ("%s : %d%n", MEMORY_MAX_TAG, maxMemory));
			writer.write(String.format("%s : %s%n", PATH_TO_JAVA_EXE_TAG, pathToJava));
			writer.write(String.format("%s : %s%n", PATH_TO_AR_API_LIB_TAG,arApiPath));
			writer.write(String.format("%s : %s%n", PATH_TO_OJDBC_DRIVER_TAG, ojdbcPath));
			writer.write(String.format("%s : %s%n", OTHER_JVM_PARAMS_TAG, otherJVMParams));
			
		} catch (IOException ex) {
			throw new Exception(String.format("ERROR: Failure while writing config file %s\n", configFile.getAbsolutePath()), ex);
		} finally {
			try {
				writer.close();
			} catch (IOException e) {
				//Do nothing, just close the files
			}
		}
		
		return true;
	}
	
	
}
