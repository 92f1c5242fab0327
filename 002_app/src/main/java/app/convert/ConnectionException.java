/*
 * Checked exception naming the BaseServer whose connection failed.
 */
package app.convert;

public class ConnectionException extends Exception {

	public final BaseServer server;

	public ConnectionException(BaseServer server, Exception ex) {
		// Reads the server address here, so a null server fails with NullPointerException.
		super(String.format("Failure to Connect to Server %s\n[%s]", server.getServerAddress(), ex.getMessage()), ex);
		this.server = server;
	}

	public ConnectionException(BaseServer server, String errorTxt) {
		super(errorTxt);
		this.server = server;
	}

}
