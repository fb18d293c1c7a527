/*
 * Gathers the test executions linked to one spec item from two sources, with every index opened at
 * the same history option. Direct test references give partition-and-path keys. Code references
 * give test implementation paths, which are mapped to execution paths and then crossed with every
 * known partition. All keys are looked up in one call to the test execution index, and null
 * results are dropped.
 */
package com.melnevo.service.requirements_tracing;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.issue_reference.SpecItemCodeReference;
import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.tests.SpecItemTestReferenceIndex;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionWithPartition;
import com.melnevo.index.tests.TestImplementationPathToExecutionPathIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Provides HTTP endpoints to retrieve the test executions linked to a specification item.
 */
@Path("api/projects/{project}/spec-items/{id}/test-executions")
public class SpecItemTestService extends ApiBase {

	@GET
	@Operation(summary = "Get spec item test executions", description = "Retrieves all test executions for tests that " +
			"have a reference to the spec item.", tags = {"Specification Items", "Tests"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<TestExecutionWithPartition> getSpecItemTestExecutions(
			@Parameter(description = "ID of the spec item to fetch")
			@PathParam("id") String specItemId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyOption = determineHistoryOption(commit);

		SpecItemTestReferenceIndex specItemTestReferenceIndex =
				openProjectIndex(SpecItemTestReferenceIndex.class,
						historyOption);
		// Keys from code references are appended to this list below, so the list returned here
		// must accept additions.
		List<PartitionAndPath> keys = specItemTestReferenceIndex.getTestReference(specItemId);

		SpecItemCodeReferenceIndex specItemCodeReferenceIndex =
				openProjectIndex(SpecItemCodeReferenceIndex.class,
						historyOption);

		List<SpecItemCodeReference> codeReferences =
				specItemCodeReferenceIndex.getSpecItemCodeReferences(specItemId);

		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, historyOption);

		// With no code references, only the direct test references from above are looked up.
		if (codeReferences != null) {
			// Null paths are removed, then the rest are sorted and de-duplicated. For example, [b,
			// a, b, null] becomes [a, b].
			List<String> testImplementationPaths = codeReferences.stream()
					.map(SpecItemCodeReference::getTestImplementationUniformPath)
					.filter(Objects::nonNull)
					.sorted()
					.distinct()
					.toList();

			TestImplementationPathToExecutionPathIndex testImplementationPathToExecutionPathIndex =
					openProjectIndex(TestImplementationPathToExecutionPathIndex.class, historyOption);

			// Implementation paths are translated into one flat set of execution paths, which has
			// no duplicates.
			Set<String> executionPaths =
					testImplementationPathToExecutionPathIndex.getExecutionPathsForImplementationPathsFlat(
							testImplementationPaths);

			// Execution paths carry no partition, so each one is paired with every partition. For
			// example, 3 partitions and 2 paths give 6 keys. These keys are not de-duplicated
			// against the direct references.
			List<String> partitions = testExecutionIndex.getPartitions();

			for (String partition : partitions) {
				for (String testExecutionUniformPath : executionPaths) {
					keys.add(new PartitionAndPath(partition, testExecutionUniformPath));
				}
			}
		}

		// Null entries in the lookup result are removed before the list is returned.
		return CollectionUtils.filter(testExecutionIndex.getTestExecutionsForPartitionAndPaths(keys), Objects::nonNull);
	}

}
