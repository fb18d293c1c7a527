/*
 * Gives an LLM two tool methods that list a file's outgoing or incoming dependencies from
 * dependency-list indexes read at one commit. forCommit opens the "dependencies" and
 * "inverse-dependencies" indexes with the same history access option, so both directions reflect
 * the same snapshot. Both tool methods delegate to lookup, which caps the list and reports whether
 * it was cut.
 */
package com.melnevo.index.ai.tool;

import com.melnevo.index.dependencies.DependencyListIndex;

import dev.langchain4j.agent.tool.P;
import dev.langchain4j.agent.tool.Tool;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;

/**
 * LLM-callable access to the Melnevo dependency lists for a specific history snapshot.
 */
@NullMarked
public class DependencyLookupTool {

	/** Maximum number of returned dependencies if the caller does not give a positive limit. */
	private static final int DEFAULT_LIMIT = 200;

	/**
	 * Index opened as "dependencies"; queried by getOutgoingDependencies.
	 */
	private final DependencyListIndex forwardDependencyIndex;

	/**
	 * Index opened as "inverse-dependencies"; queried by getIncomingDependencies.
	 */
	private final DependencyListIndex inverseDependencyIndex;

	/**
	 * Package-private so tests can pass their own indexes; forCommit opens them from project
	 * storage instead.
	 */
	@VisibleForTesting
	DependencyLookupTool(DependencyListIndex forwardDependencyIndex, DependencyListIndex inverseDependencyIndex) {
		this.forwardDependencyIndex = forwardDependencyIndex;
		this.inverseDependencyIndex = inverseDependencyIndex;
	}

	/**
	 * A StorageException from opening either index propagates to the caller.
	 */
	public static DependencyLookupTool forCommit(ProjectStorageSystem projectStorageSystem, CommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);
		return new DependencyLookupTool(
				projectStorageSystem.openProjectIndex(DependencyListIndex.class, "dependencies", historyAccessOption),
				projectStorageSystem.openProjectIndex(DependencyListIndex.class, "inverse-dependencies",
						historyAccessOption)
		);
	}

	@Tool(
			"Returns the paths of the files that the given file depends on (its outgoing dependencies), as computed by Melnevo's dependency analysis. Prefer this over grepping for import statements when you want to understand how files relate to each other."
	)
	public DependencyResult getOutgoingDependencies(
			@P("Path of the file whose dependencies to look up.") String uniformPath,
			@P("Maximum number of results. 0 or negative uses a sensible default.") int limit
	) throws StorageException {
		return lookup(forwardDependencyIndex, uniformPath, limit);
	}

	@Tool(
			"Returns the paths of the files that depend on the given file (its incoming dependencies / dependents), as computed by Melnevo's dependency analysis."
	)
	public DependencyResult getIncomingDependencies(
			@P("Path of the file whose dependents to look up.") String uniformPath,
			@P("Maximum number of results. 0 or negative uses a sensible default.") int limit
	) throws StorageException {
		return lookup(inverseDependencyIndex, uniformPath, limit);
	}

	private static DependencyResult lookup(DependencyListIndex index, String uniformPath, int limit)
			throws StorageException {
		List<String> dependencies = index.getDependencies(uniformPath);
		// A path with no entry in the index yields an empty, untruncated result instead of null.
		if (dependencies == null) {
			return new DependencyResult(List.of(), false);
		}

		// A limit of 0 or -5 becomes 200; a limit of 10 stays 10.
		int effectiveLimit = limit > 0 ? limit : DEFAULT_LIMIT;
		if (dependencies.size() <= effectiveLimit) {
			return new DependencyResult(dependencies, false);
		}
		// With 250 dependencies and limit 0, the first 200 are returned and truncated is true.
		return new DependencyResult(dependencies.subList(0, effectiveLimit), true);
	}

	/**
	 * An empty paths list with truncated false covers both a file without dependencies and one
	 * missing from the index.
	 */
	public record DependencyResult(List<String> paths, boolean truncated) {
	}
}
