package com.melnevo.service.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Information on the Melnevo instance that is sent to ServiceNow along with exported items, so that ServiceNow can
 * tell the instances it imports from apart.
 *
 * @param baseUrl
 *            the base URL of the instance
 * @param version
 *            the version of the instance
 */
public record MelnevoInfoForServiceNow(@JsonProperty("baseUrl") String baseUrl,
									   @JsonProperty("version") String version) {
}
