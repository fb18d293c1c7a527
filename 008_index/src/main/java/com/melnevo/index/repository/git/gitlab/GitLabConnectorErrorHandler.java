/*
 * Turns a failed GitLab service call into a ConnectorValidationException whose message names the
 * failed action and explains the likely cause. The cause chain is searched first for certificate
 * problems, then for network reachability problems; otherwise the plain error message is used. In
 * all three cases the given exception is kept as the cause.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

/** Translates connector errors into user friendly messages. */
public final class GitLabConnectorErrorHandler {

	private static final String CUSTOM_CERTIFICATES_DOC_URL =
			"https://docs.melnevo.com/howto/connecting-via-https/#using-self-signed-certificates";

	private GitLabConnectorErrorHandler() {
	}

	/**
	 * actionDescription is placed after "Could not", so "read the project" gives "Could not read
	 * the project because ...". Certificate checks come first, so a chain holding both an
	 * SSLException and a SocketTimeoutException gets the certificate message.
	 */
	public static ConnectorValidationException toValidationException(ServiceCallException e, String actionDescription) {
		if (hasCauseOfType(e, SSLException.class, CertificateException.class,
				CertPathBuilderException.class,
				CertPathValidatorException.class)) {
			return new ConnectorValidationException("Could not " + actionDescription
					+ " because the SSL/TLS certificate of the GitLab server could not be validated. "
					+ "This usually means the server uses a self-signed or otherwise untrusted certificate. "
					+ "See " + CUSTOM_CERTIFICATES_DOC_URL + " for how to import custom certificates into Melnevo. "
					+ "Original error: " + e.getMessage(), e);
		}
		if (hasCauseOfType(e, UnknownHostException.class, ConnectException.class,
				NoRouteToHostException.class, SocketTimeoutException.class)) {
			return new ConnectorValidationException("Could not " + actionDescription
					+ " because the GitLab server could not be reached. "
					+ "Please verify that the configured URL is correct and the server is reachable. "
					+ "Original error: " + e.getMessage(), e);
		}
		return new ConnectorValidationException("Could not " + actionDescription + ": " + e.getMessage(), e);
	}

	@SafeVarargs
	private static boolean hasCauseOfType(Throwable t, Class<? extends Throwable>... exceptionClasses) {
		// Walks from t through each getCause() link and returns true as soon as any link is an
		// instance of any given class, subclasses included.
		for (Throwable current = t; current != null; current = current.getCause()) {
			for (Class<? extends Throwable> exceptionClass : exceptionClasses) {
				if (exceptionClass.isInstance(current)) {
					return true;
				}
			}
			if (current.getCause() == current) {
				break;
			}
		}
		return false;
	}
}
