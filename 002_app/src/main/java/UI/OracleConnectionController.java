/*
 * Backs a JavaFX form for a database connection's host, service name, port, schema and
 * credentials, all held in one OracleConnection. loadConnection must run first: it either adopts
 * the passed OracleConnection and copies its values into the fields, or creates a fresh one and
 * leaves the fields as they are. buildResult later writes the field text back onto that same
 * object, and isServerChanged and isCredentialsChanged compare the field text against it.
 * validateInput and the test button instead build a separate OracleConnection from the current
 * text, so neither of them alters the held object.
 */
package UI;

import static app.util.AppConstants.equalsOrEmpty;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import app.connection.LogEntry;
import app.convert.OracleDataSource;
import app.dialog.Dialogs;
import app.mapping.Connection2;
import app.mapping.Connection2.Role;
import app.mapping.OracleConnection;
import app.mapping.Project2;

/**
 * Controller for the connection settings for Oracle.
 */
public class OracleConnectionController implements ExpressionHost, Initializable {
    /**
     * Null until loadConnection or buildResult runs; isCredentialsChanged, validateInput and the
     * test handler read it without a null check, so they rely on one of those having run first.
     */
    private OracleConnection oracleConnection = null;
    @FXML
    private Label title;
    @FXML
    private Button btnOracleTest;
    @FXML
    private TextField dataSource;
    @FXML
    private TextField serviceName;
    @FXML
    private TextField port;
    @FXML
    private TextField userName;
    @FXML
    private PasswordField password;
    @FXML
    private TextField schema;
    @FXML
    private CheckBox chkSaveAuthentication;

    /**
     * Nothing to prepare here; field contents come from loadConnection.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    @Override
    public void setTitle(String title) {
        this.title.setText(title);
    }

    @Override
    public void loadConnection(Role cRole, Connection2 connection, Project2 project, boolean loadAuthentication) {
        try {
            // The title uses the role enum's name, so a role constant named A gives "A Connection
            // [Oracle DB]".
            title.setText(String.format("%s Connection [%s]", cRole.name(), "Oracle DB"));
            // A null or non-Oracle connection is replaced by a new OracleConnection, and the
            // fields keep whatever text they already had, because only the else branch fills them.
            if (connection == null || !(connection instanceof OracleConnection)) {
                oracleConnection = new OracleConnection(project, cRole, loadAuthentication);
            }
            else {
                oracleConnection = (OracleConnection) connection;

                dataSource.setText(oracleConnection.getDataSource());
                serviceName.setText(oracleConnection.getServiceName());

                chkSaveAuthentication.setSelected(oracleConnection.hasStoredCredentials());
                userName.setText(oracleConnection.getUser());
                // A null or empty stored password both show as an empty field.
                if (oracleConnection.getPassword() != null && !oracleConnection.getPassword().isEmpty()) {
                    password.setText(oracleConnection.getPassword());
                }
                else {
                    password.setText("");
                }

                // A port of 0 or below shows as blank rather than "0"; buildResult turns blank
                // text back into port 0.
                if (oracleConnection.getPort() > 0) {
                    port.setText(Integer.toString(oracleConnection.getPort()));
                }
                else {
                    port.setText("");
                }
                schema.setText(oracleConnection.getSchema());
            }
        } catch (Exception ex) {
            // Exceptions without a message fall back to the class name, so the dialog always has
            // text.
            Dialogs.showError("Unexpected Error", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
        }
    }

    @Override
    public Connection2 buildResult(Project2 project, Role cRole, boolean loadAuthentication) {
        // Covers a call to buildResult that was not preceded by loadConnection.
        if (oracleConnection == null) {
            oracleConnection = new OracleConnection(project, cRole, loadAuthentication);
        }
        oracleConnection.setDataSource(dataSource.getText());
        oracleConnection.setServiceName(serviceName.getText());
        oracleConnection.setSchema(schema.getText());
        // Credentials are written only when they differ from the held ones, so an untouched form
        // leaves the stored credentials as they were. A failure is shown in a dialog, and the port
        // is still applied afterwards.
        if (isCredentialsChanged()) {
            try {
                oracleConnection.setCredentials(userName.getText(), password.getText(), chkSaveAuthentication.isSelected());
            } catch (Exception ex) {
                Dialogs.showExceptionError(project, "Failure while setting Authentication", ex);
            }
        }
        // Blank or non-numeric text such as "" or "abc" makes parseInt throw, which stores port 0;
        // "42" stores 42.
        try {
            int pt = Integer.parseInt(port.getText());
            oracleConnection.setPort(pt);
        } catch (Exception e) {
            oracleConnection.setPort(0);
        }
        return oracleConnection;
    }

    @Override
    public Connection2 getResult() {
        return oracleConnection;
    }

    @Override
    public void setServerEditable(boolean canChange) {
        dataSource.setEditable(canChange);
        serviceName.setEditable(canChange);
        port.setEditable(canChange);
    }

    @Override
    public boolean isServerChanged() {
        if (oracleConnection == null)
            return false;

        // Unparseable port text counts as 0 here, matching what buildResult stores, so a blank
        // field against a stored port of 0 is not a change.
        int intPort = 0;
        try {
            intPort = Integer.parseInt(port.getText());
        } catch (Exception e) {}
        // One differing value among data source, service name, schema or port is enough to report
        // a change; credentials are checked separately in isCredentialsChanged.
        return (!equalsOrEmpty(oracleConnection.getDataSource(), dataSource.getText())
            || !equalsOrEmpty(oracleConnection.getServiceName(), serviceName.getText())
            || !equalsOrEmpty(oracleConnection.getSchema(), schema.getText())
            || oracleConnection.getPort() != intPort);
    }

    @Override
    public boolean isSaveAuthentication() {
        return chkSaveAuthentication.isSelected();
    }

    @Override
    public boolean isCredentialsChanged() {
        // True when the password, the user name or the save-credentials checkbox differs from the
        // held connection.
        return !equalsOrEmpty(password.getText(), oracleConnection.getPassword())
            || !equalsOrEmpty(userName.getText(), oracleConnection.getUser())
            || chkSaveAuthentication.isSelected() != oracleConnection.hasStoredCredentials();
    }

    @Override
    public boolean validateInput(String srcMsg) {
        // The candidate takes the raw field text, with the port still a string, so validation sees
        // exactly what was typed. Only the first logged entry is shown to the user.
        OracleConnection candidate = new OracleConnection(oracleConnection.getContext(), dataSource.getText(),
                                                       userName.getText(), password.getText(), port.getText(),
                                                       serviceName.getText(), schema.getText());
        List<LogEntry> eList = new ArrayList<>();
        if (!candidate.validate(eList, srcMsg)) {
            Dialogs.showLoggedError(oracleConnection.getContext(), "Invalid Server Properties", eList.get(0).getMessage());
            return false;
        }
        return true;
    }

    /**
     * Bound to the test button through FXML; it opens a real connection with the typed values and
     * reports either success or the exception's message.
     */
    @FXML
    private void handleOracleTestConnection(ActionEvent event) {
        try {
            OracleConnection conn = new OracleConnection(oracleConnection.getContext(), dataSource.getText(),
                                                       userName.getText(), password.getText(), port.getText(),
                                                       serviceName.getText(), schema.getText());
            OracleDataSource server = new OracleDataSource(null);

            try {
                // Success is reported only if openConnection returns without throwing.
                server.openConnection(conn.getDataSource(), conn.getPort(), conn.getServiceName(), conn.getSchema(), conn.getUser(), conn.getPassword());
                server.close();
                Dialogs.showInfo("Connection Test Success", String.format("Able to connect to server %s with the given credentials.", conn.getDataSource()));
            } catch (Exception e) {
                Dialogs.showError("Connection Test Failed", e.getMessage());
            } finally {
                server.close();
            }
        } catch (Exception ex) {
            // This outer catch covers failures while building the candidate or the data source,
            // and appends the stack trace to the dialog text.
            Dialogs.showError("Unexpected Error", String.format("%s\n%s", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage(), LogEntry.stackTraceOf(ex)));
        }
    }
}
