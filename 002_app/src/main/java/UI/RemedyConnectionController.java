/*
 * Backs a JavaFX form for a server name, port and credentials, held in one RemedyConnection. It
 * follows the same sequence as the Oracle controller: loadConnection adopts or creates the
 * connection and fills the fields, buildResult writes the field text back into it, and the change
 * checks compare the two. Validation and the test button work on a separate RemedyConnection built
 * from the current text. The test also catches NoClassDefFoundError, which the JVM raises when a
 * class needed at run time cannot be loaded.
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
import app.convert.RemedyServer;
import app.dialog.Dialogs;
import app.mapping.Connection2;
import app.mapping.Connection2.Role;
import app.mapping.Project2;
import app.mapping.RemedyConnection;

public class RemedyConnectionController implements ExpressionHost, Initializable {
    /**
     * Set by loadConnection or buildResult; the change checks, validateInput and the test handler
     * read it without a null check.
     */
    private RemedyConnection remedyConnection = null;
    @FXML
    private Label title;
    @FXML
    private TextField serverName;
    @FXML
    private TextField userName;
    @FXML
    private PasswordField password;
    @FXML
    private TextField port;
    @FXML
    private Button btnRemedyTest;
    @FXML
    private CheckBox chkSaveAuthentication;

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
            // For a role constant named A, the title reads "A Connection [Remedy]".
            title.setText(String.format("%s Connection [%s]", cRole.name(), "Remedy"));
            // A new connection leaves the fields untouched, since only the else branch copies
            // values into them.
            if (connection == null || !(connection instanceof RemedyConnection)) {
                remedyConnection = new RemedyConnection(project, cRole, loadAuthentication);
            }
            else {
                remedyConnection = (RemedyConnection) connection;
                // The server field is filled from getEndpoint but written back through
                // setServerName in buildResult.
                serverName.setText(remedyConnection.getEndpoint());

                chkSaveAuthentication.setSelected(remedyConnection.hasStoredCredentials());
                userName.setText(remedyConnection.getUser());

                // A null or empty stored password both become an empty field.
                if (remedyConnection.getPassword() != null && !remedyConnection.getPassword().isEmpty()) {
                    password.setText(remedyConnection.getPassword());
                }
                else {
                    password.setText("");
                }

                // A non-positive port shows as blank, which buildResult reads back as 0.
                if (remedyConnection.getPort() > 0) {
                    port.setText(Integer.toString(remedyConnection.getPort()));
                }
                else {
                    port.setText("");
                }
            }
        } catch (Exception ex) {
            Dialogs.showError("Unexpected Error", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
        }
    }

    @Override
    public Connection2 buildResult(Project2 project, Role cRole, boolean loadAuthentication) {
        if (remedyConnection == null) {
            remedyConnection = new RemedyConnection(project, cRole, loadAuthentication);
        }
        // Only the server name, credentials and port are written; this form has no schema or
        // service name.
        remedyConnection.setServerName(serverName.getText());

        // Credentials are replaced only when the password, the user or the save flag changed. A
        // failure is reported, and the port is still applied afterwards.
        if (isCredentialsChanged()) {
            try {
                remedyConnection.setCredentials(userName.getText(), password.getText(), chkSaveAuthentication.isSelected());
            } catch (Exception ex) {
                Dialogs.showExceptionError(project, "Failure while setting Authentication", ex);
            }
        }
        try {
            // Text such as "" or "x" throws here and stores port 0; "42" stores 42.
            int pt = Integer.parseInt(port.getText());
            remedyConnection.setPort(pt);
        } catch (Exception e) {
            remedyConnection.setPort(0);
        }
        return remedyConnection;
    }

    @Override
    public Connection2 getResult() {
        return remedyConnection;
    }

    /**
     * Public FXML handler for the test button; it logs in with the typed values instead of the
     * held connection.
     */
    @FXML
    public void handleRemedyTestConnection(ActionEvent event) {
        try {
            RemedyConnection conn = new RemedyConnection(remedyConnection.getContext(), serverName.getText(),
                                                       userName.getText(), password.getText(), port.getText());
            RemedyServer server = new RemedyServer(null);

            try {
                // Success is reported only if login returns without throwing.
                server.login(conn.getEndpoint(), conn.getUser(), conn.getPassword(), conn.getPort());
                server.close();
                Dialogs.showInfo("Connection Test Success", String.format("Able to connect to server %s with the given credentials.", conn.getEndpoint()));
            } catch (Exception e) {
                Dialogs.showError("Connection Test Failed", e.getMessage());
            } finally {
                server.close();
            }
        } catch (NoClassDefFoundError err) {
            // NoClassDefFoundError is an Error rather than an Exception, so the generic catch
            // below would not handle it; the dialog asks the user to set the library path and
            // restart.
            Dialogs.showError("AR System API is not correctly linked.", "Set the path to the API library using the ITSM Bridge configuration tool, then restart ITSM Bridge.");
        } catch (Exception ex) {
            // Failures outside the login attempt, such as building the candidate or the server,
            // are shown with a stack trace.
            Dialogs.showError("Unexpected Error", String.format("%s\n%s", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage(), LogEntry.stackTraceOf(ex)));
        }
    }

    @Override
    public void setServerEditable(boolean canChange) {
        // Credentials stay editable; only the server name and port are locked.
        serverName.setEditable(canChange);
        port.setEditable(canChange);
    }

    @Override
    public boolean isServerChanged() {
        if (remedyConnection == null)
            return false;

        // Unparseable port text counts as 0, matching what buildResult stores, so blank against a
        // stored 0 is no change.
        int intPort = 0;
        try {
            intPort = Integer.parseInt(port.getText());
        } catch (Exception e) {}
        // A different endpoint or port is enough to report a change; credentials are checked in
        // isCredentialsChanged.
        return (!equalsOrEmpty(remedyConnection.getEndpoint(), serverName.getText())
            || remedyConnection.getPort() != intPort);
    }

    @Override
    public boolean isSaveAuthentication() {
        return chkSaveAuthentication.isSelected();
    }

    @Override
    public boolean isCredentialsChanged() {
        // True when the password, the user name or the save-credentials checkbox differs from the
        // held connection.
        return !equalsOrEmpty(password.getText(), remedyConnection.getPassword())
            || !equalsOrEmpty(userName.getText(), remedyConnection.getUser())
            || chkSaveAuthentication.isSelected() != remedyConnection.hasStoredCredentials();
    }

    @Override
    public boolean validateInput(String sourceMsg) {
        // The candidate is built from the raw field text, with the port as typed; only the first
        // logged entry is shown.
        RemedyConnection candidate = new RemedyConnection(remedyConnection.getContext(), serverName.getText(),
                                                       userName.getText(), password.getText(), port.getText());
        List<LogEntry> eList = new ArrayList<>();
        if (!candidate.validate(eList, sourceMsg)) {
            Dialogs.showLoggedError(remedyConnection.getContext(), "Invalid Server Properties", eList.get(0).getMessage());
            return false;
        }
        return true;
    }

}
