/*
 * Local copy of the stored GitHub application description that the migration deserializes into and
 * writes back, holding the allowed organizations as one comma-separated string.
 */
package com.melnevo.index.migration.v187_github_allowed_organizations;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class represents a GitHub Application used for SSO.
 */
/* package */ class V187GitHubApplicationDescription implements Serializable {

	/**
	 * Java deserialization of the existing entries requires this value to match the one in the
	 * stored stream.
	 */
	private static final long serialVersionUID = 1L;
	private String serverUrl;
	private String appId;
	private String urlName;
	private String privateKey;
	private String webhookSecret;
	private String clientId;
	private String clientSecret;
	private boolean skipCollaboratorCheck;
	private boolean useForSso;
	private String loginButtonDisplayName;
	private boolean createUserOnFirstLogin;
	private String allowedOrganizations;
	private String groups;

	public void setAllowedOrganizations(Collection<String> allowedOrganizations) {
		// Joins with ", ", so ["a", "b"] becomes "a, b".
		this.allowedOrganizations = StringUtils.concat(allowedOrganizations, ", ");
	}

	public List<String> getAllowedOrganizations() {
		// An empty result here is what the migration treats as not yet migrated.
		if (StringUtils.isEmpty(allowedOrganizations)) {
			return Collections.emptyList();
		}

		// Splits on commas, trims, and drops blanks, so "a, b," gives ["a", "b"].
		return Arrays.stream(allowedOrganizations.split(",")).map(String::trim).filter(organization -> !organization.isEmpty())
				.toList();
	}

	public String getAppId() {
		return appId;
	}
}
