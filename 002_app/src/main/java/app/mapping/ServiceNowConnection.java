package app.mapping;

import app.connection.LogEntry;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A connection to a ServiceNow instance, by its URL
 */
public class ServiceNowConnection extends Connection2 {

    private String url = "";

    public ServiceNowConnection(Project2 context, Role role, boolean loadAuthentication) {
        super(context, role, ServerType.SNOW, loadAuthentication);
    }

    public ServiceNowConnection(Project2 context, String url, String user, String password) {
        super(context, Role.TEST, ServerType.SNOW, false);
        this.url = url;
        setCredentials(user, password);
    }

    public String getEndpoint() {
        return url;
    }

    public void setUrl(String url) {
        if (!url.equals(this.url)) {
            this.url = url;
            setChanged();
        }
    }

    @Override
    public String getServerKey() {
        return String.format("%s:%s", serverType, url);
    }

    @Override
    public void copyFrom(Connection2 other) {
        super.copyFrom(other);
        if (other instanceof ServiceNowConnection) {
            url = ((ServiceNowConnection) other).url;
        }
    }

    @Override
    public Element toXml(Document doc, Element parent) {
        Element connection = super.toXml(doc, parent);
        addElement(doc, connection, "URL", url);
        return connection;
    }

    @Override
    public void fromXml(Document doc, Element root) {
        url = childText(root, "URL");
        clearModified();
    }

    @Override
    public boolean validate(List<LogEntry> errorList, String source) {
        int errorCount = errorList.size();
        if (isEmpty(url)) {
            addError(errorList, source, "Server URL is not defined");
        } else if (!url.trim().toLowerCase().startsWith("http://") && !url.trim().toLowerCase().startsWith("https://")) {
            addError(errorList, source, "Server URL must start with http:// or https://");
        }
        if (isEmpty(getUser())) {
            addError(errorList, source, "User Name is not defined");
        }
        return errorList.size() == errorCount;
    }

    @Override
    public String describe() {
        return String.format("ServiceNow %s, User %s", url, getUser());
    }
}
