package com.melnevo.core.utils.ssl;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.solmerio.lib.commons.date.DateTimeUtils;

/** A parsed and ready to use client certificate. */
public record ClientCertificate(
		/** The SSL context presenting the certificate and trusting the server certificates. */
		SSLContext sslContext,

		/** The trust manager used for checking the server certificates. */
		X509TrustManager trustManager,

		/** The certificate to present to the server. */
		X509Certificate certificate) {

	/** Returns whether the certificate is currently in its validity period. */
	public boolean isCurrentlyValid() {
		try {
			// Compares against the current system time and signals both directions (expired or not
			// yet valid) with separate checked exceptions.
			certificate.checkValidity();
			return true;
		} catch (CertificateExpiredException | CertificateNotYetValidException e) {
			return false;
		}
	}

	/**
	 * Returns whether the certificate is not yet valid, but will become valid in the future. This usually is caused by
	 * inaccurate system time either on the certificate's issuer or on this service's system.
	 */
	public boolean startsInTheFuture() {
		// Only looks at the start of the validity period; an expired certificate returns false
		// here.
		return certificate.getNotBefore().toInstant().isAfter(DateTimeUtils.now());
	}
}
