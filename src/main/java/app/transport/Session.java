/*
 * Closeable session contract: begin, finish, fork, set retries, expose ResultHolder state.
 */
package app.transport;

public interface Session extends Closeable {
	void begin();

	void setRetryCount(int retryCount);

	ResultHolder getState();

	Session fork();

	void finish();
}
