package UI;

import app.mapping.Connection2;
import app.mapping.Project2;

public interface ExpressionHost {

    void setTitle(String message);

    void loadConnection(Connection2.Role role, Connection2 connection, Project2 session, boolean flag);

    Connection2 buildResult(Project2 session, Connection2.Role role, boolean flag);

    Connection2 getResult();

    void setServerEditable(boolean busy);

    boolean isServerChanged();

    boolean isSaveAuthentication();

    boolean isCredentialsChanged();

    boolean validateInput(String token);
    
}
