/*
 * Builds the render data for a slide that shows one tracked finding with its code, the log entry
 * of the commit that introduced or removed it, and an optional diff. createSlideResult resolves
 * the branch head from the current time and looks the finding up there. When the finding is dead,
 * it moves the read point to the parent of the death commit so that the loaded code still contains
 * the finding. The diff is either a region diff against a sibling clone finding or a line diff
 * between the birth or death commit and its parent. Both diff paths end in computeDiffInfo, which
 * attaches the last-change log entry of each side.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.quality_report.slides.DiffInfo;
import com.melnevo.index.quality_report.slides.FindingDetailSlide;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.SelfContainedFinding;
import com.melnevo.index.quality_report.slides.WrappedLogEntry;
import com.melnevo.index.repository.RepositoryLastChangeUtils;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.resource.EExtendedResourceType;
import com.melnevo.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.resource.FormattedTokenElementInfo;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.reports.ReportSlideWithRenderData;
import com.melnevo.service.resource.TokenElementServiceUtils;
import com.melnevo.service.user.UserResolveUtils;
import com.melnevo.service.user.UserResolvedRepositoryLogEntry;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.diff.LineBasedDiffer;
import org.solmerio.lib.commons.diff.RegionDiffer;

public class FindingsDetailSlideRenderer extends SlideRendererBase<FindingDetailSlide.FindingDetailSlideParameters> {

	public FindingsDetailSlideRenderer(
			SlideRenderContext<FindingDetailSlide.FindingDetailSlideParameters> slideRenderContext) {
		super(slideRenderContext);
	}

	/**
	 * When no finding id is set, or the id is unknown at the branch head, the result carries only
	 * the head commit, an empty code range and the comments. Otherwise it is filled with the
	 * finding, its log entry and the optional diff.
	 */
	@Override
	public FindingDetailSlide.FindingDetailSlideResult createSlideResult(
			@Nullable ReportSlideWithRenderData existingSlide) throws StorageException {
		ProjectBranchPath projectBranchPath = getParameters().getProjectBranchPath();
		IStorageInfo projectStorageInfo = renderContext.resolveProjectAndReturnLocalStorageInfo(projectBranchPath);

		// The branch head is taken as the state at the current wall-clock time and is resolved
		// against the project storage to a concrete commit. Alive findings and their code are read
		// at that commit's timestamp.
		UnresolvedCommitDescriptor unresolvedCommit = ReportUtils.buildCommit(projectBranchPath.getBranch(),
				DateTimeUtils.millisNow());
		CommitDescriptor commitOnBranchAtHead = UnresolvedCommitDescriptorUtils.resolve(unresolvedCommit,
				projectStorageInfo::getProjectStorageSystem);
		HistoryAccessOption accessAtBranchHead = HistoryAccessOption.readTimestamp(
				commitOnBranchAtHead.getBranchName(),
				commitOnBranchAtHead.getTimestamp());
		// The findings index is opened once at head and is reused for the sibling lookup, even
		// after the read point below has been moved for a dead finding.
		TrackedFindingsByIdIndex findingsIndex = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(TrackedFindingsByIdIndex.class, accessAtBranchHead);
		String findingId = getParameters().getFindingId();
		TrackedFinding trackedFinding = null;
		if (findingId != null) {
			trackedFinding = findingsIndex.getFinding(findingId);
		}

		// A missing id and an id with no finding at head lead to the same placeholder result, so
		// an unknown finding still renders as a slide instead of failing.
		if (trackedFinding == null) {
			return new FindingDetailSlide.FindingDetailSlideResult(null, null, commitOnBranchAtHead, null,
					new FindingDetailSlide.CodeRange("", ""), null,
					getSlideCommentRenderData(getParameters().getProjectBranchPath(),
							getParameters().getComments()));
		}

		// The commit descriptor index is opened without a history access option, unlike the
		// findings index. It is used to resolve parents of commits and to get parented descriptors
		// for log entries.
		CommitDescriptorIndex commitDescriptorIndex = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(CommitDescriptorIndex.class, null);

		// When the finding got removed, we need access to the state before the removal
		if (!trackedFinding.isAlive()) {
			// Reading at the death commit itself would give the code after the finding was gone,
			// so the read point is reset to the parent. The sibling's code below is also read at
			// this adjusted point.
			CommitDescriptor previousCommit = UnresolvedCommitDescriptorUtils.resolveParent(
					trackedFinding.getDeathCommit(),
					commitDescriptorIndex);
			accessAtBranchHead = HistoryAccessOption.readTimestamp(previousCommit.getBranchName(),
					previousCommit.getTimestamp());
		}
		// If the finding is still alive, we load the content at HEAD, if it was removed we load the content
		// at the previous commit, which is determined above.
		FormattedTokenElementInfo formattedContent = loadCodeForUniformPath(trackedFinding.getLocation().getUniformPath(), projectStorageInfo,
				accessAtBranchHead);
		// For a dead finding this is the log entry of its death commit, otherwise the log entry of
		// its birth commit. It is null when the repository log has no entry for that commit.
		UserResolvedRepositoryLogEntry logEntry = loadIntroductionOrRemovalCommitLogEntry(projectStorageInfo,
				trackedFinding, commitDescriptorIndex);
		SelfContainedFinding selfContainedFinding = SelfContainedFinding.from(trackedFinding, formattedContent);
		DiffInfo diffInfo = null;
		// A non-empty sibling id takes precedence, so the slide compares the finding with that
		// sibling and the intro/removal diff flag is not consulted. An empty string counts the
		// same as no sibling.
		String siblingId = getParameters().getSiblingId();
		if (siblingId != null && !siblingId.isEmpty()) {
			TrackedFinding trackedSiblingFinding = findingsIndex.getFinding(getParameters().getSiblingId());
			FormattedTokenElementInfo siblingFormattedContent = loadCodeForUniformPath(trackedSiblingFinding.getLocation()
					.getUniformPath(), projectStorageInfo, accessAtBranchHead);
			// Both sides of the clone comparison are attributed to one commit, built from the
			// possibly adjusted read point.
			diffInfo = loadCloneComparisonDiffInfo(trackedFinding, formattedContent, trackedSiblingFinding,
					siblingFormattedContent,
					new CommitDescriptor(accessAtBranchHead.getBranchName(), accessAtBranchHead.getTimestamp()),
					projectStorageInfo, commitDescriptorIndex);
		} else if (getParameters().showIntroOrRemovalDiff()) {
			diffInfo = loadFindingIntroductionOrRemovalDiffInfo(trackedFinding, projectStorageInfo,
					commitDescriptorIndex);
		}

		// With no log entry for the birth or death commit, the slide is rendered without commit
		// information.
		WrappedLogEntry wrappedLogEntry = null;
		if (logEntry != null) {
			wrappedLogEntry = new WrappedLogEntry(logEntry, logEntry.getResolvedAuthor());
		}
		return new FindingDetailSlide.FindingDetailSlideResult(selfContainedFinding,
				wrappedLogEntry, commitOnBranchAtHead, siblingId,
				getParameters().getCodeRange(), diffInfo,
				getSlideCommentRenderData(getParameters().getProjectBranchPath(),
						getParameters().getComments()));
	}

	/**
	 * Diffs only the line regions of the two findings, as encoded by
	 * getRegionDescriptionForFinding. Returns null when either file has no content at the read
	 * point.
	 */
	private DiffInfo loadCloneComparisonDiffInfo(TrackedFinding trackedFinding,
			FormattedTokenElementInfo cloneFormattedContent, TrackedFinding trackedSiblingFinding,
			FormattedTokenElementInfo siblingFormattedContent, CommitDescriptor commit,
			IStorageInfo projectStorageInfo, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {

		if (cloneFormattedContent != null && siblingFormattedContent != null) {
			String regionDescription = getRegionDescriptionForFinding(trackedFinding, trackedSiblingFinding);
			DiffDescription diffs = new RegionDiffer(regionDescription).performDiff(cloneFormattedContent.getText(),
					siblingFormattedContent.getText());
			return computeDiffInfo(diffs, trackedFinding.getLocation().getUniformPath(),
					trackedFinding.getLocation().getUniformPath(), commit, commit, cloneFormattedContent,
					siblingFormattedContent, projectStorageInfo, commitDescriptorIndex);
		}
		return null;
	}

	private static String getRegionDescriptionForFinding(TrackedFinding trackedFinding,
			TrackedFinding siblingFinding) {

		int leftStart = ((TextRegionLocation) trackedFinding.getLocation()).getRawStartLine();
		int leftEnd = ((TextRegionLocation) trackedFinding.getLocation()).getRawEndLine();
		int rightStart = ((TextRegionLocation) siblingFinding.getLocation()).getRawStartLine();
		int rightEnd = ((TextRegionLocation) siblingFinding.getLocation()).getRawEndLine();
		return leftStart + "-" +
				leftEnd + ":" + rightStart + "-" + rightEnd;
	}

	/**
	 * If the finding is still alive, this returns a diff info describing the finding's introduction. If it is already dead, it returns a removal diff
	 */
	private @Nullable DiffInfo loadFindingIntroductionOrRemovalDiffInfo(TrackedFinding finding,
			IStorageInfo projectStorageInfo, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {

		// Here aliveness is decided by the absence of a death commit, and that choice selects
		// between the birth commit and the death commit as the right side of the diff.
		if (finding.getDeathCommit() == null) {
			return createIntroductionDiffInfo(finding, projectStorageInfo, commitDescriptorIndex);
		}
		return createRemovalDiffInfo(finding, projectStorageInfo, commitDescriptorIndex);
	}

	private @Nullable DiffInfo createRemovalDiffInfo(TrackedFinding finding,
			IStorageInfo projectStorageInfo, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		CommitDescriptor commitAtFindingRemoval = finding.getDeathCommit();
		return createDiffFromParentCommitTo(commitAtFindingRemoval, finding.getLocation().getUniformPath(),
				projectStorageInfo, commitDescriptorIndex);
	}

	private @Nullable DiffInfo createIntroductionDiffInfo(TrackedFinding finding,
			IStorageInfo projectStorageInfo, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {

		CommitDescriptor findingBirthCommit = finding.getBirthCommit();
		return createDiffFromParentCommitTo(findingBirthCommit, finding.getLocation().getUniformPath(),
				projectStorageInfo, commitDescriptorIndex);
	}

	/**
	 * Diffs the file at toCommit against its earlier state. When the element history at toCommit
	 * records an origin path, the left side is looked up under that path. If the history at the
	 * parent commit has no entry for the path, there is no earlier version to compare with, and
	 * null is returned.
	 */
	private @Nullable DiffInfo createDiffFromParentCommitTo(CommitDescriptor toCommit, String uniformPath,
			IStorageInfo projectStorageInfo, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		CommitDescriptor previousCommit = UnresolvedCommitDescriptorUtils.resolveParent(toCommit,
				commitDescriptorIndex);

		ElementHistoryEntry historyElementAtToCommit = getElementHistoryEntry(projectStorageInfo, toCommit,
				uniformPath);
		String uniformPathAtPreviousCommit = uniformPath;
		if (historyElementAtToCommit != null && historyElementAtToCommit.getOriginPath() != null) {
			uniformPathAtPreviousCommit = historyElementAtToCommit.getOriginPath();
		}
		ElementHistoryEntry historyElementAtPreviousCommit = getElementHistoryEntry(projectStorageInfo, previousCommit,
				uniformPathAtPreviousCommit);

		if (historyElementAtPreviousCommit == null) {
			// Probably a file addition, no diff exists, so return null
			return null;
		}
		// The left side is read at the commit stored in the history entry rather than at the
		// resolved parent, so its content and its log entry match the entry that was found.
		previousCommit = historyElementAtPreviousCommit.getCommit();
		FormattedTokenElementInfo codeAtPreviousCommit = loadCodeForUniformPath(uniformPathAtPreviousCommit,
				projectStorageInfo,
				HistoryAccessOption.readCommit(previousCommit));
		FormattedTokenElementInfo codeAtToCommit = loadCodeForUniformPath(uniformPath,
				projectStorageInfo,
				HistoryAccessOption.readCommit(toCommit));

		if (codeAtPreviousCommit != null && codeAtToCommit != null) {
			// Unlike the clone comparison, the whole file texts are compared line by line, not
			// just a region.
			DiffDescription diffs = new LineBasedDiffer(false)
					.performDiff(codeAtPreviousCommit.getText(), codeAtToCommit.getText());
			return computeDiffInfo(diffs, uniformPathAtPreviousCommit, uniformPath, previousCommit, toCommit,
					codeAtPreviousCommit, codeAtToCommit, projectStorageInfo, commitDescriptorIndex);
		}
		return null;
	}

	/**
	 * Wraps both contents and the single diff into a DiffInfo. For each side, the log entry is the
	 * last change of that side's path up to that side's commit. A fresh alias lookup and a fresh
	 * repository log index are opened on each call.
	 */
	private DiffInfo computeDiffInfo(DiffDescription diffs, String leftUniformPath, String rightUniformPath,
			CommitDescriptor leftCommit, CommitDescriptor rightCommit,
			FormattedTokenElementInfo leftContent, FormattedTokenElementInfo rightContent,
			IStorageInfo projectStorageInfo, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {

		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(projectStorageInfo.getGlobalStorageSystem());
		ProjectStorageSystem projectStorageSystem = projectStorageInfo.getProjectStorageSystem();
		RepositoryLogIndex repositoryLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);

		WrappedLogEntry logEntryOfDiffCommitLeft = getLogEntryAtCommit(leftUniformPath, leftCommit, userAliasLookup,
				repositoryLogIndex, commitDescriptorIndex, projectStorageSystem);
		WrappedLogEntry logEntryOfDiffCommitRight = getLogEntryAtCommit(rightUniformPath, rightCommit, userAliasLookup,
				repositoryLogIndex, commitDescriptorIndex, projectStorageSystem);

		return new DiffInfo(new SelfContainedFinding.FindingContent(leftContent),
				new SelfContainedFinding.FindingContent(rightContent),
				Collections.singletonList(diffs), logEntryOfDiffCommitLeft, logEntryOfDiffCommitRight);
	}

	/**
	 * Takes the last change of the path up to the commit, skipping external uploads, and then
	 * resolves its author through the alias lookup. The method expects such a change to exist,
	 * because get() throws NoSuchElementException when none is found.
	 */
	private static @NonNull WrappedLogEntry getLogEntryAtCommit(String uniformPath, CommitDescriptor commit,
			UserAliasLookup userAliasLookup, RepositoryLogIndex repositoryLogIndex,
			CommitDescriptorIndex commitDescriptorIndex, ProjectStorageSystem projectStorageInfo)
			throws StorageException {
		RepositoryLogEntryAggregate logEntry = RepositoryLastChangeUtils.findLastChangeForElementExcludingExternalUploads(
				uniformPath, commit, repositoryLogIndex, projectStorageInfo, LogManager.getLogger()).get();
		ParentedCommitDescriptor parentedCommitDescriptor = commitDescriptorIndex.getCommit(logEntry.getCommit());
		UserResolvedRepositoryLogEntry entry = UserResolveUtils.resolveRepositoryLogEntry(
				logEntry.toAggregateLogEntryWithPrimaryRepository(), parentedCommitDescriptor, userAliasLookup);
		return new WrappedLogEntry(entry, entry.getResolvedAuthor());
	}

	/**
	 * Reads the element history as of the commit's branch and timestamp, and returns null when the
	 * path has no entry there.
	 */
	private static @Nullable ElementHistoryEntry getElementHistoryEntry(IStorageInfo projectStorageInfo,
			CommitDescriptor commit, String uniformPath) throws StorageException {
		HistoryAccessOption commitTimestampHistoryAccessOption = HistoryAccessOption.readTimestamp(
				commit.getBranchName(), commit.getTimestamp());
		ElementHistoryIndex historyIndex = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(ElementHistoryIndex.class, commitTimestampHistoryAccessOption);
		return historyIndex.getHistoryEntry(uniformPath);
	}

	/**
	 * Loads the formatted code of the given uniform path, or null if there is no content for it.
	 */
	private static FormattedTokenElementInfo loadCodeForUniformPath(String uniformPath,
			IStorageInfo projectStorageInfo, HistoryAccessOption historyAccessOption) throws StorageException {
		// The text comes from the token element index named content at the requested history
		// point. The extended resource types read at that same point are handed to the formatter
		// together with the access option and the storage system.
		TokenElementIndex index = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(TokenElementIndex.class, "content",
						historyAccessOption);
		TokenElementInfo content = index.getTokenElement(uniformPath);
		if (content == null) {
			return null;
		}

		ExtendedResourceTypeIndex extendedResourceTypeIndex = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(ExtendedResourceTypeIndex.class, historyAccessOption);
		EnumSet<EExtendedResourceType> extendedResourceTypes = extendedResourceTypeIndex.getResourceTypes(uniformPath);

		return TokenElementServiceUtils.createFormattedElementInfo(
				content,
				historyAccessOption,
				projectStorageInfo.getProjectStorageSystem(),
				extendedResourceTypes);
	}

	/**
	 * Loads the log entry of the commit which introduced or removed the finding.
	 */
	private UserResolvedRepositoryLogEntry loadIntroductionOrRemovalCommitLogEntry(IStorageInfo projectStorageInfo,
			TrackedFinding finding, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		if (finding == null) {
			return null;
		}

		RepositoryLogIndex repoLogIndex = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(RepositoryLogIndex.class, null);

		// A dead finding's death commit takes precedence over its birth commit.
		CommitDescriptor commitToLoad =
				finding.getDeathCommit() != null ? finding.getDeathCommit() : finding.getBirthCommit();

		// A commit with no repository log entry yields null, and userResolveEntry passes that null
		// through.
		return userResolveEntry(Optional.ofNullable(repoLogIndex.getEntry(commitToLoad))
						.map(RepositoryLogEntryAggregate::toAggregateLogEntryWithPrimaryRepository).orElse(null),
				commitDescriptorIndex);
	}

	/**
	 * Resolves the entry's author through an alias lookup over the render context's global
	 * storage, and pairs the entry with the parented descriptor of its commit. Null in gives null
	 * out.
	 */
	private UserResolvedRepositoryLogEntry userResolveEntry(RepositoryLogEntry entry,
			CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		if (entry == null) {
			return null;
		}

		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(renderContext.getGlobalStorageSystem());
		return UserResolveUtils.resolveRepositoryLogEntry(entry, commitDescriptorIndex.getCommit(entry.getCommit()),
				userAliasLookup);
	}

}
