/*
 * Builds method-level treemap leaves for one of two metrics: findings that overlap each method, or
 * line coverage inside each method. fromJson picks the implementation from which key the request
 * JSON holds, and init then binds it to one commit's indexes. filterPaths narrows the file set.
 * For each file, prepareForPath loads per-file data into a concurrent map keyed by that path,
 * createLeafNode reads it once per method, and finishPath drops it. parseColorOption accepts only
 * the color options that fit the chosen metric's node type.
 */
package com.melnevo.service.treemap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.findings.calculation.BasicFindingFilterUtils;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.ExtendedTrackedFindingUtils;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.IFindingsRetriever;
import com.melnevo.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.testcoverage.CoverageAdjuster;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.BadRequestException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.test.RequireThreadSafe;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Describes the respective metric and appropriate parameters, that should be shown within the treemap.
 */
@Schema(description = "Describes the respective metric and appropriate parameters, that should be shown within the treemap", oneOf = {
		IMetricOption.FindingMetricOption.class, IMetricOption.LineCoverageMetricOption.class
})
@RequireThreadSafe
/* package */ sealed interface IMetricOption<NODE extends MethodBasedTreeMapNodeBase> permits IMetricOption.FindingMetricOption, IMetricOption.LineCoverageMetricOption {

	// The implementation is picked by key presence, and findingsFilter is checked first, so a node
	// holding both keys becomes a FindingMetricOption. A node with neither key, or one Jackson
	// cannot map, ends in a BadRequestException. The exception thrown in the else branch is not a
	// JsonProcessingException, so it passes the catch unchanged.
	static IMetricOption<?> fromJson(JsonNode jsonNode) {
		try {
			Class<? extends IMetricOption<?>> optionClass;
			if (jsonNode.has(FindingMetricOption.FINDINGS_FILTER_PARAMETER_NAME)) {
				optionClass = FindingMetricOption.class;
			} else if (jsonNode.has(LineCoverageMetricOption.PARTITION_SELECTION_PARAMETER_NAME)) {
				optionClass = LineCoverageMetricOption.class;
			} else {
				throw new BadRequestException("Unable to detect correct metric option from " + jsonNode);
			}
			return JsonUtils.getObjectMapper().treeToValue(jsonNode, optionClass);
		} catch (JsonProcessingException e) {
			throw new BadRequestException("Unable to deserialize metric option: " + jsonNode, e);
		}
	}

	// Must run after deserialization and before any other call, because the JSON-ignored fields
	// that the later methods read are only assigned here.
	void init(PublicProjectId primaryPublicId, IndexLayer indexLayer, ProjectStorageSystem projectStorageSystem, CommitDescriptor commit) throws StorageException;

	/**
	 * Filters the passed set of {@link UniformPath paths} according to the metric.
	 */
	Set<UniformPath> filterPaths(Set<UniformPath> paths) throws StorageException;

	IColorOption<NODE> parseColorOption(JsonNode jsonNode);

	// Must be called for a path before createLeafNode is called for methods of that path. The data
	// it loads stays in memory until finishPath is called with the same path.
	void prepareForPath(UniformPath filePath) throws StorageException;

	// The matchedIssues are passed through to the node unchanged; only the metric values come from
	// the data preloaded for filePath.
	NODE createLeafNode(UniformPath filePath, AssociatedMethodInfo methodInfo, Set<MelnevoIssueId> matchedIssues);

	NODE createIntermediateNode(String path);

	void finishPath(UniformPath filePath);

	// Attaches to each method node the filtered findings whose text region overlaps the method's
	// offset region; the filter settings come from the request JSON.
	@ThreadSafe
	/* package */ final class FindingMetricOption implements IMetricOption<FindingsResolvedMethodTreeMapNode> {

		/**
		 * fromJson also uses this key to recognise this option.
		 */
		private static final String FINDINGS_FILTER_PARAMETER_NAME = "findingsFilter";

		@JsonProperty(FINDINGS_FILTER_PARAMETER_NAME)
		private BasicFindingsFilterSettings findingsFilterSettings;

		@JsonIgnore
		private Map<String, FindingTypeDescription> findingTypeDescriptions;
		@JsonIgnore
		private IFindingsRetriever findingsRetriever;
		@JsonIgnore
		private ExtendedTrackedFindingUtils.ExtendedFindingLookup findingLookup;
		@JsonIgnore
		private CommitDescriptor commit;

		/**
		 * Per-file findings cache, filled by prepareForPath and emptied by finishPath; a
		 * concurrent map lets different files be handled from several threads.
		 */
		@JsonIgnore
		private final ConcurrentMap<UniformPath, List<ExtendedTrackedFinding>> preLoadedFindingsStore = new ConcurrentHashMap<>();

		@Override
		public void init(PublicProjectId primaryPublicId, IndexLayer indexLayer, ProjectStorageSystem projectStorageSystem, CommitDescriptor commit)
				throws StorageException {
			// Finding type descriptions are loaded once here and used later when filtering each
			// file's findings.
			findingTypeDescriptions = projectStorageSystem.openProjectIndex(FindingsSchemaIndex.class, null).getFindingTypeDescriptionsAsMap();
			FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(primaryPublicId, projectStorageSystem, indexLayer);
			// The retriever is bound to the branch of the commit given here, and that same commit
			// is stored for the per-file queries.
			findingsRetriever = IFindingsRetriever.getFindingsRetriever(false, false, commit.getBranchName(), calculationInfo);
			findingLookup = ExtendedTrackedFindingUtils.buildLookup(calculationInfo);
			this.commit = commit;
		}

		/**
		 * The findings metric keeps every path, including test code.
		 */
		@Override
		public Set<UniformPath> filterPaths(Set<UniformPath> paths) {
			return paths;
		}

		@Override
		public IColorOption<FindingsResolvedMethodTreeMapNode> parseColorOption(JsonNode jsonNode) {
			Class<? extends IColorOption<FindingsResolvedMethodTreeMapNode>> targetClass;
			// The first key that matches wins, so a node holding both minReferencesColor and
			// minFindingsColor becomes a MatchedIssuesColorOption.
			if (jsonNode.has("minReferencesColor")) {
				targetClass = IColorOption.MatchedIssuesColorOption.class;
			} else if (jsonNode.has("minFindingsColor")) {
				targetClass = IColorOption.NumberOfFindingsColorOption.class;
			} else if (jsonNode.has("colorBlindMode")) {
				targetClass = IColorOption.FindingsSeverityColorOption.class;
			} else {
				throw new BadRequestException("Unable to detect correct color option from " + jsonNode);
			}
			try {
				return JsonUtils.getObjectMapper().treeToValue(jsonNode, targetClass);
			} catch (JsonProcessingException e) {
				throw new BadRequestException("Unable to deserialize color option: " + jsonNode, e);
			}
		}

		@Override
		public FindingsResolvedMethodTreeMapNode createLeafNode(UniformPath filePath, AssociatedMethodInfo methodInfo, Set<MelnevoIssueId> matchedIssues) {
			List<ExtendedTrackedFinding> fileFindings = preLoadedFindingsStore.get(filePath);
			// Throws IllegalStateException if prepareForPath was never called for this path, or if
			// finishPath has already removed its entry.
			Preconditions.checkState(fileFindings != null, "Did not preload findings for %s", filePath);

			List<ExtendedTrackedFinding> findings = extractMethodFindings(methodInfo.getLocation(), fileFindings);
			return new FindingsResolvedMethodTreeMapNode(filePath, methodInfo, findings, matchedIssues);
		}

		private static List<ExtendedTrackedFinding> extractMethodFindings(MethodLocation methodLocation,
				List<ExtendedTrackedFinding> fileFindings) {
			return fileFindings.stream().filter(isMatching(methodLocation)).toList();
		}

		/**
		 * Overlap test that includes both ends. For a method region 100..200, a finding at
		 * 190..250 matches because 250 >= 100 and 190 <= 200; a finding at 201..210 does not,
		 * because 201 > 200. Findings whose location is not a TextRegionLocation, or that lie in
		 * another path, never match.
		 */
		private static Predicate<? super TrackedFinding> isMatching(MethodLocation methodLocation) {
			return finding -> {
				ElementLocation location = finding.getLocation();
				return (location instanceof TextRegionLocation findingLocation && Objects.equals(methodLocation.getUniformPath(), findingLocation.getUniformPath())
						&& findingLocation.getRawEndOffset() >= methodLocation.getRegion().getStart()
						&& findingLocation.getRawStartOffset() <= methodLocation.getRegion().getEnd());
			};
		}

		@Override
		public FindingsResolvedMethodTreeMapNode createIntermediateNode(String path) {
			return new FindingsResolvedMethodTreeMapNode(path);
		}

		@Override
		public void prepareForPath(UniformPath filePath) throws StorageException {
			// Calling this again for the same path replaces the earlier findings list.
			preLoadedFindingsStore.put(filePath, loadFileFindings(filePath));
		}

		private List<ExtendedTrackedFinding> loadFileFindings(UniformPath filePath) throws StorageException {
			// The raw findings for the commit are enriched with their flagged-status information
			// and then reduced by the request's filter settings and type descriptions.
			List<TrackedFinding> fileFindings = findingsRetriever.getFindings(filePath.toString(), commit);
			Map<String, FindingBlacklistInfo> blacklistLookup = findingsRetriever.getFlaggedFindings(fileFindings, commit);
			List<ExtendedTrackedFinding> extendedTrackedFindings = findingLookup.enhance(fileFindings, blacklistLookup);

			return BasicFindingFilterUtils.filterFindings(extendedTrackedFindings, findingsFilterSettings, findingTypeDescriptions, true).getFindings();
		}

		@Override
		public void finishPath(UniformPath filePath) {
			// Frees the file's findings; later leaf creation for this path fails until
			// prepareForPath is called again.
			preLoadedFindingsStore.remove(filePath);
		}
	}

	// Attaches to each method node its number of coverable lines and covered lines, using coverage
	// merged over the selected partitions at the commit.
	@ThreadSafe
	/* package */ final class LineCoverageMetricOption implements IMetricOption<CoverageMethodTreeMapNode> {

		/**
		 * Either lists the partitions explicitly or, with useAll set, asks for every partition
		 * known to the coverage index.
		 */
		private record PartitionSelection(@JsonProperty(PartitionSelection.PARTITIONS_PARAMETER_NAME) List<String> partitions,
										  @JsonProperty(PartitionSelection.USE_ALL_PARAMETER_NAME) boolean useAll) {

			private static final String PARTITIONS_PARAMETER_NAME = "partitions";
			private static final String USE_ALL_PARAMETER_NAME = "useAll";
		}

		/**
		 * fromJson also uses this key to recognise this option.
		 */
		private static final String PARTITION_SELECTION_PARAMETER_NAME = "partitionSelection";

		@JsonProperty(PARTITION_SELECTION_PARAMETER_NAME)
		private PartitionSelection partitionSelection;

		/**
		 * The partition list in effect, fixed by init from partitionSelection.
		 */
		@JsonIgnore
		private List<String> resolvedPartitions;

		@JsonIgnore
		private LineCoverageIndex lineCoverageIndex;
		@JsonIgnore
		private TokenElementLineInfoIndex tokenElementLineInfoIndex;

		@JsonIgnore
		private ExtendedResourceTypeIndex extendedResourceTypeIndex;

		/**
		 * The per-file data each leaf needs: offset-to-line conversion and the merged coverage.
		 */
		private record PreLoadedData(LineOffsetConverter lineOffsetConverter, LineCoverageInfo coverage) {
		}

		@JsonIgnore
		private final ConcurrentMap<UniformPath, PreLoadedData> preLoadedDataStore = new ConcurrentHashMap<>();

		@Override
		public void init(PublicProjectId primaryPublicId, IndexLayer indexLayer, ProjectStorageSystem projectStorageSystem, CommitDescriptor commit)
				throws StorageException {
			// All three indexes are opened for reading at the given commit.
			lineCoverageIndex = projectStorageSystem.openProjectIndex(LineCoverageIndex.class, HistoryAccessOption.readCommit(commit));
			tokenElementLineInfoIndex = projectStorageSystem.openProjectIndex(TokenElementLineInfoIndex.class, HistoryAccessOption.readCommit(commit));
			extendedResourceTypeIndex = projectStorageSystem.openProjectIndex(ExtendedResourceTypeIndex.class, HistoryAccessOption.readCommit(commit));

			if (partitionSelection.useAll()) {
				this.resolvedPartitions = lineCoverageIndex.getPartitions();
			} else {
				this.resolvedPartitions = partitionSelection.partitions();
			}
		}

		@Override
		public Set<UniformPath> filterPaths(Set<UniformPath> paths) throws StorageException {
			// Removes test-code files from the set. If none of the paths are test code, the input
			// set itself is returned; otherwise a copy without them is returned. For example, {A,
			// ATest} with ATest as test code gives {A}.
			Set<UniformPath> testCodePaths = extendedResourceTypeIndex.getTestCodePaths(paths);
			if (testCodePaths.isEmpty()) {
				return paths;
			}
			Set<UniformPath> result = new HashSet<>(paths);
			result.removeAll(testCodePaths);
			return result;
		}

		@Override
		public IColorOption<CoverageMethodTreeMapNode> parseColorOption(JsonNode jsonNode) {
			try {
				// The coverage metric supports only one color option, so no key detection is
				// needed.
				return JsonUtils.getObjectMapper().treeToValue(jsonNode, IColorOption.LineCoverageColorOption.class);
			} catch (JsonProcessingException e) {
				throw new BadRequestException("Unable to deserialize color option: " + jsonNode, e);
			}
		}

		@Override
		public void prepareForPath(UniformPath filePath) throws StorageException {
			// Lookups use the resolved code path, but the data is stored under the original
			// filePath, so createLeafNode and finishPath must be given that same filePath.
			UniformPath codePath = filePath.resolveToCodePath();

			TokenElementLineInfo lineInfo = tokenElementLineInfoIndex.getLineInfo(codePath.toString());
			LineCoverageInfo coverage = getCoverage(codePath, lineInfo);
			preLoadedDataStore.put(filePath, new PreLoadedData(lineInfo.getRawLineOffsetConverter(), coverage));
		}

		@Override
		public void finishPath(UniformPath filePath) {
			preLoadedDataStore.remove(filePath);
		}

		@Override
		public CoverageMethodTreeMapNode createLeafNode(UniformPath filePath, AssociatedMethodInfo methodInfo, Set<MelnevoIssueId> matchedIssues) {
			PreLoadedData preLoadedData = preLoadedDataStore.get(filePath);
			Preconditions.checkState(preLoadedData != null, "No preloaded data found for %s", filePath);
			LineOffsetConverter lineOffsetConverter = preLoadedData.lineOffsetConverter();
			LineCoverageInfo coverage = preLoadedData.coverage();
			int startLine = lineOffsetConverter.getLine(methodInfo.getLocation().getRegion().getStart());
			int endLine = lineOffsetConverter.getLine(methodInfo.getLocation().getRegion().getEnd());
			CompactLines methodLines = new CompactLines();
			methodLines.addRange(startLine, endLine);
			int coverableLines = coverage.getAllCoverableLines().intersection(methodLines).size();
			int coveredLines = coverage.getCoveredLines().intersection(methodLines).size();
			return new CoverageMethodTreeMapNode(filePath, methodInfo, coverableLines, coveredLines, matchedIssues);
		}

		private @NonNull LineCoverageInfo getCoverage(UniformPath filePath, TokenElementLineInfo lineInfo) throws StorageException {
			// Coverage from all resolved partitions is merged by folding into the first non-null
			// entry, which is changed in place by addAll.
			Optional<LineCoverageInfo> resolvedCoverage = lineCoverageIndex.getAllCoverageForFile(resolvedPartitions, filePath).stream()
					.filter(Objects::nonNull).reduce((c1, c2) -> {
						c1.addAll(c2);
						return c1;
					});

			// When no partition has coverage, an empty LineCoverageInfo is used, and the adjuster
			// is told that no coverage was found.
			LineCoverageInfo coverageInfo = resolvedCoverage.orElseGet(() -> new LineCoverageInfo(false));
			CoverageAdjuster.correctLineCoverage(filePath.toString(), lineInfo, coverageInfo, resolvedCoverage.isPresent());
			return coverageInfo;
		}

		@Override
		public CoverageMethodTreeMapNode createIntermediateNode(String path) {
			return new CoverageMethodTreeMapNode(path);
		}
	}

}
