package com.melnevo.index.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * The CVE that a vulnerability item exported to ServiceNow refers to.
 *
 * @param cve
 *            the CVE identifier, e.g. {@code CVE-2021-44228}
 * @param cvssV3Score
 *            the CVSS v3 base score of the CVE or {@code null} if it is unknown
 */
public record ServiceNowCveInfo(@JsonProperty("cve") String cve,
								@JsonProperty("cvssV3Score") @Nullable Float cvssV3Score) {
}
