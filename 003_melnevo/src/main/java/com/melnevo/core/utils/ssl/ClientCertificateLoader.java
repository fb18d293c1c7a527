package com.melnevo.core.utils.ssl;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/** Loads client certificates from PEM files. */
public final class ClientCertificateLoader {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * An empty password is used both to store the key in the in-memory key store and to unlock it
	 * again for the key manager; the two calls have to match.
	 */
	private static final char[] NO_PASSWORD = new char[0];

	private static final String KEY_STORE_ALIAS = "client-certificate";

	// The signature algorithm used to verify that a private key belongs to the client certificate, by key algorithm.
	private static final Map<String, String> PROBE_SIGNATURE_ALGORITHMS = Map.ofEntries(
			Map.entry("RSA", "SHA256withRSA"),
			Map.entry("EC", "SHA256withECDSA"),
			Map.entry("ECDSA", "SHA256withECDSA"),
			Map.entry("Ed25519", "Ed25519"),
			Map.entry("Ed448", "Ed448")
	);

	/** The probe data signed and verified to check that a private key belongs to a certificate. */
	private static final byte[] PAIRING_PROBE = "melnevo".getBytes(StandardCharsets.UTF_8);

	/** The extended key usage OID of TLS client authentication. */
	private static final String CLIENT_AUTHENTICATION_KEY_PURPOSE = "1.3.6.1.5.5.7.3.2";
	/** The extended key usage OID meaning that no particular key purpose is required. */
	private static final String ANY_KEY_PURPOSE = "2.5.29.37.0";

	/** The position of the digital signature bit in a certificate's key usage extension. */
	private static final int DIGITAL_SIGNATURE_BIT = 0;

	/**
	 * Cached after the first successful load; access is guarded by the synchronized
	 * loadDefaultTrustManager.
	 */
	private static @Nullable X509TrustManager defaultTrustManager;

	private ClientCertificateLoader() {
		// static utility class
	}

	/**
	 * Loads the client certificate from the given files, using the default trust store for trusting the server
	 * certificates.
	 *
	 * @throws ClientCertificateException if the certificate or the private key cannot be read or do not belong together
	 */
	public static ClientCertificate load(Path certificatePath, Path privateKeyPath) throws ClientCertificateException {
		return load(certificatePath, privateKeyPath, loadDefaultTrustManager());
	}

	/**
	 * Loads the client certificate from the given files, trusting the server certificates by means of the given
	 * trust manager.
	 *
	 * @throws ClientCertificateException if the certificate or the private key cannot be read or do not belong together
	 */
	@VisibleForTesting
	static ClientCertificate load(Path certificatePath, Path privateKeyPath, X509TrustManager trustManager) throws ClientCertificateException {
		List<X509Certificate> certificateChain = readCertificateChain(certificatePath);
		PrivateKey privateKey = readPrivateKey(privateKeyPath);
		// The pairing is checked before the key store is built, so that a mismatched key fails
		// with a clear message instead of a handshake error.
		verifyKeyBelongsToCertificate(privateKey, certificateChain, certificatePath, privateKeyPath);
		// Only the first certificate is checked, because it is the one presented as the client's
		// identity.
		verifyCertificateAllowsClientAuthentication(certificateChain.getFirst(), certificatePath);
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			// Loading with null initializes an empty in-memory key store; without it setKeyEntry
			// throws because the store is uninitialized.
			keyStore.load(null, null);
			// The chain keeps its file order; the first entry has to be the client certificate,
			// which verifyKeyBelongsToCertificate enforced just before.
			keyStore.setKeyEntry(KEY_STORE_ALIAS, privateKey, NO_PASSWORD, certificateChain.toArray(new X509Certificate[0]));

			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(keyStore, NO_PASSWORD);

			SSLContext sslContext = SSLContext.getInstance("TLS");
			// A null SecureRandom makes the context use the platform default.
			sslContext.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{trustManager}, null);
			return new ClientCertificate(sslContext, trustManager, certificateChain.getFirst());
		} catch (GeneralSecurityException | IOException e) {
			throw new ClientCertificateException("Failed to build an SSL context from the certificate " + certificatePath
					+ " and the private key " + privateKeyPath, e);
		}
	}

	/** A mismatched certificate chain will be rejected by the server, so catch it right away. */
	private static void verifyKeyBelongsToCertificate(
			PrivateKey privateKey,
			List<X509Certificate> certificateChain,
			Path certificatePath,
			Path privateKeyPath
	) throws ClientCertificateException {
		X509Certificate clientCertificate = certificateChain.getFirst();
		String signatureAlgorithm = PROBE_SIGNATURE_ALGORITHMS.get(privateKey.getAlgorithm());
		if (signatureAlgorithm == null) {
			LOGGER.warn("""
							Cannot check whether the private key {} belongs to the certificate {}: \
							no probe signature algorithm is known for keys of type {}. \
							A mismatched pair will only surface later, during the TLS handshake.""",
					privateKeyPath, certificatePath, privateKey.getAlgorithm());
			return;
		}
		try {
			if (keyMatchesCertificate(privateKey, clientCertificate, signatureAlgorithm)) {
				return;
			}
		} catch (GeneralSecurityException e) {
			throw new ClientCertificateException("Could not check whether the private key " + privateKeyPath
					+ " belongs to the certificate " + certificatePath + ". This usually means that the two "
					+ "use different key algorithms.", e);
		}

		// The key not belonging to the first certificate might mean that the chain starts with an intermediate
		// certificate, so look for the key's certificate further down the chain.
		for (int index = 1; index < certificateChain.size(); index++) {
			if (keyMatchesCertificateIgnoringErrors(privateKey, certificateChain.get(index), signatureAlgorithm)) {
				throw new ClientCertificateException("The certificate chain in " + certificatePath
						+ " does not start with the client certificate: the private key " + privateKeyPath
						+ " belongs to the certificate at position " + (index + 1) + ". "
						+ "The client certificate has to come first, followed by the intermediate certificates.");
			}
		}
		// Reached when no certificate in the chain matches the key, including a chain of just one
		// certificate.
		throw new ClientCertificateException("The private key " + privateKeyPath
				+ " does not belong to the certificate " + certificatePath);
	}

	/** Checks whether the private key and the public key embedded in the certificate belong together. */
	private static boolean keyMatchesCertificate(
			PrivateKey privateKey,
			X509Certificate certificate,
			String signatureAlgorithm
	) throws GeneralSecurityException {
		// Signs and verifies the fixed probe; it only verifies if the private key belongs to the
		// certificate's public key.
		Signature signature = Signature.getInstance(signatureAlgorithm);
		signature.initSign(privateKey);
		signature.update(PAIRING_PROBE);
		byte[] signed = signature.sign();

		signature.initVerify(certificate.getPublicKey());
		signature.update(PAIRING_PROBE);
		return signature.verify(signed);
	}

	private static boolean keyMatchesCertificateIgnoringErrors(
			PrivateKey privateKey,
			X509Certificate certificate,
			String signatureAlgorithm
	) {
		try {
			return keyMatchesCertificate(privateKey, certificate, signatureAlgorithm);
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	/**
	 * The server would reject a handshake with a certificate that is not even meant for TLS client authentication
	 * and fail with a confusing TLS error, so catch it right away.
	 */
	private static void verifyCertificateAllowsClientAuthentication(X509Certificate certificate, Path certificatePath)
			throws ClientCertificateException {
		List<String> keyPurposes = readKeyPurposes(certificate, certificatePath);
		// A null list means the certificate has no extended key usage extension, which places no
		// restriction, so it passes.
		if (keyPurposes != null && !keyPurposes.contains(CLIENT_AUTHENTICATION_KEY_PURPOSE)
				&& !keyPurposes.contains(ANY_KEY_PURPOSE)) {
			throw new ClientCertificateException("The certificate " + certificatePath
					+ " cannot be used for client authentication: its extended key usage extension allows the key purposes "
					+ keyPurposes + ", which do not include TLS client authentication (" + CLIENT_AUTHENTICATION_KEY_PURPOSE + ").");
		}

		boolean[] keyUsage = certificate.getKeyUsage();
		// As above, a null array means there is no key usage extension, so no restriction applies.
		if (keyUsage != null && !keyUsage[DIGITAL_SIGNATURE_BIT]) {
			throw new ClientCertificateException("The certificate " + certificatePath
					+ " cannot be used for client authentication: its key usage extension does not allow digital "
					+ "signatures, which a client has to produce to prove that it owns the certificate.");
		}
	}

	private static @Nullable List<String> readKeyPurposes(X509Certificate certificate, Path certificatePath)
			throws ClientCertificateException {
		try {
			return certificate.getExtendedKeyUsage();
		} catch (CertificateParsingException e) {
			throw new ClientCertificateException("Failed to read the extended key usage of the certificate " + certificatePath, e);
		}
	}

	private static synchronized X509TrustManager loadDefaultTrustManager() throws ClientCertificateException {
		if (defaultTrustManager != null) {
			return defaultTrustManager;
		}
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null key store makes the factory use the platform's default trust store.
			trustManagerFactory.init((KeyStore) null);
			defaultTrustManager = Arrays.stream(trustManagerFactory.getTrustManagers())
					.filter(X509TrustManager.class::isInstance)
					.map(X509TrustManager.class::cast)
					.findFirst()
					.orElseThrow(() -> new ClientCertificateException("The default trust manager factory provided no X509TrustManager"));
			return defaultTrustManager;
		} catch (GeneralSecurityException e) {
			throw new ClientCertificateException("Failed to read the default trust store", e);
		}
	}

	private static List<X509Certificate> readCertificateChain(Path certificatePath)
			throws ClientCertificateException {
		JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
		List<X509Certificate> certificateChain = new ArrayList<>();
		try (Reader reader = Files.newBufferedReader(certificatePath);
			 PEMParser parser = new PEMParser(reader)) {
			Object parsedObject;
			// Non-certificate PEM blocks, such as an embedded key, are skipped instead of
			// rejected; the file order of the certificates is kept.
			while ((parsedObject = parser.readObject()) != null) {
				if (parsedObject instanceof X509CertificateHolder certificateHolder) {
					certificateChain.add(converter.getCertificate(certificateHolder));
				}
			}
		} catch (GeneralSecurityException | IOException e) {
			throw new ClientCertificateException("Failed to read the client certificate from " + certificatePath, e);
		}
		// An empty or certificate-free file is rejected here, so later calls to getFirst() never
		// see an empty list.
		if (certificateChain.isEmpty()) {
			throw new ClientCertificateException("No certificate found in " + certificatePath);
		}
		return certificateChain;
	}

	private static PrivateKey readPrivateKey(Path privateKeyPath) throws ClientCertificateException {
		JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
		try (Reader reader = Files.newBufferedReader(privateKeyPath);
			 PEMParser parser = new PEMParser(reader)) {
			// Only the first PEM block is read; anything after it is ignored.
			Object parsedObject = parser.readObject();
			if (parsedObject instanceof PEMKeyPair keyPair) {
				// A PEMKeyPair comes from a traditional format key file, a PrivateKeyInfo from a
				// PKCS#8 one; encrypted keys match neither and are rejected below.
				return converter.getKeyPair(keyPair).getPrivate();
			}
			if (parsedObject instanceof PrivateKeyInfo privateKeyInfo) {
				return converter.getPrivateKey(privateKeyInfo);
			}
			// This exception is thrown inside the try but is not caught by the IOException
			// handler, so its message reaches the caller unchanged.
			throw new ClientCertificateException("Expected an unencrypted private key in " + privateKeyPath
					+ ", but found " + describeParsedPemObject(parsedObject));
		} catch (IOException e) {
			throw new ClientCertificateException("Failed to read the private key from " + privateKeyPath, e);
		}
	}

	private static String describeParsedPemObject(@Nullable Object parsedObject) {
		if (parsedObject == null) {
			return "no PEM block at all";
		}
		return parsedObject.getClass().getSimpleName();
	}
}
