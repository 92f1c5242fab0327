/*
 * Backs a JavaFX form for a server URL and credentials held in one ServiceNowConnection.
 * loadConnection adopts the passed connection or creates a new one, and unlike the Oracle and
 * Remedy controllers it fills the fields in both cases from whichever object results. buildResult
 * writes the URL back into that object, and the credentials too when they changed; there is no
 * port field. The test button builds a separate connection from the typed values, logs in, and
 * then calls testConnection.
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import app.connection.LogEntry;
import app.connection.Logger;
import app.convert.ServiceNowServer;
import app.dialog.Dialogs;
import app.mapping.Connection2;
import app.mapping.Connection2.Role;
import app.mapping.Project2;
import app.mapping.ServiceNowConnection;

public class ServiceNowConnectionController implements ExpressionHost, Initializable {
    @FXML
    private Label title;
    @FXML
    private TextField serverURL;
    @FXML
    private TextField userName;
    @FXML
    private PasswordField password;
    @FXML
    private CheckBox chkSaveAuthentication;
    /**
     * Null until loadConnection or buildResult runs; the change checks, validateInput and the test
     * handler read it without a null check.
     */
    private ServiceNowConnection snowConnection;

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
            // A null or foreign connection type is replaced by a new ServiceNowConnection built
            // for this project and role.
            if (connection == null || !(connection instanceof ServiceNowConnection)) {
                snowConnection = new ServiceNowConnection(project, cRole, loadAuthentication);
            }
            else {
                snowConnection = (ServiceNowConnection) connection;
            }
            // For a role constant named A, the title reads "A Connection [Service Now]".
            title.setText(String.format("%s Connection [%s]", cRole.name(), "Service Now"));
            // The fields are filled after the branch, so a newly created connection also shows its
            // own values.
            serverURL.setText(snowConnection.getEndpoint());
            userName.setText(snowConnection.getUser());
            chkSaveAuthentication.setSelected(snowConnection.hasStoredCredentials());
            // A null or empty password both become an empty field.
            if (snowConnection.getPassword() != null && !snowConnection.getPassword().isEmpty()) {
                password.setText(snowConnection.getPassword());
            }
            else {
                password.setText("");
            }
        } catch (Exception ex) {
            // Exceptions without a message fall back to the class name.
            Dialogs.showError("Unexpected Error", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
        }
    }

    @Override
    public Connection2 buildResult(Project2 project, Role cRole, boolean loadAuthentication) {
        if (snowConnection == null) {
            snowConnection = new ServiceNowConnection(project, cRole, loadAuthentication);
        }
        // The URL is read back through getEndpoint but set through setUrl.
        snowConnection.setUrl(serverURL.getText());
        // Credentials are written only when they changed, so an untouched form keeps the stored
        // ones; a failure is reported in a dialog.
        if (isCredentialsChanged()) {
            try {
                snowConnection.setCredentials(userName.getText(), password.getText(), chkSaveAuthentication.isSelected());
            } catch (Exception ex) {
                Dialogs.showExceptionError(project, "Failure while setting Authentication", ex);
            }
        }
        return snowConnection;
    }

    @Override
    public Connection2 getResult() {
        return snowConnection;
    }

    @FXML
    public void handleSNowTestConnection(ActionEvent event) {
        try {
            ServiceNowConnection conn = new ServiceNowConnection(snowConnection.getContext(), serverURL.getText(),
                        userName.getText(), password.getText());
            // Unlike the other two test handlers, this server receives a Logger rather than null.
            ServiceNowServer server = new ServiceNowServer(new Logger("", false));

            try {
                // Both login and testConnection must return without throwing before success is
                // shown, and close runs in the finally block for either outcome.
                server.login(conn.getEndpoint(), conn.getUser(), conn.getPassword());
                server.testConnection();
                Dialogs.showInfo("Connection Test Success", String.format("Able to connect to the server at %s with the given credentials.", conn.getEndpoint()));
            } catch (Exception e) {
                Dialogs.showError("Connection Test Failed", e.getMessage());
            } finally {
                server.close();
            }
        } catch (Exception ex) {
            // Unlike the other controllers, this dialog shows no stack trace.
            Dialogs.showError("Unexpected Error", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
        }
    }

    @Override
    public void setServerEditable(boolean canChange) {
        // Only the URL is locked; the credentials stay editable.
        serverURL.setEditable(canChange);
    }

    @Override
    public boolean isServerChanged() {
        if (snowConnection == null)
            return false;

        // The URL is the only server setting, so it alone decides whether the server changed.
        return (!equalsOrEmpty(snowConnection.getEndpoint(), serverURL.getText()));
    }

    @Override
    public boolean isSaveAuthentication() {
        return chkSaveAuthentication.isSelected();
    }

    @Override
    public boolean isCredentialsChanged() {
        // True when the password, the user name or the save-credentials checkbox differs from the
        // held connection.
        return !equalsOrEmpty(password.getText(), snowConnection.getPassword())
            || !equalsOrEmpty(userName.getText(), snowConnection.getUser())
            || chkSaveAuthentication.isSelected() != snowConnection.hasStoredCredentials();
    }

    @Override
    public boolean validateInput(String sourceMsg) {
        // The candidate is built from the current field text, so validation sees exactly what was
        // typed; only the first logged entry is shown.
        ServiceNowConnection candidate = new ServiceNowConnection(snowConnection.getContext(), serverURL.getText(),
                        userName.getText(), password.getText());
        List<LogEntry> eList = new ArrayList<>();
        if (!candidate.validate(eList, sourceMsg)) {
            Dialogs.showLoggedError(snowConnection.getContext(), "Invalid Server Properties", eList.get(0).getMessage());
            return false;
        }
        return true;
    }

}
