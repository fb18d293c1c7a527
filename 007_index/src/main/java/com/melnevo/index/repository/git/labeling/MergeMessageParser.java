/*
 * Works out branch names from a commit's merge message by trying a fixed, ordered list of regular
 * expressions over its lines, where the first pattern that matches decides the result. Captured
 * names are trimmed and, in most cases, resolved through the given labeler's lookupBranchName. One
 * entry point returns a pair of (target branch, merged-in branch) for a merge's parents, and the
 * other returns the branch the commit itself landed on. Both then pass each name through an
 * optional configured regex replacement, and a name that becomes empty is dropped.
 */
package com.melnevo.index.repository.git.labeling;

import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Extracts branch names from merge commit messages.
 */
public class MergeMessageParser {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Strips optional single quotes and stops at whitespace, and the last captured character may
	 * not be a dot, so a sentence-ending period stays outside the group: "'dev'." captures dev.
	 */
	private static final String BRANCH_NAME_PATTERN = "'?([^'\\s]*[^'\\s.])'?";
	/**
	 * The optional word before "branch" admits forms such as "Merge remote-tracking branch
	 * 'origin/x' into main", which gives group 1 origin/x (merged) and group 2 main (target).
	 * MULTILINE lets the message's first line match even when a body follows.
	 */
	private static final Pattern MERGE_BRANCH_INTO_BRANCH_PATTERN = Pattern
			.compile("^Merge\\s+[\\w-]*\\s*branch\\s+" + BRANCH_NAME_PATTERN + ".*into\\s+" + BRANCH_NAME_PATTERN + "\\.?$",
					Pattern.MULTILINE);
	/**
	 * Has a single group, the target, because the merged side is a quoted free-text string.
	 */
	private static final Pattern AUTO_MERGE_BRANCH_INTO_BRANCH_PATTERN = Pattern
			.compile("^Merge\\s+\"[^\"]*\".*into\\s+" + BRANCH_NAME_PATTERN + "\\.?$",
					Pattern.MULTILINE);
	/**
	 * Group 1 is the source and group 2 is the target in "(source -> target)".
	 */
	private static final Pattern AUTOMATIC_UPSTREAM_MERGE_BRANCH_PATTERN = Pattern
			.compile("^Automatic upstream merge\\s+\\(\\s*" + BRANCH_NAME_PATTERN + "\\s+->\\s+" + BRANCH_NAME_PATTERN
							+ "\\s*\\).*$",
					Pattern.MULTILINE);
	/**
	 * Captures only the merged branch. Because the trailing .* also accepts "... into X", this
	 * must be tried after the into-patterns.
	 */
	private static final Pattern MERGE_BRANCH_PATTERN = Pattern
			.compile("^Merge branch\\s+" + BRANCH_NAME_PATTERN + ".*$",
					Pattern.MULTILINE);
	private static final Pattern MERGE_REQUEST_PATTERN = Pattern
			.compile("^Merge pull request [#0-9]+ from " + BRANCH_NAME_PATTERN + "$",
					Pattern.MULTILINE);
	/**
	 * Group 1 is the source branch and group 2 is the target after "to".
	 */
	private static final Pattern MERGE_REQUEST_IN_PATTERN = Pattern
			.compile(
					"^Merge pull request [#0-9]+ in [^\\s]* from " + BRANCH_NAME_PATTERN + " to " + BRANCH_NAME_PATTERN
							+ "$", Pattern.MULTILINE);
	private static final Pattern INTEGRATE_REQUEST_PATTERN = Pattern
			.compile(
					"^Integrate pull request [#0-9]+ \\(.*\\) from " + BRANCH_NAME_PATTERN + "\\+[a-z0-9]*- into "
							+ BRANCH_NAME_PATTERN + "$", Pattern.MULTILINE);
	/**
	 * Reverses the usual order: group 1 is the branch being updated and group 2 is the branch it
	 * is updated from.
	 */
	private static final Pattern UPDATE_REQUEST_PATTERN = Pattern
			.compile("^Update " + BRANCH_NAME_PATTERN + " from " + BRANCH_NAME_PATTERN + "$",
					Pattern.MULTILINE);

	/**
	 * When null, names pass through unchanged and the replacement is ignored.
	 */
	private final @Nullable Pattern extractedBranchNameTransformationPattern;
	private final @NonNull String extractedBranchNameTransformationReplacement;

	@VisibleForTesting
	MergeMessageParser(@Nullable Pattern extractedBranchNameTransformationPattern,
					   @NonNull String extractedBranchNameTransformationReplacement) {
		this.extractedBranchNameTransformationPattern = extractedBranchNameTransformationPattern;
		this.extractedBranchNameTransformationReplacement = extractedBranchNameTransformationReplacement;
	}

	/**
	 * Reads both system properties at each call, so later property changes reach only new
	 * instances.
	 */
	public static @NonNull MergeMessageParser createInstance() {
		Pattern extractedBranchNameTransformationPattern = MelnevoSystemProperties.GIT_MESSAGE_PARSER_BRANCH_TRANSFORMATION_PATTERN
				.getValue();
		String extractedBranchNameTransformationReplacement = MelnevoSystemProperties.GIT_MESSAGE_PARSER_BRANCH_TRANSFORMATION_REPLACEMENT
				.getValue();
		return new MergeMessageParser(extractedBranchNameTransformationPattern,
				extractedBranchNameTransformationReplacement);
	}

	/**
	 * Optional.map turns a null from transformBranchName into an empty side, so a name the
	 * transformation empties ends up absent rather than empty.
	 */
	public Pair<Optional<String>, Optional<String>> tryToExtractParentsFromMergeMessage(String mergeMessage,
																						IBranchLabeler branchLabeler) {
		Pair<Optional<String>, Optional<String>> unTransformedParents = tryToExtractParentsFromMergeMessageWithoutTransformation(
				mergeMessage, branchLabeler);
		return new Pair<>(unTransformedParents.getFirst().map(this::transformBranchName),
				unTransformedParents.getSecond().map(this::transformBranchName));
	}

	private static @NonNull Pair<Optional<String>, Optional<String>> tryToExtractParentsFromMergeMessageWithoutTransformation(
			String mergeMessage, IBranchLabeler branchLabeler) {
		Matcher matcher = MERGE_BRANCH_INTO_BRANCH_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			// The target (group 2) is returned as the first parent and the merged branch (group 1)
			// as the second, e.g. "Merge branch 'dev' into main" gives (main, dev) after lookup.
			return extractBothParents(branchLabeler, matcher, 2, 1);
		}
		matcher = AUTO_MERGE_BRANCH_INTO_BRANCH_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() > 0) {
			// The target is returned untrimmed and without a labeler lookup, and the merged side
			// stays empty.
			return new Pair<>(Optional.of(matcher.group(matcher.groupCount())), Optional.empty());
		}
		matcher = AUTOMATIC_UPSTREAM_MERGE_BRANCH_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			return extractBothParents(branchLabeler, matcher, 2, 1);
		}
		matcher = MERGE_BRANCH_PATTERN.matcher(mergeMessage);
		if (matcher.find()) {
			return extractSecondParent(branchLabeler, matcher);
		}
		matcher = MERGE_REQUEST_PATTERN.matcher(mergeMessage);
		if (matcher.find()) {
			return extractSecondParent(branchLabeler, matcher);
		}
		matcher = MERGE_REQUEST_IN_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			return extractBothParents(branchLabeler, matcher, 2, 1);
		}
		matcher = INTEGRATE_REQUEST_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			return extractBothParents(branchLabeler, matcher, 2, 1);
		}
		matcher = UPDATE_REQUEST_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			// Indices are swapped because here group 1 is the target: "Update main from dev" gives
			// (main, dev).
			return extractBothParents(branchLabeler, matcher, 1, 2);
		}
		// Empty messages are not logged. The trim supplier runs only if debug logging is enabled.
		if (!mergeMessage.isEmpty()) {
			LOGGER.debug("Branch names of parent commits could not be extracted from merge message: '{}'",
					mergeMessage::trim);
		}
		return new Pair<>(Optional.empty(), Optional.empty());
	}

	/**
	 * Trims each captured group and resolves it through the labeler, so both sides of the result
	 * are always present.
	 */
	private static @NonNull Pair<Optional<String>, Optional<String>> extractBothParents(IBranchLabeler branchLabeler,
																						Matcher matcher, int firstParentGroupIdx, int secondParentGroupIdx) {
		String firstParentCommit = matcher.group(firstParentGroupIdx).trim();
		String secondParentCommit = matcher.group(secondParentGroupIdx).trim();
		String firstParentBranch = branchLabeler.lookupBranchName(firstParentCommit);
		String secondParentBranch = branchLabeler.lookupBranchName(secondParentCommit);
		return new Pair<>(Optional.of(firstParentBranch), Optional.of(secondParentBranch));
	}

	/**
	 * Only group 1 is known, and it is treated as the merged-in branch, leaving the first parent
	 * empty.
	 */
	private static @NonNull Pair<Optional<String>, Optional<String>> extractSecondParent(IBranchLabeler branchLabeler,
																						 Matcher matcher) {
		String secondParentCommit = matcher.group(1).trim();
		String mergedBranchName = branchLabeler.lookupBranchName(secondParentCommit);
		return new Pair<>(Optional.empty(), Optional.of(mergedBranchName));
	}

	/**
	 * Tries to extract the branch name on which a node was committed by looking for patterns in merge messages.
	 *
	 * @return the node's branch name if found, <code>Optional.empty</code> otherwise
	 */
	public Optional<String> tryToGetBranchNameFromMergeMessage(CommitGraphNode node, IBranchLabeler branchLabeler) {
		return tryToGetBranchNameFromMergeMessageWithoutTransformation(node, branchLabeler)
				.map(this::transformBranchName);
	}

	/**
	 * Returns the target side only, so patterns that name just the merged branch are not tried. It
	 * otherwise follows the same order as the parent extraction.
	 */
	private static Optional<String> tryToGetBranchNameFromMergeMessageWithoutTransformation(CommitGraphNode node,
																							IBranchLabeler branchLabeler) {
		String mergeMessage = node.getCommitMessage();
		Matcher matcher = MERGE_BRANCH_INTO_BRANCH_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			// group at index 2 is the target branch
			return Optional.of(branchLabeler.lookupBranchName(matcher.group(2).trim()));
		}
		matcher = AUTO_MERGE_BRANCH_INTO_BRANCH_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() > 0) {
			return Optional.of(matcher.group(matcher.groupCount()));
		}
		matcher = AUTOMATIC_UPSTREAM_MERGE_BRANCH_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			// Unlike the other cases, the upstream target is trimmed but not looked up through the
			// labeler.
			return Optional.of(matcher.group(2).trim());
		}
		matcher = MERGE_REQUEST_IN_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			return Optional.of(branchLabeler.lookupBranchName(matcher.group(2).trim()));
		}
		matcher = INTEGRATE_REQUEST_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			return Optional.of(branchLabeler.lookupBranchName(matcher.group(2).trim()));
		}
		matcher = UPDATE_REQUEST_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			// Group 1 is the updated branch, which is where the commit lands.
			return Optional.of(branchLabeler.lookupBranchName(matcher.group(1).trim()));
		}
		if (!mergeMessage.isEmpty()) {
			// Only log when the message is not empty
			LOGGER.debug("Branch name could not be extracted from merge message: '{}'", mergeMessage::trim);
		}
		return Optional.empty();
	}

	/**
	 * Applies replaceAll to the whole name. For example, pattern ^origin/ with an empty
	 * replacement maps origin/dev to dev and maps origin/ to the empty string, which yields null.
	 */
	private @Nullable String transformBranchName(@NonNull String branchName) {
		if (extractedBranchNameTransformationPattern == null) {
			return branchName;
		}

		String newBranchName = extractedBranchNameTransformationPattern.matcher(branchName)
				.replaceAll(extractedBranchNameTransformationReplacement);

		if(StringUtils.isEmpty(newBranchName)){
			return null;
		} else {
			return newBranchName;
		}
	}

}
