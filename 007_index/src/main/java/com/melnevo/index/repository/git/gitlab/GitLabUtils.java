package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;
import com.melnevo.index.repository.git.gitlab.data.GitLabDiscussion;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Util class for Gitlab related manipulation. */
public class GitLabUtils {

	/** Matches a hunk header; the line counts are omitted by git when they are 1. */
	private static final Pattern CHANGE_HUNK_HEADER_PATTERN = Pattern
			.compile("@@ -(\\d*)(?:,\\d*)? \\+(\\d*)(?:,\\d*)? @@.*");

	/**
	 * Filters the given comments based on whether the uniform path of their location is available in the changed files
	 * of the given merge request. Only those comments are kept.
	 */
	static List<IReviewComment> filterCommentsNotInMergeRequest(List<IReviewComment> comments,
			GitLabMergeRequest mergeRequest) {
		Set<String> pathsInMergeRequest = mergeRequest.getPaths();
		// The test uses exact uniform-path equality. Comments on files outside the merge request's
		// changed paths, or with differently normalised paths, are dropped.
		return CollectionUtils.filter(comments, comment -> pathsInMergeRequest
				.contains(comment.getLocation().getUniformPath()));
	}

	/**
	 * Creates a {@link TreeMap} from "post change" to "pre change" line numbers based on the commit diff of a change to
	 * a Gitlab file. This commit diff should look like this:
	 * 
	 * <pre>
	 *  a
	 *  b
	 * -c
	 * -d
	 * +e
	 * +f
	 * </pre>
	 */
	public static TreeMap<Integer, Integer> buildParallelLineMap(String diff) {
		TreeMap<Integer, Integer> newToOldLineMap = new TreeMap<>();
		int newLine = 0;
		int oldLine = 0;
		// Line separators are normalised first so that "\r\n" diffs split the same way.
		String[] lines = StringUtils.normalizeLineSeparatorsPlatformIndependent(diff).split("\n");
		for (String line : lines) {
			Matcher m;
			// Group values may be empty because of "\d*"; Integer.parseInt then throws
			// NumberFormatException.
			if (line.startsWith("@@") && (m = CHANGE_HUNK_HEADER_PATTERN.matcher(line)).matches()) {
				// number of lines before the hunk
				int oldBlockStart = Integer.parseInt(m.group(1)) - 1;
				int newBlockStart = Integer.parseInt(m.group(2)) - 1;
				// Unchanged lines before a hunk are paired 1:1. For "@@ -3,2 +5,3 @@" from a fresh
				// start, new 1→old 1 and 2→2 are added, then new 3 and 4 map to old 2 in the next
				// loop.
				while (oldLine < oldBlockStart && newLine < newBlockStart) {
					++newLine;
					++oldLine;
					newToOldLineMap.put(newLine, oldLine);
				}
				// When the new side starts later than the old side, the extra new lines map to the
				// last old line seen. Surplus old lines are never mapped.
				while (newLine < newBlockStart) {
					++newLine;
					newToOldLineMap.put(newLine, oldLine);
				}
				assert newLine == newBlockStart;
			} else if (line.startsWith("+")) {
				++newLine;
				// Added lines are present with a null value, so containsKey is true while get
				// returns null.
				newToOldLineMap.put(newLine, null);
			} else if (line.startsWith("-")) {
				// Removed lines only advance the old counter and create no entry.
				++oldLine;
			} else {
				// Any other line, including context lines starting with a space, is treated as
				// unchanged. Lines after the last hunk are not added.
				++newLine;
				++oldLine;
				newToOldLineMap.put(newLine, oldLine);
			}
		}

		return newToOldLineMap;
	}

	/**
	 * A thin client for a specific GitLab merge request. This is used to construct all request URLs around a GitLab
	 * merge request.
	 */
	static class MergeRequestSpecificGitLabClient {

		private final GitLabClient client;
		private final String repository;
		private final long mergeRequestId;

		MergeRequestSpecificGitLabClient(GitLabClient client, String repository, long mergeRequestId) {
			this.client = client;
			this.repository = repository;
			this.mergeRequestId = mergeRequestId;
		}

		GitLabMergeRequest getMergeRequestWithChanges() throws ServiceCallException {
			return client.getMergeRequestWithChanges(repository, mergeRequestId);
		}

		List<GitLabDiscussion> listOpenOrResolvedMergeRequestDiscussions() throws ServiceCallException {
			return client.listOpenOrResolvedMergeRequestDiscussions(repository, mergeRequestId);
		}

		void createMergeRequestDiscussion(GitLabNote note) throws ServiceCallException, UnsupportedEncodingException {
			client.createMergeRequestDiscussion(repository, mergeRequestId, note);
		}

		void resolveMergeRequestDiscussion(GitLabDiscussion discussion) throws ServiceCallException {
			// The discussion is always marked as resolved; this never unresolves it.
			client.resolveMergeRequestDiscussion(repository, mergeRequestId, discussion.getId(), true);
		}

		void updateMergeRequestDiscussion(GitLabDiscussion discussion, String newBody) throws ServiceCallException {
			// Only the discussion's first note is edited; replies keep their text.
			client.updateMergeRequestDiscussion(repository, mergeRequestId, discussion.getId(),
					discussion.getFirstNoteId(), newBody);
		}

		void replyToMergeRequestDiscussion(GitLabDiscussion discussion, String message) throws ServiceCallException {
			client.replyToMergeRequestDiscussion(repository, mergeRequestId, discussion.getId(), message);
		}

		void deleteMergeRequestNote(long noteId) throws ServiceCallException {
			client.deleteMergeRequestNote(repository, mergeRequestId, noteId);
		}
	}
}
