package com.melnevo.index.blacklisting;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.melnevo.core.user.User;
import com.melnevo.index.user.UserAliasLookup;

import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/** Finding blacklist information in which users have been converted into a unified {@link User}. */
public class UserResolvedFindingBlacklistInfo {
	/** Datastructure that contains information about the blacklisted finding. */
	@JsonUnwrapped
	private FindingBlacklistInfo info;

	/** User object for the {@link FindingBlacklistInfo#getUser()} for client backwards compatibility. */
	@JsonProperty("resolvedUser")
	private @Nullable User resolvedUser;

	/**
	 * User object for the {@link FindingBlacklistInfo#getApprovalState()} for client backwards compatibility.
	 */
	@JsonProperty("resolvedApprover")
	private @Nullable User resolvedApprover;

	/**
	 * Describes the last applied update type for the given finding ids. This field is always non-null but can be
	 * optional for Jackson.
	 */
	@JsonProperty("updateType")
	private EFindingBlacklistUpdateType updateType = EFindingBlacklistUpdateType.ADD;

	/**
	 * Describes if individually removing this finding is "locked" until the branch has been rebased.
	 */
	@JsonProperty("removalLocked")
	private boolean removalLocked = false;

	/** Constructor to create an instance using the given {@link UserAliasLookup} to convert user references. */
	public UserResolvedFindingBlacklistInfo(FindingBlacklistInfo info,
			EFindingBlacklistUpdateType updateType, UserAliasLookup userAliasLookup) {
		this.info = info;
		// The user becomes null when the alias lookup cannot resolve them; serialization then
		// carries a null resolvedUser.
		this.resolvedUser = userAliasLookup.resolveUser(info.getUser()).orElse(null);
		//Provide deprecated data for backwards compatibility
		this.resolvedApprover = getResolvedApprover(info, userAliasLookup);
		this.updateType = updateType;
	}

	private static @Nullable User getResolvedApprover(FindingBlacklistInfo info, UserAliasLookup userAliasLookup) {
		// Only IResolvedState has an approver, read through by(); every other approval state gives
		// null.
		if (info.getApprovalState() instanceof FindingBlacklistInfo.IApprovalState.IResolvedState resolvedState) {
			return userAliasLookup.resolveUser(resolvedState.by()).orElse(null);
		}
		return null;
	}

	/** Default constructor for Jackson. */
	@VisibleForTesting
	public UserResolvedFindingBlacklistInfo() {
	}

	/** Constructor to be used in tests that doesn't resolve users via a {@link UserAliasLookup}. */
	@VisibleForTesting
	public UserResolvedFindingBlacklistInfo(FindingBlacklistInfo info) {
		// Users stay unresolved here, and updateType keeps its ADD default.
		this.info = info;
	}

	/**
	 * @see #resolvedUser
	 */
	public @Nullable User getResolvedUser() {
		return resolvedUser;
	}

	/**
	 * @see #info
	 */
	public FindingBlacklistInfo getInfo() {
		return info;
	}

	/**
	 * @see #removalLocked
	 */
	public boolean isRemovalLocked() {
		return removalLocked;
	}

	/**
	 * @see #removalLocked
	 */
	public UserResolvedFindingBlacklistInfo withRemovalLocked(boolean removalLocked) {
		// Mutates and returns this same instance, so the change is visible to all holders of the
		// object.
		this.removalLocked = removalLocked;
		return this;
	}
}
