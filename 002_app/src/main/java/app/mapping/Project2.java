/*
 * Wraps a loaded project definition and adds lazily created source and target server connections
 * with their form caches, a settings store, and the on-disk layout of the project folder. Static
 * helpers parse a project XML file and build folder, project-file, settings-file, log and backup
 * paths from a location, a name and a template flag; a template's folder carries the template
 * prefix. Most instance paths derive from getProjectRoot, so changing the definition's name,
 * location or template flag moves all of them. The server and cache getters fill the cache fields
 * on first use and reconnect on each call. The label and name helpers fall back to fixed text when
 * no server can be reached, while rename, backup and ID history invalidation work directly on
 * files under the project root.
 */
package app.mapping;

import Controls.TreeDataModel;

import app.connection.Logger;
import app.connection.LoggerProvider;
import app.connection.LogEntry;
import app.convert.BaseServer;
import app.util.AppConstants;
import app.util.FileUtils;
import app.field.FormCache;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import javafx.collections.ObservableList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Project2 extends Observable implements Configurable, TreeDataModel<Project2>, LoggerProvider {
    /**
     * Put before the project name in a template's root folder name only, never in the XML or log
     * file names. For example, location /p and template Alpha give the folder /p/_TEM_Alpha
     * holding Alpha.xml.
     */
    public static final String TEMPLATE_PREFIX = "_TEM_";
    /**
     * May be null, because the constructor accepts any value; most accessors below check for null
     * and return a neutral value instead.
     */
    private final Project definition;
    /**
     * Filled on first use by getSourceServer, getSourceCache or initFrom, and emptied again by
     * clearSourceCache so that the next call rebuilds it from the current connection.
     */
    private FormCache sourceCache;
    private FormCache targetCache;
    /**
     * Created and loaded on the first call to getStore.
     */
    private SettingsManager store;
    /**
     * Kept in memory only; toXml delegates to the definition, so these values are not written to
     * the project file.
     */
    private final Map<String, String> variables = new HashMap<>();

    public Project2(Project definition) {
        this.definition = definition;
    }

    /**
     * Builds fresh caches from the parent's caches and servers. The parent must therefore have
     * both source and target connections, since its getters connect them and throw otherwise.
     */
    public void initFrom(Project2 parentProject) throws Exception {
        sourceCache = new FormCache(parentProject.getSourceCache(), parentProject.getSourceServer(), getLogger());
        targetCache = new FormCache(parentProject.getTargetCache(), parentProject.getTargetServer(), getLogger());
    }

    public static String stripExtension(String xmlFileName, String ext) {
        // The match ignores case, and pos must be greater than 0 so that a bare ".xml" name is
        // kept. For example, ("Demo.XML", "xml") finds ".xml" at 4 and returns "Demo".
        int pos = xmlFileName.toLowerCase().lastIndexOf("." + ext);
        if (pos > 0)
            return xmlFileName.substring(0, pos);
        return xmlFileName;
    }

    public static File findProjectFile(File projectRoot, String suffix, String ext, boolean withNoFileCheck) throws Exception {
        // Check the root folder for the project file
        File[] files = projectRoot.listFiles();
        File projectFile = null;

        // First look for the file named after the root folder
        for (File file : files) {
            // An exact name match wins. For root Alpha, suffix "_settings" and ext "dat", this is
            // "Alpha_settings.dat"; if several files share the exact name, the last one seen is
            // kept.
            if (file.getName().equals(String.format("%s%s.%s", projectRoot.getName(), suffix, ext))) {
                projectFile = file;
            }
        }

        // Now do the Postfixed list
        if (projectFile == null) {
            // The fallback accepts any file ending in suffix plus extension. With an empty suffix
            // this means any .xml file, so two of them in the folder raise an error instead of
            // picking one.
            for (File file : files) {
                if (file.getName().endsWith(suffix + "." + ext)) {
                    if (projectFile != null)
                        throw new Exception(String.format("Multiple %s files found in the root folder. Cannot locate the file.", ext));
                    projectFile = file;
                }
            }
        }

        if (projectFile == null) {
            // withNoFileCheck decides whether a missing file is an error or a null result;
            // renameProject requires the XML file but not the settings file.
            if (withNoFileCheck)
                throw new Exception(String.format("No %s file found in the root folder. Cannot locate the file.", ext));
            return null;
        }
        return projectFile;
    }

    public static String buildLogFilePath(String projectLocation, String projectName, boolean isTemplate) {
        // The file is named after the project without the prefix, for example
        // "/p/_TEM_Alpha/logs/Alpha.log" for a template.
        return String.format("%s%slogs%s%s.log", buildProjectRoot(projectLocation, projectName, isTemplate),
                File.separator, File.separator, projectName);
    }

    public static String buildBackupsPath(String projectLocation, String projectName, boolean isTemplate) {
        return String.format("%s%sbackups", buildProjectRoot(projectLocation, projectName, isTemplate), File.separator);
    }

    @Override
    public Logger getLogger() {
        // A fresh Logger is created on every call when there is no definition, so nothing logged
        // through it is kept.
        return definition == null ? new Logger() : definition.getLogger();
    }

    public SettingsManager getStore() {
        if (this.store == null) {
            // Assigned before loadSettings runs, so the nested getStore call below returns this
            // instance instead of creating another.
            this.store = new SettingsManager();

            BaseServer tgt = null;
            try {
                // A missing or failing target connection is ignored, and settings then load with a
                // null server.
                tgt = getTargetServer();
            } catch (Exception ignored) {
            }
            getStore().loadSettings(tgt, getSettingsFilePath());
        }
        return store;
    }

    public void saveStore() throws Exception {
        getStore().saveSettings(this.getSettingsFilePath());
    }

    public static Project2 load(File xmlFile, boolean enableLogging, boolean loadAuthentication) throws Exception {
        // The wrapper and the definition are linked both ways before parsing, so fromXml can
        // already reach the Project2.
        Project prj = new Project(xmlFile, enableLogging);
        Project2 dp = new Project2(prj);
        prj.setProjectFiles(dp);
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // These features turn off external general and parameter entities and external DTD loading
        // while the file is parsed.
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(xmlFile);
        doc.getDocumentElement().normalize();
        NodeList nodes = doc.getElementsByTagName("Project");
        // Exactly one Project element is required; zero or several end in the exception below.
        if (nodes.getLength() == 1) {
            prj.fromXml(doc, (Element) nodes.item(0));

            if (prj.getSource() != null)
                prj.getSource().loadCredentials(loadAuthentication);
            if (prj.getTarget() != null)
                prj.getTarget().loadCredentials(loadAuthentication);

            // Runs after fromXml, so the log file follows the name and location just read.
            prj.updateLogFile();

            // Loading sets values through the definition, so the modified flag is reset to show
            // the project as unchanged after a load.
            dp.clearModified();
            return dp;
        }
        throw new Exception("Project Root Element not found");
    }

    public static boolean isValidFile(File xmlFile) throws Exception {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(xmlFile);
        doc.getDocumentElement().normalize();
        NodeList nodes = doc.getElementsByTagName("Project");
        if (nodes.getLength() == 1) {
            // Returns whatever the definition reports for the template check of the single Project
            // element, and throws like load when that element is missing or repeated.
            return Project.isTemplateElement(doc, (Element) nodes.item(0));
        }
        throw new Exception("Project Root Element not found");
    }

    public void attachLog(Logger logger, boolean closeExistingLog) {
        // The old writer is closed only on request and only before the new logger replaces it.
        if (closeExistingLog && definition.getLogger() != null)
            definition.getLogger().closeWriter();
        definition.setLog(logger);
        // Push the log to the session if connected to servers
        try {
            // The four pushes run in order inside one try. If the source connection cannot be
            // obtained, the target cache and both servers keep their old logger.
            getSourceCache().setLog(logger, closeExistingLog);
            getTargetCache().setLog(logger, closeExistingLog);

            getSourceServer().setLog(logger, closeExistingLog);
            getTargetServer().setLog(logger, closeExistingLog);
        } catch (Exception ignored) {
        }
    }

    public FormCache getSourceCache() throws Exception {
        if (sourceCache == null) {
            // getSourceServer fills sourceCache itself when it is empty, so this takes the shared
            // cache of the server it just created.
            sourceCache = getSourceServer().getSharedCache();
        }
        // Connects on every call with the definition's current source connection, so edits to the
        // connection take effect without clearing the cache.
        sourceCache.connect(this.definition.getSource());
        return sourceCache;
    }

    public FormCache getTargetCache() throws Exception {
        if (targetCache == null) {
            targetCache = getTargetServer().getSharedCache();
        }
        targetCache.connect(this.definition.getTarget());
        return targetCache;
    }

    public void clearSourceCache() {
        sourceCache = null;
    }

    public void clearTargetCache() {
        targetCache = null;
    }

    public void closeCaches() {
        // Closes only the servers and the log writer; the cache fields stay set, so later getters
        // reconnect through them.
        if (sourceCache != null && sourceCache.getServer() != null) {
            sourceCache.getServer().close();
        }
        if (targetCache != null && targetCache.getServer() != null) {
            targetCache.getServer().close();
        }

        if (getLogger() != null)
            getLogger().closeWriter();
    }

    // Closes the server session of a connection, so that it logs in again with the connection's current details
    void closeSession(Connection2.Role role) {
        // Any role other than SOURCE or TARGET leaves cache null, and nothing is closed.
        FormCache cache = role == Connection2.Role.SOURCE ? sourceCache : role == Connection2.Role.TARGET ? targetCache : null;
        if (cache != null && cache.getServer() != null) {
            cache.getServer().close();
        }
    }

    /**
     * Readies a loaded template to become a new project, before its name and location change: its settings are read
     * from the template's folder now, so that the new project takes them over, while its mappings no longer point at
     * the template's ID history files
     */
    public void prepareTemplate() {
        getStore();
        for (DataMappingDefinition dmd : definition.getDmdList()) {
            dmd.getKeyMapping().clearCacheName();
        }
    }

    public Project getDefinition() {
        return definition;
    }

    public BaseServer getSourceServer() throws Exception {
        // The checks run before any server is created, so a project without a source connection
        // fails with a readable message.
        if (definition == null)
            throw new Exception("No current project");

        if (definition.getSource() == null)
            throw new Exception("No source connection defined in current project");
        try {
            if (sourceCache == null) {
                // The server is created only when no cache exists; after that, the cache's own
                // server is returned, reconnected with the current connection.
                BaseServer server = BaseServer.createServer(definition.getSource(), getLogger());
                sourceCache = server.getSharedCache();
            }

            sourceCache.connect(definition.getSource());
            return sourceCache.getServer();
        } catch (Exception ex) {
            throw ex;
        }
    }

    public BaseServer getTargetServer() throws Exception {
        if (definition == null)
            throw new Exception("No current project");

        if (definition.getTarget() == null)
            throw new Exception("No target connection defined in current project");
        try {
            if (targetCache == null) {
                // Mirrors getSourceServer for the target connection.
                BaseServer server = BaseServer.createServer(definition.getTarget(), getLogger());
                targetCache = server.getSharedCache();
            }

            targetCache.connect(definition.getTarget());
            return targetCache.getServer();
        } catch (Exception ex) {
            throw ex;
        }
    }

    @Override
    public ObservableList getTreeItems() {
        if (definition == null)
            return null;
        return definition.getTreeItems();
    }

    @Override
    public String toString() {
        if (definition == null)
            return "No Open Project";
        // Produces, for example, "Alpha [v3]" for project Alpha at version 3.
        return String.format("%s [v%d]", definition.getProjectName(), definition.getVersion());
    }

    @Override
    public Element toXml(Document doc, Element parent) {
        return definition == null ? null : definition.toXml(doc, parent);
    }

    @Override
    public void fromXml(Document doc, Element root) {
        if (definition != null)
            definition.fromXml(doc, root);
    }

    @Override
    public boolean validate(List<LogEntry> errorList, String source) {
        // A missing definition counts as invalid and adds nothing to errorList.
        return definition == null ? false : definition.validate(errorList, source);
    }

    @Override
    public void clearModified() {
        if (definition != null)
            definition.clearModified();
    }

    @Override
    public String describe() {
        return definition == null ? null : definition.describe();
    }

    @Override
    public boolean isModified() {
        return definition == null ? false : definition.isModified();
    }

    public String getSettingsFilePath() {
        // The project name is used both as the root folder name and as the file name, giving for
        // example "/p/Alpha/Alpha" plus the settings suffix and ".dat".
        return buildSettingsFilePath(definition.getProjectLocation(), definition.getProjectName(), definition.isTemplate(), definition.getProjectName());
    }

    public String getIdHistoryBackupsFolder() {
        // Built from location and name without the template prefix, unlike getIdHistoryFolder,
        // which goes through getProjectRoot.
        return String.format("%s%s%s%s%s%s%s", definition.getProjectLocation(),
                File.separator, definition.getProjectName(),
                File.separator, AppConstants.ID_HISTORY_FOLDER,
                File.separator, AppConstants.BACKUPS_FOLDER);
    }

    public String getExecutionLogsFolder() {
        return String.format("%s%s%s", getLogsFolder(), File.separator, AppConstants.EXECUTION_FOLDER);
    }

    public String getProjectFilePath() {
        return buildProjectFilePath(definition.getProjectLocation(), definition.getProjectName(), definition.isTemplate(), definition.getProjectName());
    }

    public static String buildProjectRoot(String location, String name, boolean isTemplate) {
        return String.format("%s%s%s%s", location, File.separator, isTemplate ? TEMPLATE_PREFIX : "", name);
    }

    public String getProjectRoot() {
        return buildProjectRoot(definition.getProjectLocation(), definition.getProjectName(), definition.isTemplate());
    }

    public String getLogsFolder() {
        return String.format("%s%s%s", getProjectRoot(), File.separator, AppConstants.LOGS_FOLDER);
    }

    public String getLogFile() {
        return String.format("%s%s%s.log", getLogsFolder(), File.separator, definition.getProjectName());
    }

    public String getReportsFolder() {
        return String.format("%s%s%s", getProjectRoot(), File.separator, AppConstants.REPORTS_FOLDER);
    }

    public String getExecutionPath(String executionIdentifier) {
        return String.format("%s%s%s%s", getReportsFolder(), File.separator, AppConstants.EXECUTION_PREFIX, executionIdentifier);
    }

    public String getDmdCsvPath(String executionIdentifier, String dmdIdentifier) {
        return String.format("%s%s%s%s.csv", getExecutionPath(executionIdentifier), File.separator,
                AppConstants.MIGRATION_REPORT_PREFIX, dmdIdentifier.replaceAll("[ :\\\\/*?|<>]", "_"));
    }

    public String getBackupsFolder() {
        return buildBackupsPath(definition.getProjectLocation(), definition.getProjectName(), definition.isTemplate());
    }


    public String getIdHistoryFolder() {
        return String.format("%s%s%s", getProjectRoot(), File.separator, AppConstants.ID_HISTORY_FOLDER);
    }


    public String getBackupFilePath() {
        // Produces, for example, "/p/Alpha/backups/Alpha_3.xml" for version 3, so one backup is
        // kept per version.
        return String.format("%s%s%s_%d.xml", getBackupsFolder(), File.separator,
                definition.getProjectName(), definition.getVersion());
    }

    public static String buildProjectFilePath(String location, String rootFolderName, boolean isTemplate, String fileName) {
        // The root folder name and file name are separate so that renameProject can build paths in
        // the renamed folder. Only the folder gets the template prefix.
        return String.format("%s%s%s%s%s%s.xml", location, File.separator, isTemplate ? TEMPLATE_PREFIX : "", rootFolderName, File.separator, fileName);
    }

    public static String buildSettingsFilePath(String location, String rootFolderName, boolean isTemplate, String projectName) {
        return String.format("%s%s%s%s%s%s%s.dat", location, File.separator, isTemplate ? TEMPLATE_PREFIX : "",
                rootFolderName, File.separator, projectName, AppConstants.SETTINGS_SUFFIX);
    }


    public void backupProject() throws Exception {
        File existing = new File(getProjectFilePath());
        // Does nothing when the project has never been written.
        if (existing.isFile()) {
            File root = new File(getBackupsFolder());
            // mkdir creates one level only; this works because the project root already holds the
            // existing file.
            root.mkdir();
            File backup = new File(getBackupFilePath());
            // A second backup of the same version overwrites the first.
            Files.copy(existing.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            getLogger().logFormat(Logger.Level.INFO, "Project version %d back up written to %s", definition.getVersion(), backup.toPath());
        }

    }

    /**
     * Takes the project folder as it is now on disk, usually already renamed, and renames the XML
     * and settings files inside it to match the folder's name.
     */
    public boolean renameProject(String actualProjectRootFolder) throws Exception {
        boolean projectFileUpdated = false;
        File projectRootFolder = new File(actualProjectRootFolder);
        // The XML file must exist and an error is thrown otherwise, while a missing settings file
        // only leaves oldProjectSettingsFile null.
        File oldProjectFile = findProjectFile(projectRootFolder, "", "xml", true);
        File oldProjectSettingsFile = findProjectFile(projectRootFolder, "_settings", "dat", false);

        String newName = projectRootFolder.getName();
        // A template folder's prefix is removed to get the project name. For example, "_TEM_Beta"
        // gives "Beta".
        if (definition.isTemplate() && newName.startsWith(TEMPLATE_PREFIX))
            newName = newName.substring(TEMPLATE_PREFIX.length());
        String oldFileName = stripExtension(oldProjectFile.getName(), "xml");

        // If the project definition name does not match the renamed name, update the project
        if (!oldFileName.equals(newName)) {
            getDefinition().setProjectName(newName);
            projectFileUpdated = true;
        }

        // Moves the log file to follow the possibly new name before the files are renamed.
        definition.updateLogFile();

        // Now rename the XML project file and Settings file to match the top level folder
        try {
            // Both paths sit in the renamed folder, for example "/p/Beta/Beta.xml" and
            // "/p/Beta/Beta" plus the settings suffix and ".dat".
            File newProjectFile = new File(buildProjectFilePath(projectRootFolder.getParent(), newName, definition.isTemplate(), newName));
            File newSettingsFile = new File(buildSettingsFilePath(projectRootFolder.getParent(), newName, definition.isTemplate(), newName));

            // If the new project/settings file does not exist then do a rename on the existing or
            // throw an error if the rename fails.
            if (!newProjectFile.isFile()) {
                if (oldProjectFile.renameTo(newProjectFile))
                    getLogger().logFormat(Logger.Level.INFO, "Project Definition File renamed %s", newProjectFile.getPath());
                else
                    throw new Exception("Failed to rename the project definition (xml) file");
            }
            if (!newSettingsFile.isFile() && oldProjectSettingsFile != null && oldProjectSettingsFile.isFile()) {
                if (oldProjectSettingsFile.renameTo(newSettingsFile))
                    getLogger().logFormat(Logger.Level.INFO, "Project Settings File renamed %s", newSettingsFile.getPath());
                else
                    throw new Exception("Failed to rename the project settings (dat) file");
            }
            return true;
        } catch (Exception ex) {
            // Any failure, including the explicit rename errors, is rethrown with the rename
            // context added to its message.
            throw new Exception(String.format("Rename of Project failed to complete %n%s", ex.getMessage()));
        }
    }

    public String getTargetFormLabel() {
        try {
            return getTargetServer().getFormLabel();
        } catch (Exception ignored) {
            // Falls back to a generic word when the target connection is missing or fails; the
            // three label getters below do the same for their side.
            return "Form";
        }
    }

    public String getSourceFormLabel() {
        try {
            return getSourceServer().getFormLabel();
        } catch (Exception ignored) {
            return "Form";
        }
    }

    public String getTargetFieldLabel() {
        try {
            return getTargetServer().getFieldLabel();
        } catch (Exception ignored) {
            return "Field";
        }
    }

    public String getSourceFieldLabel() {
        try {
            return getSourceServer().getFieldLabel();
        } catch (Exception ignored) {
            return "Field";
        }
    }

    public String mapTargetName(String source) {
        try {
            return getTargetServer().substituteTokens(source);
        } catch (Exception ignore) {
            // The name comes back unchanged when the target server cannot be reached.
            return source;
        }
    }

    public String mapSourceName(String source) {
        try {
            return getSourceServer().substituteTokens(source);
        } catch (Exception ignore) {
            return source;
        }
    }

    public String getFormLabel() {
        try {
            if (this.getSourceServer().getFormLabel().equals(this.getTargetServer().getFormLabel()))
                return getSourceServer().getFormLabel();
            // When the labels differ, target comes before source, for example "Table/Form" for
            // target label Table and source label Form.
            return String.format("%s/%s", getTargetServer().getFormLabel(), getSourceServer().getFormLabel());
        } catch (Exception ex) {
            return "Form";
        }
    }

    private String getFieldLabel() {
        try {
            if (this.getSourceServer().getFieldLabel().equals(this.getTargetServer().getFieldLabel()))
                return getSourceServer().getFieldLabel();
            return String.format("%s/%s", getTargetServer().getFieldLabel(), getSourceServer().getFieldLabel());
        } catch (Exception ex) {
            return "Field";
        }
    }

    public boolean isConnected() {
        // Reports only what the caches already hold and never connects; both caches must exist and
        // be cached.
        return ((sourceCache != null) && sourceCache.isCached() && (targetCache != null) && targetCache.isCached());

    }

    public String getSourceFieldName(String form, String fieldName) throws Exception {
        try {
            // Goes through getSourceCache, so the cache is created and connected if needed and
            // connection errors reach the caller.
            return getSourceCache().getFieldDisplay(form, fieldName);
        } catch (Exception ex) {
            throw ex;
        }
    }

    public String getTargetFieldName(String form, String fieldName) throws Exception {
        try {
            return getTargetCache().getFieldDisplay(form, fieldName);
        } catch (Exception ex) {
            throw ex;
        }
    }

    public String getSourceFormName(String formName) throws Exception {
        try {
            return getSourceCache().getFormDisplay(formName);
        } catch (Exception ex) {
            throw ex;
        }
    }

    public String getTargetFormName(String formName) throws Exception {
        try {
            return getTargetCache().getFormDisplay(formName);
        } catch (Exception ex) {
            throw ex;
        }
    }

    public boolean isValid() {
        return definition.isRemedyOrSnow();
    }

    public void invalidateIdHistory() throws Exception {
        String foldertimestamp = AppConstants.TIMESTAMP_FORMAT.format(new Date());
        // The renamed folder gets "_INV-" plus the current timestamp, so earlier invalidated
        // folders are kept beside it.
        String newFolderName = getIdHistoryFolder() + "_INV-" + foldertimestamp;

        File folder = new File(getIdHistoryFolder());
        // A missing folder is not an error; there is simply nothing to invalidate.
        if (folder.isDirectory()) {
            try {
                if (!folder.renameTo(new File(newFolderName))) {
                    throw new Exception("ID History Folder not invalidated.");
                }
            } catch (Exception ex) {
                // The failed-rename exception above is also caught here and wrapped as the cause.
                throw new Exception("Failed to invalidate the ID History", ex);
            }
        }
    }

    public boolean hasCacheFile(String fileIdentifier) {
        String filePath = getCacheFilePath(fileIdentifier);
        File file = new File(filePath);
        return file.isFile();
    }

    private String getCacheFilePath(String fileIdentifier) {
        // ID history files are named "<sanitized identifier>.dat" inside the ID history folder.
        return String.format("%s%s%s.dat", getIdHistoryFolder(), File.separator, FileUtils.sanitizeFileName(fileIdentifier));
    }

    public boolean renameCacheFile(String oldName, String newName) throws Exception {
        File file = new File(getCacheFilePath(oldName));
        if (file.exists()) {
            // Returns false only when there is no old file; a rename that fails throws instead.
            if (file.renameTo(new File(getCacheFilePath(newName)))) {
                return true;
            }
            throw new Exception(String.format("Unable to Rename the cache file %s to %s.\n Please perform this operation manually to prevent errors or duplications",
                    file.getPath(), getCacheFilePath(newName)));
        }
        return false;
    }

    public void invalidateIdHistoryFile(String fileIdentifier) throws Exception {
        // Invalidate a single cache file
        String fileTimestamp = AppConstants.TIMESTAMP_FORMAT.format(new Date());
        String oldFileName = getCacheFilePath(fileIdentifier);
        // Unlike the folder, the file suffix is "_INV" followed by the timestamp, with no dash.
        String newFileName = String.format("%s%s%s_INV%s.dat", getIdHistoryFolder(), File.separator, FileUtils.sanitizeFileName(fileIdentifier), fileTimestamp);
        File file = new File(oldFileName);
        // A missing file makes this a no-op.
        if (file.isFile()) {
            try {
                if (!file.renameTo(new File(newFileName))) {
                    throw new Exception(String.format("ID History File not invalidated.%n[%s]", oldFileName));
                }
            } catch (Exception ex) {
                throw new Exception(String.format("Failed to Invalidate ID History File.%n[%s]", oldFileName), ex);
            }
        }
    }

    public void disconnect() throws Exception {
        // Both source and target connections must be defined, since neither is checked for null.
        definition.getSource().disconnect();
        definition.getTarget().disconnect();
    }

    public void setVariable(String variableIdentifier, String value) {
        variables.put(variableIdentifier, value);
    }

    public String getVariable(String variableIdentifier) {
        // Returns null for an identifier that was never set.
        return variables.get(variableIdentifier);
    }

    public int getSchemaDifference() {
        try {
            return BaseServer.getMigrationType(getSourceServer(), getTargetServer());
        } catch (Exception ex) {
            // 0 is returned when either server cannot be obtained.
            return 0;
        }
    }

    public String applyAssignment(DataMappingDefinition dmd, FieldMapping.TargetType targetType, String targetIdentifier, String assignmentStr) throws Exception {
        // Needs both servers; a missing or failing connection throws to the caller.
        return BaseServer.assignValue(getSourceServer(), getTargetServer(), dmd, targetType, targetIdentifier, assignmentStr);
    }
}
