/*
 * A GitHubClient for tests that sends request paths such as "/user/emails" exactly as built,
 * without rewriting them.
 */
package com.melnevo.core.authenticate.github;

import org.eclipse.egit.github.core.client.GitHubClient;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Special GitHubClient that uses request URIs unchanged.
 */
@VisibleForTesting
public class GitHubTestingClient extends GitHubClient {

	public GitHubTestingClient(String hostname, int port, String scheme) {
		super(hostname, port, scheme);
	}

	@Override
	public String configureUri(String uri) {
		return uri;
	}
}
