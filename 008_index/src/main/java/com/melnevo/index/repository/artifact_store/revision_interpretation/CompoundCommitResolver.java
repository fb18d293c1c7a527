/*
 * Chains several IArtifactStoreCommitResolver instances and answers with the first usable result,
 * trying them in list order. resolveRevisionAndCommit and resolveRevision take the first non-empty
 * Optional. resolveCommit returns the first result that has a commit; failing that it prefers a
 * NotYetAvailable over an aggregated Unresolvable. RepositoryExceptions from single resolvers are
 * collected rather than thrown at once and passed to logOrThrowAggregatedException, which logs or
 * throws depending on how many resolvers failed and on allowExtractionFailures.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.repository.artifact_store.ArtifactStoreItemData;
import com.melnevo.index.repository.artifact_store.CommitResolutionResult;
import com.melnevo.index.repository.artifact_store.IArtifactStoreCommitResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Combines multiple interpretations and tries to resolve the commit until one interpretation can.
 */
@NullMarked
public class CompoundCommitResolver implements IArtifactStoreCommitResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	private final List<IArtifactStoreCommitResolver> resolvers;
	/**
	 * When true, a failure of every resolver is only logged as a warning instead of thrown.
	 */
	private final boolean allowExtractionFailures;

	/**
	 * The list is stored as given, and its order sets resolver priority.
	 */
	CompoundCommitResolver(
			List<IArtifactStoreCommitResolver> resolvers,
			boolean allowExtractionFailures
	) {
		this.resolvers = resolvers;
		this.allowExtractionFailures = allowExtractionFailures;
	}

	@Override
	public Optional<Pair<String, CommitDescriptor>> resolveRevisionAndCommit(ArtifactStoreItemData item,
																			 @Nullable String branchName)
			throws RepositoryException {
		// Filled from inside the lambda below. The stream is sequential, so failures are added in
		// resolver order.
		List<Exception> exceptions = new ArrayList<>();
		// findFirst short-circuits, so resolvers after the first non-empty result are never
		// invoked and cannot add exceptions.
		Optional<Pair<String, CommitDescriptor>> resolvedRevisionAndTimestamp =
				// We want to use the first working resolver
				resolvers.stream()
						.map(artifactProcessorTimestampInterpreter -> {
							try {
								Optional<Pair<String, CommitDescriptor>> resolved =
										artifactProcessorTimestampInterpreter.resolveRevisionAndCommit(item, branchName);
								LOGGER.debug("Resolver '{}' extracted and resolved '{}' from item '{}' with branch name '{}'.",
										artifactProcessorTimestampInterpreter, resolved, item, branchName);
								return resolved;
							} catch (RepositoryException e) {
								exceptions.add(e);
								return Optional.empty();
							}
						}).flatMap(Optional::stream)
						.findFirst();

		// Failures only matter when nothing resolved. If a later resolver succeeded, exceptions
		// from earlier ones are dropped.
		if (resolvedRevisionAndTimestamp.isEmpty() && !exceptions.isEmpty()) {
			logOrThrowAggregatedException(
					"'%s' encountered an error during timestamp interpretation of path: %s"
							.formatted(this, item.getFullPath()), exceptions);
		}

		return resolvedRevisionAndTimestamp;
	}

	@Override
	public CommitResolutionResult resolveCommit(String revision, @Nullable String branchName)
			throws RepositoryException {
		List<Exception> exceptions = new ArrayList<>();
		List<String> unresolvableReasons = new ArrayList<>();
		CommitResolutionResult firstNotYetAvailable = null;
		for (IArtifactStoreCommitResolver resolver : resolvers) {
			try {
				CommitResolutionResult result = resolver.resolveCommit(revision, branchName);
				// A result without a commit never ends the loop. The first result with a commit is
				// returned at once and the remaining resolvers are skipped.
				if (!result.hasCommit()) {
					if (firstNotYetAvailable == null
							&& result instanceof CommitResolutionResult.NotYetAvailable) {
						// Keep the first polling-worthy result
						firstNotYetAvailable = result;
					}

					// The record pattern extracts the reason so that it can be reported in the
					// final Unresolvable message.
					if (result instanceof CommitResolutionResult.Unresolvable(String reason)) {
						unresolvableReasons.add(reason);
					}

					continue;
				}
				return result;
			} catch (RepositoryException e) {
				exceptions.add(e);
			}
		}

		// If this throws, any NotYetAvailable kept from another resolver is not returned.
		if (!exceptions.isEmpty()) {
			// If at least one extraction was successful, but others failed, that indicates a clear winner and
			// the other extractors had nothing matching (i.e. due to the extraction pattern)
			logOrThrowAggregatedException(
					"Failed to resolve timestamp for revision '%s' using '%s'.".formatted(revision, this),
					exceptions);
		}

		if (firstNotYetAvailable != null) {
			// No resolver could produce a commit, but at least one indicated that the revision might
			// become available later. Propagate this so that callers can distinguish this from a
			// permanent Unresolvable state.
			return firstNotYetAvailable;
		}

		// Reached only when every resolver either threw (with the failure tolerated) or returned a
		// result that is neither a commit nor NotYetAvailable.
		LOGGER.warn("No resolver could handle revision '{}'.", revision);
		return new CommitResolutionResult.Unresolvable(buildAggregatedUnresolvableReason(revision, unresolvableReasons));
	}

	/**
	 * Example: revision "r1" with reasons ["a", "b"] yields "No resolver could resolve revision
	 * 'r1':" followed by the lines "  - a" and "  - b". With no reasons, only the first sentence
	 * is returned.
	 */
	private static String buildAggregatedUnresolvableReason(String revision, List<String> unresolvableReasons) {
		if (unresolvableReasons.isEmpty()) {
			return "No resolver could resolve revision '%s'".formatted(revision);
		}
		return "No resolver could resolve revision '%s':\n  - %s"
				.formatted(revision, String.join("\n  - ", unresolvableReasons));
	}

	@Override
	public Optional<ResolveRevisionResult> resolveRevision(ArtifactStoreItemData itemData) {
		// Exceptions are not caught here. The first resolver returning a non-empty Optional wins
		// and later ones are not called.
		return resolvers.stream().map(resolver -> resolver.resolveRevision(itemData))
				.flatMap(Optional::stream)
				.findFirst();
	}

	@Override
	public void close() throws RepositoryException {
		// Closes in list order. An exception from one resolver stops the loop and leaves later
		// resolvers unclosed.
		for (IArtifactStoreCommitResolver resolver : resolvers) {
			resolver.close();
		}
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	private void logOrThrowAggregatedException(String message, List<Exception> exceptions)
			throws RepositoryException {
		// The message lists every collected message on its own line, and each original exception
		// is attached as suppressed so its stack trace is kept.
		RepositoryException aggregatedException = new RepositoryException(
				message + "\nAll messages:\n" + exceptions.stream().map(Throwable::getMessage)
						.collect(Collectors.joining("\n"))
		);
		exceptions.forEach(aggregatedException::addSuppressed);
		// Counts decide the outcome. With 3 resolvers and 2 failures, at least one did not throw,
		// so this is logged at info. With 3 of 3 failing, it is a warning if
		// allowExtractionFailures is set and otherwise thrown.
		if (exceptions.size() < resolvers.size()) {
			// At least one extractor returned a valid empty result => the other returning errors is expected/allowed
			LOGGER.atInfo().withThrowable(aggregatedException)
					.log("Some resolver returned a valid empty result; assuming this revision is "
							+ "not relevant.");
		} else if (allowExtractionFailures) {
			LOGGER.atWarn()
					.withThrowable(aggregatedException)
					.log("Ignoring extraction failure due to configuration setting.");
		} else {
			throw aggregatedException;
		}
	}

}
