/*
 * Transport exception for connection errors, carrying only the caller's message.
 */
package app.transport;

public final class ConnectionErrorException extends TransportException {

	public ConnectionErrorException(String message) {
		super(message);
	}
}
