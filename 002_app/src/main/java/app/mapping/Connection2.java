package app.mapping;

import app.connection.LogEntry;
import app.connection.Logger;
import app.convert.AuthStore;
import app.convert.BaseServer;

import java.util.List;
import java.util.Observable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The connection details of a project's source or target server. The user and password stay out of the project
 * file: when the user asks, {@link AuthStore} keeps them beside it.
 */
public abstract class Connection2 extends Observable implements Configurable {

    public enum Role {
        SOURCE, TARGET, TEST
    }

    public enum ServerType {
        REMEDY(BaseServer.REMEDY), SNOW(BaseServer.SERVICE_NOW), ORACLE(BaseServer.ORACLE);

        private final String label;

        ServerType(String label) {
            this.label = label;
        }
    }

    Project2 context;
    final ServerType serverType;
    private final Role role;
    private final AuthStore auth;
    private boolean modified = false;

    protected Connection2(Project2 context, Role role, ServerType serverType, boolean loadAuthentication) {
        this.context = context;
        this.role = role;
        this.serverType = serverType;
        this.auth = new AuthStore(context, this, loadAuthentication);
    }

    /**
     * Creates an empty connection of a server type, given by its name or its label
     */
    public static Connection2 createConnection(Project2 context, Role role, String serverType, boolean loadAuthentication) {
        ServerType type = parseServerType(serverType);
        if (type == null) {
            throw new IllegalArgumentException(String.format("Unknown Server Type [%s]", serverType));
        }
        switch (type) {
            case SNOW:
                return new ServiceNowConnection(context, role, loadAuthentication);
            case ORACLE:
                return new OracleConnection(context, role, loadAuthentication);
            default:
                return new RemedyConnection(context, role, loadAuthentication);
        }
    }

    public static ServerType parseServerType(String text) {
        for (ServerType type : ServerType.values()) {
            if (type.name().equalsIgnoreCase(text) || type.label.equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }

    public ServerType getServerType() {
        return serverType;
    }

    public String getTypeName() {
        return serverType.label;
    }

    public Role getRole() {
        return role;
    }

    public Project2 getContext() {
        return context;
    }

    /**
     * Identifies the server this connection reaches
     */
    public abstract String getServerKey();

    //region Credentials
    public String getUser() {
        return auth.getUser();
    }

    public String getPassword() {
        return auth.getPassword();
    }

    /**
     * The file the credentials are stored in
     */
    public String getPath() {
        return context == null ? "" : auth.getFilePath();
    }

    public boolean hasStoredCredentials() {
        return auth.fileExists();
    }

    public void loadCredentials(boolean loadAuthentication) {
        if (loadAuthentication) {
            auth.loadFromFile();
        }
    }

    /**
     * Sets the user and password, and stores them beside the project or removes the stored ones
     */
    public void setCredentials(String user, String password, boolean save) throws Exception {
        auth.setCredentials(user, password);
        auth.saveOrDelete(save);
    }

    protected void setCredentials(String user, String password) {
        auth.setCredentials(user, password);
    }
    //endregion

    /**
     * Takes the server details and credentials of another connection, without storing them
     */
    public void copyFrom(Connection2 other) {
        auth.setCredentials(other.getUser(), other.getPassword());
    }

    /**
     * Closes the server session of this connection, so that it logs in again with its current details
     */
    public void disconnect() throws Exception {
        if (context != null) {
            context.closeSession(role);
        }
    }

    //region Configurable
    @Override
    public Element toXml(Document doc, Element parent) {
        Element connection = doc.createElement("Connection");
        connection.setAttribute("ServerType", serverType.name());
        parent.appendChild(connection);
        return connection;
    }

    protected static void addElement(Document doc, Element parent, String name, String value) {
        Element e = doc.createElement(name);
        e.appendChild(doc.createTextNode(value == null ? "" : value));
        parent.appendChild(e);
    }

    protected static String childText(Element root, String name) {
        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE && nl.item(i).getNodeName().equals(name)) {
                return nl.item(i).getTextContent();
            }
        }
        return "";
    }

    protected static int parsePort(String port) {
        if (port == null || port.trim().isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(port.trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    protected static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    protected static void addError(List<LogEntry> errorList, String source, String message) {
        errorList.add(new LogEntry(source == null || source.trim().isEmpty() ? message : source.trim() + " " + message, Logger.Level.ERROR));
    }

    @Override
    public void clearModified() {
        modified = false;
        clearChanged();
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    @Override
    public void setChanged() {
        super.setChanged();
        modified = true;
    }
    //endregion

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Connection2 && getServerKey().equalsIgnoreCase(((Connection2) obj).getServerKey());
    }

    @Override
    public int hashCode() {
        return getServerKey().toUpperCase().hashCode();
    }

    @Override
    public String toString() {
        return String.format("%s [%s]", getTypeName(), getServerKey());
    }
}
