package com.melnevo.index.blacklisting;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.melnevo.core.user.User;
import com.melnevo.index.user.UserAliasLookup;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * A version of {@link FindingBlacklistInfo} extended by the user name resolved via
 * {@link UserAliasLookup}
 */
public class UserResolvedFindingBlacklistInfo {

	/**
	 * Unwrapped so the info fields appear at the top level of the JSON next to resolvedUser and
	 * updateType.
	 */
	@JsonUnwrapped
	private FindingBlacklistInfo info;

	@JsonProperty("resolvedUser")
	private @Nullable User resolvedUser;

	@JsonProperty("updateType")
	private EFindingBlacklistUpdateType updateType = EFindingBlacklistUpdateType.ADD;

	public UserResolvedFindingBlacklistInfo(FindingBlacklistInfo info,
			EFindingBlacklistUpdateType updateType,
			UserAliasLookup userAliasLookup) {
		this.info = info;
		// The user stays null when the alias lookup finds no match; the raw user name remains in
		// info.
		this.resolvedUser = userAliasLookup.resolveUser(info.getUser()).orElse(null);
		this.updateType = updateType;
	}

	/** Constructor used for deserialization during testing. Not intended for production usage. */
	@VisibleForTesting
	public UserResolvedFindingBlacklistInfo() {
	}

	/** Constructor used during testing. Not intended for production usage. */
	@VisibleForTesting
	public UserResolvedFindingBlacklistInfo(FindingBlacklistInfo info) {
		this.info = info;
	}

	/**
	 * May return null when the user could not be resolved.
	 */
	public User getResolvedUser() {
		return resolvedUser;
	}

	public FindingBlacklistInfo getInfo() {
		return info;
	}
}
