/*
 * Chains several commit resolvers and answers each query with the first non-empty result, trying
 * them in list order. The stream is lazy and findFirst short-circuits, so resolvers after the
 * first hit are never called. The two lookups that can throw collect RepositoryExceptions from
 * failing resolvers. Only when nothing was found are those failures passed to
 * logOrThrowAggregatedException, which decides between logging them and rethrowing. Rescheduling
 * is reported if any member may need it, and closing is delegated to the members in list order.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.repository.artifact_store.ArtifactStoreItemData;
import com.melnevo.index.repository.artifact_store.IArtifactStoreCommitResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;
import org.jspecify.annotations.NullMarked;

/**
 * Resolves a revision based on a list of {@link IArtifactStoreCommitResolver IArtifactStoreCommitResolvers}.
 */
@NullMarked
public class CompoundCommitResolver implements IArtifactStoreCommitResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	private final List<IArtifactStoreCommitResolver> resolvers;
	/**
	 * When true, a lookup in which every resolver threw is logged as a warning and answered with
	 * an empty result instead of an exception.
	 */
	private final boolean allowExtractionFailures;

	/* package */ CompoundCommitResolver(List<IArtifactStoreCommitResolver> resolvers,
										 boolean allowExtractionFailures) {
		this.resolvers = resolvers;
		this.allowExtractionFailures = allowExtractionFailures;
	}

	@Override
	public Optional<Pair<String, CommitDescriptor>> resolveRevisionAndCommit(ArtifactStoreItemData item,
																			 @Nullable String branchName) throws RepositoryException {
		// Filled only by resolvers actually invoked. Failures that occur before a later success
		// are simply discarded.
		List<Exception> exceptions = new ArrayList<>();
		Optional<Pair<String, CommitDescriptor>> resolvedRevisionAndTimestamp =
				resolvers.stream().map(resolver -> {
							try {
								Optional<Pair<String, CommitDescriptor>> resolved =
										resolver.resolveRevisionAndCommit(item, branchName);
								LOGGER.debug("Resolver '{}' extracted and resolved '{}' from item '{}' with branch " +
										"name '{}'.", resolver, resolved, item, branchName);
								return resolved;
							} catch (RepositoryException e) {
								exceptions.add(e);
								return Optional.<Pair<String, CommitDescriptor>>empty();
							}
						}).flatMap(Optional::stream)
						.findFirst();

		// Errors matter only when no resolver produced a value. For example, if resolver A throws
		// and B returns a pair, the pair is returned and A's error is dropped.
		if (resolvedRevisionAndTimestamp.isEmpty() && !exceptions.isEmpty()) {
			logOrThrowAggregatedException("'%s' encountered an error during timestamp interpretation of path: %s".formatted(this, item.getFullPath()), exceptions);
		}

		return resolvedRevisionAndTimestamp;
	}

	@Override
	public Optional<CommitDescriptor> resolveCommit(String revision, @Nullable String branchName)
			throws RepositoryException {
		List<Exception> exceptions = new ArrayList<>();
		Optional<CommitDescriptor> commitDescriptor = resolvers.stream().map(resolver -> {
					try {
						return resolver.resolveCommit(revision, branchName);
					} catch (RepositoryException e) {
						// A failing resolver counts as empty, so the next resolver still gets a
						// chance.
						exceptions.add(e);
						return Optional.<CommitDescriptor>empty();
					}
				}).flatMap(Optional::stream)
				.findFirst();

		if (commitDescriptor.isEmpty() && !exceptions.isEmpty()) {
			logOrThrowAggregatedException("Failed to resolve timestamp for revision '%s' using '%s'.".formatted(revision, this), exceptions);
		}

		return commitDescriptor;
	}

	@Override
	public Optional<ResolveRevisionResult> resolveRevision(ArtifactStoreItemData itemData) {
		// Unlike the other lookups, no exceptions are caught here, so any failure propagates at
		// once.
		return resolvers.stream().map(resolver -> resolver.resolveRevision(itemData)).flatMap(Optional::stream)
				.findFirst();
	}

	@Override
	public boolean mayRequireReschedule() {
		// Also stops at the first resolver that answers true.
		return resolvers.stream().anyMatch(IArtifactStoreCommitResolver::mayRequireReschedule);
	}

	@Override
	public void close() throws RepositoryException {
		for (IArtifactStoreCommitResolver resolver : resolvers) {
			resolver.close();
		}
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * Reached only after every resolver was tried, since an empty findFirst means the stream was
	 * fully consumed.
	 */
	private void logOrThrowAggregatedException(String message, List<Exception> exceptions) throws RepositoryException {
		RepositoryException aggregatedException =
				new RepositoryException(message + "\nAll messages:\n"
						+ exceptions.stream().map(Throwable::getMessage).collect(Collectors.joining("\n")));
		// The message only joins the failures' texts, so each original exception is also attached
		// as suppressed to keep its stack trace.
		exceptions.forEach(aggregatedException::addSuppressed);
		// Fewer failures than resolvers means at least one resolver answered empty without error.
		// For example, with 1 of 3 throwing and 2 returning empty, the empty overall result is
		// treated as valid and only logged.
		if (exceptions.size() < resolvers.size()) {
			LOGGER.atInfo()
					.withThrowable(aggregatedException)
					.log("Some resolver returned a valid empty result; assuming this revision is not relevant.");
		} else if (allowExtractionFailures) {
			LOGGER.atWarn()
					.withThrowable(aggregatedException)
					.log("Ignoring extraction failure due to configuration setting.");
		} else {
			throw aggregatedException;
		}
	}
}
