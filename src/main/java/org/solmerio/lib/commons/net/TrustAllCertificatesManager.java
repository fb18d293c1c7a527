package org.solmerio.lib.commons.net;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that accepts every certificate chain without validation. Only for connections where certificate
 * validation has explicitly been disabled (e.g. self-signed certificates in internal networks).
 */
public class TrustAllCertificatesManager implements X509TrustManager {

	/** Accepts every client certificate chain. */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		// Every chain is trusted.
	}

	/** Accepts every server certificate chain. */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
		// Every chain is trusted.
	}

	/** Returns no accepted issuers, as no issuer is checked. */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
