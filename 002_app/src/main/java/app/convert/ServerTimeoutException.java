package app.convert;

/**
 * Timeout exception class holding a reference to the server which timed out
 */
public class ServerTimeoutException extends ConnectionException {
    public ServerTimeoutException(BaseServer server, Exception ex) {
        // The message carries the server address on its own line.
        super(server, String.format("Timout on Server during operation\n[%s]", server.getServerAddress()));
    }
}
