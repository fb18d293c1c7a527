/*
 * Request body bound by Jackson that carries an optional blacklist info and a list of finding IDs,
 * taken by the @JsonCreator constructor and handed back unchanged by the getters.
 */
package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Parameters for blacklist-related requests. */
public class FindingBlacklistRequestBody {
	/**
	 * Null when the JSON has no blacklistInfo property, so callers of getBlacklistInfo must handle
	 * null.
	 */
	@JsonProperty("blacklistInfo")
	private final @Nullable FindingBlacklistInfo blacklistInfo;

	@JsonProperty("findingIds")
	private List<String> findingIds;

	private static final String BLACKLIST_INFO_PROPERTY_NAME = "blacklistInfo";
	private static final String FINDING_ID_LIST_PROPERTY_NAME = "findingIds";

	@JsonCreator
	public FindingBlacklistRequestBody(@JsonProperty(BLACKLIST_INFO_PROPERTY_NAME) FindingBlacklistInfo blacklistInfo,
			@JsonProperty(FINDING_ID_LIST_PROPERTY_NAME) List<String> findingIds) {
		this.blacklistInfo = blacklistInfo;
		// The list is stored as passed. It is not copied, and it is null if the property is
		// absent.
		this.findingIds = findingIds;
	}

	public @Nullable FindingBlacklistInfo getBlacklistInfo() {
		return blacklistInfo;
	}

	public List<String> getFindingIds() {
		return findingIds;
	}
}
