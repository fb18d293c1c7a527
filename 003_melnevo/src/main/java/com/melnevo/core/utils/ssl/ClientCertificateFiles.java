package com.melnevo.core.utils.ssl;

import java.nio.file.Path;

/**
 * The two files storing the parts of a client certificate: the certificate chain and the private key.
 *
 * @param certificatePath the first one contains the client certificate followed by any intermediate certificates
 * @param privateKeyPath  the second one contains the private key belonging to the client certificate
 */
public record ClientCertificateFiles(Path certificatePath, Path privateKeyPath) {
	/**
	 * Normalizing keeps equals and hashCode consistent for the same file: "a/./cert.pem" and
	 * "a/cert.pem" become the same key in the store's map, so only one watcher pair exists per
	 * file.
	 */
	public ClientCertificateFiles {
		certificatePath = certificatePath.normalize();
		privateKeyPath = privateKeyPath.normalize();
	}
}
