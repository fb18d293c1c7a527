package com.melnevo.index.issues.jira.synchronization;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Groups the connection-level options needed to construct a {@link JiraConnectionConfiguration}.
 */
public record JiraConnectionOptions(
		@Nullable EJiraInstanceType instanceType,
		List<String> cookieStringList,
		Collection<String> projects,
		Collection<String> issueTypes,
		Map<String, Boolean> customFields
) {
}
