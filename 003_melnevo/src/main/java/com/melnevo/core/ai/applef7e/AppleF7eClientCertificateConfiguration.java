package com.melnevo.core.ai.applef7e;

import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.utils.ssl.ClientCertificate;
import com.melnevo.core.utils.ssl.ClientCertificateException;
import com.melnevo.core.utils.ssl.ClientCertificateFiles;
import com.melnevo.core.utils.ssl.ClientCertificateLoader;
import com.melnevo.core.utils.ssl.ClientCertificateStore;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Optional;

import okhttp3.OkHttpClient;

import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Holds the mTLS client certificate settings: whether mTLS is enabled and the paths of the certificate and its
 * private key.
 */
record AppleF7eClientCertificateConfiguration(boolean enabled, @Nullable String certificatePath, @Nullable String privateKeyPath) {

	/** @return the configured certificate files or empty if mTLS is disabled or the paths are missing or invalid. */
	Optional<ClientCertificateFiles> getFiles() {
		// Both paths must be non-empty, otherwise no file pair is built; validate reports which
		// one is missing.
		if (!enabled || StringUtils.isEmpty(certificatePath) || StringUtils.isEmpty(privateKeyPath)) {
			return Optional.empty();
		}
		try {
			// Path.of throws InvalidPathException for strings the file system cannot represent;
			// this is mapped to empty rather than propagated.
			return Optional.of(new ClientCertificateFiles(Path.of(certificatePath), Path.of(privateKeyPath)));
		} catch (InvalidPathException e) {
			return Optional.empty();
		}
	}

	/**
	 * Applies the client certificate to the given builder.
	 *
	 * @param clientCertificateStore the certificate store used to load the client certificate for mTLS.
	 * @throws AiModelResolutionException if the certificate paths are invalid, the certificate store is not set or the
	 *                                    certificate cannot be loaded.
	 */
	void applyTo(OkHttpClient.Builder okHttpBuilder, @Nullable ClientCertificateStore clientCertificateStore)
			throws AiModelResolutionException {
		// The store is checked first so a missing store is reported even when the paths are fine.
		if (clientCertificateStore == null) {
			throw new AiModelResolutionException("ClientCertificateStore not set");
		}
		Optional<ClientCertificateFiles> files = getFiles();
		if (files.isEmpty()) {
			throw new AiModelResolutionException("mTLS is enabled but no certificate and key paths are configured");
		}
		try {
			// Loading through the store fails early with a ClientCertificateException before the
			// socket factory is installed, and supplies the trust manager OkHttp needs next to the
			// factory.
			ClientCertificate clientCertificate = clientCertificateStore.get(files.get());
			// The reloading factory is built from the same files, so certificates replaced on disk
			// can take effect without rebuilding the client.
			okHttpBuilder.sslSocketFactory(clientCertificateStore.createReloadingSocketFactory(files.get()),
					clientCertificate.trustManager());
		} catch (ClientCertificateException e) {
			throw new AiModelResolutionException("Failed to load the client certificate for mTLS", e);
		}
	}

	/**
	 * Checks whether the mTLS settings are complete and the configured certificate is currently valid.
	 *
	 * @return a description of the problem or <code>null</code> if valid
	 */
	@Nullable
	String validate() {
		// A disabled configuration is valid regardless of the paths it holds.
		if (!enabled) {
			return null;
		}
		if (StringUtils.isEmpty(certificatePath)) {
			return "mTLS is enabled but no certificate path is configured!";
		}
		if (StringUtils.isEmpty(privateKeyPath)) {
			return "mTLS is enabled but no private key path is configured!";
		}

		Optional<ClientCertificateFiles> files = getFiles();
		if (files.isEmpty()) {
			return "The mTLS certificate and key paths are not valid file system paths!";
		}
		// Readability is checked before loading so the message names the unreadable file instead
		// of a generic load error.
		if (!Files.isReadable(files.get().certificatePath())) {
			return "The mTLS certificate " + certificatePath + " does not exist or is not readable!";
		}
		if (!Files.isReadable(files.get().privateKeyPath())) {
			return "The mTLS private key " + privateKeyPath + " does not exist or is not readable!";
		}

		try {
			X509Certificate certificate = ClientCertificateLoader.load(
					files.get().certificatePath(), files.get().privateKeyPath()).certificate();
			// checkValidity compares against the current time only, so a certificate valid now may
			// still expire later; expired and not-yet-valid certificates give the same message
			// prefix.
			certificate.checkValidity();
			return null;
		} catch (ClientCertificateException e) {
			return "The mTLS certificate could not be loaded: " + e.getMessage();
		} catch (CertificateExpiredException | CertificateNotYetValidException e) {
			return "The mTLS certificate is not currently valid: " + e.getMessage();
		}
	}
}
