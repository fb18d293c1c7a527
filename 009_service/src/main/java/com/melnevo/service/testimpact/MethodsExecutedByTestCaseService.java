/*
 * Serves a CSV report listing, for each test execution matched by a test query, the methods its
 * recorded coverage executed, with file path, method name and line range. The request resolves the
 * commit once, and every index is opened with the same history access option so that all reads
 * reflect that commit. Data flows from query results to test execution paths, then to coverage
 * units in the chosen partitions, then to covered method IDs and method locations, and finally to
 * CSV rows. Lookups are batched: method IDs are resolved in one index call, method names in
 * another, and a line converter is built once per file before any row is written.
 */
package com.melnevo.service.testimpact;

import static java.util.stream.Collectors.toMap;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.MethodIdMap;
import com.melnevo.index.testimpact.MethodSet;
import com.melnevo.index.tests.TestHistoryIndex;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.CsvServiceUtils;
import com.melnevo.service.issues.QueryServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.LineOffsetUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.supercsv.io.CsvListWriter;

/**
 * Provides a CSV report of all methods covered by the tests matched by a test query.
 */
@Path("api/projects/{project}/test-query/executed-methods.csv")
public class MethodsExecutedByTestCaseService extends QueryServiceBase {

	/**
	 * Returns the CSV report as a {@link Response}.
	 */
	@GET
	@Operation(summary = "Get methods executed by the queried tests", description = "Returns all methods executed by the " +
			"given test execution(s) matched by the given query, as a *.csv file.", tags = {
			"Test Coverage" }, responses = {
			@ApiResponse(responseCode = "400", description = "Could not process query."), })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("text/csv")
	public Response getMethodsExecutedByTest(
			@QueryParam("query") @Parameter(required = true, allowEmptyValue = true) String query,
			@QueryParam("partition") @Parameter(description = "The partitions to consider for the test executions") Set<String> partitions,
			@QueryParam("all-partitions") @Parameter(description = "Whether all partitions should be included") @DefaultValue("true") boolean allPartitions,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time " +
					"(in milliseconds since 1970) for which the data should be provided. This can optionally be " +
					"prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor unresolvedCommit)
			throws StorageException {
		// The resolved commit drives both the index snapshot and the query timestamp below.
		CommitDescriptor resolvedCommit = resolve(unresolvedCommit);
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(resolvedCommit);
		TestHistoryIndex testHistoryIndex = openProjectIndex(TestHistoryIndex.class, historyAccessOption);

		// The query is evaluated at the earlier of the commit time and the current time, so a
		// commit timestamp lying in the future is queried as of now.
		List<String> queriedTests = performQueryWithErrorHandling(query, testHistoryIndex,
				Math.min(resolvedCommit.getTimestamp(), System.currentTimeMillis()),
				StoredQueryIndex.EStoredQueryType.TEST, serviceInfo);

		// Query hits that are not test execution paths are dropped, and collecting into a set
		// removes duplicate hits.
		Set<UniformPath> queriedTestsExecutionPaths =
				queriedTests.stream().map(UniformPathCompatibilityUtil::convert)
						.filter(UniformPath::isTestExecutionPath).collect(Collectors.toSet());

		CoverageUnitToMethodsMapIndex coverageIndex =
				openProjectIndex(CoverageUnitToMethodsMapIndex.class, historyAccessOption);

		// The explicit partition parameter takes effect only when all-partitions is false, and
		// that parameter defaults to true.
		Set<String> consideredPartitions = partitions;
		if (allPartitions) {
			// Copied into a new HashSet so the partitions returned by the index are not used
			// directly.
			consideredPartitions = new HashSet<>(coverageIndex.getPartitions());
		}

		MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOption);
		// The result may be empty when no queried test has coverage in the considered partitions,
		// and the CSV then has only its header.
		SetMap<UniformPath, MethodLocation> testedMethodsPerTest =
				getTestedMethods(queriedTestsExecutionPaths, consideredPartitions, coverageIndex, methodIdIndex);

		MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class, historyAccessOption);
		BasicTokenElementIndex contentIndex = openProjectIndex(BasicTokenElementIndex.class, historyAccessOption);
		// Row generation happens in the writer callback, which captures the method map and the two
		// indexes opened just above.
		return CsvServiceUtils.createCsvResponse("methods-executed-by-test",
				(CsvListWriter csvWriter) -> createCsvData(csvWriter, testedMethodsPerTest, methodInfoIndex,
						contentIndex));
	}

	/**
	 * Maps each test execution unit path to the {@link MethodLocation}s it covered.
	 */
	private SetMap<UniformPath, MethodLocation> getTestedMethods(
			Set<UniformPath> testExecutionPaths,
			Set<String> partitions, CoverageUnitToMethodsMapIndex coverageIndex,
			MethodIdIndex methodIdIndex) throws StorageException {
		// The index works on string paths, so the UniformPath set is converted back to strings.
		List<PartitionAndPath> partitionAndCoverageUnits =
				coverageIndex.resolveTestsWithCoverage(testExecutionPaths.stream().map(UniformPath::toString).collect(Collectors.toSet()), partitions);
		// The covered method sets must come back in the same order as the coverage units, because
		// the loop below pairs the two lists by position.
		List<MethodSet> methodSets = coverageIndex.getMethodSetsCoveredBy(partitionAndCoverageUnits);
		// All method IDs from all sets are resolved in one batch rather than one lookup per
		// coverage unit.
		MethodIdMap methodIdMap = getMethodIdMap(methodSets, methodIdIndex);
		SetMap<UniformPath, MethodLocation> result = new SetMap<>();
		// Pairs element i of the coverage-unit list with element i of the method-set list.
		CollectionUtils.forEach(partitionAndCoverageUnits, methodSets,
				(partitionAndCoverageUnit, methodSet) -> {
					Set<MethodId> methodIds = methodSet.toSet();
					// IDs with no known location are filtered out, so they never produce a CSV
					// row. The SetMap keeps each location once per test path.
					methodIds.stream()
							.map(methodIdMap::getMethodLocation)
							.filter(Objects::nonNull)
							.forEach(methodLocation -> result.add(partitionAndCoverageUnit.toUniformPath(),
									methodLocation));
				});
		return result;
	}

	/**
	 * Flattens every set's method IDs into one list of uniform paths, which may contain repeats
	 * across sets, and resolves them with a single index call.
	 */
	private static MethodIdMap getMethodIdMap(List<MethodSet> methodSets, MethodIdIndex methodIdIndex) throws StorageException {
		List<String> methodIdUniformPaths = methodSets.stream()
				.map(MethodSet::toSet)
				.flatMap(Collection::stream)
				.map(MethodId::getUniformPath)
				.toList();
		return methodIdIndex.getAllMappingsFor(methodIdUniformPaths);
	}

	/**
	 * Prepares the CSV data to be added to the response.
	 */
	private static void createCsvData(CsvListWriter csvWriter,
									  SetMap<UniformPath, MethodLocation> testedMethodsPerTest,
									  MethodInfoIndex methodInfoIndex,
									  BasicTokenElementIndex contentIndex) throws IOException, StorageException {

		// Names are looked up once for all distinct locations, keyed by location, before any row
		// is written.
		Map<MethodLocation, String> methodSimpleNames = getMethodSimpleNames(testedMethodsPerTest, methodInfoIndex);
		// One converter is built for each distinct file that contains an executed method.
		Map<String, LineOffsetConverter> lineOffsetConverterMap =
				prebuildExecutedMethodToLineOffsetConverterMap(contentIndex,
						testedMethodsPerTest.getValues().stream().map(MethodLocation::getUniformPath).collect(Collectors.toSet()));

		// The header is written only after the name and converter lookups succeed, so a missing
		// file aborts the request before any output.
		csvWriter.writeHeader("test", "file-path", "method-name", "start-line", "end-line");

		Set<Entry<UniformPath, Set<MethodLocation>>> entries = testedMethodsPerTest.entrySet();
		for (Entry<UniformPath, Set<MethodLocation>> entry : entries) {
			UniformPath testExecutionPath = entry.getKey();
			Set<MethodLocation> testedMethods = entry.getValue();
			for (MethodLocation methodLocation : testedMethods) {
				// Turns the coverage-unit path into the readable test name shown in the first
				// column.
				String readableTestName = TestUniformPathUtils.convertCoverageUnitPathToTestName(testExecutionPath.toString());
				String executedMethodUniformPath = methodLocation.getUniformPath();
				// Null when the method info index holds no entry for this exact path and region.
				String methodName = methodSimpleNames.get(methodLocation);

				// The converter for this file is always present, because the map was prebuilt from
				// the paths of every tested method.
				Pair<Integer, Integer> startAndEndLine =
						getStartAndEndLine(methodLocation.getRegion(), lineOffsetConverterMap,
								executedMethodUniformPath);

				csvWriter.write(readableTestName, executedMethodUniformPath,
						methodName, startAndEndLine.getFirst(), startAndEndLine.getSecond());
			}
		}
	}

	private static Map<MethodLocation, String> getMethodSimpleNames(SetMap<UniformPath, MethodLocation> testedMethodsPerTest,
																   MethodInfoIndex methodInfoIndex) throws StorageException {
		// Copying into a HashSet deduplicates locations that were covered by several tests, so
		// each is queried once.
		Set<MethodLocation> methodLocations = new HashSet<>(testedMethodsPerTest.getValues());
		// Each query entry is a file path paired with the method's offset region, and an exact
		// match on both is required.
		PairList<String, OffsetBasedRegion> methodInfosToQuery = new PairList<>();
		methodLocations
				.forEach(methodLocation -> methodInfosToQuery.add(methodLocation.getUniformPath(), methodLocation.getRegion()));
		Map<MethodLocation, MethodInfo> methodInfoMapForExactPaths =
				methodInfoIndex.getMethodInfoMapForExactPaths(methodInfosToQuery);
		// Keys come from an existing map and are unique, so the collector never sees a duplicate
		// key.
		return methodInfoMapForExactPaths.entrySet().stream().collect(toMap(Entry::getKey, e -> e.getValue().getMethodName()));
	}

	/**
	 * The processed method locations {@linkplain OffsetBasedRegion} are calculated based on the file content.
	 * This method builds a line offset converter for each given file in one go.
	 */
	private static Map<String, LineOffsetConverter> prebuildExecutedMethodToLineOffsetConverterMap(
			BasicTokenElementIndex contentIndex, Set<String> executedMethodUniformPaths) throws StorageException {
		Map<String, LineOffsetConverter> lineOffsetConverterMap = new HashMap<>();
		for (String executedMethodUniformPath : executedMethodUniformPaths) {
			// Fetches the stored token element for the file, which supplies the text that the
			// offsets refer to.
			BasicTokenElementInfo elementInfo = contentIndex.getTokenElement(executedMethodUniformPath);
			if (elementInfo == null) {
				// A file with no content fails the whole report with a not-found response instead
				// of omitting its rows.
				throw new NotFoundException("No element found for " + executedMethodUniformPath + "!");
			}
			// The method regions are character offsets into this text, so the converter has to be
			// built from the same content.
			LineOffsetConverter lineOffsetConverter =
					new LineOffsetConverter(elementInfo.getText());
			lineOffsetConverterMap.put(executedMethodUniformPath, lineOffsetConverter);
		}
		return lineOffsetConverterMap;
	}

	/**
	 * Converts an offset based region to a line-based region, i.e. to start line and end line.
	 */
	private static Pair<Integer, Integer> getStartAndEndLine(OffsetBasedRegion methodRegion,
															 Map<String, LineOffsetConverter> lineOffsetConverterMap,
															 String executedMethodUniformPath) {
		// Maps the method's start and end offsets through the file's converter to line numbers.
		LineBasedRegion lineBasedRegion = LineOffsetUtils.convertToLineRegion(methodRegion,
				lineOffsetConverterMap.get(executedMethodUniformPath));
		// First is the start line and second is the end line, matching the CSV column order.
		return new Pair<>(lineBasedRegion.getStart(), lineBasedRegion.getEnd());
	}

}
