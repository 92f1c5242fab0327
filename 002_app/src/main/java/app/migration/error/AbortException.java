/*
 * Extends Throwable directly, so catch blocks for Exception do not catch it.
 */
package app.migration.error;

public class AbortException extends Throwable
{

}
