/*
 * Keeps the program's execution, logging, report and licence settings in one shared, lazily
 * created instance. It stores them in a plain text file where each line is a right-aligned key, a
 * colon and a value. getInstance loads the global file from the per-user settings folder, while
 * saveSettings and loadSettings handle other named files; writeSettings decides which group of
 * keys goes to each kind of file. Each option enum has a parallel label array indexed by ordinal,
 * so the parse and label methods convert between display text, enum names and values. Named
 * variables are kept in a map that is written to and read back from the non-global file.
 */
package app.mapping;

import app.connection.Logger;
import app.convert.BaseServer;
import app.convert.BaseServer.MigrateMethod;
import app.migration.report.MigrationReportWriter.ReportLevel;
import app.util.AppConstants;
import app.util.FileUtils;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URISyntaxException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * No constructor is declared, so the implicit public one lets callers build instances besides the
 * shared one. The field initialisers below are the values kept when a file omits a key.
 */
public class SettingsManager {
	/**
	 * Each constant's ordinal indexes UPDATE_OPTION_LABELS, so DEFAULT pairs with "Define at
	 * Execution" and UPDATE with "Update Entry"; the enum and the array must keep the same order
	 * and length.
	 */
	public enum UpdateOption { DEFAULT, ERROR, SKIP, UPDATE }
	/**
	 * Ordinals index CREATE_OPTION_LABELS in the same way, so CREATE at ordinal 3 pairs with
	 * "Create New Entry".
	 */
	public enum CreateOption {DEFAULT, ERROR, SKIP, CREATE }
	/**
	 * Ordinals index ACTION_LABELS, e.g. ABORT at ordinal 1 pairs with "Abort Execution" and
	 * PROMPT at 3 with "Prompt for Action".
	 */
	public enum BusinessHoursAction { SKIP, ABORT, OVERRIDE, PROMPT }
	
	/**
	 * Indexed by ReportLevel ordinal in parseLogLevel and getMigrateRptLevelLabel, so this order
	 * must follow the ReportLevel constants.
	 */
	public static String[] LOG_LEVEL_LABELS = {"Errors Only", "Unmigrated Entries", "Unmigrated Entries and Warnings", "All Entries"};					
	public static String[] ACTION_LABELS = {"Skip Migration", "Abort Execution", "Override", "Prompt for Action"};

	/**
	 * Joined to the user settings folder with a separator to give the global file read by
	 * getInstance and written by saveGlobalSettings.
	 */
	public static final String SETTINGS_FILE = "Settings.dat";
	
	/**
	 * Key texts as they appear before the colon in the file; writeSettings pads them on the left
	 * to 20 characters and loadSettings trims them, so a key is matched on its exact text.
	 */
	public static final String LAST_PROJECT_KEY = "Last_Project";
	public static final String LAST_TEMPLATE_KEY = "Last_Template";
	public static final String LAST_TC_REPORT_FOLDER_KEY = "Last_TC_Report_Folder";
	public static final String LAST_DIFF_REPORT_FOLDER_KEY = "Last_Diff_Report_Folder";
	public static final String LOG_LEVEL_KEY = "Log_Level";
	public static final String LOG_INC_DEBUG_KEY = "Log_Inc_Debug";
	public static final String LOG_OVERWRITE_OPTION_KEY = "Log_Overwrite_Option";
	public static final String EXEC_LOG_FILE_KEY = "Exec_Log_File";
	public static final String EXEC_LOG_LEVEL_KEY = "Exec_Log_Level";
	public static final String EXEC_LOG_INC_DEBUG_KEY = "Exec_Log_Inc_Debug";
	public static final String WRITE_MIGRATE_RPT_KEY = "Write_Migrate_Rpt";
	public static final String MIGRATE_RPT_LEVEL_KEY = "Migrate_Rpt_Level";
	public static final String EXEC_UPDATE_OPTION_KEY = "Exec_Update_Option";
	public static final String EXEC_CREATE_OPTION_KEY = "Exec_Create_Option";
	public static final String EXEC_MIGRATE_CHUNK_SIZE_KEY = "Exec_Migrate_Chunk_Size";
	public static final String EXEC_REFRESH_OBJECT_CACHE_KEY = "Exec_Refresh_Object_Cache";
	public static final String EXEC_MIGRATE_METHOD_KEY = "Exec_Migrate_Method";
	public static final String EXEC_APPLICATION_SCOPE_KEY = "Exec_Application_Scope";
	public static final String EXEC_ALLOW_IMPORT_SET_WS_CREATION_KEY = "Exec_Allow_Import_Set_WS_Creation";
	public static final String EXEC_IMPORT_SET_APPLICATION_KEY = "Exec_Import_Set_Application";
	public static final String BUSINESS_HOURS_RESTRICT_ACTION_KEY = "Business_Hours_Restrict_Action";
	public static final String MISSING_TARGET_FIELD_CHECK_KEY = "Missing_Target_Field_Check";
	public static final String UNMAPPED_TARGET_FIELD_CHECK_KEY = "Unmapped_Target_Field_Check";
	public static final String LAST_EXEC_IDENTIFIER_KEY = "Last_Exec_Identifier";
	public static final String LAST_MIGRATION_REPORT_KEY = "Last_Migration_Report";
	public static final String LICENCE_KEY_SETTING = "Licence_Key";
	public static final String LICENCE_HOST_ID_SETTING = "Licence_Host_ID";
	public static final String LICENCE_ACTIVE_DATE_SETTING = "Licence_Active_Date";
	public static final String OPTIONS_SETTING = "Options";
	public static final String LICENCE_EXPIRY_DATE_SETTING = "LicenceE Expiry Date";
	public static final String LICENCE_TYPE_SETTING = "Licence_Type";
	public static final String LICENCE_COMPANY_SETTING = "Licence_Company";
	public static final String LICENCE_CONTACT_SETTING = "Licence_Contact";
	public static final String LICENCE_PHONE_SETTING = "Licence_Phone";
	/**
	 * Prefix for one line per variable, whose value part is written as id=value.
	 */
	public static final String VARIABLE_VALUE_SETTING = "Variable_Value";
	
	/**
	 * Entry 0 is the DEFAULT label, which the parse and list methods skip when DEFAULT is not
	 * allowed.
	 */
	private static final String[] UPDATE_OPTION_LABELS = {"Define at Execution", "Error & Continue", "Skip Entry", "Update Entry"};
	private static final String[] CREATE_OPTION_LABELS = {"Define at Execution", "Error & Continue", "Skip Entry", "Create New Entry"};

	/**
	 * Left null until the first getInstance call; while it is null, saveGlobalSettings writes
	 * nothing.
	 */
	private static SettingsManager instance;
	
	/**
	 * These defaults stay in place when a loaded file lacks the matching key or holds a value the
	 * setter rejects.
	 */
	private UpdateOption updateOption = UpdateOption.UPDATE;
	private CreateOption createOption = CreateOption.CREATE;
	private BusinessHoursAction businessHoursAction = BusinessHoursAction.ABORT;
	private boolean missingTargetFieldCheck = false;
	private boolean unmappedTargetFieldCheck = false;
	private String logFile = null;
	private Logger.Level execLogLevel = Logger.Level.INFO;
	private boolean execLogIncDebug = false;
	private ReportLevel migrateRptLevel = ReportLevel.ERROR;
	private boolean writeMigrateRpt = true;
	private String lastExecIdentifier = "";
	private int migrateChunkSize = 10000;
	private boolean refreshObjectCache = false;
	private String lastMigrationReport = "";
	private String lastTcReportFolder = "";
	private String lastDiffReportFolder = "";
	private String lastProject = "";
	private String lastTemplate = "";
	private Logger.Level logLevel = Logger.Level.ERROR;
	private boolean logOverwriteOption = false;
	private boolean logIncDebug = true;
	/**
	 * Set to true once loadSettings has read a file to the end; nothing sets it back to false.
	 */
	private boolean loaded = false;
	/**
	 * Replaced on every loadSettings call by setMigrationMethod, which sets it to null when no
	 * server is given.
	 */
	private MigrateMethod migrationMethod = MigrateMethod.DEFAULT;
	private String applicationScope = "";
	private boolean allowImportSetWsCreation = true;
	/**
	 * Unlike the application scope, this value is stored exactly as given, including empty text.
	 */
	private String importSetApplication = "global";

	private final Licence licence = new Licence();
	/**
	 * Holds variable values keyed by id; they are written as Variable_Value lines in non-global
	 * files only.
	 */
	private final Map<String, String> variables = new HashMap<String, String>();
	
	/**
	 * Creates the shared instance on first use and loads the global file into it with no server,
	 * so the migration method ends up null. A missing file is ignored and the field defaults
	 * remain.
	 */
	public static SettingsManager getInstance() {	
		if (instance == null) {
			instance = new SettingsManager();
			instance.loadSettings( (BaseServer)null, String.format("%s%s%s", getUserSettingsFolder(), File.separator, SETTINGS_FILE));
		}
		return instance;
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public static List<String> getLogLevelLabels() {
		List<String> labels = new ArrayList<String>();
		// Returns a fresh modifiable list, so callers cannot alter the label array through it.
		labels.addAll(Arrays.asList(LOG_LEVEL_LABELS));
		return labels;
	}
	
	public static List<String> getActionLabels() {
		List<String> labels = new ArrayList<String>();
		labels.addAll(Arrays.asList(ACTION_LABELS));
		return labels;
	}
	
	public String getUpdateOptionLabel() {
		// Indexes the label array by ordinal, e.g. SKIP at ordinal 2 gives "Skip Entry".
		return UPDATE_OPTION_LABELS[updateOption.ordinal()];
	}

	public UpdateOption getUpdateOption() {
		return updateOption;
	}

	/**
	 * A null value is ignored, and DEFAULT is ignored unless allowDefault is true; in both cases
	 * the current option is left unchanged.
	 */
	public void setUpdateOption(UpdateOption val, boolean allowDefault) {
		if (val != null) {
			if (allowDefault || val != UpdateOption.DEFAULT) {
				updateOption = val;
			}
		}
	}
	
	/**
	 * Tries display labels first, then enum names, so both "Skip Entry" and "SKIP" give SKIP. With
	 * allowDefault false the loop starts at index 1, skipping the DEFAULT label, and the name
	 * "DEFAULT" becomes null after valueOf. Unknown text gives null; a null argument must not be
	 * passed, since valueOf then throws NullPointerException and only IllegalArgumentException is
	 * caught.
	 */
	public static UpdateOption parseUpdateOption(String optionDesc, boolean allowDefault) {
		for (int i = allowDefault ? 0 : 1; i < UPDATE_OPTION_LABELS.length; i++) {
			if (UPDATE_OPTION_LABELS[i].equals(optionDesc)) {
				return UpdateOption.values()[i];
			}
		}
		try {
			UpdateOption parsed = UpdateOption.valueOf(optionDesc);
			if (allowDefault || parsed != UpdateOption.DEFAULT) {
				return UpdateOption.valueOf(optionDesc);
			}
			else {
				return null;
			}
		}
		catch (IllegalArgumentException ex) {
			return null;
		}
	}
	
	public String getBusinessHoursActionLabel() {
		return ACTION_LABELS[businessHoursAction.ordinal()];
	}

	public BusinessHoursAction getBusinessHoursAction() {
		return businessHoursAction;
	}

	public void setBusinessHoursAction(BusinessHoursAction val) {
		if (val != null) {
			businessHoursAction = val;
		}
	}
	
	/**
	 * Sets the business hours action
	 * @param name The label or name of the new business hours action
	 * @return false if the name is not a valid value in which case the existing value is not modified or true for success
	 */
	public boolean setBusinessHoursActionByName(String name) {
		BusinessHoursAction parsed = parseBusinessHoursAction(name);
		if (parsed == null) {
			return false;
		}
		else {
			businessHoursAction = parsed;
			return true;
		}
	}
	
	/**
	 * Uses the same label-then-name lookup as parseUpdateOption, without a DEFAULT case: "Prompt
	 * for Action" and "PROMPT" both give PROMPT, and anything else gives null.
	 */
	public static BusinessHoursAction parseBusinessHoursAction(String actionDesc) {
		for (int i = 0; i < ACTION_LABELS.length; i++) {
			if (ACTION_LABELS[i].equals(actionDesc)) {
				return BusinessHoursAction.values()[i];
			}
		}
		try {
			return BusinessHoursAction.valueOf(actionDesc);
		}
		catch (IllegalArgumentException ex) {
			return null;
		}
	}
	
	public boolean isMissingTargetFieldCheck() {
		return missingTargetFieldCheck;
	}

	public void setMissingTargetFieldCheck(boolean enabled) {
		this.missingTargetFieldCheck = enabled;
	}

	public boolean isUnmappedTargetFieldCheck() {
		return unmappedTargetFieldCheck;
	}

	public void setUnmappedTargetFieldCheck(boolean enabled) {
		this.unmappedTargetFieldCheck = enabled;
	}

	/**
	 * Maps a log level label to the ReportLevel at the same index, e.g. "All Entries" at index 3
	 * gives ReportLevel.values()[3], then falls back to a ReportLevel name. Unknown text gives
	 * null, which setMigrateRptLevel ignores.
	 */
	public static ReportLevel parseLogLevel(String level) {
		for (int i = 0; i < LOG_LEVEL_LABELS.length; i++) {
			if (LOG_LEVEL_LABELS[i].equals(level)) {
				return ReportLevel.values()[i];
			}
		}
		try {
			return ReportLevel.valueOf(level);
		}
		catch (IllegalArgumentException ex) {
			return null;
		}
	}
	
	/**
	 * Sets the update option
	 * @param name The name of the new update option
	 * @param allowDefault If true, then the special "DEFAULT" option may be selected
	 * @return false if the name is not a valid value in which case the existing value is not modified or true for success
	 */
	public boolean setUpdateOptionByName(String name, boolean allowDefault) {
		UpdateOption parsed = parseUpdateOption(name, allowDefault);
		// The DEFAULT check repeats the one in parseUpdateOption, which already returns null for
		// DEFAULT when it is not allowed.
		if (parsed != null && (allowDefault || parsed != UpdateOption.DEFAULT)) {
			updateOption = parsed;
			return true;
		}
		return false;
	}
	
	/**
	 * Copies labels from index 1 when DEFAULT is excluded, giving three labels instead of four.
	 */
	public static List<String> getUpdateOptionLabels(boolean includeDefault) {
		List<String> labels = new ArrayList<String>();
		for (int i = includeDefault ? 0 : 1; i < UPDATE_OPTION_LABELS.length; i++) {
			labels.add(UPDATE_OPTION_LABELS[i]);
		}
		return labels;
	}
	
	
	public CreateOption getCreateOption() {
		return createOption;
	}
	
	public String getCreateOptionLabel() {
		return CREATE_OPTION_LABELS[createOption.ordinal()];
	}
	
	/**
	 * A null option passes the DEFAULT test and then fails at ordinal(); that exception is caught,
	 * so null yields null just like a disallowed DEFAULT.
	 */
	public static String labelForCreateOption(CreateOption option, boolean allowDefault) {
		try {
			if (option == CreateOption.DEFAULT && !allowDefault) {
				return null;
			}
			return CREATE_OPTION_LABELS[option.ordinal()];
		}
		catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Positive values become their decimal text, e.g. 500 gives "500", while zero and negative
	 * values give null.
	 */
	public static String toOptionalString(int val) {
		if (val > 0) {
			return Integer.toString(val);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Follows the same rules as labelForCreateOption, using UPDATE_OPTION_LABELS.
	 */
	public static String labelForUpdateOption(UpdateOption option, boolean allowDefault) {
		try {
			if (option == UpdateOption.DEFAULT && !allowDefault) {
				return null;
			}
			return UPDATE_OPTION_LABELS[option.ordinal()];
		}
		catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Uses the label-then-name lookup of parseUpdateOption: "Create New Entry" or "CREATE" give
	 * CREATE, and DEFAULT is rejected unless allowDefault is true.
	 */
	public static CreateOption parseCreateOption(String option, boolean allowDefault) {
		for (int i = allowDefault ? 0 : 1; i < CREATE_OPTION_LABELS.length; i++) {
			if (CREATE_OPTION_LABELS[i].equals(option)) {
				return CreateOption.values()[i];
			}
		}
		try {
			CreateOption parsed = CreateOption.valueOf(option);
			if (allowDefault || parsed != CreateOption.DEFAULT) {
				return CreateOption.valueOf(option);
			}
			else {
				return null;
			}
		}
		catch (IllegalArgumentException ex) {
			return null;
		}
	}
	
	public void setCreateOption(CreateOption val, boolean allowDefault) {
		if (val != null) {
			if (allowDefault || val != CreateOption.DEFAULT) {
				createOption = val;
			}
		}
	}
	
	/**
	 * Sets the create option
	 * @param name The name of the new create option
	 * @param allowDefault If true, then the special "DEFAULT" option may be selected
	 * @return false if the name is not a valid value in which case the existing value is not modified or true for success
	 */
	public boolean setCreateOptionByName(String name, boolean allowDefault) {
		CreateOption parsed = parseCreateOption(name, allowDefault);
		if (parsed != null && (allowDefault || parsed != CreateOption.DEFAULT)) {
			createOption = parsed;
			return true;
		}
		return false;
	}
	
	public MigrateMethod getMigrationMethod() {
		return migrationMethod;
	}

	/**
	 * Returns 0 instead of throwing for text that is not a plain decimal integer, including null
	 * and text with surrounding spaces, e.g. "abc" gives 0.
	 */
	public static int parseInt(String val) {
		try {
			return Integer.parseInt(val);
		}
		catch (NumberFormatException n) {
			return 0;
		}
	}

	public String getMigrationMethodName() {
		// This is the text written to the file; it is empty when the last setMigrationMethod call
		// had no server.
		return migrationMethod == null ? "" : migrationMethod.name();
	}

	/**
	 * Only server types 0 and 1 get a label, both from BaseServer.getLabel; any other type gives
	 * null.
	 */
	public String getMigrationMethodNameForServerType(int serverType) {
		switch (serverType) {
			case 0:
			case 1:
				return BaseServer.getLabel(migrationMethod);
			default:
				return null;
		}
	}

	/**
	 * Has three outcomes. With no server the method is cleared to null. A non-null value that the
	 * server supports, and that is not a disallowed DEFAULT, is kept. Anything else is replaced by
	 * the server's default method for the given allowDefault flag.
	 */
	public void setMigrationMethod(BaseServer server, MigrateMethod val, boolean allowDefault) {
		if (server == null) {
			migrationMethod = null;
		}
		else if (val != null && (allowDefault || (val != MigrateMethod.DEFAULT)) 
				&& server.supportsMigrateMethod(val)) {
			migrationMethod = val;
		}
		else {
			migrationMethod = server.getDefaultMethod(allowDefault);
		}
	}

	public void setMigrationMethodByName(BaseServer server, String name, boolean allowDefault) {
		// If the name parses to null, setMigrationMethod replaces it with the server's default
		// method.
		MigrateMethod method = BaseServer.parseMigrateMethod(name, allowDefault);
		setMigrationMethod(server, method, allowDefault);
	}

	public static List<String> getCreateOptionLabels(boolean includeDefault) {
		List<String> labels = new ArrayList<String>();
		for (int i = includeDefault ? 0 : 1; i < CREATE_OPTION_LABELS.length; i++) {
			labels.add(CREATE_OPTION_LABELS[i]);
		}
		return labels;
	}
	
	public String getApplicationScope() { return applicationScope; }
	
	public void setApplicationScope(String app) {
		// Null or empty input stores "{default}", so a file line with an empty scope reloads as
		// "{default}" rather than as the initial empty string.
		if (app == null || app.isEmpty()) {
			applicationScope = "{default}";
		}
		else {
			applicationScope = app;
		}
	}
	
	public boolean isAllowImportSetWsCreation() {
		return allowImportSetWsCreation;
	}
	
	public void setAllowImportSetWsCreation(boolean allow) {
		allowImportSetWsCreation = allow;
	}
	
	public String getImportSetApplication() {
		return importSetApplication;
	}
	
	public void setImportSetApplication(String appName) {
		importSetApplication = appName;
	}
	
	/**
	 * Null leaves the current file name in place; empty text is stored as given.
	 */
	public void setLogFile(String logFileName) {
		if (logFileName != null) {
			logFile = logFileName;
		}
	}
	
	public String getLogFile() {
		return logFile;
	}
	
	public void setLastExecIdentifier(String identifier) {
		lastExecIdentifier = identifier;
	}
	
	public String getLastExecIdentifier() {
		return lastExecIdentifier;
	}
	
	public void setLogLevel(Logger.Level level) {
		if (level != null) {
			logLevel = level;
		}
	}
	
	public Logger.Level getExecLogLevel() {
		return execLogLevel;
	}

	public void setExecLogIncDebug(boolean enabled) {
		execLogIncDebug = enabled;
	}

	public void setWriteMigrateRpt(boolean enabled) {
		writeMigrateRpt = enabled;
	}
	
	public void setMigrateRptLevel(ReportLevel level) {
		if (level != null) {
			migrateRptLevel = level;
		}
	}
	
	public boolean isWriteMigrateRpt() {
		return writeMigrateRpt;
	}
	
	public ReportLevel getMigrateRptLevel() {
		return migrateRptLevel;
	}
	
	public String getMigrateRptLevelLabel() {
		// Falls back to the ERROR label when the level is null; indexing by ordinal relies on
		// ReportLevel order matching LOG_LEVEL_LABELS.
		return LOG_LEVEL_LABELS[migrateRptLevel == null ? ReportLevel.ERROR.ordinal() : migrateRptLevel.ordinal()];
	}
	
	public int getMigrateChunkSize() {
		return migrateChunkSize;
	}
	
	public boolean isRefreshObjectCache() {
		return refreshObjectCache;
	}

	
	/**
	 * There is no range check here; loadSettings passes 0 for an unparsable value.
	 */
	public void setMigrateChunkSize(int size) {
		migrateChunkSize = size;
	}

	public void setRefreshObjectCache(boolean enabled) {
		refreshObjectCache = enabled;
	}

	public boolean isExecLogIncDebug() {
		return execLogIncDebug;
	}

	/**
	 * The flag picks which of the two paths is set; a null path is ignored.
	 */
	public void setLastFile(String path, boolean isTemplate) {
		if (path != null) {
			if (isTemplate) {
				lastTemplate = path;
			}
			else {
				lastProject = path;
			}
		}
	}

	public String getLastFile(boolean isTemplate) {
		if (isTemplate) {
			if (lastTemplate != null) {
				return lastTemplate;	
			}
		}
		else if (lastProject != null) {
			return lastProject;
		}
		return "";
	}
	
	/**
	 * Uses the parent folder of the last template or project when it exists; otherwise it uses the
	 * Templates or Projects folder from FileUtils. A bare file name has no parent and also takes
	 * the fallback. E.g. a last project of /work/a/p.dat gives /work/a when that folder is
	 * present, and if the fallback folder is missing too the result is empty text.
	 */
	public String getLastFolder(boolean isTemplate) {
		File folder = null;
		if (isTemplate) {
			if (lastTemplate != null) {
				folder = new File(lastTemplate).getParentFile();
			}
			if (folder == null || !folder.exists()) {
				folder = new File(FileUtils.getProjectsFolder("Templates", true)); 
			}
		}
		else {
			if (lastProject != null) {
				folder = new File(lastProject).getParentFile();
			}
			if (folder == null || !folder.exists()) {
				folder = new File(FileUtils.getProjectsFolder("Projects", true));
			}
		}
		if (folder.exists()) {
			return folder.toString();
		}
		else {
			return "";
		}
	}

	/**
	 * Null is ignored here and in the other last-folder setters, so their getters normally return
	 * non-null text.
	 */
	public void setLastMigrationReport(String report) {
		if (report != null) {
			lastMigrationReport = report;
		}
	}

	public String getLastMigrationReport() {
		if (lastMigrationReport != null) {
			return lastMigrationReport;	
		}
		return "";
	}

	public void setLastTcReportFolder(String folder) {
		if (folder != null) {
			lastTcReportFolder = folder;
		}
	}

	public String getLastTcReportFolder() {
		if (lastTcReportFolder != null) {
			return lastTcReportFolder;	
		}
		return "";
	}
	
	public void setLastDiffReportFolder(String folder) {
		if (folder != null) {
			lastDiffReportFolder = folder;
		}
	}

	public String getLastDiffReportFolder() {
		if (lastDiffReportFolder != null) {
			return lastDiffReportFolder;	
		}
		return "";
	}

	public void setExecLogLevel(Logger.Level level) {
		if (level != null) {
			execLogLevel = level;
		}
	}

	public Logger.Level getLogLevel() {
		return logLevel;
	}

	public void setLogIncDebug(boolean enabled) {
		logIncDebug = enabled;
	}

	public boolean isLogIncDebug() {
		return logIncDebug;
	}
	
	public void setLogOverwriteOption(boolean enabled) {
		logOverwriteOption = enabled;
	}
	
	public boolean isLogOverwriteOption() {
		return logOverwriteOption;
	}
	
	public Licence getLicence() {
		return licence;
	}
	
	/**
	 * Returns a read-only view of the live map, so it reflects later setVariable and
	 * clearVariables calls; writing through it throws UnsupportedOperationException.
	 */
	public Map<String, String> getVariables() {
		return Collections.unmodifiableMap(variables);
	}
	
	public String getVariable(String identifier) {
		return variables.get(identifier);
	}
	
	public void clearVariables() {
		variables.clear();
	}
	
	/**
	 * Replaces any earlier value stored for the same id.
	 */
	public void setVariable(String id, String value) {
		variables.put(id, value);
	}
	
	/**
	 * Does nothing until getInstance has created the instance; otherwise it writes only the global
	 * group of keys to the user settings file.
	 */
	public static void saveGlobalSettings() throws Exception {
		if (instance != null) {
			instance.writeSettings(String.format("%s%s%s", getUserSettingsFolder(), File.separator, SETTINGS_FILE), true);
		}
	}
	
	/**
	 * Takes the code source location as a file and uses its parent folder as the root. It then
	 * appends the documentation folder and user guide file names from AppConstants, each joined
	 * with the separator.
	 */
	public static String getInstallSettingsPath() throws Exception {
    	/* Get the project root path */
    	try {
			File f = new File(SettingsManager.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
			String rootPath = f.getParentFile().getAbsolutePath();
			return String.format("%s%s%s%s%s", rootPath, File.separator, AppConstants.DOCUMENTATION_FOLDER,
								 File.separator, AppConstants.USER_GUIDE_FILE);
		} catch (URISyntaxException ex) {
			throw new Exception(String.format("Unable to obtain URI", ex.getMessage()), ex);
		}
		
	}

	/**
	 * Writes only the non-global group, the execution settings and variables, to the named file.
	 */
	public void saveSettings(String fileName) throws Exception {
		writeSettings(fileName, false);
	}

	/**
	 * Opens the file for overwrite, so its previous content is lost, and writes one of two
	 * disjoint key groups chosen by isGlobalSettings. Each line is the key right-aligned in 20
	 * characters, a colon, then the value; e.g. Log_Level has 9 characters and gets 11 leading
	 * spaces. Any failure is rethrown as an Exception naming the file.
	 */
	private void writeSettings(String fileName, boolean isGlobalSettings) throws Exception {
		File file = new File(fileName);
		try (Writer output = new BufferedWriter(new FileWriter(file))) {
			if (!isGlobalSettings) {
				// The log file line is left out when no name is set, so a reload keeps the null
				// default.
				if (logFile != null) {
					output.write(String.format("%20s:%s%n", EXEC_LOG_FILE_KEY, logFile));
				}
				// Enum lines store name() values, which the parse methods accept through their
				// valueOf fallback.
				output.write(String.format("%20s:%s%n", EXEC_LOG_LEVEL_KEY, execLogLevel.name()));
				output.write(String.format("%20s:%s%n", EXEC_LOG_INC_DEBUG_KEY, execLogIncDebug ? "TRUE" : "FALSE"));
				output.write(String.format("%20s:%s%n", WRITE_MIGRATE_RPT_KEY, writeMigrateRpt ? "TRUE" : "FALSE"));
				output.write(String.format("%20s:%s%n", MIGRATE_RPT_LEVEL_KEY, migrateRptLevel.name()));
				output.write(String.format("%20s:%s%n", EXEC_UPDATE_OPTION_KEY, updateOption.name()));
				output.write(String.format("%20s:%s%n", EXEC_CREATE_OPTION_KEY, createOption.name()));
				output.write(String.format("%20s:%s%n", BUSINESS_HOURS_RESTRICT_ACTION_KEY, businessHoursAction.name()));
				output.write(String.format("%20s:%s%n", MISSING_TARGET_FIELD_CHECK_KEY, missingTargetFieldCheck ? "TRUE" : "FALSE"));
				output.write(String.format("%20s:%s%n", UNMAPPED_TARGET_FIELD_CHECK_KEY, unmappedTargetFieldCheck ? "TRUE" : "FALSE"));
				// Written as empty text when the method is null; on reload that empty value is
				// passed to setMigrationMethodByName.
				output.write(String.format("%20s:%s%n", EXEC_MIGRATE_METHOD_KEY, getMigrationMethodName()));
				output.write(String.format("%20s:%s%n", EXEC_APPLICATION_SCOPE_KEY, getApplicationScope()));
				output.write(String.format("%20s:%s%n", EXEC_ALLOW_IMPORT_SET_WS_CREATION_KEY, allowImportSetWsCreation ? "TRUE" : "FALSE"));
				output.write(String.format("%20s:%s%n", EXEC_IMPORT_SET_APPLICATION_KEY, importSetApplication));
				// Numbers are written as plain decimal text with %d, which parseInt reads back.
				output.write(String.format("%20s:%d%n", EXEC_MIGRATE_CHUNK_SIZE_KEY, getMigrateChunkSize()));
				output.write(String.format("%20s:%s%n", EXEC_REFRESH_OBJECT_CACHE_KEY, refreshObjectCache ? "TRUE" : "FALSE"));
				output.write(String.format("%20s:%s%n", LAST_EXEC_IDENTIFIER_KEY, lastExecIdentifier));
				output.write(String.format("%20s:%s%n", LAST_MIGRATION_REPORT_KEY, lastMigrationReport));
				output.write(String.format("%20s:%s%n", LAST_TC_REPORT_FOLDER_KEY, lastTcReportFolder));
				output.write(String.format("%20s:%s%n", LAST_DIFF_REPORT_FOLDER_KEY, lastDiffReportFolder));
				// Writes one line per variable in HashMap iteration order; a value containing '='
				// keeps everything after the first '=' on reload.
				for (String id : variables.keySet()) {
					output.write(String.format("%20s:%s=%s%n", VARIABLE_VALUE_SETTING, id, variables.get(id)));
				}
			}
			// The global group covers logging options, the last project and template paths, and
			// licence details.
			if (isGlobalSettings) {
				output.write(String.format("%20s:%s%n", LOG_LEVEL_KEY, logLevel.name()));
				output.write(String.format("%20s:%s%n", LOG_INC_DEBUG_KEY, logIncDebug ? "TRUE" : "FALSE"));
				output.write(String.format("%20s:%s%n", LOG_OVERWRITE_OPTION_KEY, logOverwriteOption ? "TRUE" : "FALSE"));
				output.write(String.format("%20s:%s%n", LAST_PROJECT_KEY, lastProject));
				output.write(String.format("%20s:%s%n", LAST_TEMPLATE_KEY, lastTemplate));
				output.write(String.format("%20s:%s%n", LICENCE_COMPANY_SETTING, licence.getCompany()));
				output.write(String.format("%20s:%s%n", LICENCE_CONTACT_SETTING, licence.getContactName()));
				output.write(String.format("%20s:%s%n", LICENCE_PHONE_SETTING, licence.getContactPhone()));
				output.write(String.format("%20s:%s%n", LICENCE_KEY_SETTING, licence.getLicenceKey()));
				output.write(String.format("%20s:%d%n", LICENCE_TYPE_SETTING, licence.getLicenceType()));
				output.write(String.format("%20s:%s%n", LICENCE_HOST_ID_SETTING, licence.getMacAddress()));
				// The active date is always written, but the expiry date only when it is non-null,
				// so a reload without an expiry line keeps the licence's current expiry.
				output.write(String.format("%20s:%s%n", LICENCE_ACTIVE_DATE_SETTING, licence.getActiveDate().format(DateTimeFormatter.ISO_DATE)));
				output.write(String.format("%20s:%d%n", OPTIONS_SETTING, licence.getOptionFlags()));
				if (licence.getExpiryDate() != null) {
					output.write(String.format("%20s:%s%n", LICENCE_EXPIRY_DATE_SETTING, licence.getExpiryDate().format(DateTimeFormatter.ISO_DATE)));
				}
			}
		} catch (Exception ex) {
			throw new Exception(String.format("Failed to write the settings file %s.%n%s", fileName, ex.getMessage()), ex);
		}
	}
 	

	/**
	 * First sets the migration method from the server, so a file without a method line ends with
	 * the server's default, or null when there is no server. Returns false, changing nothing else,
	 * when the file cannot be opened. Each line is split at its first colon only, so values may
	 * contain colons. Lines without a colon and unknown keys are skipped, and later lines for the
	 * same key overwrite earlier ones.
	 */
	public boolean loadSettings(BaseServer server, String fileName) {
		setMigrationMethod(server, MigrateMethod.DEFAULT, false);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(fileName));
		}
		catch (FileNotFoundException ex) {
			return false;
		}
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				String[] parts = line.split(":", 2);
				if (parts.length >=2) {
					if (parts[0] != null && parts[1] != null) {
						String header = parts[0].trim();
						String value = parts[1].trim();
						switch (header) {
							case LOG_LEVEL_KEY:
								setLogLevel(Logger.levelOf(value));
								break;
							case LOG_INC_DEBUG_KEY:
								// Booleans are true only for the exact upper-case text TRUE,
								// matching what writeSettings writes; "true" reads as false.
								setLogIncDebug(value.equals("TRUE"));
								break;
							case LOG_OVERWRITE_OPTION_KEY:
								setLogOverwriteOption(value.equals("TRUE"));
								break;
							case EXEC_LOG_FILE_KEY:
								setLogFile(value);
								break;
							case EXEC_LOG_LEVEL_KEY:
								setExecLogLevel(Logger.levelOf(value));
								break;
							case EXEC_LOG_INC_DEBUG_KEY:
								setExecLogIncDebug(value.equals("TRUE"));
								break;
							case WRITE_MIGRATE_RPT_KEY:
								setWriteMigrateRpt(value.equals("TRUE"));
								break;
							case MIGRATE_RPT_LEVEL_KEY:
								setMigrateRptLevel(parseLogLevel(value));
								break;
							case EXEC_UPDATE_OPTION_KEY:
								// DEFAULT is accepted from files here, while the setters called
								// with allowDefault false ignore it.
								setUpdateOptionByName(value, true);
								break;
							case EXEC_CREATE_OPTION_KEY:
								setCreateOptionByName(value, true);
								break;
							case EXEC_MIGRATE_CHUNK_SIZE_KEY:
								setMigrateChunkSize(parseInt(value));
								break;
							case EXEC_REFRESH_OBJECT_CACHE_KEY:
								setRefreshObjectCache(value.equals("TRUE"));
								break;
							case BUSINESS_HOURS_RESTRICT_ACTION_KEY:
								setBusinessHoursActionByName(value);
								break;
							case MISSING_TARGET_FIELD_CHECK_KEY:
								setMissingTargetFieldCheck(value.equals("TRUE"));
								break;
							case UNMAPPED_TARGET_FIELD_CHECK_KEY:
								setUnmappedTargetFieldCheck(value.equals("TRUE"));
								break;
							case EXEC_MIGRATE_METHOD_KEY:
								// allowDefault is false, so a DEFAULT name is not kept and the
								// server's default method is chosen instead; with a null server
								// the method stays null.
								setMigrationMethodByName(server, value, false);
								break;
							case EXEC_APPLICATION_SCOPE_KEY:
								setApplicationScope(value);
								break;
							case EXEC_ALLOW_IMPORT_SET_WS_CREATION_KEY:
								setAllowImportSetWsCreation(value.equals("TRUE"));
								break;
							case EXEC_IMPORT_SET_APPLICATION_KEY:
								setImportSetApplication(value);
								break;
							case LAST_EXEC_IDENTIFIER_KEY:
								setLastExecIdentifier(value);
								break;
							case LAST_MIGRATION_REPORT_KEY:
								setLastMigrationReport(value);
								break;
							case LAST_PROJECT_KEY:
								setLastFile(value, false);
								break;
							case LAST_TEMPLATE_KEY:
								setLastFile(value, true);
								break;
							case LAST_TC_REPORT_FOLDER_KEY:
								setLastTcReportFolder(value);
								break;
							case LAST_DIFF_REPORT_FOLDER_KEY:
								setLastDiffReportFolder(value);
								break;
							case LICENCE_COMPANY_SETTING:
								licence.setCompany(value);
								break;
							case LICENCE_CONTACT_SETTING:
								licence.setContactName(value);
								break;
							case LICENCE_PHONE_SETTING:
								licence.setContactPhone(value);
								break;
							case LICENCE_KEY_SETTING:
								licence.setLicenceKey(value);
								break;
							case LICENCE_HOST_ID_SETTING:
								licence.setMacAddress(value);
								break;
							// Expects the ISO year-month-day form that writeSettings produces. An
							// unparsable expiry date is replaced by today's date rather than left
							// unchanged, and the active date below works the same way.
							case LICENCE_EXPIRY_DATE_SETTING:
								try {
									licence.setExpiryDate(LocalDate.parse(value));
								}
								catch (DateTimeParseException ex) {
									licence.setExpiryDate(LocalDate.now());
								}
								break;
							case LICENCE_ACTIVE_DATE_SETTING:
								try {
									licence.setActiveDate(LocalDate.parse(value));
								}
								catch (DateTimeParseException ex) {
									licence.setActiveDate(LocalDate.now());
								}
								break;
							case OPTIONS_SETTING:
								try {
									// Byte parsing accepts only -128 to 127, so a number such as
									// 200 throws NumberFormatException and the flags become 0; the
									// licence type below follows the same rule.
									licence.setOptionFlags(Byte.valueOf(value));
								} catch(NumberFormatException n) {
									licence.setOptionFlags((byte) 0);
								}
								break;
							case LICENCE_TYPE_SETTING:
								try {
									licence.setLicenceType(Byte.parseByte(value));
								}
								catch (NumberFormatException ex) {
									licence.setLicenceType((byte) 0);
								}
								break;
							case VARIABLE_VALUE_SETTING:
								// Splits at the first '='. The condition drops lines with an empty
								// id or nothing after '=', so "a=" and "=b" are ignored, while
								// "a=b=c" stores id a with value b=c.
								int delim = value.indexOf('=');
								if (delim > 0 && delim < value.length() - 1) {
									String varID = value.substring(0, delim);
									String varValue = value.substring(delim + 1).trim();
									variables.put(varID, varValue);
								}
								break;

						}
					}
				}
			}
			// Reached only after the whole file has been read without an IOException.
			loaded = true;
		}
		catch (IOException ex) {
			// A read error returns false, but the values from lines read before the failure stay
			// applied.
			boolean result = false;
			try {
				result = false;
				reader.close();
			} catch (IOException e) {
			}
			return result;
			
		}
		finally {
			// Closes the reader whether reading succeeded or failed.
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
		
		// Always true at this point, since the error path has already returned.
		return loaded;
	}
	
	/**
	 * On Windows the folder sits under AppData and then Local in the user's home folder; elsewhere
	 * it sits directly in the home folder. mkdir creates only the last level, so the parent must
	 * already exist. If the folder is missing and cannot be made, empty text is returned, and
	 * callers then build a path that starts with the separator, such as /Settings.dat.
	 */
	public static String getUserSettingsFolder() {
		File itsmBridgeUserHome;
		
		if (System.getProperty("os.name").startsWith("Windows")) {
			itsmBridgeUserHome = new File(
					String.format("%s%sAppData%sLocal%sITSMBridge", System.getProperty("user.home"),  File.separator,  File.separator,  File.separator));
		}
		else {
			itsmBridgeUserHome = new File(String.format("%s%sITSMBridge", System.getProperty("user.home"), File.separator));
		}
		if (itsmBridgeUserHome.exists() || itsmBridgeUserHome.mkdir()) {
			return itsmBridgeUserHome.getPath();
		} else {
			return "";
		}
	}
	
	/**
	 * Builds an id from the current time using AppConstants.TIMESTAMP_FORMAT. If the last id
	 * starts with the same timestamp text, a bracketed counter is appended: the first digit after
	 * the timestamp plus one, or 1 when there is no digit. E.g. a last id equal to the base gives
	 * "<base> [1]", and "<base> [2]" gives "<base> [3]". This method does not update
	 * lastExecIdentifier.
	 */
	public String generateExecIdentifier() {
		String newIDBase = AppConstants.TIMESTAMP_FORMAT.format(new Date());
		String newID = newIDBase;
		int intSuffix = 1;
		if (lastExecIdentifier.startsWith(newIDBase)) {
			String suffix = lastExecIdentifier.substring(newIDBase.length());
			for (Character c : suffix.toCharArray()) {
				if (c >= '0' && c <= '9') {
					intSuffix = Integer.parseInt(c.toString()) + 1;
					break;
				}
			}
			return String.format("%s [%d]", newIDBase, intSuffix);
		}
		else {
			return newIDBase;
		}
	}

}
