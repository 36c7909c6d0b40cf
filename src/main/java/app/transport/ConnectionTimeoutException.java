/*
 * Transport exception for timeouts, with either a fixed message or a wrapped cause.
 */
package app.transport;

public final class ConnectionTimeoutException extends TransportException {

	public ConnectionTimeoutException() {
		super("Connection timeout");
	}

	public ConnectionTimeoutException(Exception cause) {
		super(cause);
	}
}
