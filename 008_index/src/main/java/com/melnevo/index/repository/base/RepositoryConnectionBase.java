package com.melnevo.index.repository.base;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.IChangeRetrieverCommitTree;
import com.melnevo.index.repository.IRepositoryConnection;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludePatternSupportBase;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.core.stream.IStreamSource;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Base class for all implementations of {@link IRepositoryConnection}.
 * <p>
 * Provides implementations for commonly reusable methods of {@link IRepositoryConnection}.
 */
public abstract class RepositoryConnectionBase implements IRepositoryConnection {

	/** Author name used when creating commits in the Melnevo repository */
	public static final String MELNEVO_COMMIT_AUTHOR = "Melnevo";

	protected final RepositoryConnectorBaseParameterStep baseParameters;

	protected RepositoryConnectionBase(RepositoryConnectorBaseParameterStep baseParameters) {
		this.baseParameters = baseParameters;
		// Both values must be non-empty at construction; getConnectionIdentifier and
		// getDefaultBranchName rely on this.
		CCSMAssert.isFalse(StringUtils.isEmpty(baseParameters.getConnectionIdentifier()),
				"connection identifier must not be empty");
		CCSMAssert.isFalse(StringUtils.isEmpty(baseParameters.getDefaultBranchName()),
				"default branch name must not be empty");
	}

	@Override
	public boolean isIncluded(String path) {
		return getCodePatternSupport().isIncluded(path);
	}

	@Override
	public boolean isTestCode(String path) {
		// With no test-code include patterns, nothing counts as test code, rather than everything
		// being matched.
		return !getTestCodePatternSupport().getIncludePatterns().isEmpty()
				&& getTestCodePatternSupport().isIncluded(path);
	}

	@Override
	public final CommitTreeExpansionResult expandCommitTree(IChangeRetrieverCommitTree commitTree)
			throws RepositoryException, RescheduleRequestedException {
		// Live branches are recomputed only when the expansion did real work, so an idle poll
		// leaves the previous live set untouched.
		CommitTreeExpansionResult expansionResult = expandCommitTreeNodes(commitTree);
		if (expansionResult.performedActualWork) {
			updateLiveBranches(commitTree);
		}
		return expansionResult;
	}

	/**
	 * Expands the given commit tree by fetching new revisions and inserts them into the commit tree. See {@link
	 * #expandCommitTree} for more details.
	 */
	protected abstract CommitTreeExpansionResult expandCommitTreeNodes(IChangeRetrieverCommitTree commitTree)
			throws RepositoryException, RescheduleRequestedException;

	/**
	 * Updates information on which branches are alive.
	 */
	protected void updateLiveBranches(IChangeRetrieverCommitTree commitTree) throws RepositoryException {
		// Every branch name that occurs on any node of the tree is marked live, including branches
		// with only old commits.
		commitTree.setLiveBranchNames(commitTree.getAllNodes().stream().map(node -> node.getRevision().getBranchName())
				.collect(Collectors.toSet()));
	}

	/** @see #getInstant(String, long, Function) */
	protected Instant getInstantForStartDateOrRevision(String dateOrRevision, long defaultValue)
			throws RepositoryException {
		return getInstant(dateOrRevision, defaultValue, ConnectorUtils::getTimestampForDate);
	}

	/** @see #getInstant(String, long, Function) */
	protected Instant getInstantForEndDateOrRevision(String dateOrRevision) throws RepositoryException {
		// With no end bound, the default is Long.MAX_VALUE milliseconds, which is treated as
		// open-ended.
		return getInstant(dateOrRevision, Long.MAX_VALUE, ConnectorUtils::getTimestampForEndDate);
	}

	/**
	 * Parses the given value, which may be a date, revision or empty string to an {@link Instant}. If parsing fails,
	 * the default value will be used instead. Revisions are parsed using revision specific handling, see {@link
	 * #convertRevisionToTimestamp}.
	 */
	private Instant getInstant(String dateOrRevision, long defaultValue,
			Function<String, Optional<Long>> dateToTimestampConverter) throws RepositoryException {
		// default value if no date/revision is given
		if (StringUtils.isEmpty(dateOrRevision)) {
			// Null or empty input yields the default without trying either converter.
			return Instant.ofEpochMilli(defaultValue);
		}

		// first try to parse as date
		Optional<Long> optionalDate = dateToTimestampConverter.apply(dateOrRevision);
		if (optionalDate.isPresent()) {
			// Date parsing wins over revision parsing, so a revision string that also parses as a
			// date is treated as a date.
			return Instant.ofEpochMilli(optionalDate.get());
		}

		// try to parse as revision
		return Instant.ofEpochMilli(convertRevisionToTimestamp(dateOrRevision).orElse(defaultValue));
	}


	/**
	 * Converts a specific {@code revision} to a timestamp. Overwrite this method when parsing of a
	 * revision to its corresponding timestamp is required. The default implementation returns {@link Optional#empty()}.
	 */
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		return Optional.empty();
	}

	@Override
	public String getConnectionIdentifier() {
		return baseParameters.getConnectionIdentifier();
	}

	@Override
	public void close() throws RepositoryException {
	}

	@Override
	public IStreamWithException<byte[], RepositoryException> getContent(List<String> paths, CommitTreeRevision revision)
			throws RepositoryException {
		// Content is fetched lazily, one path at a time, as the stream is consumed; a failure on
		// one path ends the stream with that exception.
		return IStreamWithException.of(IStreamSource.ofIterable(paths, RepositoryException.class))
		.map(path -> getContent(path, revision));
	}

	/**
	 * Returns the content for the given path and revision. The default implementation throws an
	 * {@link UnsupportedOperationException}; override to do actual content retrieval.
	 */
	protected byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		// Subclasses that use the list-based getContent must override this method.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getDefaultBranchName() {
		return baseParameters.getDefaultBranchName();
	}

	public boolean isBranchNameIncludedOrDefaultBranch(String branchName) {
		// When branching is disabled only the default branch is accepted; when enabled, the
		// default branch is kept unless explicitly excluded, even if no include pattern matches
		// it.
		boolean isDefaultBranch = Objects.equals(getDefaultBranchName(), branchName);
		if (!isBranchingEnabled()) {
			return isDefaultBranch;
		} else if (isDefaultBranch) {
			return !getBranchPatternSupport().isExplicitlyExcluded(branchName);
		} else {
			return isBranchNameIncluded(branchName);
		}
	}

	@Override
	public boolean shouldInheritForkInformation() {
		return false;
	}

	/** Returns the start date or revision as a {@link String} or {@code null} for the default. */
	@Nullable
	public String getStartDateOrRevision() throws RepositoryException {
		return baseParameters.getStartDateOrRevision();
	}

	/** Returns the end date or revision as a {@link String} or {@code null} for the default. */
	@Nullable
	public String getEndDateOrRevision() throws RepositoryException {
		return baseParameters.getEndDateOrRevision();
	}

	public boolean isBranchingEnabled() {
		return baseParameters.isBranchingEnabled();
	}

	/**
	 * Returns whether the branch with the given name should be included based on the configured include/exclude
	 * patterns. This method is only called for non-default branch names if branching is enabled (see
	 * {@link #isBranchNameIncludedOrDefaultBranch}).
	 */
	protected boolean isBranchNameIncluded(String branchName) {
		return getBranchPatternSupport().isIncluded(branchName);
	}

	protected IncludeExcludeAntPatternSupport getCodePatternSupport() {
		return baseParameters.getCodePatternSupport();
	}

	protected IncludeExcludePatternSupportBase getTestCodePatternSupport() {
		return baseParameters.getTestCodePatternSupport();
	}

	protected IncludeExcludeRegexSupport getBranchPatternSupport() {
		return baseParameters.getBranchPatternSupport();
	}

	@Override
	public Duration getPollingInterval() {
		// Read straight from the field, unlike the other parameters, which go through getters.
		return baseParameters.pollingInterval;
	}

	@Override
	public boolean isHiddenElementConnector() {
		return baseParameters.isHiddenElementConnector();
	}

	@Override
	public StringTransformation getBranchTransformations() {
		return baseParameters.getBranchTransformations();
	}

}
