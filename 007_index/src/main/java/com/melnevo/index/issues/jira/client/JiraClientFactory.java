/*
 * Application-scoped implementation that builds each JiraClient directly from the given URL,
 * credentials and cookies.
 */
package com.melnevo.index.issues.jira.client;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Factory for returning {@link JiraClient}s. */
@ApplicationScoped
public class JiraClientFactory implements IJiraClientFactory {

	@Override
	public JiraClient create(String url, @Nullable String username, String password, List<String> cookies) {
		// Returns a new client on every call; nothing is cached.
		return new JiraClient(url, username, password, cookies);
	}

}
