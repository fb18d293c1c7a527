/*
 * Translates branch names between their original and renamed forms, using two hash maps as forward
 * and reverse caches that are seeded from a mapping persisted by an earlier run. Renaming a name
 * that is not cached applies the StringTransformation and records both directions. Unrenaming only
 * consults the reverse cache, so a name must have been renamed or seeded first. getSortedMapping
 * exports the forward cache for persistence, and isRenamed tests membership in the reverse cache,
 * which the facade uses to avoid renaming twice.
 */
package com.melnevo.index.repository.committree;

import com.melnevo.core.committree.CommitTreeRevision;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An {@link IBranchRenameHandler} that uses a static rename mapping created with the regex-based renaming
 * functionality. The class mainly provides caching and performs a dynamic {@link StringTransformation} if no mapping
 * exist yet.
 */
public class CachingBranchRenameHandler implements IBranchRenameHandler, Serializable {

	private static final Logger LOGGER = LogManager.getLogger();

	private final StringTransformation branchTransformation;
	/**
	 * Original to renamed; grows with every uncached name passed to renameBranch(String) and is
	 * the content exported by getSortedMapping.
	 */
	private final Map<String, String> renameMapping = new HashMap<>();
	/**
	 * Renamed to original; when two originals share one renamed name, the later put wins.
	 */
	private final Map<String, String> unrenameMapping = new HashMap<>();

	/**
	 * Creates a new instance with the {@link StringTransformation} for branch renaming. The
	 * {@code sortedRenameMapping} are the entries of the static mapping which was created in a previous run of this
	 * class.
	 */
	public CachingBranchRenameHandler(StringTransformation branchTransformation,
									  PairList<String, String> sortedRenameMapping) {
		// The facade picks a no-op handler when there are no transformations, so this handler is
		// only built with real ones.
		CCSMAssert.isTrue(branchTransformation.containsTransformations(),
				"branchTransformation must contain transformations! This is a programming error.");

		this.branchTransformation = branchTransformation;

		// If two seeded pairs share a renamed name, the reverse map keeps the later pair.
		for (Pair<String, String> renaming : sortedRenameMapping) {
			LOGGER.debug("Caching branch name mapping: {} -> {}", renaming.getFirst(), renaming.getSecond());
			renameMapping.put(renaming.getFirst(), renaming.getSecond());
			unrenameMapping.put(renaming.getSecond(), renaming.getFirst());
		}
	}

	private static void logBranchNameMapping(String origin, String renamed) {
		LOGGER.debug("Storing branch name mapping: {} -> {}", origin, renamed);
	}

	/**
	 * Returns the cached renaming map, sorted by original branch name.
	 */
	@Override
	public PairList<String, String> getSortedMapping() {
		// A fresh list is built on each call, and sorting by original name gives a stable order
		// for the persisted data.
		PairList<String, String> sortedMapping = new PairList<>();
		for (Map.Entry<String, String> entry : renameMapping.entrySet()) {
			sortedMapping.add(entry.getKey(), entry.getValue());
		}
		CollectionUtils.sortByFirst(sortedMapping);
		return sortedMapping;
	}

	@Override
	public CommitDescriptor renameBranch(CommitDescriptor commitDescriptor) {
		// addNode forwards its injected parent through here, so a null descriptor comes back as
		// null.
		if (commitDescriptor == null) {
			return null;
		}

		LOGGER.debug("Renaming branch based on commit descriptor: {}", () -> commitDescriptor);
		return new CommitDescriptor(renameBranch(commitDescriptor.getBranchName()), commitDescriptor.getTimestamp());
	}

	@Override
	public String renameBranch(String branchName) {
		// A cached or seeded entry wins over what the current transformation would produce.
		if (renameMapping.containsKey(branchName)) {
			return renameMapping.get(branchName);
		}

		String renamedBranchName = branchTransformation.apply(branchName);
		logBranchNameMapping(branchName, renamedBranchName);
		renameMapping.put(branchName, renamedBranchName);
		// The renamed target is already taken. If the transformation leaves the name unchanged,
		// this logs an error; otherwise it warns that two branches merge. For example, if
		// "feature/a" and "feature/b" both become "feature", the second call warns and "feature"
		// then unrenames to "feature/b".
		if (unrenameMapping.containsKey(renamedBranchName)) {
			String preRenamedBranch = unrenameMapping.get(renamedBranchName);
			if (renamedBranchName.equals(branchName) || preRenamedBranch.equals(branchName)) {
				LOGGER.error(
						"Branch '{}' was renamed to an existing branch. This may happen if the renaming target contains a capture group, since we can not dynamically add " +
								"excluded branches. " +
								"Please consider excluding '{}' explicitly in the connector configuration.",
						branchName, branchName);
			} else {
				LOGGER.warn("Encountered different branches that lead to same renamed branch name '{}': '{}' and '{}'",
						renamedBranchName, branchName, preRenamedBranch);
			}

			if (LOGGER.isTraceEnabled()) {
				StackTraceElement[] stackTrace = new Throwable().getStackTrace();
				LOGGER.trace("Stacktrace: \n{}", () -> Arrays.stream(stackTrace).map(StackTraceElement::toString).collect(Collectors.joining("\n")));
			}
		}
		// This put runs after the collision check and overwrites any earlier original for this
		// target.
		unrenameMapping.put(renamedBranchName, branchName);
		return renamedBranchName;
	}

	@Override
	public String unrenameBranch(String branchName) {
		String original = unrenameMapping.get(branchName);
		// Fails for any name that was never renamed through this handler or seeded.
		CCSMAssert.isNotNull(original, "Did not find original branch name for renamed branch " + branchName);
		return original;
	}

	@Override
	public CommitTreeRevision renameBranch(CommitTreeRevision revision) {
		LOGGER.debug("Renaming branch based on revision: {}", revision.toString());
		// Only the branch changes; the revision id is kept.
		return new CommitTreeRevision(revision.getRevision(), renameBranch(revision.getBranchName()));
	}

	@Override
	public CommitTreeRevision unrenameBranch(CommitTreeRevision revision) {
		return new CommitTreeRevision(revision.getRevision(), unrenameBranch(revision.getBranchName()));
	}

	@Override
	public String peekRenameBranch(String branchName) {
		return branchTransformation.apply(branchName);
	}

	@Override
	public boolean isRenamed(CommitTreeRevision revision) {
		// A name counts as renamed once it appears as a target, including names the transformation
		// left unchanged.
		return unrenameMapping.containsKey(revision.getBranchName());
	}
}
