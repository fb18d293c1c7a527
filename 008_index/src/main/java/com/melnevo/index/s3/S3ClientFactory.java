/*
 * Builds S3 client wrappers in three ways: global S3 URIs use the AWS default credential chain,
 * other parsed URIs get path-style access to their own endpoint with static credentials, and
 * credential commands run through the platform shell. Each path starts from a fresh SDK builder
 * from getS3ClientBuilder and ends by handing both the SDK client and its credentials provider to
 * S3Client. For URI-based clients, createCredentials tries keys in the URI, then a matching
 * external account, then anonymous access. An anonymous Google Cloud Storage endpoint also gets an
 * interceptor that adds a bearer token to every request.
 */
package com.melnevo.index.s3;

import com.google.auth.oauth2.GoogleCredentials;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.config.MelnevoSystemProperties;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.lang.ProxyableFinal;
import org.jetbrains.annotations.VisibleForTesting;

import software.amazon.awssdk.auth.credentials.AnonymousCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ProcessCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.checksums.ResponseChecksumValidation;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.interceptor.Context;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.core.interceptor.ExecutionInterceptor;
import software.amazon.awssdk.http.SdkHttpConfigurationOption;
import software.amazon.awssdk.http.SdkHttpRequest;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.utils.AttributeMap;
import software.amazon.awssdk.utils.Platform;

@ApplicationScoped
@ProxyableFinal
/** Creates {@link S3Client} based on external connectors or S3 URIs. */
public class S3ClientFactory implements IS3ClientFactory {

	/**
	 * Read once at class initialization, defaulting to 60 seconds, so 60 becomes 60000 ms;
	 * toIntExact throws if the millisecond value exceeds the int range, which fails class
	 * initialization.
	 */
	private static final int REQUEST_TIMEOUT_MILLISECONDS = Math
			.toIntExact(Duration
					.ofSeconds(MelnevoSystemProperties.S3_REQUEST_TIMEOUT_SECONDS.getValue().orElse(60))
					.toMillis());

	private static final boolean DISABLE_SSL_CERTIFICATE_VALIDATION_COMPLETELY = Boolean
			.getBoolean("com.melnevo.disable-ssl-certificate-validation");

	@Override
	public IS3Client createForUri(IExternalAccountProvider externalAccountProvider, S3UriParser.ParsedUri parsedUri) throws StorageException {
		// Global S3 URIs skip the URI's keys and the external accounts entirely, and get no
		// endpoint override or path-style setting.
		if (parsedUri.isGlobalS3Uri()) {
			return createWithDefaultCredentialProvider();
		}
		return createFromParsedUri(parsedUri, externalAccountProvider);
	}

	@Override
	public IS3Client createWithCredentialsProcess(String baseUri, CredentialsProcess credentialsProcess) {
		List<String> command = new ArrayList<>();

		// The whole command string from createCommand becomes a single argument after "sh -c" or
		// "cmd.exe /C", so the shell, not the SDK, splits and interprets it.
		if (Platform.isWindows()) {
			command.add("cmd.exe");
			command.add("/C");
		} else {
			command.add("sh");
			command.add("-c");
		}

		command.add(credentialsProcess.createCommand());
		ProcessCredentialsProvider credentialsProvider = ProcessCredentialsProvider.builder().command(command).build();
		// Only this path applies the API call timeout; the region is guessed from the text of
		// baseUri by S3RegionUtils.
		return new S3Client(getS3ClientBuilder()
				.credentialsProvider(credentialsProvider)
				.overrideConfiguration(createClientConfiguration())
				.forcePathStyle(true)
				.region(S3RegionUtils.extractRegionFromBaseUri(baseUri))
				.endpointOverride(URI.create(baseUri))
				.build(), credentialsProvider);
	}

	/** Creates an S3 client using the default AWS credentials provider chain. */
	private static IS3Client createWithDefaultCredentialProvider() {
		DefaultCredentialsProvider credentialsProvider = DefaultCredentialsProvider.builder().build();

		return new S3Client(getS3ClientBuilder().credentialsProvider(credentialsProvider).build(), credentialsProvider);
	}

	@VisibleForTesting
	/* package */ static IS3Client createFromParsedUri(S3UriParser.ParsedUri parsedUri,
			IExternalAccountProvider externalAccountProvider) throws StorageException {
		// Path-style addressing and checksums only when an operation requires them are applied to
		// every non-global URI.
		S3ClientBuilder builder = getS3ClientBuilder().forcePathStyle(true)
				.requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
				.responseChecksumValidation(ResponseChecksumValidation.WHEN_REQUIRED);

		AwsCredentials credentials = createCredentials(parsedUri, externalAccountProvider);
		StaticCredentialsProvider credentialsProvider = StaticCredentialsProvider.create(credentials);
		builder.credentialsProvider(credentialsProvider);

		// The interceptor is added only when both hold: the credentials name
		// AnonymousCredentialsProvider as their provider (the fallback in createCredentials) and
		// the URI is a Google Cloud Storage URI.
		if (credentials.providerName()
				.filter("AnonymousCredentialsProvider"::equals)
				.isPresent() && parsedUri.isGoogleCloudStorageUri()) {
			// Loading the application default credentials happens here, so a failure throws
			// UncheckedIOException while the client is being built rather than on first request.
			builder.overrideConfiguration(cfg -> cfg.addExecutionInterceptor(
					S3ClientFactory.GoogleCloudAuthenticationHandler.getApplicationDefault()));
		}

		return new S3Client(
				builder.endpointOverride(URI.create(parsedUri.getEndpoint()))
						.region(S3RegionUtils.extractRegionFromBaseUri(parsedUri.getEndpoint()))
						.build(),
				credentialsProvider);
	}

	@VisibleForTesting
	/* package */ static AwsCredentials createCredentials(S3UriParser.ParsedUri parsedUri,
			IExternalAccountProvider externalAccountProvider) throws StorageException {
		// Both keys must be present; a URI carrying only one of them falls through to the external
		// account lookup.
		if (parsedUri.getAccessKey() != null && parsedUri.getSecretKey() != null) {
			return AwsBasicCredentials.create(parsedUri.getAccessKey(), parsedUri.getSecretKey());
		}

		if (externalAccountProvider != null) {
			// The account returned for the endpoint is used only if its own uri parses to the same
			// endpoint; otherwise anonymous credentials are returned.
			ExternalAccount externalAccount = externalAccountProvider.getExternalAccount(parsedUri.getEndpoint());
			if (hasMatchingCredentials(parsedUri, externalAccount)) {
				// hasMatchingCredentials returns false for a null account, so this only records
				// what is already guaranteed.
				CCSMAssert.isNotNull(externalAccount);
				return AwsBasicCredentials.create(externalAccount.username, externalAccount.password);
			}
		}

		return AnonymousCredentialsProvider.create().resolveCredentials();
	}

	private static boolean hasMatchingCredentials(S3UriParser.ParsedUri parsedUri, ExternalAccount externalAccount) {
		if (externalAccount == null) {
			return false;
		}
		try {
			// An account whose uri is not valid URI syntax counts as no match instead of raising
			// an error.
			S3UriParser.ParsedUri parsedExternalAccountUri = S3UriParser.parseUri(new URI(externalAccount.uri));
			return parsedUri.getEndpoint().equals(parsedExternalAccountUri.getEndpoint());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Sets the Authorization header of each request to a bearer token obtained from
	 * the given Google Cloud credentials.
	 */
	/* package */ @VisibleForTesting
	record GoogleCloudAuthenticationHandler(GoogleCredentials credentials) implements ExecutionInterceptor {
		/* package */ @VisibleForTesting
		GoogleCloudAuthenticationHandler(GoogleCredentials credentials) {
			// Rejects a null credentials object with a NullPointerException naming the field.
			this.credentials = Objects.requireNonNull(credentials, "credentials");
		}

		public static GoogleCloudAuthenticationHandler getApplicationDefault() {
			try {
				return new GoogleCloudAuthenticationHandler(GoogleCredentials.getApplicationDefault());
			} catch (IOException e) {
				throw new UncheckedIOException("Failed to create Google Cloud credentials", e);
			}
		}

		@Override
		public SdkHttpRequest modifyHttpRequest(Context.ModifyHttpRequest context, ExecutionAttributes executionAttributes) {
			try {
				return context.httpRequest().toBuilder()
						.putHeader("Authorization", "Bearer " + getToken())
						.build();
			} catch (IOException e) {
				throw new UncheckedIOException("Failed to obtain Google Cloud token", e);
			}
		}

		private String getToken() throws IOException {
			// Refreshes only when the cached token is missing or expired, so consecutive requests
			// reuse the same token.
			credentials.refreshIfExpired();
			return credentials.getAccessToken().getTokenValue();
		}
	}

	private static S3ClientBuilder getS3ClientBuilder() {
		// Fully qualified because the SDK's client class shares its simple name with this
		// package's S3Client wrapper.
		S3ClientBuilder builder = software.amazon.awssdk.services.s3.S3Client.builder();
		if (DISABLE_SSL_CERTIFICATE_VALIDATION_COMPLETELY) {
			return builder.httpClient(
					ApacheHttpClient.builder().buildWithDefaults(
							AttributeMap.builder().put(SdkHttpConfigurationOption.TRUST_ALL_CERTIFICATES, true).build()));
		}
		return builder;
	}

	private static ClientOverrideConfiguration createClientConfiguration() {
		// The API call timeout bounds the whole call, retries included, not a single HTTP attempt.
		return ClientOverrideConfiguration.builder()
				.apiCallTimeout(Duration.ofMillis(REQUEST_TIMEOUT_MILLISECONDS))
				.build();
	}
}
