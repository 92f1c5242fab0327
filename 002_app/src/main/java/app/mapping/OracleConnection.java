package app.mapping;

import app.connection.LogEntry;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A connection to an Oracle database: host, port, SID and schema ("ALL" reads every schema)
 */
public class OracleConnection extends Connection2 {

    private String dataSource = "";
    private int port = 0;
    private String serviceName = "";
    private String schema = "";

    public OracleConnection(Project2 context, Role role, boolean loadAuthentication) {
        super(context, role, ServerType.ORACLE, loadAuthentication);
    }

    public OracleConnection(Project2 context, String dataSource, String user, String password, String port,
            String serviceName, String schema) {
        super(context, Role.TEST, ServerType.ORACLE, false);
        this.dataSource = dataSource;
        this.port = parsePort(port);
        this.serviceName = serviceName;
        this.schema = schema;
        setCredentials(user, password);
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        if (!dataSource.equals(this.dataSource)) {
            this.dataSource = dataSource;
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

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        if (!serviceName.equals(this.serviceName)) {
            this.serviceName = serviceName;
            setChanged();
        }
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        if (!schema.equals(this.schema)) {
            this.schema = schema;
            setChanged();
        }
    }

    @Override
    public String getServerKey() {
        return String.format("%s:%s:%d:%s", serverType, dataSource, port, serviceName);
    }

    @Override
    public void copyFrom(Connection2 other) {
        super.copyFrom(other);
        if (other instanceof OracleConnection) {
            OracleConnection o = (OracleConnection) other;
            dataSource = o.dataSource;
            port = o.port;
            serviceName = o.serviceName;
            schema = o.schema;
        }
    }

    @Override
    public Element toXml(Document doc, Element parent) {
        Element connection = super.toXml(doc, parent);
        addElement(doc, connection, "DataSource", dataSource);
        addElement(doc, connection, "Port", Integer.toString(port));
        addElement(doc, connection, "ServiceName", serviceName);
        addElement(doc, connection, "Schema", schema);
        return connection;
    }

    @Override
    public void fromXml(Document doc, Element root) {
        dataSource = childText(root, "DataSource");
        port = parsePort(childText(root, "Port"));
        serviceName = childText(root, "ServiceName");
        schema = childText(root, "Schema");
        clearModified();
    }

    @Override
    public boolean validate(List<LogEntry> errorList, String source) {
        int errorCount = errorList.size();
        if (isEmpty(dataSource)) {
            addError(errorList, source, "Data Source (host) is not defined");
        }
        if (port <= 0) {
            addError(errorList, source, "Port must be a whole number above 0");
        }
        if (isEmpty(serviceName)) {
            addError(errorList, source, "Service Name (SID) is not defined");
        }
        if (isEmpty(schema)) {
            addError(errorList, source, "Schema is not defined (ALL for every schema)");
        }
        if (isEmpty(getUser())) {
            addError(errorList, source, "User Name is not defined");
        }
        return errorList.size() == errorCount;
    }

    @Override
    public String describe() {
        return String.format("Oracle DB %s:%d/%s, Schema %s, User %s", dataSource, port, serviceName, schema, getUser());
    }
}
