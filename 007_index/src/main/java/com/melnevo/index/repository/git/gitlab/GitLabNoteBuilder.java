/*
 * Turns review comments into GitLab notes positioned on a merge request's diff. Comments are
 * grouped by uniform path and matched to the merge request's changes by new path, dropping changes
 * with empty diffs. Text files get one note per start line, binary files one file-level note.
 * File-level notes are built only when the version from the supplier is at least 16.4; a failed
 * fetch or an unparsable version skips them and logs an error. For cross-repository merge
 * requests, old path and old line are left null.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;
import com.melnevo.index.repository.git.common.CcpCommentUtils;
import com.melnevo.index.repository.git.gitlab.data.GitLabChange;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;
import com.melnevo.index.repository.git.gitlab.data.GitLabPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.version.Version;

public class GitLabNoteBuilder {
	private static final Logger LOGGER = LogManager.getLogger(GitLabNoteBuilder.class);
	private static final Version MIN_VERSION_FOR_FILE_COMMENTS = new Version(16, 4);
	private final GitLabMergeRequest mergeRequest;
	private final SupplierWithException<String, ServiceCallException> gitlabVersionSupplier;

	public GitLabNoteBuilder(GitLabMergeRequest mergeRequest, SupplierWithException<String, ServiceCallException> gitlabVersionSupplier) {
		this.mergeRequest = mergeRequest;
		this.gitlabVersionSupplier = gitlabVersionSupplier;
	}

	/**
	 * Comments whose path matches no change of the merge request produce no note.
	 */
	public List<GitLabNote> buildNotes(List<IReviewComment> reviewComments) {
		Map<String, List<IReviewComment>> pathToComments =
				reviewComments.stream().collect(Collectors.groupingBy(comment -> comment.getLocation().getUniformPath()));

		// groupingBy creates only keys that occur, so either side may be absent, which is why both
		// lookups below check containsKey first.
		Map<Boolean, List<GitLabChangeReviewComments>> changesWithCommentsByAnnotationType =
				mergeRequest.changes().stream().filter(change -> !change.isDiffEmpty() && pathToComments.containsKey(change.getNewPath()))
						.map(change -> new GitLabChangeReviewComments(change, pathToComments.get(change.getNewPath()))).collect(
								Collectors.groupingBy(GitLabChangeReviewComments::isBinaryFile));
		List<GitLabNote> notesToBeAdded = new ArrayList<>();

		// Text notes are added before file notes in the returned list.
		if (changesWithCommentsByAnnotationType.containsKey(false)) {
			for (GitLabChangeReviewComments changeReviewCommentsForLines : changesWithCommentsByAnnotationType.get(false)) {
				notesToBeAdded.addAll(buildTextNotes(changeReviewCommentsForLines));
			}
		}

		if (changesWithCommentsByAnnotationType.containsKey(true)) {
			notesToBeAdded.addAll(buildFileNotes(changesWithCommentsByAnnotationType.get(true)));
		}
		return notesToBeAdded;
	}

	private List<GitLabNote> buildFileNotes(List<GitLabChangeReviewComments> changesWithReviewComments) {
		LOGGER.traceEntry();
		List<GitLabNote> notes = new ArrayList<>();
		// The version is fetched on each call, which happens only when binary changes have
		// comments.
		if (!areFileCommentsSupported()) {
			LOGGER.atInfo()
					.log("Skipping comments for binary files because this is not supported by the GitLab instance (requires at least version {})."
							, MIN_VERSION_FOR_FILE_COMMENTS);
			return LOGGER.traceExit(notes);
		}
		for (GitLabChangeReviewComments changeReviewComments : changesWithReviewComments) {
			notes.add(new GitLabNote(
					CcpCommentUtils.createInlineCommentMarkdownContent(changeReviewComments.comments(), 1),
					buildFilePosition(changeReviewComments.change())));
		}
		return LOGGER.traceExit(notes);
	}

	private boolean areFileCommentsSupported() {
		String gitlabVersion;
		try {
			gitlabVersion = gitlabVersionSupplier.get();
		} catch (ServiceCallException e) {
			logVersionCheckError("fetching the GitLab version failed", e);
			return false;
		}
		try {
			// A "-pre" suffix is stripped first, so "17.0-pre" becomes "17.0" and passes the 16.4
			// check, while "16.3" fails it.
			Version version = Version.parseVersion(StringUtils.stripSuffix(gitlabVersion, "-pre"));
			return version.isGreaterOrEqual(MIN_VERSION_FOR_FILE_COMMENTS);
		} catch (FormatException e) {
			logVersionCheckError("parsing the GitLab version '" + gitlabVersion + "' failed", e);
			return false;
		}
	}

	private static void logVersionCheckError(String message, Exception cause) {
		LOGGER.atError().withThrowable(cause)
				.log("Cannot check if file comments are supported because {}. Will skip any comments for binary files."
						, message);
	}

	private List<GitLabNote> buildTextNotes(GitLabChangeReviewComments changeReviewComments) {
		LOGGER.traceEntry();
		// Comments on the same start line share one note; the grouped map is a HashMap, so notes
		// are not ordered by line.
		Map<Integer, List<IReviewComment>> lineToCommentsMap = changeReviewComments.comments().stream().collect(
				Collectors.groupingBy(IReviewComment::getStartLine));
		List<GitLabNote> notes = new ArrayList<>();
		lineToCommentsMap.forEach((line, commentsByLine) -> notes.add(
				new GitLabNote(CcpCommentUtils.createInlineCommentMarkdownContent(commentsByLine, line),
						buildTextPosition(changeReviewComments.change(), line))));

		return LOGGER.traceExit(notes);
	}

	private GitLabPosition buildTextPosition(GitLabChange change, int newLine) {
		// Positions anchor to the merge request's diff refs, and the old line is derived from the
		// change for the given new line.
		return new GitLabPosition(mergeRequest.diffRefs(), getOldLine(change, newLine), newLine, getOldPath(change),
				change.getNewPath());
	}

	private GitLabPosition buildFilePosition(GitLabChange change) {
		return new GitLabPosition(mergeRequest.diffRefs(), getOldPath(change), change.getNewPath());
	}

	/**
	 * Cross-repository merge requests get no old path, since the old side lies in another
	 * repository.
	 */
	private @Nullable String getOldPath(GitLabChange change) {
		if (GitLabCrossRepositoryMergeRequestHandler.isCrossRepoMergeRequest(mergeRequest)) {
			return null;
		}
		return change.getOldPath();
	}

	private @Nullable Integer getOldLine(GitLabChange change, int newLine) {
		if (GitLabCrossRepositoryMergeRequestHandler.isCrossRepoMergeRequest(mergeRequest)) {
			return null;
		}
		return change.getOldLine(newLine);
	}
}
