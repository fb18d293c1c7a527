package com.melnevo.index.repository.tfs.client;

import com.melnevo.core.accounts.ExternalCredentials;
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

/**
 * Used to create HTTP connections and REST clients for a TFS server.
 */
public class TfsHttpConnection {

	/** Content type of HTML responses. */
	private static final MediaType TEXT_HTML = MediaType.get("text/html");

	private final Retrofit retrofit;
	private final String serverAddress;

	public TfsHttpConnection(ExternalCredentials credentials, HttpRequestRetryPolicy retryPolicy,
							 Logger loggerToUse) {
		// Pulls the base URL, username and password straight from the credentials object.
		this(credentials.uri, credentials.username, credentials.password, retryPolicy, loggerToUse);
	}

	public TfsHttpConnection(String baseUrl, String username, String password, HttpRequestRetryPolicy retryPolicy,
							 Logger loggerToUse) {
		// Kept separately so that getServerAddress can return the base URL the clients were built
		// with.
		this.serverAddress = baseUrl;
		// Every client created from this connection shares the same NTLM basic credentials, retry
		// policy, logger and response validator.
		retrofit = Retrofit.builder(serverAddress).withBasicNTLMAuthentication(username, password)
				.withInteractionLogger(loggerToUse).withRetryPolicy(retryPolicy)
				.withResponseValidators(TfsHttpConnection::invalidCredentialsResponseValidator)
				.build();
	}

	/**
	 * Throws an IOException if {@link AzureDevOpsGitRepositoryDto}'s are expected, but invalid credentials
	 * lead to a HTML response instead.
	 */
	private static void invalidCredentialsResponseValidator(ResponseBody responseBody, Type requestedType) throws IOException {
		// Applies only when AzureDevOpsGitRepositoryDto is the requested type. An HTML body in
		// that case is read as a login page caused by bad credentials rather than JSON. Other
		// types are not checked.
		if (Objects.equals(AzureDevOpsGitRepositoryDto.class, requestedType) && ResponseBodyConverter.isOfContentType(responseBody.contentType(), TEXT_HTML)) {
			throw new IOException("Invalid credentials! Please check that you provided a correct and valid personal access token.");
		}
	}

	/**
	 * Creates rest client to handle work item IDs
	 */
	public IWorkItemRestClient createWorkItemRestClient() {
		return retrofit.create(IWorkItemRestClient.class);
	}

	/**
	 * Creates rest client to handle api requests for Azure DevOps repositories
	 */
	public IAzureDevOpsGitPullRequestRestApi createPullRequestRestClient() {
		return retrofit.create(IAzureDevOpsGitPullRequestRestApi.class);
	}

	/**
	 * Creates rest client to handle api requests for Azure DevOps repositories
	 */
	public IAzureDevOpsGitRepositoryRestApi createAzureDevOpsGitRepositoryRestClient() {
		return retrofit.create(IAzureDevOpsGitRepositoryRestApi.class);
	}

	/**
	 * Creates a rest client to fetch information about service hooks
	 */
	public ISubscriptionRestClient createSubscriptionRestClient() {
		return retrofit.create(ISubscriptionRestClient.class);
	}

	/**
	 * Creates the client for the TFVC endpoints, which uses the same authenticated configuration
	 * as the other clients.
	 */
	public IAzureDevOpsTfvcRestApi createAzureDevOpsTfvcRestClient() {
		return retrofit.create(IAzureDevOpsTfvcRestApi.class);
	}

	public String getServerAddress() {
		return serverAddress;
	}

}
