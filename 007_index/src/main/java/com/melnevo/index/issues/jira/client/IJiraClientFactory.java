/*
 * Declares how a JiraClient is built from a server URL, credentials and cookies.
 */
package com.melnevo.index.issues.jira.client;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Factory for returning {@link JiraClient}s. */
public interface IJiraClientFactory {

	JiraClient create(String url, @Nullable String username, String password, List<String> cookies);

}
