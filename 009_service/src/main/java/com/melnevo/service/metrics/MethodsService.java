/*
 * Lists the methods of one source file, each with name, location, first line, last-change time and
 * last-tested time. The endpoint strips an architecture path prefix, returns an empty list for
 * non-code paths, and resolves the requested commit once so the file text, the method infos and
 * the test infos all come from the same point in history. Each method info is paired with its
 * newest test info at an equal location, and the character-based regions are then turned into line
 * numbers using that file's text. Responses are cached with an ETag from analysis state and
 * request.
 */
package com.melnevo.service.metrics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTestInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.LineOffsetUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Provides methods info for a file. */
@Path("api/projects/{project}/code/{uniformPath}/methods")
public class MethodsService extends ApiBase {

	/**
	 * The t parameter may be omitted or branch-prefixed; partitions may repeat, and an empty list
	 * means all partitions.
	 */
	@GET
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get methods",
			description = "Returns the list of methods for a given file.",
			responses = {
					@ApiResponse(responseCode = "404", description = "The requested uniformPath does not exist!")
			}, tags = "Metrics"
	)
	public List<LineBasedMethodInfo> getMethodsForFile(
			@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(
					description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon."
			) @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(
					description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider. If this parameter is omitted every partition will be taken."
			) @QueryParam("partitions") List<String> partitions
	) throws StorageException {
		// Removing the architecture prefix lets the rest of the lookup use the plain code path.
		uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		// A non-code path yields an empty list, not a 404; only a missing code file is reported as
		// not found.
		if (!uniformPath.isCodePath()) {
			return new ArrayList<>();
		}
		// A single history option is reused for all three index reads, keeping text, methods and
		// test data consistent.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		return loadMethods(uniformPath, historyAccessOption, partitions);
	}

	private List<LineBasedMethodInfo> loadMethods(
			UniformPath uniformPath,
			HistoryAccessOption historyAccessOption,
			List<String> partitions
	) throws StorageException {
		// The content index supplies the file text needed to convert offsets into line numbers.
		BasicTokenElementIndex contentIndex = openProjectIndex(BasicTokenElementIndex.class, historyAccessOption);
		BasicTokenElementInfo elementInfo = contentIndex.getTokenElement(uniformPath.toString());
		// A code path with no content entry at this commit becomes a 404.
		if (elementInfo == null) {
			throw new NotFoundException("No element found for " + uniformPath + "!");
		}

		// Pairs each method with an optional test info, empty when the method has none.
		PairList<AssociatedMethodInfo, Optional<AssociatedMethodTestInfo>> methodData = loadMethodData(
				uniformPath,
				partitions,
				historyAccessOption
		);

		// Returns before building a line converter when the file has no methods.
		if (methodData.isEmpty()) {
			return Collections.emptyList();
		}

		// The converter is built from the file text at the same commit, so regions map onto that
		// version's lines.
		return convertToLineBasedRegions(methodData, new LineOffsetConverter(elementInfo.getText()));
	}

	private PairList<AssociatedMethodInfo, Optional<AssociatedMethodTestInfo>> loadMethodData(
			UniformPath uniformPath,
			List<String> partitions, HistoryAccessOption historyAccessOption
	) throws StorageException {
		MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class, historyAccessOption);
		MethodLastTestedIndex methodLastTestedIndex = openProjectIndex(
				MethodLastTestedIndex.class,
				historyAccessOption
		);

		// An empty list stands for every partition the last-tested index knows; the reassignment
		// only changes the local variable.
		if (partitions.isEmpty()) {
			partitions = methodLastTestedIndex.getPartitions();
		}

		// Both lookups use the exact path string, so methods from other files are not included.
		List<AssociatedMethodInfo> methodInfos = methodInfoIndex
				.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(
						Collections.singletonList(uniformPath.toString()));

		List<AssociatedMethodTestInfo> methodTimestamps = methodLastTestedIndex.getTestInfosForPartitionsAndExactPath(
				partitions,
				uniformPath.toString()
		);

		PairList<AssociatedMethodInfo, Optional<AssociatedMethodTestInfo>> result = new PairList<>();
		for (AssociatedMethodInfo methodInfo : methodInfos) {
			// Several partitions may report the same method; the entry with the largest timestamp
			// wins, for example 1000 and 2500 at one location give 2500. No matching location
			// gives an empty Optional.
			Optional<AssociatedMethodTestInfo> methodTimestamp = methodTimestamps.stream()
					.filter(associatedMethodTimestamp -> associatedMethodTimestamp.getLocation()
							.equals(methodInfo.getLocation()))
					.max(Comparator.comparing(AssociatedMethodTestInfo::getTimestamp));

			// Each method info gets an entry, tested or not, in the order the method index
			// returned them.
			result.add(methodInfo, methodTimestamp);
		}

		return result;
	}

	/**
	 * Builds one LineBasedMethodInfo per pair, in the same order as methodData.
	 */
	private static List<LineBasedMethodInfo> convertToLineBasedRegions(
			PairList<AssociatedMethodInfo,
					Optional<AssociatedMethodTestInfo>> methodData,
			LineOffsetConverter lineOffsetConverter
	) {
		List<LineBasedMethodInfo> result = new ArrayList<>();

		for (int i = 0; i < methodData.size(); i++) {
			AssociatedMethodInfo methodInfo = methodData.getFirst(i);
			Optional<AssociatedMethodTestInfo> methodTimestamp = methodData.getSecond(i);
			// Converts the method's offset-based region into lines; only its start line is kept in
			// the result.
			LineBasedRegion lineBasedRegion = LineOffsetUtils
					.convertToLineRegion(methodInfo.getLocation().getRegion(), lineOffsetConverter);

			// 0 marks a method with no matching test info, so the field is always a number.
			long lastTestedTimestamp = 0;
			if (methodTimestamp.isPresent()) {
				lastTestedTimestamp = methodTimestamp.get().getTimestamp();
			}

			result.add(
					new LineBasedMethodInfo(
							methodInfo.getMethodName(),
							methodInfo.getLocation(),
							lineBasedRegion.getStart(),
							methodInfo.getLastChangedTimestamp(),
							lastTestedTimestamp
					)
			);
		}

		return result;
	}

	/** Information about a method consisting of the location of it and the name. */
	public static class LineBasedMethodInfo {

		/**
		 * Property names shared by the field annotations and the creator parameters, so serialized
		 * and deserialized names match.
		 */
		private static final String NAME_PROPERTY = "name";
		private static final String LOCATION_PROPERTY = "location";
		private static final String START_LINE_PROPERTY = "startLine";
		private static final String LAST_CHANGED_TIMESTAMP_PROPERTY = "lastChangedTimestamp";
		private static final String LAST_TESTED_TIMESTAMP_PROPERTY = "lastTestedTimestamp";

		@JsonProperty(NAME_PROPERTY)
		public final String name;

		@JsonProperty(LOCATION_PROPERTY)
		public final MethodLocation location;

		@JsonProperty(START_LINE_PROPERTY)
		public final int startLine;

		@JsonProperty(LAST_CHANGED_TIMESTAMP_PROPERTY)
		public final long lastChangedTimestamp;

		@JsonProperty(LAST_TESTED_TIMESTAMP_PROPERTY)
		public final long lastTestedTimestamp;

		/**
		 * Lets Jackson build an instance from JSON through this constructor, binding each argument
		 * by property name.
		 */
		@JsonCreator
		public LineBasedMethodInfo(
				@JsonProperty(NAME_PROPERTY) String name,
				@JsonProperty(LOCATION_PROPERTY) MethodLocation location,
				@JsonProperty(START_LINE_PROPERTY) int startLine,
				@JsonProperty(LAST_CHANGED_TIMESTAMP_PROPERTY) long lastChangedTimestamp,
				@JsonProperty(LAST_TESTED_TIMESTAMP_PROPERTY) long lastTestedTimestamp
		) {
			this.name = name;
			this.location = location;
			this.startLine = startLine;
			this.lastChangedTimestamp = lastChangedTimestamp;
			this.lastTestedTimestamp = lastTestedTimestamp;
		}
	}
}
