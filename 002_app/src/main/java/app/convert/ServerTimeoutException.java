package app.convert;

/**
 * Timeout exception class holding a reference to the server which timed out
 */
public class ServerTimeoutException extends ConnectionException {
    public final BaseServer server2;

    public ServerTimeoutException(BaseServer server, Exception ex) {
        super(server, String.format("Timout on Server during operation\n[%s]", server.getServerAddress()));
        this.server2 = server;
    }
}
