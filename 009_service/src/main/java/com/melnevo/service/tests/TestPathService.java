package com.melnevo.service.tests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.testimpact.CodeToTestPathsMapIndex;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.testimpact.TestImplementationIndex;
import com.melnevo.index.tests.PartitionAndTestExecutionResult;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestImplementationPathToExecutionPathIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Gets the Paths for all tests that have a mapping to a specific code path. */
@Path("api/projects/{project}/code/{uniformPath}/tests")
public class TestPathService extends ApiBase {

	/** Gets the Paths to all tests that have a mapping to a specific uniform path. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get test information for a file.",
			description = "Returns a list of test locations and their execution results for a file.",
			tags = "Tests",
			responses = {@ApiResponse(
					responseCode = "204",
					description = "The requested uniformPath does not exist or test case extraction is disabled."
			)
			}
	)
	public List<TestPathExecutionWrapper> getTestPathsAndExecResults(
			@PathParam("uniformPath") @Parameter(description = "The path to a file for which we " + "collect test information from.") UniformPath uniformPathToFile,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit
	) throws StorageException {
		// Architecture views address files through a prefixed path, so the prefix is removed
		// before checking for and looking up code paths.
		uniformPathToFile = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPathToFile);
		/*
		 * Test maps should always be linked to main code files. For all other file types, we return an empty list.
		 */
		if (!uniformPathToFile.isCodePath()) {
			return new ArrayList<>();
		}

		HistoryAccessOption historyOption = determineHistoryOption(commit);
		CodeToTestPathsMapIndex codeToTestPathsMapIndex = openProjectIndex(CodeToTestPathsMapIndex.class, historyOption);

		// Get test implementation paths for this code path
		Set<String> testImplementationPaths = codeToTestPathsMapIndex.getTestPaths(uniformPathToFile.toString());
		// Null (not empty) signals that no test data exists, which becomes the documented 204
		// response. An empty set continues and yields an empty list.
		if (testImplementationPaths == null) {
			/*
			 * Test implementation paths may be null if test case extraction is disabled. If the file is currently
			 * untested no test implementations exists and we will return an empty list further on.
			 */
			return null;
		}

		// A fixed list order is needed because the implementation and execution-path lookups below
		// return results aligned by index with this list.
		List<String> testImplementationPathsList = new ArrayList<>(testImplementationPaths);

		TestImplementationIndex testImplementationIndex = openProjectIndex(TestImplementationIndex.class, historyOption);
		List<TestImplementation> testImplementationForUniformPaths = testImplementationIndex
				.getTestImplementations(testImplementationPathsList);
		// Pairs each path with the implementation at the same position. This relies on
		// getTestImplementations returning one entry per requested path, in order.
		Map<String, TestImplementation> pathToImplementationsMap = CollectionUtils
				.zipAsMap(testImplementationPathsList, testImplementationForUniformPaths);

		// Get all execution paths for the given implementation paths
		TestImplementationPathToExecutionPathIndex implementationToExecutionIndex = openProjectIndex(TestImplementationPathToExecutionPathIndex.class, historyOption);
		// Position i of this list belongs to testImplementationPathsList.get(i), which
		// calculateTestPathsAndExecResults relies on.
		List<HashSet<String>> executionPaths = implementationToExecutionIndex.getExecutionPathsForImplementationPaths(testImplementationPathsList);

		// Open test execution index
		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, historyOption);
		// Execution results from all partitions, keyed by execution path.
		SetMap<String, PartitionAndTestExecutionResult> pathToExecResultMap = testExecutionIndex.getTestExecutionsFromAllPartitions(executionPaths);
		return calculateTestPathsAndExecResults(testImplementationPathsList, executionPaths, pathToImplementationsMap,
				pathToExecResultMap);
	}

	/**
	 * Builds one wrapper per distinct start line. Each implementation's execution results are
	 * gathered through the index-aligned executionPaths list.
	 */
	private static List<TestPathExecutionWrapper> calculateTestPathsAndExecResults(
			List<String> testImplementationPaths,
			List<HashSet<String>> executionPaths,
			Map<String, TestImplementation> pathToImplementationsMap,
			SetMap<String, PartitionAndTestExecutionResult> pathToExecResultMap) {
		List<TestPathExecutionWrapper> result = new ArrayList<>();
		Set<Integer> usedLinesHashSet = new HashSet<>();

		for (int i = 0; i < testImplementationPaths.size(); i++)

		{

			String testImplementation = testImplementationPaths.get(i);

			// Assumes every listed implementation path has an implementation; a missing one would
			// fail here.
			TextRegionLocation location = pathToImplementationsMap.get(testImplementation).getLocation();

			//Remove aggregated tests that have the same start line
			int startLine = location.getRawStartLine() - 1;

			// The first implementation seen at a given line wins. Later ones at the same line are
			// dropped together with their execution results.
			if (!usedLinesHashSet.contains(startLine)) {

				usedLinesHashSet.add(startLine);

				List<PartitionAndTestExecutionResult> executionResults = new ArrayList<>();

				//Extract execution results for an implementation path with the help of the executionPaths list
				HashSet<String> testExecutionPaths = executionPaths.get(i);
				// An implementation with no execution paths still produces a wrapper, with an
				// empty result list.
				if (testExecutionPaths != null) {
					for (String executionPath : testExecutionPaths) {
						executionResults.addAll(pathToExecResultMap.getCollectionOrEmpty(executionPath));
					}
				}
				//Sort test results in a descending order (the higher the worse)
				executionResults.sort(
						Comparator.comparing(executionResult -> executionResult.result().ordinal(), Comparator.reverseOrder()));

				// The stored start line is the raw line minus one. For example, raw line 12 is
				// reported as 11.
				result.add(new TestPathExecutionWrapper(testImplementation, executionResults, startLine));
			}
		}
		return result;
	}

	/** Wrapper class for full tests. */
	public static final class TestPathExecutionWrapper {

		private static final String PATH_TO_TEST_PROPERTY = "testPath";
		private static final String TEST_EXECUTION_RESULTS_PROPERTY = "testExecutionResults";
		private static final String LINE_PROPERTY = "startLine";

		@JsonProperty(PATH_TO_TEST_PROPERTY)
		private final String testPath;

		@JsonProperty(TEST_EXECUTION_RESULTS_PROPERTY)
		private final List<PartitionAndTestExecutionResult> testExecutionResults;

		@JsonProperty(LINE_PROPERTY)
		private final int startLine;

		@JsonCreator
		private TestPathExecutionWrapper(@JsonProperty(PATH_TO_TEST_PROPERTY) String path,
										 @JsonProperty(TEST_EXECUTION_RESULTS_PROPERTY) List<PartitionAndTestExecutionResult> testExecutionResults,
										 @JsonProperty(LINE_PROPERTY) int line) {
			this.testExecutionResults = testExecutionResults;
			this.testPath = path;
			this.startLine = line;
		}

		public int getStartLine() {
			return startLine;
		}

		public String getTestPath() {
			return testPath;
		}
	}
}
