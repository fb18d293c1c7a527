/*
 * Builds a short reason why a finding in a merge request review is no longer open, in plain text
 * or Markdown. Both public methods call one static routine. It checks in turn whether the finding
 * is unknown at the reviewed commit, whether it has a death commit, and whether it is blacklisted.
 * If none applies, it falls back to an aggregation message. All lookups go through the indexes in
 * the parameters object passed at construction.
 */
package com.melnevo.index.merge_request.comments;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Textual descriptions of why a certain finding was determined to be resolved as part of a merge request review.
 */
public class ReviewCommentResolutionReasonProvider {

	private final ReviewCommentResolutionReasonParameters parameters;

	public ReviewCommentResolutionReasonProvider(ReviewCommentResolutionReasonParameters parameters) {
		this.parameters = parameters;
	}

	/**
	 * Returns the plain text description of why a certain main finding was determined to be resolved as part of a
	 * merge request review.
	 */
	public String getText(String mainFindingId) throws StorageException {
		return getText(mainFindingId, parameters, false);
	}

	/**
	 * Returns the Markdown description of why a certain main finding was determined to be resolved as part of a
	 * merge request review.
	 */
	public String getMarkdownText(String mainFindingId) throws StorageException {
		return getText(mainFindingId, parameters, true);
	}

	/**
	 * The order of checks matters: a finding with a death commit is reported as resolved by that
	 * commit even if it is also blacklisted.
	 */
	private static String getText(String mainFindingId, ReviewCommentResolutionReasonParameters parameters,
			boolean includeLinks) throws StorageException {
		TrackedFinding finding = parameters.trackedFindingsByIdIndex.getFinding(mainFindingId);
		// A finding missing from the tracked index is treated as removed by a code change, and no
		// other index is consulted.
		if (finding == null) {
			return "The finding was resolved by an update to the code.";
		}

		CommitDescriptor deathCommit = finding.getDeathCommit();
		if (deathCommit != null) {
			return createResolvedByCommitText(parameters, deathCommit, includeLinks);
		}

		FindingBlacklistInfo findingBlacklistInfo = parameters.findingBlacklistIndex.getBlacklistInfo(mainFindingId);
		if (findingBlacklistInfo != null) {
			return createResolvedByBlacklistingText(findingBlacklistInfo, parameters);
		}

		// Reached only when the finding exists, has no death commit and has no blacklist entry.
		return "This finding was aggregated with other similar findings into a new comment.";
	}

	private static String createResolvedByCommitText(ReviewCommentResolutionReasonParameters parameters,
			CommitDescriptor deathCommit, boolean includeLinks) throws StorageException {
		MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider(
				parameters.baseUrl, parameters.publicProjectId, deathCommit);

		// The entry is used without a null check, so the death commit must have an entry in the
		// log index.
		RepositoryLogEntryAggregate logEntry = parameters.logIndex.getEntry(deathCommit);

		StringBuilder sb = new StringBuilder("Resolved in commit ");
		sb.append(logEntry.getRevision());
		// Only the Markdown variant appends the link, giving "Resolved in commit <revision> [(view
		// in Melnevo)](<link>)". Plain text stops after the revision.
		if (includeLinks) {
			sb.append(" [(view in Melnevo)](").append(linkProvider.createCommitDetailsLink()).append(
					")");
		}

		return sb.toString();
	}

	private static String createResolvedByBlacklistingText(FindingBlacklistInfo findingBlacklistInfo,
			ReviewCommentResolutionReasonParameters parameters) {
		StringBuilder sb = new StringBuilder();

		// Any blacklist type other than TOLERATION is rendered as a false positive.
		if (findingBlacklistInfo.getType() == EFindingBlacklistType.TOLERATION) {
			sb.append("Tolerated ");
		} else {
			sb.append("Marked as false positive ");
		}

		// If the user cannot be resolved, the "by" part is left out, so the text reads "Tolerated
		// : <rationale>". With a known user it reads "Tolerated by <full name>: <rationale>".
		parameters.userAliasLookup.resolveUser(findingBlacklistInfo.getUser()).ifPresent(
				value -> sb.append("by ").append(value.getFullName()));

		// An empty rationale adds nothing, which leaves a trailing space, as in "Marked as false
		// positive ".
		if (!StringUtils.isEmpty(findingBlacklistInfo.getRationale())) {
			sb.append(": ").append(findingBlacklistInfo.getRationale());
		}

		return sb.toString();
	}
}
