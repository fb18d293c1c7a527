/*
 * Immutable response body of the legacy version endpoint. Jackson writes it under the field names
 * given in the annotations, and equality is based on the values of all three fields.
 */
package com.melnevo.service.version;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

/** Returns the result of the {@link LegacyServiceApiInfoService}. */
public class ServiceApiInfo {

	@JsonProperty("apiVersion")
	private final int apiVersion;

	@JsonProperty("minSupportedApiVersion")
	private final int minSupportedApiVersion;

	/**
	 * When built by the legacy endpoint, this holds either the configured URL or a placeholder
	 * string, never null.
	 */
	@JsonProperty("adminContactUrl")
	private final String adminContactUrl;

	public ServiceApiInfo(int apiVersion, int minSupportedApiVersion, String adminContactUrl) {
		this.apiVersion = apiVersion;
		this.minSupportedApiVersion = minSupportedApiVersion;
		this.adminContactUrl = adminContactUrl;
	}

	public int getApiVersion() {
		return apiVersion;
	}

	public int getMinSupportedApiVersion() {
		return minSupportedApiVersion;
	}

	public String getAdminContextUrl() {
		return adminContactUrl;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal instances give equal hash
		// codes; the ints are boxed for the varargs call.
		return Objects.hashCode(adminContactUrl, apiVersion, minSupportedApiVersion);
	}

	@Override
	public boolean equals(Object obj) {
		// The instanceof test also rejects null, so equals(null) returns false without a separate
		// check.
		if (!(obj instanceof ServiceApiInfo)) {
			return false;
		}
		ServiceApiInfo other = (ServiceApiInfo) obj;
		if (!Objects.equal(adminContactUrl, other.adminContactUrl)) {
			return false;
		}
		if (!Objects.equal(apiVersion, other.apiVersion)) {
			return false;
		}
		if (!Objects.equal(minSupportedApiVersion, other.minSupportedApiVersion)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "ServiceApiInfo [apiVersion=" + apiVersion + ", minSupportedApiVersion=" + minSupportedApiVersion
				+ ", adminContactUrl=" + adminContactUrl + "]";
	}
}
