package com.melnevo.index.s3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.auth.ProcessCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.google.auth.oauth2.GoogleCredentials;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.IExternalCredentialsProvider;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Factory for creating {@link IS3Client}. */
public class S3ClientFactory {

	/**
	 * Creates an S3 client based on the given parsed URI.
	 */
	public static IS3Client createForUri(IExternalCredentialsProvider externalCredentialsProvider,
			S3UriParser.ParsedUri parsedUri) throws StorageException {
		if (parsedUri.isGlobalS3Uri()) {
			return createWithDefaultCredentialProvider();
		}
		return createFromParsedUri(parsedUri, externalCredentialsProvider);
	}

	private static IS3Client createWithDefaultCredentialProvider() {
		DefaultAWSCredentialsProviderChain credentialsProvider = new DefaultAWSCredentialsProviderChain();
		// The builder's build method is passed as a supplier, so S3Client decides when the AWS
		// client is actually built; the same provider is also handed over separately.
		return new S3Client(AmazonS3ClientBuilder.standard().withCredentials(credentialsProvider)::build,
				credentialsProvider);
	}

	/** Creates an {@link IS3Client} using password authentication */
	public static IS3Client createWithCredentials(String baseUri, String username, String password)
			throws URISyntaxException {
		// With null, createCredentials can only use keys embedded in the URI or fall back to
		// anonymous access.
		IExternalCredentialsProvider credentialsProvider = null;
		if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
			// Answers any endpoint lookup with the same fixed username and password.
			credentialsProvider = (uri -> new ExternalCredentials(uri, baseUri, username, password));
		}
		try {
			return createForUri(credentialsProvider, S3UriParser.parseUri(new URI(baseUri)));
		} catch (StorageException e) {
			throw new AssertionError(
					"This should not be possible, as we pass a credential provider without storage access!", e);
		}
	}

	/** Creates a {@link IS3Client} using an external credential provider */
	public static IS3Client createWithCredentialsProcess(String baseUri, CredentialsProcess credentialsProcess) {
		// Skips URI parsing entirely; the SDK runs the command built from credentialsProcess to
		// obtain credentials.
		return new S3Client(baseUri, ProcessCredentialsProvider.builder()
				.withCommand(credentialsProcess.createCommand())
				.build());
	}

	private static IS3Client createFromParsedUri(S3UriParser.ParsedUri parsedUri,
			IExternalCredentialsProvider externalCredentialsProvider) throws StorageException {
		// Path-style access keeps the bucket in the request path, so the endpoint configured below
		// is used exactly as parsed.
		AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard().enablePathStyleAccess();
		var credentials = createCredentials(parsedUri, externalCredentialsProvider);
		// Stays null on the Google bearer-token path, and S3Client then receives null.
		AWSCredentialsProvider credentialsProvider = null;

		// Only anonymous credentials against the Google Cloud Storage endpoint switch to a bearer
		// token; keys from the URI or provider still go through static credentials there.
		if (credentials instanceof AnonymousAWSCredentials && parsedUri.isGoogleCloudStorageUri()) {
			builder.withClientConfiguration(new ClientConfiguration().withHeader("Authorization",
					"Bearer " + determineGoogleCloudAccessToken()));
		} else {
			credentialsProvider = new AWSStaticCredentialsProvider(credentials);
			builder.withCredentials(credentialsProvider);
		}

		return new S3Client(builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
				parsedUri.getEndpoint(), S3RegionUtils.extractRegionFromBaseUri(parsedUri.getEndpoint())))::build,
				credentialsProvider);
	}

	private static AWSCredentials createCredentials(S3UriParser.ParsedUri parsedUri,
			IExternalCredentialsProvider credentialsProvider)
			throws StorageException {
		// Keys from the URI user info take precedence over the provider, and both must be present;
		// a lone access key is ignored.
		if (parsedUri.getAccessKey() != null && parsedUri.getSecretKey() != null) {
			return new BasicAWSCredentials(parsedUri.getAccessKey(), parsedUri.getSecretKey());
		}
		if (credentialsProvider != null) {
			ExternalCredentials externalCredentials = credentialsProvider.getExternalCredentials(parsedUri.getEndpoint());
			// The provider's answer counts only if its uri equals the endpoint string exactly, so
			// a differing port or trailing slash falls through to anonymous access.
			if (externalCredentials != null && parsedUri.getEndpoint().equals(externalCredentials.uri)) {
				return new BasicAWSCredentials(externalCredentials.username, externalCredentials.password);
			}
		}
		// Anonymous credentials are also the signal createFromParsedUri checks before using the
		// Google token.
		return new AnonymousAWSCredentials();
	}

	private static String determineGoogleCloudAccessToken() throws StorageException {
		try {
			GoogleCredentials credentials = GoogleCredentials.getApplicationDefault();
			// Refreshes only when the cached token has expired; the value returned is then fixed
			// in the client's header.
			credentials.refreshIfExpired();
			return credentials.getAccessToken().getTokenValue();
		} catch (IOException e) {
			throw new StorageException("Failed to retrieve Google Cloud Access Token: " + e.getMessage(), e);
		}
	}
}
