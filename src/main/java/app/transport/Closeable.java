/*
 * Single-method close contract extended by the transport ResultHolder and Session interfaces.
 */
package app.transport;

public interface Closeable {

	void close();
}
