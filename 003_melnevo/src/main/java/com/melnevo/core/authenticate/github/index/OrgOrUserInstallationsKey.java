/*
 * Identifies a GitHub account on a particular server and encodes it as the index key
 * "serverUrl#name", which can be parsed back into a key.
 */
package com.melnevo.core.authenticate.github.index;

import com.google.common.base.Preconditions;

import org.solmerio.lib.commons.string.StringUtils;

public record OrgOrUserInstallationsKey(String gitHubServerUrl, String organizationOrUser) {

    private static final String SEPARATOR = "#";

    public OrgOrUserInstallationsKey(String gitHubServerUrl, String organizationOrUser) {
        // The trailing slash is stripped, so "host/" and "host" produce the same index key.
        this.gitHubServerUrl = getCanonicalServerUrl(gitHubServerUrl);
        this.organizationOrUser = organizationOrUser;
    }

    String asIndexKey() {
        return gitHubServerUrl() + SEPARATOR + organizationOrUser();
    }

    static OrgOrUserInstallationsKey fromIndexKey(String indexKey) {
        // A server URL or name containing '#' splits into more than two parts and fails the check.
        // An empty name also fails, because split drops the trailing empty part.
        String[] splitKey = indexKey.split(SEPARATOR);
        Preconditions.checkArgument(splitKey.length == 2,
                "Key '%s' contains an unexpected amount of '%s' separators.", indexKey, SEPARATOR);
        return new OrgOrUserInstallationsKey(splitKey[0], splitKey[1]);
    }

    private static String getCanonicalServerUrl(String githubServerUrl) {
        return StringUtils.stripSuffix(githubServerUrl, "/");
    }
}
