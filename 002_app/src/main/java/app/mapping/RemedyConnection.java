package app.mapping;

import app.connection.LogEntry;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A connection to a BMC Remedy AR System server: its name and port (0 = the port mapper)
 */
public class RemedyConnection extends Connection2 {

    private String serverName = "";
    private int port = 0;

    public RemedyConnection(Project2 context, Role role, boolean loadAuthentication) {
        super(context, role, ServerType.REMEDY, loadAuthentication);
    }

    public RemedyConnection(Project2 context, String serverName, String user, String password, String port) {
        super(context, Role.TEST, ServerType.REMEDY, false);
        this.serverName = serverName;
        this.port = parsePort(port);
        setCredentials(user, password);
    }

    public String getEndpoint() {
        return serverName;
    }

    public void setServerName(String serverName) {
        if (!serverName.equals(this.serverName)) {
            this.serverName = serverName;
            setChanged();
        }
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        if (port != this.port) {
            this.port = port;
            setChanged();
        }
    }

    @Override
    public String getServerKey() {
        return String.format("%s:%s:%d", serverType, serverName, port);
    }

    @Override
    public void copyFrom(Connection2 other) {
        super.copyFrom(other);
        if (other instanceof RemedyConnection) {
            serverName = ((RemedyConnection) other).serverName;
            port = ((RemedyConnection) other).port;
        }
    }

    @Override
    public Element toXml(Document doc, Element parent) {
        Element connection = super.toXml(doc, parent);
        addElement(doc, connection, "Server", serverName);
        addElement(doc, connection, "Port", Integer.toString(port));
        return connection;
    }

    @Override
    public void fromXml(Document doc, Element root) {
        serverName = childText(root, "Server");
        port = parsePort(childText(root, "Port"));
        clearModified();
    }

    @Override
    public boolean validate(List<LogEntry> errorList, String source) {
        int errorCount = errorList.size();
        if (isEmpty(serverName)) {
            addError(errorList, source, "Server Name is not defined");
        }
        if (port < 0) {
            addError(errorList, source, "Port must be a whole number (blank or 0 for the default)");
        }
        if (isEmpty(getUser())) {
            addError(errorList, source, "User Name is not defined");
        }
        return errorList.size() == errorCount;
    }

    @Override
    public String describe() {
        return String.format("Remedy Server %s%s, User %s", serverName, port > 0 ? ":" + port : "", getUser());
    }
}
