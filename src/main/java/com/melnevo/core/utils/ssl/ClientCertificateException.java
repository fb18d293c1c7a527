package com.melnevo.core.utils.ssl;

/**
 * Thrown if a client certificate cannot be loaded: its files cannot be read, the private key does not belong to the
 * certificate, the certificate may not be used for client authentication, or the {@link ClientCertificateStore} was
 * shut down.
 */
public class ClientCertificateException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ClientCertificateException(String message) {
		super(message);
	}

	/** Constructor. */
	public ClientCertificateException(String message, Throwable cause) {
		super(message, cause);
	}
}
