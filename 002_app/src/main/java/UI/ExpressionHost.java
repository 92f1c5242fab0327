/*
 * Contract for a view that edits a Connection2 for a role and project: it loads a connection,
 * builds and returns a result, reports what changed, and validates input.
 */
package UI;

import app.mapping.Connection2;
import app.mapping.Project2;

public interface ExpressionHost {

    void setTitle(String title);

    void loadConnection(Connection2.Role role, Connection2 connection, Project2 project, boolean loadAuthentication);

    Connection2 buildResult(Project2 project, Connection2.Role role, boolean loadAuthentication);

    Connection2 getResult();

    void setServerEditable(boolean canChange);

    boolean isServerChanged();

    boolean isSaveAuthentication();

    boolean isCredentialsChanged();

    boolean validateInput(String sourceMsg);
    
}
