package com.melnevo.index.utils;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/** Utility class for handling CA bundles. */
public final class TruststoreUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private TruststoreUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Creates a temporary CA bundle file from the JVM's trusted certificates.
	 *
	 * @param tempDirectory directory where the CA bundle file should be created
	 * @return the Path to the created CA bundle file, or null if no certificates are available
	 */
	public static @Nullable Path createCaBundleFile(Path tempDirectory) {
		String pemBundle = getOrComputePemBundle();
		// An empty bundle means no trusted certificates were found or loading them failed; callers
		// get null instead of an empty file.
		if (pemBundle.isEmpty()) {
			return null;
		}

		// The file name is fixed, so repeated calls with the same directory overwrite the same
		// file.
		Path caFile = tempDirectory.resolve("ca-bundle.pem");
		try {
			Files.writeString(caFile, pemBundle, StandardCharsets.UTF_8);
			return caFile;
		} catch (IOException e) {
			LOGGER.error("Could not write CA bundle file", e);
			return null;
		}
	}

	/** Lazily computes the PEM bundle once, using the holder class idiom. */
	private static String getOrComputePemBundle() {
		return PemBundleHolder.PEM_BUNDLE;
	}

	/**
	 * The JVM initializes this class only on first access, so the bundle is computed once,
	 * thread-safely. A failed load is cached as the empty string and never retried.
	 */
	private static final class PemBundleHolder {
		private static final String PEM_BUNDLE = computePemBundle();

		private static String computePemBundle() {
			List<X509Certificate> certs = getJvmTrustedCertificates();
			if (certs.isEmpty()) {
				return "";
			}
			return convertToPemBundle(certs);
		}
	}

	/**
	 * Returns all trusted certificates from the JVM's default trust manager.
	 */
	private static List<X509Certificate> getJvmTrustedCertificates() {
		try {
			TrustManagerFactory factory =
					TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Passing null makes the factory use the JVM's default truststore rather than a custom
			// keystore.
			factory.init((KeyStore) null); // null = use default truststore

			// Only X509 trust managers can report accepted issuers; other trust manager types are
			// ignored.
			return Arrays.stream(factory.getTrustManagers())
					.filter(X509TrustManager.class::isInstance)
					.map(X509TrustManager.class::cast)
					.map(X509TrustManager::getAcceptedIssuers)
					.flatMap(Arrays::stream)
					.toList();
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
			LOGGER.error("Could not load JVM trusted certificates", e);
			return Collections.emptyList();
		}
	}

	/**
	 * Converts a list of X509 certificates to PEM bundle format.
	 *
	 * @param certificates the certificates to convert
	 * @return the PEM-encoded certificate bundle
	 */
	private static String convertToPemBundle(List<X509Certificate> certificates) {
		StringBuilder result = new StringBuilder();

		for (X509Certificate cert : certificates) {
			var certWriter = new StringWriter();
			// Each certificate gets its own writer so that a failure on one does not leave partial
			// output in the bundle.
			try (JcaPEMWriter pemWriter = new JcaPEMWriter(certWriter)) {
				pemWriter.writeObject(cert);
			} catch (IOException e) {
				LOGGER.error("Could not convert certificate to PEM: {}", cert.getSubjectX500Principal(), e);
				// The loop keeps the remaining certificates, so the bundle may hold fewer
				// certificates than the truststore.
				continue; // Skip certificates that could not be converted
			}
			result.append(certWriter);
		}

		return result.toString();
	}
}
