package com.melnevo.index.repository.git.bitbucket.cloud.client;

import com.atlassian.jwt.core.reader.JwtIssuerSharedSecretService;
import com.atlassian.jwt.core.reader.JwtIssuerValidator;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Validates incoming Jwt Tokens from bitbucket cloud requests.
 */
public class BitbucketCloudJwtValidator implements JwtIssuerValidator, JwtIssuerSharedSecretService {

	/**
	 * The access index for the bitbucket installations.
	 */
	private final BitbucketCloudInstallationIndex installationIndex;

	public BitbucketCloudJwtValidator(BitbucketCloudInstallationIndex installationIndex) {
		this.installationIndex = installationIndex;
	}

	/**
	 * Gets the shared secret for the installation of the issuer.
	 */
	@Override
	public String getSharedSecret(@NonNull String issuer) {
		// A storage failure and an unknown issuer both lead to null, meaning no shared secret is
		// available for this issuer.
		Optional<BitbucketInstallation> installation;
		try {
			installation = installationIndex.getBitbucketInstallationForClientKey(issuer);
		} catch (StorageException e) {
			return null;
		}
		if (installation.isEmpty()) {
			return null;
		}
		return installation.get().getSharedSecret();
	}

	/**
	 * Is the issuer valid for this atlassian app.
	 */
	@Override
	public boolean isValid(String issuer) {
		// A storage failure counts as an invalid issuer, so lookups fail closed; only an issuer
		// with a stored installation is valid.
		Optional<BitbucketInstallation> installation;
		try {
			installation = installationIndex.getBitbucketInstallationForClientKey(issuer);
		} catch (StorageException e) {
			return false;
		}

		return installation.isPresent();
	}
}
