/*
 * Protocol runtime exception for signature failures, built from a message or wrapping a
 * NetException under a fixed message.
 */
package app.auth.negotiate;

import common.ProtocolRuntimeException;
import net.NetException;

public final class SignatureNegotiationException extends ProtocolRuntimeException {

	public SignatureNegotiationException(String message) {
		super(message);
	}

	public SignatureNegotiationException(NetException cause) {
		super("Signature error during negotiate validation", cause);
	}
}
