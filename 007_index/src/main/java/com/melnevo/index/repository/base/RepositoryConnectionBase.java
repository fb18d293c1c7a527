package com.melnevo.index.repository.base;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.index.repository.IRepositoryConnection;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.stream.IStreamSource;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for implementations of {@link IRepositoryConnection}.
 */
public abstract class RepositoryConnectionBase implements IRepositoryConnection {

	/** The author name used for commits created by Melnevo. */
	public static final String MELNEVO_COMMIT_AUTHOR = "Melnevo";

	/** The common base parameters of the connector. */
	protected final RepositoryConnectorBaseParameterStep baseParameters;

	/** Constructor. */
	protected RepositoryConnectionBase(RepositoryConnectorBaseParameterStep baseParameters) {
		// The parameter object is kept as given, so later changes made through a builder-owned
		// instance remain visible here.
		this.baseParameters = baseParameters;
		// Both identifiers are required up front; an empty connection identifier or default branch
		// name fails construction rather than surfacing later during expansion.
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
		// With no test include patterns, nothing counts as test code, even if the pattern support
		// would otherwise treat an empty include list as matching everything.
		return !getTestCodePatternSupport().getIncludePatterns().isEmpty() && getTestCodePatternSupport().isIncluded(path);
	}

	@Override
	public final CommitTreeExpansionResult expandCommitTree(ICommitTree commitTree)
			throws RepositoryException, RescheduleRequestedException {
		// Live branches are recomputed only when expansion added at least one commit; an unchanged
		// tree keeps its previous live branch set.
		CommitTreeExpansionResult expansionResult = expandCommitTreeNodes(commitTree);
		if (expansionResult.performedActualWork) {
			updateLiveBranches(commitTree);
		}
		return expansionResult;
	}

	/**
	 * Returns whether we need to expand the commit tree or not. Can be overwritten for custom implementations of the
	 * commit tree expansion algorithm.
	 */
	protected boolean isCommitTreeExpansionNeeded() throws RepositoryException {
		return true;
	}

	/**
	 * Expands the commit tree nodes of the given {@link ICommitTree}.
	 * <p>
	 * The returned result must only report that actual work was performed if at least one new commit has been added.
	 * If the commit tree already contained all commits, nothing has been done.
	 */
	protected abstract CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree)
			throws RepositoryException, RescheduleRequestedException;

	/**
	 * Updates the live branches on the given {@link ICommitTree} based on the currently reachable branches in the
	 * repository.
	 * <p>
	 * This is by default implemented as a local action by iterating over the commit tree to get the live branch names.
	 * Can be overwritten for custom behavior.
	 */
	protected void updateLiveBranches(ICommitTree commitTree) throws RepositoryException {
		// Every branch name that occurs on any node counts as live, so a branch stays live as long
		// as one of its commits remains in the tree.
		commitTree.setLiveBranchNames(
				commitTree.getAllNodes().stream().map(node -> node.getRevision().getBranchName()).collect(Collectors.toSet()));
	}

	/**
	 * Returns {@link Instant} for a given repository start date or revision input, if set, or the given default value
	 * as epoch milliseconds otherwise.
	 */
	protected Instant getInstantForStartDateOrRevision(String dateOrRevision, long defaultValue) throws RepositoryException {
		return getInstant(dateOrRevision, defaultValue, ConnectorUtils::getTimestampForDate);
	}

	/**
	 * Returns {@link Instant} for a given repository end date or revision input, if set, or {@link Long#MAX_VALUE} as
	 * epoch milliseconds otherwise.
	 */
	protected Instant getInstantForEndDateOrRevision(String dateOrRevision) throws RepositoryException {
		return getInstant(dateOrRevision, Long.MAX_VALUE, ConnectorUtils::getTimestampForEndDate);
	}

	private Instant getInstant(String dateOrRevision, long defaultValue,
			Function<String, Optional<Long>> dateToTimestampConverter) throws RepositoryException {
		// Null and empty input both fall back to the default, e.g. an unset end date yields
		// Instant.ofEpochMilli(Long.MAX_VALUE).
		if (StringUtils.isEmpty(dateOrRevision)) {
			return Instant.ofEpochMilli(defaultValue);
		}

		// The input is tried as a date first; only if that fails is it treated as a revision, so a
		// revision string that parses as a date is read as a date.
		Optional<Long> optionalDate = dateToTimestampConverter.apply(dateOrRevision);
		if(optionalDate.isPresent()) {
			return Instant.ofEpochMilli(optionalDate.get());
		}

		// A revision that cannot be resolved falls back to the default instead of failing, which
		// with the base implementation is always the case.
		return Instant.ofEpochMilli(convertRevisionToTimestamp(dateOrRevision).orElse(defaultValue));
	}

	/**
	 * Converts a given repository revision into milliseconds since the epoch, i.e. midnight, January 1, 1970 UTC.
	 * <p>
	 * By default, it is not possible to read the timestamp for a custom revision string. This behavior can be
	 * overwritten for concrete implementations.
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
		// Nothing to close
	}

	@Override
	public IStreamWithException<byte[], RepositoryException> getContent(List<String> paths, CommitTreeRevision revision)
			throws RepositoryException {
		// Content is fetched lazily per path, in the order of the given list, as the stream is
		// consumed.
		return IStreamWithException.of(IStreamSource.ofIterable(paths, RepositoryException.class))
				.map((path) -> getContent(path, revision));
	}

	/**
	 * Returns content for the given path.
	 * <p>
	 * Throws an {@link UnsupportedOperationException} by default; connectors that read content per path have to
	 * implement this method.
	 */
	protected byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		// Reached by the list-based getContent unless a subclass overrides either that method or
		// this one.
		throw new UnsupportedOperationException();
	}

	/**
	 * Gets the default branch name for this repository.
	 * <p>
	 * The default branch name is used in all cases where a generic default branch name is needed, e.g. used in
	 * {@link ICommitTree} or {@link CommitTreeRevision}.
	 * <p>
	 * Note that this might differ from the real default branch name that is reported by the underlying VCS system.
	 * Subclasses should return the repository's real default branch name, based on what a user would expect to see. The
	 * default implementation returns the parameter given by the user.
	 */
	@Override
	public String getDefaultBranchName() {
		return baseParameters.getDefaultBranchName();
	}

	public boolean isBranchNameIncludedOrDefaultBranch(String branchName) {
		// Null-safe comparison, so a null branch name never matches the default branch and never
		// throws here.
		boolean isDefaultBranch = Objects.equals(getDefaultBranchName(), branchName);
		if (!isBranchingEnabled()) {
			// Without branching, only the default branch is accepted and branch patterns are
			// ignored entirely.
			return isDefaultBranch;
		}
		if (isDefaultBranch) {
			// The default branch is accepted even if no include pattern matches it; only an
			// explicit exclude removes it.
			return !getBranchPatternSupport().isExplicitlyExcluded(branchName);
		}
		return isBranchNameIncluded(branchName);
	}

	/** Returns true if the branch name pattern expression has an include for this branch. */
	protected boolean isBranchNameIncluded(String branchName) {
		return getBranchPatternSupport().isIncluded(branchName);
	}

	@Override
	public boolean shouldInheritForkInformation() {
		return false;
	}

	public @Nullable String getStartDateOrRevision() throws RepositoryException {
		return baseParameters.getStartDateOrRevision();
	}

	public @Nullable String getEndDateOrRevision() throws RepositoryException {
		return baseParameters.getEndDateOrRevision();
	}

	public boolean isBranchingEnabled() {
		return baseParameters.isBranchingEnabled();
	}

	/** Returns include-exclude-ant-pattern-support for the codebase. */
	protected IncludeExcludeAntPatternSupport getCodePatternSupport() {
		return baseParameters.getCodePatternSupport();
	}

	/** Returns include-exclude-ant-pattern-support for the test code in the codebase. */
	protected IncludeExcludeAntPatternSupport getTestCodePatternSupport() {
		return baseParameters.getTestCodePatternSupport();
	}

	/** Returns include-exclude-regex-support for the branches of the codebase. */
	protected IncludeExcludeRegexSupport getBranchPatternSupport() {
		return baseParameters.getBranchPatternSupport();
	}

	@Override
	public int getPollingIntervalSeconds() {
		return baseParameters.pollingIntervalSeconds;
	}
}
