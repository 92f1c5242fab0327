/*
 * Lets a component hand out the Logger that others write to.
 */
package app.connection;

public interface LoggerProvider {
    public Logger getLogger();
}
