package UI;

import app.mapping.Connection2;
import app.mapping.Project2;

public interface ExpressionHost {

    void showMessage(String message);

    void applyResult(Connection2.Role role, Connection2 connection, Project2 session, boolean flag);

    Connection2 buildResult(Project2 session, Connection2.Role role, boolean flag);

    Connection2 getResult();

    void setBusy(boolean busy);

    boolean isValid();

    boolean isClosed();

    boolean isReadOnly();

    boolean hasToken(String token);
    
}
