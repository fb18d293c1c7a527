package com.melnevo.index.repository.tfs.client;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.core.rest.client.converter.ResponseBodyConverter;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.core.tfs.ISubscriptionRestClient;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.index.repository.git.azure_devops.IAzureDevOpsGitPullRequestRestApi;
import com.melnevo.index.repository.git.azure_devops.IAzureDevOpsGitRepositoryRestApi;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitRepositoryDto;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.function.BiConsumerWithException;

/**
 * The connection to TFS.
 */
public class TfsHttpConnection {

	/**
	 * Only the media type is compared, so a body sent as HTML with a charset parameter is still
	 * expected to count as HTML.
	 */
	private static final MediaType TEXT_HTML = MediaType.get("text/html");

	private final Retrofit retrofit;
	/**
	 * The proper address of the linked server.
	 */
	private final String serverAddress;

	/**
	 * Copies the account's URI, user name and password once; later changes to the account do not
	 * reach this connection.
	 */
	public TfsHttpConnection(ExternalAccount externalAccount, HttpRequestRetryPolicy retryPolicy,
			Logger interactionLogger) {
		this(externalAccount.uri, externalAccount.username, externalAccount.password, retryPolicy, interactionLogger);
	}

	public TfsHttpConnection(String serverAddress, String username, String password,
			HttpRequestRetryPolicy retryPolicy, Logger interactionLogger) {
		this.serverAddress = serverAddress;
		// Every client created from this connection shares the one Retrofit instance, so
		// authentication, retries, interaction logging and the credential check apply to all of
		// them alike.
		retrofit = Retrofit.builder(this.serverAddress)
				.withBasicNTLMAuthentication(username, password)
				.withInteractionLogger(interactionLogger)
				.withRetryPolicy(retryPolicy)
				.withResponseValidators(TfsHttpConnection::invalidCredentialsResponseValidator)
				.build();
	}

	/**
	 * A special {@link BiConsumerWithException response validator} that rejects a {@code text/html}
	 * {@link ResponseBody} for endpoints that return {@link AzureDevOpsGitRepositoryDto DTOs}, as such a
	 * response indicates invalid credentials.
	 */
	private static void invalidCredentialsResponseValidator(ResponseBody body,
			Type type) throws IOException {
		// The check is keyed on the exact repository DTO type, so list or wrapper types of that
		// DTO pass through unchecked; an HTML body there would then fail later in conversion
		// instead of with this message.
		if (Objects.equals(AzureDevOpsGitRepositoryDto.class, type)
				&& ResponseBodyConverter.isOfContentType(body.contentType(), TEXT_HTML)) {
			throw new IOException(
					"Invalid credentials! Please check that you provided a correct and valid personal access token.");
		}
	}

	/**
	 * Interface to the TFS REST API.
	 */
	public IWorkItemRestClient createWorkItemRestClient() {
		return retrofit.create(IWorkItemRestClient.class);
	}

	/**
	 * Interface to the TFS Pull Request Endpoint REST API.
	 */
	public IAzureDevOpsGitPullRequestRestApi createPullRequestRestClient() {
		return retrofit.create(IAzureDevOpsGitPullRequestRestApi.class);
	}

	/**
	 * Interface to the Azure DevOps Git repository REST API.
	 */
	public IAzureDevOpsGitRepositoryRestApi createAzureDevOpsGitRepositoryRestClient() {
		return retrofit.create(IAzureDevOpsGitRepositoryRestApi.class);
	}

	/**
	 * Interface to the TFS REST API for email subscriptions.
	 */
	public ISubscriptionRestClient createSubscriptionRestClient() {
		return retrofit.create(ISubscriptionRestClient.class);
	}

	/**
	 * Interface to the TFS Legacy TFVC REST API.
	 */
	public IAzureDevOpsTfvcRestApi createAzureDevOpsTfvcRestClient() {
		return retrofit.create(IAzureDevOpsTfvcRestApi.class);
	}

	/**
	 * Returns the server address.
	 */
	public String getServerAddress() {
		return serverAddress;
	}
}
