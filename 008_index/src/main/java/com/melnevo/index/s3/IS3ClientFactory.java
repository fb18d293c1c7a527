/*
 * Abstracts S3 client creation: one path derives credentials and endpoint from a parsed URI, the
 * other runs an external credentials command.
 */
package com.melnevo.index.s3;

import com.melnevo.core.accounts.IExternalAccountProvider;

import org.solmerio.engine.persistence.store.StorageException;

public interface IS3ClientFactory {

	IS3Client createForUri(IExternalAccountProvider externalAccountProvider, S3UriParser.ParsedUri parsedUri) throws StorageException;

	IS3Client createWithCredentialsProcess(String baseUri, CredentialsProcess credentialsProcess);
}
