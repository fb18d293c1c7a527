package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Record representing the committer display name and corresponding email address
 *
 * @param emailAddresses Email addresses assigned to the user
 */
public record CommitterDisplayName(

		@JsonProperty("userName")
		String userName,

		@JsonProperty("fullName")
		String fullName,

		@JsonProperty("aliases")
		Set<String> aliases,

		@JsonProperty("emails")
		Set<String> emailAddresses
) {

	public CommitterDisplayName(String userName, String fullName, Set<String> aliases, @Nullable String email) {
		this(userName, fullName, aliases, getEmailAddresses(email));
	}

	/**
	 * An empty or null userName marks a committer that did not resolve to a Melnevo user.
	 */
	public boolean isMelnevoUser() {
		return !StringUtils.isEmpty(userName);
	}

	private static Set<String> getEmailAddresses(@Nullable String email) {
		if (StringUtils.isEmpty(email)) {
			return Collections.emptySet();
		}
		return Set.of(email);
	}
}
