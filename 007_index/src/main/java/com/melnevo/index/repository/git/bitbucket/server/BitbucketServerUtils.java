/*
 * Turns review comments into the two kinds of Bitbucket Server pull request feedback: code insight
 * annotations and inline comments. Both paths group the comments by file path, look up that file's
 * right-side diff ranges, and regroup them by the diff line that getCorrespondingDiffLine picks.
 * Any file without ranges is skipped. Each text is capped at 2000 characters. The class also holds
 * webhook event key constants, a clone URL lookup and a progress message, and keeps no mutable
 * state.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;
import com.melnevo.index.repository.git.bitbucket.BitbucketInstallationRepositories;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightAnnotation;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.BitBucketServerPullRequestChanges;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.BitbucketServerDiffPath;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.diff.BitbucketServerPullRequestDiffs;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerInlinePullRequestComment;
import com.melnevo.index.repository.git.common.CcpCommentUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Provides utility functions for Bitbucket Server. */
public class BitbucketServerUtils {

	// Bitbucket Server webhook event keys
	public static final String PUSH_EVENT = "repo:refs_changed";
	public static final String PULL_REQUEST_OPENED = "pr:opened";
	public static final String PULL_REQUEST_MODIFIED = "pr:modified";
	public static final String PULL_REQUEST_MERGED = "pr:merged";
	public static final String PULL_REQUEST_DECLINED = "pr:declined";
	public static final String PULL_REQUEST_SRC_BRANCH_UPDATED = "pr:from_ref_updated";
	public static final String PULL_REQUEST_DELETED = "pr:deleted";

	/**
	 * ensureCommentCharacterLimit cuts longer texts to 1997 characters plus "...", so the result
	 * is at most exactly 2000.
	 */
	private static final int INLINE_COMMENT_CHARACTER_LIMIT = 2000;
	// Matches URLs in a text; group 1 marks the start of the URL itself, without the preceding character.
	private static final Pattern URL_PATTERN = Pattern.compile(
			"(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

	/** Compute respective annotations for the given ReviewComments and return a list containing them. */
	protected static List<BitbucketServerCodeInsightAnnotation> createCodeInsightAnnotationsFromFindings(
			List<IReviewComment> reviewComments, BitbucketServerPullRequestDiffs diffs) {

		var annotationsToBeAdded = new ArrayList<BitbucketServerCodeInsightAnnotation>();

		// Collectors.groupingBy throws NullPointerException if any comment has a null uniform
		// path.
		Map<String, List<IReviewComment>> pathToFindings = reviewComments.stream()
				.collect(Collectors.groupingBy(reviewComment -> reviewComment.getLocation().getUniformPath()));

		// Annotations use only the changed-line ranges, while inline comments use the full
		// right-side ranges. A path missing from this map yields null, which the per-path method
		// treats as empty.
		Map<String, PairList<Integer, Integer>> pathToChangedLinesDiffRangesMap = diffs
				.getPathToChangedLinesDiffRightSideRangesMap();

		pathToFindings.forEach((path, findingsList) -> annotationsToBeAdded.addAll(
				getCodeInsightAnnotationsForPath(path, findingsList, pathToChangedLinesDiffRangesMap.get(path))));
		return annotationsToBeAdded;
	}

	/** Compute respective comments for the given ReviewComment and return a list containing them. */
	protected static List<BitbucketServerInlinePullRequestComment> createInlineCommentsFromFindings(
			BitBucketServerPullRequestChanges changes, List<IReviewComment> reviewComments,
			BitbucketServerPullRequestDiffs diffs) {

		var commentsToBeAdded = new ArrayList<BitbucketServerInlinePullRequestComment>();

		// Collectors.toMap throws IllegalStateException if two changes share the same path, and
		// NullPointerException on a null source path.
		Map<String, String> pathToSrcPath = changes.getValues().stream()
				.collect(Collectors.toMap(BitbucketServerDiffPath::getPath, BitbucketServerDiffPath::getSrcPath));

		Map<String, List<IReviewComment>> pathToFindings = reviewComments.stream()
				.collect(Collectors.groupingBy(reviewComment -> reviewComment.getLocation().getUniformPath()));

		Map<String, PairList<Integer, Integer>> pathToDiffRangesMap = diffs.getPathToDiffRightSideRangesMap();
		Map<String, Map<Integer, Integer>> pathToDiffContextLinesMap = diffs.getPathToDiffLinesMap();

		// A path absent from either diff map passes null. Null ranges cause the file to be
		// skipped, but a null context map with non-empty ranges would fail on containsKey.
		pathToFindings.forEach((path, findingsList) -> commentsToBeAdded.addAll(getInlineCommentsForPath(path,
				pathToSrcPath.get(path), findingsList, changes.getToHash(), changes.getFromHash(),
				pathToDiffRangesMap.get(path), pathToDiffContextLinesMap.get(path))));
		return commentsToBeAdded;
	}

	private static List<BitbucketServerCodeInsightAnnotation> getCodeInsightAnnotationsForPath(String path,
			List<IReviewComment> reviewComments, PairList<Integer, Integer> diffRanges) {
		List<BitbucketServerCodeInsightAnnotation> annotations = new ArrayList<>();
		// Null or empty ranges drop every finding for this file, since there is no diff line to
		// attach them to.
		if (diffRangesEmpty(diffRanges)) {
			return annotations;
		}

		// Each finding still gets its own annotation. The grouping only shares the computed line
		// among findings placed on it.
		Map<Integer, List<IReviewComment>> reviewCommentsByLine = reviewComments.stream()
				.collect(Collectors.groupingBy(finding -> getCorrespondingDiffLine(finding, diffRanges)));
		reviewCommentsByLine.forEach((line, reviewCommentsForLine) -> annotations
				.addAll(getCodeInsightAnnotations(path, reviewCommentsForLine, line)));
		return annotations;
	}

	private static List<BitbucketServerInlinePullRequestComment> getInlineCommentsForPath(String path, String srcPath,
			List<IReviewComment> reviewComments, String toHash, String fromHash, PairList<Integer, Integer> diffRanges,
			Map<Integer, Integer> contextLinesMap) {
		List<BitbucketServerInlinePullRequestComment> fileComments = new ArrayList<>();
		if (diffRangesEmpty(diffRanges)) {
			return fileComments;
		}

		Map<Integer, List<IReviewComment>> reviewCommentsByLine = reviewComments.stream()
				.collect(Collectors.groupingBy(finding -> getCorrespondingDiffLine(finding, diffRanges)));

		reviewCommentsByLine.forEach((line, reviewCommentsForLine) -> {
			String lineType = "ADDED";

			if (contextLinesMap.containsKey(line)) {
				lineType = "CONTEXT";
				line = contextLinesMap.get(line);
			}

			// The text is built after remapping, so it refers to the posted line number. All
			// findings on one line are merged into a single comment.
			String text = buildCompatibleMarkdownCommentContent(line, reviewCommentsForLine);

			fileComments.add(new BitbucketServerInlinePullRequestComment(text, fromHash, toHash, path, srcPath, line,
					lineType));
		});

		return fileComments;
	}

	/**
	 * Creates a markdown compatible comment string for the given comments on the given line.
	 */
	private static String buildCompatibleMarkdownCommentContent(int line, List<IReviewComment> reviewCommentsForLine) {
		String markdownText = CcpCommentUtils.createInlineCommentMarkdownContent(reviewCommentsForLine, line);
		// The character limit is applied last, so the escaped text that is actually sent stays
		// within 2000 characters.
		String compatibleMarkdownText = CcpCommentUtils.convertEscapedMarkdownRelevantSymbolsToHexUnicode(markdownText);
		return ensureCommentCharacterLimit(compatibleMarkdownText);
	}

	private static boolean diffRangesEmpty(PairList<Integer, Integer> diffRanges) {
		return CollectionUtils.isNullOrEmpty(diffRanges);
	}

	/**
	 * Creates code insight annotations from the given reviewComments that should be annotated in the given path at
	 * the given line.
	 */
	private static Collection<BitbucketServerCodeInsightAnnotation> getCodeInsightAnnotations(String path,
			List<IReviewComment> reviewComments, Integer line) {
		return CollectionUtils.map(reviewComments, comment -> createCodeInsightAnnotation(path, line, comment));
	}

	private static BitbucketServerCodeInsightAnnotation createCodeInsightAnnotation(String path, Integer line,
			IReviewComment comment) {
		String text = comment.getText();
		String link = comment.getMelnevoCommitDetailUrl();

		Matcher matcher = URL_PATTERN.matcher(text);

		// If the comment text contains an URL, we cut it out of the text and use it as the link
		// for the annotation. Otherwise we use the Melnevo commit detail URL as the link.
		if (matcher.find()) {
			int matchStart = matcher.start(1);
			int matchEnd = matcher.end();

			link = text.substring(matchStart, matchEnd);
			text = text.substring(0, matchStart);
		}
		if (comment.getStartLine() != line) {
			text += " " + String.format("(comment was moved to visible diff, actual start line: %d)",
					comment.getStartLine());
		}

		// The limit comes after the URL cut and the move note, so a long text can lose that note.
		text = ensureCommentCharacterLimit(text);

		String severity = switch (comment.getAssessment()) {
		case RED -> "HIGH";
		case GREEN -> "LOW";
		default -> "MEDIUM";
		};

		// The match is exact and case-sensitive. A null category would make this String switch
		// throw NullPointerException.
		String type = switch (comment.getCategory()) {
		case "Security" -> "VULNERABILITY";
		case "Correctness" -> "BUG";
		default -> "CODE_SMELL";
		};

		return new BitbucketServerCodeInsightAnnotation(path, line, text, severity, link, type, "melnevo");
	}

	private static @NonNull String ensureCommentCharacterLimit(String text) {
		// For example, a 2500-character text becomes its first 1997 characters plus "...". A text
		// of exactly 2000 characters is returned unchanged.
		if (text.length() > INLINE_COMMENT_CHARACTER_LIMIT) {
			return text.substring(0, INLINE_COMMENT_CHARACTER_LIMIT - 3) + "...";
		} else {
			return text;
		}
	}

	/**
	 * Returns the line where the given finding's start line is within the diff ranges. If this can not be determined,
	 * the end line is checked. If this is also not within the diff ranges, the closest line in the diff to the start
	 * line is returned.
	 */
	public static int getCorrespondingDiffLine(IReviewComment reviewComment, PairList<Integer, Integer> diffRanges) {
		ElementLocation findingLocation = reviewComment.getLocation();
		if (!(findingLocation instanceof TextRegionLocation regionLocation)) {
			return getClosestLineInDiff(1, diffRanges);
		}

		int startLine = regionLocation.getRawStartLine();
		// Start line first, then end line, then the fallback. With ranges (10,20) and (30,40): a
		// finding at 25–35 gives 35, one at 22–25 gives 30, and one at 50–55 gives 40.
		if (lineIsInDiff(startLine, diffRanges)) {
			return startLine;
		}
		int endLine = regionLocation.getRawEndLine();
		if (lineIsInDiff(endLine, diffRanges)) {
			return endLine;
		}

		return getClosestLineInDiff(startLine, diffRanges);
	}

	private static int getClosestLineInDiff(int line, PairList<Integer, Integer> diffRanges) {
		PairList<Integer, Integer> filteredRanges = diffRanges
				.filter((start, end) -> line < start && line < end);

		if (filteredRanges.isEmpty()) {
			return Collections.max(diffRanges.extractSecondList());
		} else {
			return Collections.min(filteredRanges.extractFirstList());
		}
	}

	private static boolean lineIsInDiff(int line, PairList<Integer, Integer> diffRanges) {
		// Both bounds are inclusive, so a range (10,20) contains 10 and 20.
		return diffRanges.anyMatch((start, end) -> line >= start && line <= end);
	}

	/**
	 * Returns the {@code cloneUrl} identifying the Git repository in HTTP format from the given repository of a
	 * response, or throws if it is missing.
	 */
	public static String getHttpCloneUrlFromResponse(
			BitbucketInstallationRepositories.InstallationRepository repository)
			throws ConnectorValidationException {
		// An empty clone URL becomes a ConnectorValidationException rather than a null return.
		return repository.getHttpCloneUrl()
				.orElseThrow(() -> new ConnectorValidationException("Missing clone URL in response!"));
	}

	public static String getAnalysisInProgressText(String commitHash) {
		// String concatenation renders a null hash as "null" instead of throwing.
		return "Melnevo analysis for commit " + commitHash
				+ " is in progress. Results will be posted as soon as the analysis is complete.";
	}

}
