package com.melnevo.service.issues;

import com.melnevo.core.user.User;
import com.melnevo.index.issues.model.IssueUserResolution;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestUser;
import com.melnevo.index.merge_request.MergeRequestUserResolution;
import com.melnevo.index.requirements_tracing.model.SpecItemUserResolution;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Resolves the user aliases of {@link MelnevoIssue}s and {@link SpecItem}s into
 * {@link IssueUserResolution}s and {@link SpecItemUserResolution}s.
 */
public class MelnevoUserAliasResolver {

	/**
	 * Every alias is resolved through this lookup; the resolver keeps no cache of its own.
	 */
	private final UserAliasLookup userAliasLookup;

	public MelnevoUserAliasResolver(UserAliasLookup userAliasLookup) {
		this.userAliasLookup = userAliasLookup;
	}

	/**
	 * Resolves the assignee and author of an issue.
	 */
	public IssueUserResolution resolveIssue(MelnevoIssue issue) {
		// Either user is null when its alias does not resolve, so a resolution can be partly
		// empty.
		return new IssueUserResolution(resolveUser(issue.getAssignee()), resolveUser(issue.getAuthor()));
	}

	/**
	 * Resolves a list of issues into a list of user resolutions. Null issues are
	 * mapped to null.
	 */
	public List<IssueUserResolution> resolveIssues(List<? extends MelnevoIssue> issues) {
		// Output keeps the order and size of the input, so resolution i belongs to issue i.
		return issues.stream().map(issue -> {
			if (issue == null) {
				return null;
			}
			return resolveIssue(issue);
		}).collect(Collectors.toList());
	}

	/**
	 * Resolves the additional assignees of a spec item.
	 */
	public SpecItemUserResolution resolveSpecItem(SpecItem specItem) {
		return new SpecItemUserResolution(resolveUsers(specItem.getAdditionalAssignees()));
	}

	/**
	 * Resolves a list of spec items into a list of user resolutions. Null spec items
	 * are mapped to null.
	 */
	public List<SpecItemUserResolution> resolveSpecItems(List<? extends SpecItem> specItems) {
		// Output keeps the order and size of the input, with null in the places of null spec
		// items.
		return specItems.stream().map(specItem -> {
			if (specItem == null) {
				return null;
			}
			return resolveSpecItem(specItem);
		}).collect(Collectors.toList());
	}

	/**
	 * Resolves the author, assignees and reviewers of a merge request. Each user is looked up by username, then by
	 * email, then by display name; a user known under none of them is left out (a missing author is null).
	 */
	public MergeRequestUserResolution resolveAllMergeRequestUsers(MergeRequest mergeRequest) {
		return new MergeRequestUserResolution(resolveMergeRequestUser(mergeRequest.author),
				resolveMergeRequestUsers(mergeRequest.assignees), resolveMergeRequestUsers(mergeRequest.reviewers));
	}

	private @Nullable User resolveMergeRequestUser(@Nullable MergeRequestUser mergeRequestUser) {
		if (mergeRequestUser == null) {
			return null;
		}
		return Stream.of(mergeRequestUser.username(), mergeRequestUser.email(), mergeRequestUser.displayName())
				.filter(alias -> alias != null && !alias.isEmpty()).map(userAliasLookup::resolveUser)
				.flatMap(Optional::stream).findFirst().orElse(null);
	}

	private @NonNull List<@NonNull User> resolveMergeRequestUsers(@Nullable List<MergeRequestUser> mergeRequestUsers) {
		if (mergeRequestUsers == null) {
			return List.of();
		}
		return mergeRequestUsers.stream().map(this::resolveMergeRequestUser).filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	private @Nullable User resolveUser(String alias) {
		return userAliasLookup.resolveUser(alias).orElse(null);
	}

	private @NonNull List<@NonNull User> resolveUsers(List<String> aliases) {
		// Aliases that do not resolve are dropped, so the list can be shorter than the aliases and
		// does not line up with them by index.
		return aliases.stream().map(userAliasLookup::resolveUser).flatMap(Optional::stream)
				.collect(Collectors.toList());
	}

}
