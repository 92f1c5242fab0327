/*
 * Holds one migration project: its name and folder, source and target connections, an ordered
 * observable list of data mapping definitions (DMDs), variables, a business hours schedule and a
 * log. The project is read from and written to a "Project" XML element, and save writes that
 * element to a file and then renames ID cache files. Change tracking combines a local dirty flag,
 * the inherited changed flag and the flags of each connection, DMD and child list. The project
 * observes each DMD's key mapping so that it can re-publish the DMD to list listeners.
 * setProjectFiles must come before fromXml, because loading passes projectFiles into every
 * connection and DMD it creates.
 */
package app.mapping;

import Controls.TreeDataModel;

import app.migration.diff.DiffResult;
import app.util.FileUtils;
import app.util.LicenceKeyUtil;
import app.connection.LogEntry;
import app.connection.Logger;
import app.connection.LoggerProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Observer;
import java.util.Set;

import javafx.beans.Observable;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Callback;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Project extends MigrationTask implements TreeDataModel<Project>, LoggerProvider, Observer {

    /**
     * File-layout helper. It supplies the log file pattern, cache file renaming and the project
     * root, and it is handed to connections and DMDs as their context.
     */
    private Project2 projectFiles;

    private final SimpleStringProperty projectName = new SimpleStringProperty();
    private String projectLocation = null;  // where the parent folder lives
    private final SimpleIntegerProperty version = new SimpleIntegerProperty();
    private final SimpleStringProperty appVersion = new SimpleStringProperty();
    private final SimpleBooleanProperty template = new SimpleBooleanProperty(false);
    private Connection2 source = null;
    private Connection2 target = null;
    private final VariableList variables;
    private final BusinessHoursSchedule businessHours;
    private String notes;
    private final ObservableList<DataMappingDefinition> dmds;
    /**
     * Set by setChanged, setAppVersion and the setters that call setChanged. Only clearModified
     * resets it, so isModified stays true until the project is saved or cleared.
     */
    private boolean dirty = false;
    private Logger log;

    /**
     * Holds the last diff result list, or null when none is applied. setDiffs and clearDiffs push
     * the same state into every DMD before updating this property.
     */
    private final SimpleObjectProperty<List<DiffResult>> diffs = new SimpleObjectProperty<>(null);

    /**
     * Builds the project shell from the location of a project XML file but does not parse the
     * file. For "/work/_TEM_Alpha/project.xml", pLoc is "/work", pName becomes "Alpha" and the log
     * is opened as a template log. The DMD list uses the extractor, so property changes inside a
     * DMD are reported as list updates.
     */
    public Project(File xmlFile, boolean enableLogging) throws Exception {
        this.dmds = FXCollections.observableArrayList(extractor);
        this.variables = new VariableList(this);
        this.businessHours = new BusinessHoursSchedule(this);
        
        this.version.setValue(1);
        appVersion.setValue("UNKNOWN");
        
        boolean isTemplate = false;
        // The project folder is the XML file's parent, and the project location is that folder's
        // parent.
        String pLoc = new File(xmlFile.getParent()).getParent();
        String pName = new File(xmlFile.getParent()).getName();
        // The template prefix is removed from the name and only affects the log path here. The
        // template property is left false until fromXml reads the Type attribute.
        if (pName.startsWith("_TEM_")) {
            pName = pName.substring("_TEM_".length());
            isTemplate = true;
        }
        // The log is opened before setProjectName and setProjectLocation, because
        // setProjectLocation logs without a null check.
        if (enableLogging) {
            openLog(pLoc, pName, isTemplate);
        }
        else {
            this.log = new Logger();
        }
        // setProjectName can throw when the folder name is not a valid file name, and that aborts
        // construction.
        setProjectName(pName);
        setProjectLocation(pLoc); 
    }

    /**
     * Creates a new project from explicit values. This DMD list has no extractor, so only adds,
     * removes and sets are reported to its listeners.
     */
    public Project(String name, String location, Connection2 source, Connection2 target) throws Exception {
        this.dmds = FXCollections.observableArrayList();
        // This runs before createLog, so getLogger() is still null and the name change is not
        // logged. projectLocation is assigned directly because setProjectLocation would log
        // through the null logger.
        setProjectName(name);
        this.projectLocation = location;
        createLog();
        this.source = source;
        this.target = target;
        this.variables = new VariableList(this);
        this.businessHours = new BusinessHoursSchedule(this);
        this.version.setValue(1);
        // A new project is stamped with the running application's version instead of "UNKNOWN".
        appVersion.setValue(LicenceKeyUtil.getVersion());
    }

    @Override
    public Logger getLogger() {
        return log;
    }

    /**
     * Moves an open log file after a rename or relocation. The new path is the projectFiles log
     * pattern, formatted with location, name and name again, so projectFiles must already be set.
     * A log with no path is left alone.
     */
    public void updateLogFile() {
        if (this.log.getPath() != null) {
            String newPath
                    = String.format(projectFiles.getLogFile(), projectLocation, projectName.getValue(), projectName.getValue());
            if (this.log.getPath().equals(newPath) == false) {
                this.log.setLocation(newPath);
            }
        }
    }

    /**
     * Replaces any current log with a temporary log in the user settings folder, because a new
     * project has no folder of its own yet. If the file cannot be opened, it falls back to a
     * pathless Logger, so log is never left null.
     */
    private Logger createLog() {
        if (log != null) {
            this.log.closeWriter();
            log = null;
        }

        // Create a placeholder LogFile for the moment.
        try {
            log = new Logger(SettingsManager.getUserSettingsFolder()
                    + File.separator + "ITSMBridge_templog.log",
                    SettingsManager.getInstance().getLogLevel(), false);
            return log;
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            log = new Logger();
            return log;
        }
    }

    /**
     * Closes the writer of the log being replaced before adopting the new logger.
     */
    public void setLog(Logger logger) {
        if (this.log != null) {
            this.log.closeWriter();
        }
        this.log = logger;
    }

    /**
     * Opens the project's own log file at the path built from location, name and template flag.
     * The append flag is the inverse of the overwrite setting. On any failure it falls back to a
     * pathless Logger.
     */
    private Logger openLog(String projectLocation, String projectName, boolean isTemplate) {
        if (log != null) {
            this.log.closeWriter();
            log = null;
        }

        try {
            String logFilePath = Project2.buildLogFilePath(projectLocation, projectName, isTemplate);
            log = new Logger(logFilePath,
                    SettingsManager.getInstance().getLogLevel(),
                    !SettingsManager.getInstance().isLogOverwriteOption());
            log.setIncludeStack(SettingsManager.getInstance().isLogIncDebug());
            return log;
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            log = new Logger();
            return log;
        }
    }

    public String getProjectName() {
        return this.projectName.getValue();
    }

    public boolean isTemplate() {
        return this.template.getValue();
    }

    public SimpleObjectProperty<List<DiffResult>> getDiffs() {
        return this.diffs;
    }

    /**
     * Marks the project changed only when the flag actually flips.
     */
    public void setTemplate(boolean isTemplate) {
        if (isTemplate != this.template.getValue()) {
            this.template.setValue(isTemplate);
            setChanged();
        }
    }

    /**
     * Returns a new list of the DMDs that have an ID mapping and come before dependentDMD.
     */
    public ObservableList<DataMappingDefinition> getPrecedingDmds(DataMappingDefinition dependentDMD) {
        ObservableList<DataMappingDefinition> list = FXCollections.observableArrayList();
        fillPrecedingDmds(list, dependentDMD);
        return list;
    }

    /**
     * Like getPrecedingDmds but keeps DMDs of every key mapping type. Passing a null
     * alwaysIncludeDMD adds no extra entry.
     */
    public ObservableList<DataMappingDefinition> getPrecedingDmdsFor(DataMappingDefinition dependentDMD) {
        ObservableList<DataMappingDefinition> list = FXCollections.observableArrayList();
        fillPrecedingDmdsAlways(list, dependentDMD, null);
        return list;
    }

    // Fill the list with the DataMappingDefinitions that have an ID mapping and come before the
    // current one
    public void fillPrecedingDmds(ObservableList<DataMappingDefinition> list,
            DataMappingDefinition dependentDMD) {
        // Compares list positions through indexOf. If dependentDMD is not in the project, its
        // index is -1, no DMD is earlier, and the list ends up empty. Example: with [A(None),
        // B(RecordID), C(RecordID), D], a dependent of D yields [B, C].
        list.clear();
        for (DataMappingDefinition dmd : dmds) {
            // ignore DMDs without ID mapping or ones after the current DMD
            if (dmd.getKeyMappingType() == KeyMapping.KeyType.None
                    || this.dmds.indexOf(dmd) >= this.dmds.indexOf(dependentDMD)) {
                continue;
            }
            list.add(dmd);
        }
    }

    // Update the List, also ensuring that it contains the alwaysIncludeDMD passed
    public void fillPrecedingDmdsAlways(ObservableList<DataMappingDefinition> list,
            DataMappingDefinition dependentDMD,
            DataMappingDefinition alwaysIncludeDMD) {

        // remove any existing Preceding DMDs from list that are not entitled to be there
        Iterator<DataMappingDefinition> iterator = list.iterator();
        // Edits the list in place instead of clearing it, so retained entries keep their
        // positions. By operator precedence an entry is dropped when it is not in the project at
        // all, even if it is alwaysIncludeDMD, or when it sits at or after dependentDMD and is not
        // alwaysIncludeDMD.
        while (iterator.hasNext()) {
            DataMappingDefinition dmd = iterator.next();
            int index = this.dmds.indexOf(dmd);
            // items not in the Project have an index of -1 and need removing
            // => Preceding DMDs must appear before the current DMD
            if (index < 0 || index >= this.dmds.indexOf(dependentDMD) && !dmd.equals(alwaysIncludeDMD)) {
                iterator.remove();
            }
        }
        
        // Now append any DMDs not already in the list
        for (DataMappingDefinition dmd : this.dmds) {
            // ignore DMDs already listed or ones after the current DMD
            if (list.contains(dmd) || this.dmds.indexOf(dmd) >= this.dmds.indexOf(dependentDMD)) {
                continue;
            }
            list.add(dmd);
        }
        // alwaysIncludeDMD is forced to the front when absent, even if it comes after dependentDMD
        // in the project.
        if (alwaysIncludeDMD != null && !list.contains(alwaysIncludeDMD)) {
            list.add(0, alwaysIncludeDMD);
        }
    }

    // Fill a List (or ObservableList) with all of the DMDs using the Record ID Mapping Method
    public int fillRecordIdDmds(List<DataMappingDefinition> list) {
        // Clears the caller's list first and returns how many RecordID DMDs it now holds.
        list.clear();
        for (DataMappingDefinition dmd : dmds) {
            // only DMDs using Record ID mapping
            if (dmd.getKeyMappingType() != KeyMapping.KeyType.RecordID) {
                continue;
            }
            list.add(dmd);
        }
        return list.size();
    }

    public String getProjectLocation() {
        return projectLocation;
    }

    public String getNotes() {
        return notes;
    }

    public int getVersion() {
        return version.getValue();
    }

    public SimpleIntegerProperty versionProperty() {
        return version;
    }

    public String getAppVersion() {
        return appVersion.getValue();
    }

    public ReadOnlyStringProperty appVersionProperty() {
        return appVersion;
    }

    public SimpleStringProperty projectNameProperty() {
        return this.projectName;
    }

    public Connection2 getSource() {
        return source;
    }

    public Connection2 getTarget() {
        return target;
    }

    public int getDmdCount() {
        return dmds.size();
    }

    public ObservableList<DataMappingDefinition> getDmdList() {
        return dmds;
    }

    /**
     * Scans from startIndex onward, so a caller can continue after an earlier hit by passing that
     * index plus one. startIndex must not be negative, because get would throw. DMDs with a null
     * target form are skipped.
     */
    public DataMappingDefinition findDmdByTarget(String targetForm, int startIndex) {
        for (int i = startIndex; i < dmds.size(); i++) {
            String tgt = dmds.get(i).getTargetForm();
            if (tgt != null && tgt.equals(targetForm)) {
                return dmds.get(i);
            }
        }
        return null;
    }

    public DataMappingDefinition findDmdByIdentifier(String dmdIdentifier) {
        for (DataMappingDefinition dmd : dmds) {
            if (dmd.getIdentifier() != null && dmd.getIdentifier().equals(dmdIdentifier)) {
                return dmd;
            }
        }
        return null;
    }

    /**
     * Looks up the position through equals and puts the given instance there, so the observable
     * list reports a replacement. An object equal to no listed DMD is ignored.
     */
    public void replaceDmd(DataMappingDefinition dmd) {
        int i = dmds.indexOf(dmd);
        if (i >= 0) {
            dmds.set(i, dmd);
        }
    }

    /**
     * Expects every DMD to have non-null target and source forms, because equals is called on them
     * directly.
     */
    public DataMappingDefinition findDmdByTargetAndSource(String tgt, String src) {
        for (DataMappingDefinition dmd : dmds) {
            if (dmd.getTargetForm().equals(tgt) && dmd.getSourceForm().equals(src)) {
                return dmd;
            }
        }
        return null;
    }

    public DataMappingDefinition getDmd(int index) {
        return dmds.get(index);
    }

    /**
     * Also gives the current connections the same context. Connections created later in fromXml
     * receive projectFiles through createConnection.
     */
    public void setProjectFiles(Project2 files) {
        this.projectFiles = files;
        if (source != null) {
            source.context = files;
        }
        if (target != null) {
            target.context = files;
        }
    }

    /**
     * The file name check runs only when the name really changes, so re-setting the same name
     * never throws. The name does not go through setChanged, so renaming alone does not mark the
     * project dirty.
     */
    public final void setProjectName(final String name) throws Exception {
        if (this.projectName.getValue() == null ? name != null : !this.projectName.getValue().equals(name)) {
            if (!FileUtils.isValidFileName(name)) {
                throw new Exception("Project Name contains one or more invalid characters, or ends with a . or a space");
            }
            this.projectName.setValue(name);
            if (getLogger() != null) {
                getLogger().logFormat(Logger.Level.DETAIL, "Project Name=%s", this.projectName.getValue());
            }
        }
    }

    /**
     * Logs without a null check on the logger, so a log must already exist.
     */
    public final void setProjectLocation(final String location) {
        if (this.projectLocation == null ? location != null : !this.projectLocation.equals(location)) {
            this.projectLocation = location;
            getLogger().logFormat(Logger.Level.DETAIL, "Project Location=%s", this.projectLocation);
        }
    }

    public void setNotes(String n) {
        if (this.notes == null ? n != null : !this.notes.equals(n)) {
            this.notes = n;
            setChanged();
        }
    }

    /**
     * The version is saved in the "version" element by toXml, so calling this before save records
     * a new project version.
     */
    public void incrementVersion() {
        this.version.setValue(this.getVersion() + 1);
        log.logFormat(Logger.Level.INFO, "Setting Project Version to %d", this.getVersion());
    }

    /**
     * Parses the text as an integer. Any unparsable value, for example "abc", resets the version
     * to 1 instead of failing the load.
     */
    public void setVersion(String version) {
        try {
            this.version.setValue(Integer.valueOf(version));
            log.logFormat(Logger.Level.DETAIL, "Project Version=%d", this.version.getValue());
        } catch (Exception ex) {
            this.version.setValue(1);
        }
    }

    /**
     * Sets dirty directly rather than through setChanged. A project loaded from a file written by
     * another version therefore reports itself modified. If the current value is null, equals
     * throws and the catch leaves the value unchanged.
     */
    private void setAppVersion(String version) {
        try {
            if (this.appVersion.getValue().equals(version) == false) {
                this.appVersion.setValue(version);
                dirty = true;
                log.logFormat(Logger.Level.DETAIL, "Set Application Version=%s", this.appVersion.getValue());
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * The new connection is always stored, but the project is marked changed only when it differs
     * by equals, including a change between null and non-null.
     */
    public void setSource(Connection2 connection) {
        if (source == null ? connection != null : !source.equals(connection)) {
            setChanged();
        }
        this.source = connection;
    }

    public void setTarget(Connection2 connection) {
        if (target == null ? connection != null : !target.equals(connection)) {
            setChanged();
        }
        this.target = connection;
    }

    // insert a new DataMappingDefinition into the Project's List
    // -1 means put at end of list
    public int addDmdAt(DataMappingDefinition dmd, int index) {
        // Any index outside 0..size-1, including -1, appends. The return values differ: appending
        // to 3 DMDs returns 4, the new size, while inserting at index 1 returns 1. The project is
        // registered on the new DMD's key mapping so that update() sees its notifications.
        if (index < 0 || index >= dmds.size()) {
            dmds.add(dmd);
            dmd.getKeyMapping().addObserver(this);
            // Order values are 1-based list positions and must be rebuilt after each insert.
            renumberDmds();
            setChanged();
            return dmds.size();
        }
        dmds.add(index, dmd);
        dmd.getKeyMapping().addObserver(this);
        renumberDmds();
        setChanged();
        return index;
    }

    public boolean removeDmd(DataMappingDefinition dmd) {
        // Only a DMD that was actually in the list is detached from observation, renumbered out
        // and reported. After removal, any field mapping or filter that still points at it is
        // collected and sent to observers as an INVALIDATE_MAPPING event.
        if (dmd != null && dmds.remove(dmd)) {
            dmd.getKeyMapping().deleteObserver(this);
            renumberDmds();
            setChanged();
            reportInvalidReferences(dmd, false,
                    String.format("Removing the Mapping %s has resulted in the following references to it becoming invalid.",
                            dmd.getIdentifier()));
            return true;
        }
        return false;
    }

    @Override
    public Element toXml(Document doc, Element parent) {
        Element prj = doc.createElement("Project");

        if (parent != null) {
            parent.appendChild(prj);
        } else {
            doc.appendChild(prj);
        }

        // Child order is version, Notes, connections, DMDList, VariableList, then
        // BusinessHoursSet. fromXml matches children by name, not position.
        Element ver = doc.createElement("version");
        ver.appendChild(doc.createTextNode(Integer.toString(this.getVersion())));
        prj.appendChild(ver);

        if (this.isTemplate()) {
            prj.setAttribute("Type", "Template");
        } else {
            prj.setAttribute("Type", "Standard");
        }
        
        // AppVersion is always written from the running application, not from the value loaded by
        // fromXml.
        prj.setAttribute("AppVersion", LicenceKeyUtil.getVersionText());

        if (notes != null && !notes.isEmpty()) {
            Element eNotes = doc.createElement("Notes");
            eNotes.appendChild(doc.createTextNode(notes));
            prj.appendChild(eNotes);
        }

        // Each connection writes its own element under prj, and the ConnectionType attribute added
        // here is how fromXml tells source from target.
        if (source != null) {
            Element sc = source.toXml(doc, prj);
            sc.setAttribute("ConnectionType", "Source");
        }

        if (target != null) {
            Element tc = target.toXml(doc, prj);
            tc.setAttribute("ConnectionType", "Target");
        }

        if (dmds != null) {
            Element dList = doc.createElement("DMDList");
            prj.appendChild(dList);
            for (DataMappingDefinition dmd : dmds) {
                dmd.toXml(doc, dList);
            }
        }

        // Variables and business hours are written only when non-empty, so fromXml must cope with
        // their absence.
        if (variables.getVariableCount() > 0) {
            variables.toXml(doc, prj);
        }

        if (businessHours.size() > 0) {
            businessHours.toXml(doc, prj);
        }

        return prj;
    }

    public static boolean isTemplateElement(Document doc, Element root) {
        return "Template".equals(root.getAttribute("Type"));
    }

    @Override
    public void fromXml(Document doc, Element root) {
        this.version.setValue(1);
        source = null;
        target = null;
        NodeList nl = root.getChildNodes();
        
        if ("Template".equals(root.getAttribute("Type"))) {
            setTemplate(true);
        }
        // DOM getAttribute returns an empty string for a missing attribute, which is stored as
        // "UNKNOWN".
        String applicationVersion = root.getAttribute("AppVersion");
        if (applicationVersion.isEmpty()) {
            applicationVersion = "UNKNOWN";
        }
        setAppVersion(applicationVersion);
        
        // Loop all children of the Project Element
        for (int i = 0; i < nl.getLength(); i++) {
            // Text and comment nodes between elements are skipped. Element names with no case in
            // the switch are ignored.
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) nl.item(i);
                String nodeName = e.getNodeName();
                String textContent = e.getTextContent();
                switch (nodeName) {
                    case "version":
                        if (textContent != null && !textContent.isEmpty()) {
                            this.setVersion(textContent);
                            
                        }
                        break;
                    case "Notes":
                        notes = textContent;
                        break;
                    case "Connection":
                        // ConnectionType is matched case-insensitively. A Connection element with
                        // any other type is not loaded.
                        if (e.getAttribute("ConnectionType") != null
                                && e.getAttribute("ConnectionType").equalsIgnoreCase("Source")) {
                            source = Connection2.createConnection(projectFiles, Connection2.Role.SOURCE, e.getAttribute("ServerType"), false);
                            getLogger().logFormat(Logger.Level.DETAIL, "Load Source Connection (%s)", source.getServerType().toString());
                            source.fromXml(doc, e);
                        } else if (e.getAttribute("ConnectionType") != null
                                && e.getAttribute("ConnectionType").equalsIgnoreCase("Target")) {
                            target = Connection2.createConnection(projectFiles, Connection2.Role.TARGET, e.getAttribute("ServerType"), false);
                            log.logFormat(Logger.Level.DETAIL, "Load Target Connection (%s)", target.getServerType().toString());
                            target.fromXml(doc, e);
                        }
                        break;

                    // Build a list of DMD objects from the XML
                    case "DMDList":
                        // getElementsByTagName searches all descendants of DMDList, not only
                        // direct children.
                        NodeList dmdNodes = e.getElementsByTagName("DataMappingsDefinition");
                        for (int index = 0; index < dmdNodes.getLength(); index++) {
                            if (dmdNodes.item(index).getNodeType() == Node.ELEMENT_NODE) {
                                DataMappingDefinition dmd = new DataMappingDefinition(projectFiles);
                                log.logFormat(Logger.Level.INFO, "Load DMD [%d]", dmds.size());
                                // A provisional 0-based order is set before fromXml, and
                                // renumberDmds below replaces it with the 1-based order used
                                // elsewhere.
                                dmd.setOrder(dmds.size());
                                dmd.fromXml(doc, (Element) dmdNodes.item(index));
                                dmds.add(dmd);
                                dmd.getKeyMapping().addObserver(this);
                            }
                        }
                        renumberDmds();
                        break;
                    case "VariableList":
                        variables.fromXml(doc, e);
                        break;
                    case "BusinessHoursSet":
                        businessHours.fromXml(doc, e);
                        break;
                }
            }
        }
        // Clears the change flag raised while loading. dirty is not reset here, so a change
        // recorded by setAppVersion or setTemplate still shows through isModified.
        clearChanged();
    }

    @Override
    public boolean validate(List<LogEntry> errorList, String source) {
        int errorCount = errorList.size();
        if (projectName.getValue() == null || projectName.getValue().isEmpty()) {
            errorList.add(new LogEntry("Project Name is empty", Logger.Level.WARNING));
        }
        if (projectLocation == null || projectLocation.isEmpty()) {
            errorList.add(new LogEntry("Project Path is empty", Logger.Level.WARNING));
        }
        if (this.source == null) {
            errorList.add(new LogEntry("Source Connection is not defined", Logger.Level.WARNING));
        } else {
            this.source.validate(errorList, "[Source Connection] ");
        }
        if (target == null) {
            errorList.add(new LogEntry("Target Connection is not defined", Logger.Level.WARNING));
        } else {
            target.validate(errorList, "[Target Connection] ");
        }
        if (dmds == null) {
            errorList.add(new LogEntry("DMD List is not defined", Logger.Level.WARNING));
        } else {
            for (DataMappingDefinition dmd : dmds) {
                dmd.validate(errorList, "");
            }
        }
        if (errorList.size() > errorCount) {
            return false;
        }
        return true;
    }

    /**
     * Builds a fresh DOM through toXml and writes it indented. mkdir creates only the last missing
     * folder, so the folder above it must already exist.
     */
    public void save(String fileName) throws Exception {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        // root elements
        Document doc = docBuilder.newDocument();

        toXml(doc, null);

        // write the content into xml file
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        DOMSource domSource = new DOMSource(doc);
        File parentDir = new File(fileName).getParentFile();
        parentDir.mkdir();
        File xmlFile = new File(fileName);
        xmlFile.createNewFile();
        StreamResult result = new StreamResult(xmlFile);
        transformer.transform(domSource, result);

        log.logFormat(Logger.Level.INFO, "Project Saved to %s", fileName);

        // The XML file is already written at this point, so a rename failure is reported as a
        // partial success. Each cache recorded under an old name is renamed to the DMD's
        // identifier, and its old name is cleared only when the rename succeeds.
        try {
            for (DataMappingDefinition dmd : dmds) {
                String oldCacheName = dmd.getKeyMapping().getCacheName();
                if (oldCacheName != null && dmd.getIdentifier() != null
                        && projectFiles.renameCacheFile(oldCacheName, dmd.getIdentifier())) {
                    log.logFormat(Logger.Level.INFO, "IDCache '%s' has been renamed '%s'",
                            oldCacheName, dmd.getIdentifier());
                    dmd.getKeyMapping().clearCacheName();
                }
            }
        } catch (Exception ex) {
            throw new Exception("Project Saved, but failed to rename ID Cache History Files following changes to Form Mapping Identifiers", ex);
        }

        // This is skipped when the cache rename throws, so the project still reports itself
        // modified in that case.
        clearModified();
        notifyObservers();
    }

    @Override
    public String toString() {
        // For example, name "Alpha" at version 3 gives "Alpha v3".
        return String.format("%s v%d", this.getProjectName(), this.getVersion());
    }

    @Override
    public ObservableList getTreeItems() {
        return dmds;
    }

    /**
     * Stores 1-based positions, so the first DMD gets order 1.
     */
    private void renumberDmds() {

        for (int i = 0; i < dmds.size(); i++) {
            dmds.get(i).setOrder(i + 1);
        }
    }

    /**
     * Asks every DMD's field mappings and source inclusion filter to add descriptions of
     * references to changedDMD that no longer hold. withRemove is passed through to them
     * unchanged.
     */
    public List<String> getInvalidReferences(DataMappingDefinition changedDMD, boolean withRemove) {
        List<String> invalidList = new ArrayList<>();
        for (DataMappingDefinition dmd : dmds) {
            dmd.getFieldMappings().collectInvalidReferences(invalidList, changedDMD, withRemove);
            dmd.getSourceInclusionFilter().addInvalidReferences(invalidList, changedDMD, withRemove);
        }
        return invalidList;
    }

    /**
     * Returns true when nothing is invalid. Otherwise it sends one event whose text is the
     * message, a blank line, and each reference on its own line indented by three spaces. The
     * trailing newline is removed.
     */
    public boolean reportInvalidReferences(DataMappingDefinition changedDMD, boolean withRemove, String message) {
        List<String> invalidList = getInvalidReferences(changedDMD, withRemove);
        if (invalidList.isEmpty() == false) {
            StringBuilder builder = new StringBuilder();
            builder.append(message).append("\n\n");
            for (String reference : invalidList) {
                builder.append("   ").append(reference).append("\n");
            }
            builder.delete(builder.length() - 1, builder.length());
            notifyObservers(new ChangeEvent(this, ChangeEvent.ChangeType.INVALIDATE_MAPPING, builder.toString()));
        }
        return invalidList.isEmpty();
    }

    /**
     * Validate that business hours are defined if business hours restrictions are set on any
     * mapping
     *
     * @return 0
     * @throws Exception if restrictions are set, but no hours are defined
     */
    public int checkBusinessHours() throws Exception {
        // Returns 0 or throws. It throws only when the schedule is empty and at least one DMD has
        // a business hours option other than NONE, naming up to five of them.
        int invalidCount = 0;
        if (getBusinessHours() == null || getBusinessHours().size() == 0) {
            String restrictedDMDs = describeRestrictedDmds(5);
            if (restrictedDMDs.length() > 0) {
                throw new Exception("No Business Hours have been defined, and "
                        + "Business Hours Restrictions have been set on the following mappings:\n"
                        + restrictedDMDs);
            }
        }
        return invalidCount;
    }

    public boolean hasBusinessHourRestrictions() {
        for (DataMappingDefinition dmd : dmds) {
            if (dmd.getBusinessHours() != DataMappingDefinition.BusinessHoursOption.NONE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists up to maxReturned display names, one per line, while counting every restricted DMD.
     * For example, 7 restricted DMDs with a limit of 5 give five names followed by "and 2
     * more...". A limit of 0 or less gives an empty string.
     */
    private String describeRestrictedDmds(int maxReturned) {
        int restrictedCount = 0;
        StringBuilder restrictedDMDs = new StringBuilder();
        for (DataMappingDefinition dmd : dmds) {
            if (dmd.getBusinessHours() != DataMappingDefinition.BusinessHoursOption.NONE) {
                if (maxReturned > 0 && restrictedCount < maxReturned) {
                    if (restrictedDMDs.length() > 0) {
                        restrictedDMDs.append("\n");
                    }
                    restrictedDMDs.append(dmd.getDisplayName(false));
                }
                restrictedCount++;
            }
        }
        if (maxReturned > 0 && restrictedCount > maxReturned) {
            restrictedDMDs.append(String.format("%n and %d more...", restrictedCount - maxReturned));
        }
        return restrictedDMDs.toString();
    }

    @Override
    public boolean hasChanged() {
        if (super.hasChanged()) {
            return true;
        }
        if (isModified()) {
            return true;
        }

        if (source != null && source.hasChanged()) {
            return true;
        }
        if (target != null && target.hasChanged()) {
            return true;
        }

        for (DataMappingDefinition dmd : dmds) {
            if (dmd.hasChanged()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void clearModified() {
        clearChanged();

        if (source != null) {
            source.clearModified();
        }
        if (target != null) {
            target.clearModified();
        }
        for (DataMappingDefinition dmd : dmds) {
            dmd.clearModified();
        }
        variables.clearModified();
        businessHours.clearModified();
        dirty = false;
    }

    /**
     * Duplicate form names collapse into one entry, and a DMD with a null form adds a single null.
     */
    public Set<String> getSourceIds() {
        Set<String> ids = new HashSet<>();
        for (DataMappingDefinition dmd : dmds) {
            ids.add(dmd.getSourceForm());
        }
        return ids;
    }

    public Set<String> getTargetIds() {
        Set<String> ids = new HashSet<>();
        for (DataMappingDefinition dmd : dmds) {
            ids.add(dmd.getTargetForm());
        }
        return ids;
    }

    @Override
    public VariableList getVariables() {
        return variables;
    }
    
    public BusinessHoursSchedule getBusinessHours() {
        return businessHours;
    }

    /**
     * A DMD that is not in the list has index -1, so it is neither first nor last.
     */
    public boolean isFirstDmd(DataMappingDefinition dmd) {
        if (dmds.size() == 0) {
            return false;
        }
        return dmds.indexOf(dmd) == 0;
    }

    public boolean isLastDmd(DataMappingDefinition dmd) {
        if (dmds.size() == 0) {
            return false;
        }
        return dmds.indexOf(dmd) >= dmds.size() - 1;
    }

    /**
     * dmd must be in the list. Otherwise isFirstDmd is false and the swap is given a negative
     * index. It swaps with the previous DMD, renumbers, and reports references to the moved DMD
     * that no longer hold.
     */
    public void moveDmdUp(DataMappingDefinition dmd) {
        if (!isFirstDmd(dmd)) {
            Collections.swap(dmds, dmds.indexOf(dmd), dmds.indexOf(dmd) - 1);
            renumberDmds();
            this.setChanged();
            reportInvalidReferences(dmd, false,
                    String.format("Moving the Mapping for %s upwards has resulted in the references to it becoming invalid.", dmd.getIdentifier()));
        }
    }

    /**
     * dmd must be in the list. After the swap, the DMD just above it is the neighbour that moved
     * up, and the report is about references to that neighbour.
     */
    public void moveDmdDown(DataMappingDefinition dmd) {
        if (!isLastDmd(dmd)) {
            Collections.swap(dmds, dmds.indexOf(dmd), dmds.indexOf(dmd) + 1);
            renumberDmds();
            this.setChanged();
            reportInvalidReferences(dmds.get(dmds.indexOf(dmd) - 1), false,
                    String.format("Moving the Mapping for %s upwards has resulted in the references to it becoming invalid.", dmds.get(dmds.indexOf(dmd) - 1).getIdentifier()));
        }
    }

    @Override
    public String describe() {
        // Needs projectFiles to be set, because the project root comes from it.
        return String.format("Project: %s%nVersion: %d%nSource: %s%nTarget: %s",
                this.projectFiles.getProjectRoot(),
                this.getVersion(),
                source == null ? "No Source Server" : source.describe(),
                target == null ? "No Target Server" : target.describe());
    }

    @Override
    public void setChanged() {
        super.setChanged();
        dirty = true;
    }

    /**
     * A cheap check of dirty comes first, and then each child is asked in turn. The first true
     * result ends the check.
     */
    @Override
    public boolean isModified() {
        // If we've determined that modifications have been made
        if (this.dirty) {
            return true;
        }

        if (source != null && source.isModified()) {
            return true;
        }
        if (target != null && target.isModified()) {
            return true;
        }
        if (dmds != null) {
            for (DataMappingDefinition dmd : dmds) {
                if (dmd.isModified()) {
                    return true;
                }
            }
        }
        if (variables.isModified()) {
            return true;
        }
        if (businessHours.isModified()) {
            return true;
        }
        return false;
    }

    @Override
    public void update(java.util.Observable observable, Object arg) {
        if (observable instanceof KeyMapping && arg instanceof DataMappingDefinition
                && dmds.contains(((DataMappingDefinition) arg))) {
            dmds.set(dmds.indexOf(((DataMappingDefinition) arg)), ((DataMappingDefinition) arg));
        }
    }

    /**
     * Concatenates the usage lists of all DMDs in project order. Duplicates are kept.
     */
    public List<String> getVariableUsages(String variableIdentifier) {
        List usages = new ArrayList<>();
        for (DataMappingDefinition dmd : dmds) {
            usages.addAll(dmd.getVariableUsages(variableIdentifier));
        }
        return usages;
    }

    /**
     * Collects, from every DMD's source inclusion filter, the value set field that filter names
     * for the given DMD's source form. Filters with no such field are skipped.
     */
    public Set<String> getValueSetFields(DataMappingDefinition dmd) {
        Set<String> valSetFieldSet = new HashSet<>(10);
        for (DataMappingDefinition item : dmds) {
            String valSetField = item.getSourceInclusionFilter().getValueSetFieldFor(dmd.getSourceForm());
            if (valSetField != null) {
                valSetFieldSet.add(valSetField);
            }
        }

        return valSetFieldSet;
    }

    @Override
    public int replaceIdentifier(String oldIdentifier, String newIdentifier) {
        int replaceCount = 0;
        for (DataMappingDefinition dmd : dmds) {
            replaceCount += dmd.replaceIdentifier(oldIdentifier, newIdentifier);
        }
        return replaceCount;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Project) {
            Project other = (Project) obj;
            return (getProjectName() != null ? getProjectName().equals(other.getProjectName()) : other.getProjectName() == null) 
                    && (this.projectLocation != null ? this.projectLocation.equals(other.projectLocation) : other.projectLocation == null);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.projectName.getValue());
        hash = 97 * hash + Objects.hashCode(this.projectLocation);
        return hash;
    }

    /**
     * Both connections must be set. True only when the two server types are the same and that type
     * is REMEDY or SNOW.
     */
    public boolean isRemedyOrSnow() {
        return source.serverType == target.serverType
                && (source.serverType == Connection2.ServerType.REMEDY
                || source.serverType == Connection2.ServerType.SNOW);
    }

    /**
     * Both connections must be set, and both must be REMEDY servers.
     */
    public boolean isBothRemedy() {
        return source.serverType == Connection2.ServerType.REMEDY
                && target.serverType == Connection2.ServerType.REMEDY;
    }

    /**
     * Both connections must be set. The test is the same as isBothRemedy.
     */
    public boolean isRemedyConnections() {
        return source.serverType == Connection2.ServerType.REMEDY
                && target.serverType == Connection2.ServerType.REMEDY;
    }

    /**
     * Look for Mappings without Identifiers and set an Identifier on each
     *
     * @return a List with one entry for each Identifier that has been set
     */
    public List<String> generateMissingIdentifiers() {
        // A null or empty identifier is replaced with the DMD's target display name. One entry is
        // added to the list for each DMD updated.
        List<String> updateList = new ArrayList<>();
        for (DataMappingDefinition dmd : dmds) {
            if (dmd.getIdentifier() == null || dmd.getIdentifier().isEmpty()) {
                dmd.setIdentifier(dmd.getTargetDisplayName());
                updateList.add(String.format("DMD Identifier Set : newID"));
            }
        }
        return updateList;
    }

    /**
     * Look in all DMDs to find locations referencing the Migratable object (either a
     * DataMappingDefintion or a Variable)
     *
     * @param object the Migratable object to be searched for in this Project
     * @param sourceDescription the reference name of the source component being searched (e.g. a
     * variable name)
     * @param references a list of ProjectReferences that will contain all the places where this
     * object is directly of indirectly referenced
     * @param deepSearch whether to search DMD Nested Field Mapping definitions etc (True) or only
     * human-readable formats (False)
     * @return True if any references were discovered
     */
    @Override
    public boolean findReferences(Migratable object,
            String sourceDescription, List<ProjectReference> references, boolean deepSearch) {
        boolean added = false;
        // |= runs the search on every DMD instead of stopping at the first hit. Each location is
        // labelled with the prefix, for example "Var X: Mapping [Inc]", or "Mapping [Inc]" when
        // the description is empty.
        for (DataMappingDefinition dmd : dmds) {
            added |= dmd.findReferences(object,
                    String.format("%s%sMapping [%s]",
                            sourceDescription,
                            (sourceDescription.isEmpty() ? "" : ": "),
                            dmd.getIdentifier()),
                    references,
                    deepSearch);
        }
        return added;
    }

    /**
     * Look in the DMDs from the startDMD onwards to find locations referencing the object
     *
     * @param object the Migratable object to be searched for in this Project
     * @param sourceDescription the reference name of the source component being searched (e.g. a
     * variable name)
     * @param references a list of ProjectReferences that will contain all the places where this
     * object is directly of indirectly referenced
     * @param startDMD the DataMappingDefinition object to start with. We search this mapping
     * and all others after it
     * @param deepSearch whether to search DMD Nested Field Mapping definitions etc (True) or only
     * human-readable formats (False)
     * @return True if any references were discovered
     */
    public boolean findReferencesFrom(Migratable object,
            String sourceDescription, List<ProjectReference> references,
            DataMappingDefinition startDMD, boolean deepSearch) {
        boolean added = false;
        // The sublist starts at startDMD inclusive. startDMD must be in the list, because an index
        // of -1 makes subList throw.
        for (DataMappingDefinition dmd : dmds.subList(dmds.indexOf(startDMD), dmds.size())) {
            added |= dmd.findReferences(object,
                    String.format("%s%sMapping [%s]",
                            sourceDescription,
                            (sourceDescription.isEmpty() ? "" : ": "),
                            dmd.getIdentifier()),
                    references,
                    deepSearch);
        }
        return added;
    }

    public int countIncompleteDmds() {
        // Counts DMDs whose enabled flag is false.
        int count = 0;
        for (DataMappingDefinition dmd : dmds) {
            if (!dmd.isEnabled()) {
                count++;
            }
        }
        return count;
    }

    /**
     * @return true if the source and target servers are of the same type
     */
    public boolean hasMatchingConnectionTypes () {
        // Both connections must be set before this is called.
        return this.source.getServerType() == this.target.getServerType();
    }
    
    /**
     * @return the list of Mappings that can apply source filters - i.e. where the source and target forms are of the same type
     */
    public List<DataMappingDefinition> getFilterableDmds() {
        // When the server types differ, a shared immutable empty list is returned, so callers must
        // not add to it.
        if (hasMatchingConnectionTypes()) {
            List<DataMappingDefinition> filterable = new ArrayList<>();
            for (DataMappingDefinition dmd : dmds) {
                if (dmd.isSameSourceAndTarget()) {
                    filterable.add(dmd);
                }
            }
            return filterable;
        } else {
            return Collections.EMPTY_LIST;
        }
    }
    
    /**
     * Each DMD is updated before the property, so listeners on diffs already see per-DMD
     * differences. The list passed in is stored as given.
     */
    public void setDiffs(List<DiffResult> diffList) {
        for (DataMappingDefinition dmd : dmds) {
            dmd.setDifferences(diffList);
        }
        diffs.setValue(diffList);
    }
    public void clearDiffs() {
        for (DataMappingDefinition dmd : dmds) {
            dmd.clearDifferences();
        }
        diffs.setValue(null);
    }
    
    // Changes to these properties are reported as updates of the DMD list
    private static Observable[] observablesOf(DataMappingDefinition dmd) {
        return new Observable[] 
                {
                    dmd.enabledProperty(), 
                    dmd.orderProperty(), 
                    dmd.identifierProperty()
                }; 
    }
    /**
     * This is an instance field initialised before any constructor body runs, so it is already set
     * when the file-based constructor builds the DMD list.
     */
    private final Callback<DataMappingDefinition, Observable[]> extractor = (DataMappingDefinition dmd) -> observablesOf(dmd);
    
}
