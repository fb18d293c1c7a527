/*
 * Chooses the resolution strategy for a path from its uniform path type alone. Each call builds a
 * new strategy bound to the given storage system.
 */
package com.melnevo.index.resource.resolution_strategy;

import com.melnevo.index.query.StoredQueryIndex;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class ResourceResolutionStrategyFactory {
	public static IResourceResolutionStrategy getStrategy(
			UniformPath uniformPath,
			ProjectStorageSystem projectStorageSystem
	) {
		UniformPath.EType uniformPathType = uniformPath.getType();
		// The switch expression must cover every EType constant to compile, so a new type needs a
		// case here. Several types share a strategy: the three test types use the test strategy,
		// and architecture and code scopes share the architecture one. The three query types
		// differ only in the stored query type they pass.
		return switch (uniformPathType) {
			case CODE -> new CodeResourceResolutionStrategy(projectStorageSystem);
			case TEST_IMPLEMENTATION, TEST_EXECUTION, EXECUTION_UNIT -> new TestResourceResolutionStrategy(
					projectStorageSystem);
			case ISSUE_QUERY ->
					new StoredQueryResourceResolutionStrategy(projectStorageSystem, StoredQueryIndex.EStoredQueryType.ISSUE);
			case SPEC_ITEM_QUERY ->
					new StoredQueryResourceResolutionStrategy(projectStorageSystem, StoredQueryIndex.EStoredQueryType.SPEC_ITEM);
			case TEST_QUERY ->
					new StoredQueryResourceResolutionStrategy(projectStorageSystem, StoredQueryIndex.EStoredQueryType.TEST);
			case ARCHITECTURE, CODE_SCOPES -> new ArchitectureResourceResolutionStrategy(projectStorageSystem);
			case SPEC_ITEM -> new SpecItemResourceResolutionStrategy(projectStorageSystem);
			case NON_CODE -> new NonCodeResourceResolutionStrategy(projectStorageSystem);
			// Only this strategy also receives the path type, which it later uses to build child
			// paths.
			case ISSUE_ITEM -> new IssueItemResourceResolutionStrategy(projectStorageSystem, uniformPathType);
		};
	}
}
