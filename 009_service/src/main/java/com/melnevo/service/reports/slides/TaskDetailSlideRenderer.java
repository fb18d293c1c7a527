/*
 * Builds the render data for a slide that shows one task: its title, a limited number of source
 * code snippets, and the slide's comments. The task is looked up by id in the project's task
 * index. Snippets stored on the task are preferred, and snippets are built from the task's
 * findings only when none of the stored ones yields a snippet. Stored snippets read source at each
 * snippet's own commit, while finding-based snippets read source at the file's last change up to
 * the report end, or just before the finding died. Both paths cap each snippet at 6 lines and stop
 * once the running total passes 18.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.quality_report.slides.ISlideComment;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.SelfContainedFinding;
import com.melnevo.index.quality_report.slides.TaskDetailSlide;
import com.melnevo.index.repository.RepositoryLastChangeUtils;
import com.melnevo.index.resource.FormattedTokenElementInfo;
import com.melnevo.index.task.CodeSnippet;
import com.melnevo.index.task.Task;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.reports.ReportSlideWithRenderData;

import eu.galriro.check.framework.scanner.IToken;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * All helpers below are static and take the storage info explicitly, so only createSlideResult and
 * getSlideResult use renderer state such as the render context and report profile.
 */
public class TaskDetailSlideRenderer extends SlideRendererBase<TaskDetailSlide.TaskDetailSlideParameters> {

	/** The max amount of lines in one code snippet inside a task. */
	private static final int MAX_LINE_COUNT_PER_SNIPPET = 6;

	/** The max amount of lines on a task slide when multiple code snippets are included. */
	private static final int MAX_LINE_COUNT_PER_SLIDE = 18;

	/** Defines the line count of before and after a finding that gets displayed in code snippets. */
	private static final int LINES_COUNT_AROUND_FINDING_SNIPPET = 10;

	public TaskDetailSlideRenderer(SlideRenderContext<TaskDetailSlide.TaskDetailSlideParameters> slideRenderContext) {
		super(slideRenderContext);
	}

	@Override
	public TaskDetailSlide.TaskDetailSlideResult createSlideResult(@Nullable ReportSlideWithRenderData existingSlide)
			throws StorageException {
		var projectBranchPath = getParameters().getProjectBranchPath();
		int taskId;
		try {
			taskId = Integer.parseInt(getParameters().getTaskId());
		} catch (NumberFormatException ex) {
			// An id that is not a decimal integer falls back to 0, which is then looked up like
			// any other id.
			taskId = 0;
		}
		String userSlideTitle = getParameters().getSlideTitle();
		var comments = getParameters().getComments();
		// The report profile's end timestamp decides which commit the finding-based snippets are
		// read from.
		return getSlideResult(projectBranchPath, taskId, userSlideTitle, comments,
				getReportProfile().getEndWithType().getTimestamp());
	}

	private TaskDetailSlide.TaskDetailSlideResult getSlideResult(ProjectBranchPath projectBranchPath, int taskId,
			String userSlideTitle, List<ISlideComment> comments, long reportProfileEndTimestamp)
			throws StorageException {
		IStorageInfo projectStorageInfo = renderContext.resolveProjectAndReturnLocalStorageInfo(projectBranchPath);

		var taskIndex = projectStorageInfo.getProjectStorageSystem().openProjectIndex(TaskIndex.class, null);

		Task task = taskIndex.getTask(taskId);
		// An unknown id gives a slide with the user title unchanged (possibly empty), no snippets,
		// and the comments still rendered.
		if (task == null) {
			return new TaskDetailSlide.TaskDetailSlideResult(userSlideTitle, Collections.emptyList(),
					getSlideCommentRenderData(projectBranchPath, comments));
		}

		String slideTitle = userSlideTitle;
		// Only an empty user title is replaced; task 42 with subject "Fix parser" becomes "Task
		// #42: Fix parser".
		if (StringUtils.isEmpty(userSlideTitle)) {
			slideTitle = MessageFormat.format("Task #{0}: {1}", taskId, task.getSubject());
		}

		return new TaskDetailSlide.TaskDetailSlideResult(slideTitle,
				getCodeSnippets(projectBranchPath, reportProfileEndTimestamp, projectStorageInfo, task),
				getSlideCommentRenderData(projectBranchPath, comments));
	}

	/**
	 * Retrieves the code snippets and findings.
	 */
	private static List<TaskDetailSlide.TaskDetailSlideCodeSnippet> getCodeSnippets(
			ProjectBranchPath projectBranchPath,
			long reportProfileEndTimestamp,
			IStorageInfo projectStorageInfo,
			Task task) throws StorageException {
		// The branch and report end timestamp are resolved to a concrete commit, whose branch and
		// timestamp then fix the historical view used for the findings index.
		UnresolvedCommitDescriptor unresolvedCommit = ReportUtils.buildCommit(projectBranchPath.getBranch(),
				reportProfileEndTimestamp);
		CommitDescriptor reportEndCommit = UnresolvedCommitDescriptorUtils.resolve(unresolvedCommit,
				projectStorageInfo::getProjectStorageSystem);
		HistoryAccessOption accessAtReportEnd = HistoryAccessOption.readTimestamp(reportEndCommit.getBranchName(),
				reportEndCommit.getTimestamp());

		var findingsIndex = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(TrackedFindingsByIdIndex.class, accessAtReportEnd);

		var codeSnippets = getManuallyAddedCodeSnippets(projectStorageInfo, task);

		// The two kinds never mix on one slide: finding-based snippets are built only when the
		// stored snippets produced nothing.
		if (codeSnippets.isEmpty()) {
			codeSnippets = getCodeSnippetsFromFindings(findingsIndex, reportEndCommit, projectStorageInfo, task);
		}

		return codeSnippets;
	}

	/**
	 * Walks the task's stored snippets in order and charges each one's line span, capped at 6,
	 * against the 18-line slide budget before loading its source. Spans of 10, 4 and 6 lines count
	 * 6, 10 and 16 in total, and a fourth 6-line span reaches 22 and stops the loop.
	 */
	private static List<TaskDetailSlide.TaskDetailSlideCodeSnippet> getManuallyAddedCodeSnippets(
			IStorageInfo projectStorageInfo,
			Task task) throws StorageException {

		// add manually added code snippets
		var taskDetailSlideCodeSnippets = new ArrayList<TaskDetailSlide.TaskDetailSlideCodeSnippet>();
		int countOfCodeLines = 0;
		var codeSnippets = task.getCodeSnippets();
		for (CodeSnippet codeSnippet : codeSnippets) {
			CommitDescriptor commitDescriptor = codeSnippet.getCommit();
			var historyAccessOption = HistoryAccessOption.readCommit(commitDescriptor);
			int numberOfCodeSnippetLines =
					codeSnippet.getLocation().getRawEndLine() - codeSnippet.getLocation().getRawStartLine() + 1;

			if (numberOfCodeSnippetLines > MAX_LINE_COUNT_PER_SNIPPET) {
				numberOfCodeSnippetLines = MAX_LINE_COUNT_PER_SNIPPET;
			}
			// The budget is charged even when the snippet is then skipped because its source
			// cannot be loaded.
			countOfCodeLines += numberOfCodeSnippetLines;
			if (countOfCodeLines > MAX_LINE_COUNT_PER_SLIDE) {
				break;
			}

			var taskSlideCodeSnippet = createTaskSlideCodeSnippet(projectStorageInfo, codeSnippet, historyAccessOption);
			if (taskSlideCodeSnippet != null) {
				taskDetailSlideCodeSnippets.add(taskSlideCodeSnippet);
			}
		}
		return taskDetailSlideCodeSnippets;
	}

	/**
	 * Loads the file at the snippet's own commit and attaches each of the snippet's findings as it
	 * exists at that same commit; returns null when the source is unavailable, and the caller
	 * skips it.
	 */
	private static TaskDetailSlide.@Nullable TaskDetailSlideCodeSnippet createTaskSlideCodeSnippet(
			IStorageInfo projectStorageInfo, CodeSnippet codeSnippet,
			HistoryAccessOption historyAccessOption) throws StorageException {
		var tokenElementInfo = ReportUtils.loadSourceCodeForPath(
				codeSnippet.getLocation().getUniformPath(),
				projectStorageInfo,
				historyAccessOption);
		if (tokenElementInfo == null) {
			return null;
		}
		var taskDetailSlideCodeSnippet = new TaskDetailSlide.TaskDetailSlideCodeSnippet(
				codeSnippet.getLocation(),
				codeSnippet.getCommit(),
				codeSnippet.getFindingIds(),
				codeSnippet.getTimeCreated(),
				codeSnippet.shouldRenderFromFinding(),
				new SelfContainedFinding.FindingContent(tokenElementInfo));
		var findingsIndex = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);
		// Finding ids that are absent at that commit are left out without error, so a snippet may
		// carry ids that have no attached finding.
		for (String findingId : codeSnippet.getFindingIds()) {
			var trackedFinding = findingsIndex.getFinding(findingId);
			if (trackedFinding != null) {
				var finding = SelfContainedFinding.from(trackedFinding, tokenElementInfo);
				taskDetailSlideCodeSnippet.addFinding(finding);
			}
		}
		return taskDetailSlideCodeSnippet;
	}

	/**
	 * Builds one snippet for each task finding present in the index at the report end, in the
	 * order of the task's finding ids, until the line budget is exceeded; ids missing from that
	 * index are skipped.
	 */
	private static List<TaskDetailSlide.TaskDetailSlideCodeSnippet> getCodeSnippetsFromFindings(
			TrackedFindingsByIdIndex findingsIndex,
			CommitDescriptor reportEndCommit,
			IStorageInfo projectStorageInfo,
			Task task) throws StorageException {
		var taskDetailSlideCodeSnippets = new ArrayList<TaskDetailSlide.TaskDetailSlideCodeSnippet>();
		// All snippets share one wall-clock base time, which is offset for each snippet that is
		// added.
		long snippetCreationTime = System.currentTimeMillis();
		// retrieve code from findings only
		int countOfCodeLines = 0;
		for (String findingId : task.getFindingIds()) {
			var trackedFinding = findingsIndex.getFinding(findingId);
			if (trackedFinding == null) {
				continue;
			}
			String uniformPath = trackedFinding.getLocation().getUniformPath();
			// Source is read at the last change of the finding's file up to the report end commit.
			var lastRepositoryChange = RepositoryLastChangeUtils.findLastChangeForElement(uniformPath, reportEndCommit,
					true, projectStorageInfo.getProjectStorageSystem(), LogManager.getLogger());
			CommitDescriptor commitDescriptor;
			if (lastRepositoryChange.isPresent()) {
				commitDescriptor = lastRepositoryChange.get().getCommit();
			} else {
				// With no such change the finding is expected to be dead, and its source is read
				// one millisecond before the death commit, the last moment at which the finding
				// still existed.
				var deathCommit = trackedFinding.getDeathCommit();
				CCSMAssert.isNotNull(deathCommit, "Expecting finding with id:" + findingId + " to be dead");
				commitDescriptor = new CommitDescriptor(Objects.requireNonNull(deathCommit).getBranchName(),
						deathCommit.getTimestamp() - 1);
			}
			countOfCodeLines = addTaskSlideCodeSnippetsFromFindings(projectStorageInfo, taskDetailSlideCodeSnippets,
					trackedFinding, uniformPath, commitDescriptor, snippetCreationTime, countOfCodeLines);
			// The finding that pushed the total past the budget is not added, and the loop ends.
			if (countOfCodeLines > MAX_LINE_COUNT_PER_SLIDE) {
				break;
			}
			// Increase the creationTime so that the sorting for multiple findings is reflected
			snippetCreationTime += 1001;
		}
		return taskDetailSlideCodeSnippets;
	}

	/**
	 * Returns the running line total including this finding; the snippet is appended to the list
	 * only when that total stays within 18.
	 */
	private static int addTaskSlideCodeSnippetsFromFindings(
			IStorageInfo projectStorageInfo,
			List<TaskDetailSlide.TaskDetailSlideCodeSnippet> taskDetailSlideCodeSnippets,
			TrackedFinding trackedFinding,
			String uniformPath,
			CommitDescriptor commitDescriptor,
			long snippetCreationTime,
			int countOfCodeLines) throws StorageException {
		var historyAccessOption = HistoryAccessOption.readTimestamp(commitDescriptor.getBranchName(),
				commitDescriptor.getTimestamp());
		var tokenElementInfo = ReportUtils.loadSourceCodeForPath(uniformPath, projectStorageInfo,
				historyAccessOption);
		// Unlike stored snippets, a missing source here is treated as a broken expectation rather
		// than a skip.
		CCSMAssert.isNotNull(tokenElementInfo,
				"expected TokenElementInfo for finding '%s' and uniform path '%s' to exist"
						.formatted(trackedFinding.getId(), uniformPath));
		var selfContainedFinding = SelfContainedFinding.from(trackedFinding, tokenElementInfo);

		int findingStartLine = determineFindingStartLine(selfContainedFinding);
		int findingEndLine = determineFindingEndLine(selfContainedFinding, tokenElementInfo);

		countOfCodeLines +=
				getCountOfSnippetLinesToDisplay(findingStartLine, findingEndLine,
						tokenElementInfo.getTokens());
		if (countOfCodeLines > MAX_LINE_COUNT_PER_SLIDE) {
			return countOfCodeLines;
		}
		var location = new TextRegionLocation(
				trackedFinding.getLocation().getUniformPath(),
				-1,
				-1,
				findingStartLine,
				findingEndLine);
		// Finding-based snippets always carry exactly one finding id and are flagged to render
		// from the finding.
		var taskDetailSlideCodeSnippet = new TaskDetailSlide.TaskDetailSlideCodeSnippet(
				location,
				commitDescriptor,
				Collections.singletonList(trackedFinding.getId()),
				snippetCreationTime,
				true,
				new SelfContainedFinding.FindingContent(tokenElementInfo));
		taskDetailSlideCodeSnippet.addFinding(selfContainedFinding);
		taskDetailSlideCodeSnippets.add(taskDetailSlideCodeSnippet);
		return countOfCodeLines;
	}

	private static int determineFindingStartLine(SelfContainedFinding selfContainedFinding) {
		if (selfContainedFinding.getRawStartLine() != null) {
			return selfContainedFinding.getRawStartLine();
		}
		return 1;
	}

	/**
	 * Uses the finding's end line only when both bounds are known; otherwise it shows up to the
	 * first 18 lines of the file, or fewer if the file is shorter.
	 */
	private static int determineFindingEndLine(SelfContainedFinding selfContainedFinding,
			FormattedTokenElementInfo tokenElementInfo) {
		if (selfContainedFinding.getRawEndLine() != null && selfContainedFinding.getRawStartLine() != null) {
			return selfContainedFinding.getRawEndLine();
		}
		return Math.min(MAX_LINE_COUNT_PER_SLIDE, tokenElementInfo.calculateNumberOfLines());
	}

	private static int getCountOfSnippetLinesToDisplay(int findingStartLine, int findingEndLine, List<IToken> tokens) {
		// Calculate how many lines we have room for (only if lines are available)
		int linesBeforeFinding = Math.min(findingStartLine - 1, LINES_COUNT_AROUND_FINDING_SNIPPET);
		int findingLines = findingEndLine - findingStartLine + 1;

		int codeFirstLine = 0;
		int codeLastLine = 0;
		// With no tokens both bounds stay 0, so the file span counts as one line.
		if (!tokens.isEmpty()) {
			codeFirstLine = tokens.get(0).getLineNumber();
			codeLastLine = Objects.requireNonNull(CollectionUtils.getLast(tokens)).getLineNumber();
		}

		int linesAfterFinding = Math.min((codeLastLine - codeFirstLine + 1) - findingEndLine,
				LINES_COUNT_AROUND_FINDING_SNIPPET);
		// Calculate the initial total number of lines without considering the limit
		int totalSnippetLines = linesBeforeFinding + findingLines + linesAfterFinding;

		// Adjust to ensure the total number of lines does not exceed the limit
		return Math.min(totalSnippetLines, MAX_LINE_COUNT_PER_SNIPPET);
	}
}
