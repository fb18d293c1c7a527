package com.melnevo.index.s3;

import com.melnevo.core.accounts.IExternalCredentialsProvider;

import org.solmerio.engine.persistence.store.StorageException;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

/**
 * Creates S3 clients, either from stored credentials or from a credentials process.
 */
public interface IS3ClientFactory {

	/**
	 * Returns the shared S3ClientFactory instance.
	 */
	static IS3ClientFactory getInstance() {
		return S3ClientFactory.getInstance();
	}

	/**
	 * Creates a (or returns an existing) S3 client for the given data.
	 */
	IS3Client createForUri(IExternalCredentialsProvider credentials, S3UriParser.ParsedUri parsedUri) throws StorageException;

	/**
	 * Like {@link #createForUri(IExternalCredentialsProvider, S3UriParser.ParsedUri)}, but uses a credentials
	 * process.
	 */
	IS3Client createWithCredentialsProcess(String endpoint, CredentialsProcess credentialsProcess);

	/**
	 * Only for testing: Registers the given {@link IS3Client} to be returned from
	 * {@link #createForUri(IExternalCredentialsProvider, S3UriParser.ParsedUri)} for the given uri (after parsing it, see
	 * {@link S3UriParser}).
	 *
	 * @throws IllegalStateException If the client cannot be registered for the given URI.
	 */
	@TestOnly
	void registerClientForTesting(String uri, @Nullable IS3Client client) throws IllegalStateException;

}
