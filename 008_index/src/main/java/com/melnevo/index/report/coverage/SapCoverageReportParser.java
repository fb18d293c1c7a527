package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.IAbapScovHandlingParser;
import com.melnevo.index.report.parser.IUsageDataProvider;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.TestGapLineCoverageUtils;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Parser for SAP coverage reports that maps against ABAP_SCOV method mappings.
 * The format of a report looks like this: <br/>
 * 100.121831-147415B2157712E6->3
 */
public class SapCoverageReportParser extends CoverageReportParserInvokerBase implements IAbapScovHandlingParser, IUsageDataProvider {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Used to skip the separator when cutting the count from a line.
	 */
	private static final int COVERAGE_FILE_COUNT_SEPARATOR_LENGTH = "->".length();

	/** Mapping index from feature IDs (ABAP_SCOV) to method locations */
	private AbapScovMethodMappingIndex mappingIndex;

	/** each feature that is present in the uploaded report and its coverage count */
	private FeatureCountsMap featureCounts;

	/**
	 * List of all features in the uploaded coverage report with a positive coverage count. This list and
	 * {@link SapCoverageReportParser#methodSets} always have the same size.
	 */
	private List<String> featuresWithPositiveCounts;

	/**
	 * List of method location sets, where each f'th set of method locations belongs to the f'th feature in
	 * {@link SapCoverageReportParser#featuresWithPositiveCounts}.
	 */
	private List<Set<MethodLocation>> methodSets;

	/**
	 * The union of all sets in {@link SapCoverageReportParser#methodSets}.
	 */
	private Set<MethodLocation> methodLocations;

	@Override
	public void setAbapScovMethodMappingIndex(AbapScovMethodMappingIndex mappingIndex) {
		this.mappingIndex = mappingIndex;
	}

	@Override
	protected void parseCoverageReport(String reportFileContent, CoverageInfoRetriever infoRetriever) throws ReportParserException {
		// The index must be injected through setAbapScovMethodMappingIndex before parsing.
		CCSMAssert.isNotNull(mappingIndex, "Mapping index not properly initialized!");
		try {
			featureCounts = parseFeaturesToCountsMap(reportFileContent);
			convertFeaturesToCoverage(infoRetriever, featureCounts);
		} catch (StorageException e) {
			throw new ReportParserException(e);
		}
	}

	/** Converts the features with positive counts in the uploaded coverage report into line coverage in the retriever. */
	private void convertFeaturesToCoverage(CoverageInfoRetriever infoRetriever, FeatureCountsMap featureCountsMap) throws StorageException {
		// Only features with a positive coverage count are retained.
		featuresWithPositiveCounts = CollectionUtils.filter(featureCountsMap.featuresToCounts.keySet(),
				feature -> featureCountsMap.featuresToCounts.get(feature) > 0);

		// Fetch the method locations each of these features maps to.
		methodSets = mappingIndex.getMappings(featuresWithPositiveCounts);
		methodLocations = CollectionUtils.unionSetAll(methodSets);

		Map<UniformPath, List<MethodLocation>> locationsByUniformPath = methodLocations.stream()
				.collect(Collectors.groupingBy(MethodLocation::getUniformPath));
		List<UniformPath> journPaths = new ArrayList<>(locationsByUniformPath.keySet());
		Map<UniformPath, LineOffsetConverter> lineOffsetConverters = tokenElementLineInfoIndex
				.getRawLineOffsetConvertersByPaths(journPaths);

		for (UniformPath uniformPath : journPaths) {
			LineOffsetConverter lineOffsetConverter = lineOffsetConverters.get(uniformPath);
			// Files whose content cannot be loaded are skipped with a warning instead of failing
			// the whole report.
			if (lineOffsetConverter == null) {
				LOGGER.warn("Could not obtain content for '" + uniformPath + "'. Coverage discarded for this file.");
				continue;
			}

			LineCoverageInfo lineCoverageInfo = infoRetriever.getOrCreateLineCoverageInfo(uniformPath.toStringAsMigrationFrontier());
			// Coverage here comes from whole method locations, so the file is marked as method
			// accurate.
			lineCoverageInfo.setMethodAccurate(true);
			TestGapLineCoverageUtils.appendToLineCoverageInfo(lineOffsetConverter, locationsByUniformPath.get(uniformPath),
					lineCoverageInfo);
		}
	}

	/** Parses the report content into its features and their coverage counts, handling leading option lines. */
	private static FeatureCountsMap parseFeaturesToCountsMap(String reportFileContent) throws ReportParserException {
		FeatureCountsMap result = new FeatureCountsMap();
		boolean isOptionParsing = true;
		for (String line : StringUtils.splitLinesAsList(reportFileContent)) {
			if (StringUtils.isEmpty(line)) {
				continue;
			}
			// Option lines count only before the first data line; a "#" line after it is parsed as
			// a feature line and fails without "->".
			if (isOptionParsing && line.startsWith("#")) {
				parseOption(line, result);
				continue;
			}
			isOptionParsing = false;
			// lastIndexOf splits at the final "->", so a feature may itself contain "->";
			// "a->b->3" yields feature "a->b" and count 3.
			int separatorIndex = line.lastIndexOf("->");
			if (separatorIndex < 0) {
				throw new ReportParserException("Invalid report line, missing '->' separator: " + line);
			}
			String feature = line.substring(0, separatorIndex);
			String countPart = line.substring(separatorIndex + COVERAGE_FILE_COUNT_SEPARATOR_LENGTH);
			try {
				// A feature listed twice keeps only its last count.
				result.featuresToCounts.put(feature, Long.parseLong(countPart));
			} catch (NumberFormatException e) {
				throw new ReportParserException("Invalid report format: " + countPart + " is not a valid count!", e);
			}
		}
		return result;
	}

	/** Populates known options in the given result object resp. throws Exceptions for unknown option lines. */
	private static void parseOption(String optionLine, FeatureCountsMap result) throws ReportParserException {
		if (optionLine.startsWith("#all-delta=")) {
			// Any value other than "true", ignoring case, yields false.
			result.isAllDelta = Boolean.parseBoolean(StringUtils.stripPrefix(optionLine, "#all-delta="));
		} else {
			// Unknown options fail the upload instead of being ignored.
			throw new ReportParserException("Unsupported option line in coverage report: " + optionLine);
		}
	}

	@Override
	public PairList<MethodLocation, Long> extractUsageDataDelta(@Nullable String previousReportContent) throws ReportParserException {
		// Relies on state set by parseCoverageReport, so that must have run on the same instance
		// before this call.
		Map<String, Long> featureDeltas = determineFeatureDeltas(previousReportContent);
		Map<MethodLocation, Long> methodDeltas = mapFeatureDeltasToMethodDeltas(featureDeltas, featuresWithPositiveCounts, methodSets);
		PairList<MethodLocation, Long> locationAndDeltas = new PairList<>();
		// Only methods reached by features with a positive count are listed; the value is null for
		// a method none of whose features has a delta.
		for (MethodLocation newId : methodLocations) {
			locationAndDeltas.add(newId, methodDeltas.get(newId));
		}
		return locationAndDeltas;
	}

	/**
	 * Takes the feature deltas, for which we have feature counts, and transforms them into method deltas. For each
	 * feature, we add the delta's value
	 * to all methods the feature maps to, and sum that across all features per method.
	 */
	static Map<MethodLocation, Long> mapFeatureDeltasToMethodDeltas(Map<String, Long> featureDeltas, List<String> features,
			List<Set<MethodLocation>> methodSets) {
		List<String> unmappedFeatures = new ArrayList<>();
		Map<MethodLocation, Long> methodDeltas = new HashMap<>();

		for (int i = 0; i < features.size(); i++) {
			// Unboxing throws if a feature has no delta entry; every feature passed in must be a
			// key of featureDeltas.
			long featureDelta = featureDeltas.get(features.get(i));
			Set<MethodLocation> methodLocations = methodSets.get(i);
			// An empty set still keeps index i aligned with the features list; the feature is only
			// reported as unmapped.
			if (methodLocations.isEmpty()) {
				unmappedFeatures.add(features.get(i));
			}

			for (MethodLocation location : methodLocations) {
				// A method hit by several features gets the sum of their deltas, e.g. deltas 3 and
				// 5 on the same method give 8.
				methodDeltas.merge(location, featureDelta, Long::sum);
			}
		}
		if (!unmappedFeatures.isEmpty()) {
			LOGGER.warn("Could not map the following SCOV IDs to methods in the code: " + unmappedFeatures);
		}
		return methodDeltas;
	}

	/**
	 * Computes the deltas between the feature counts of the {@code previousReportContent} and the
	 * {@link SapCoverageReportParser#featureCounts} of the uploaded report.
	 */
	private Map<String, Long> determineFeatureDeltas(@Nullable String previousReportContent) throws ReportParserException {
		// With "#all-delta=true" or no previous report, the uploaded counts are returned as the
		// deltas unchanged.
		if (featureCounts.isAllDelta || previousReportContent == null) {
			return featureCounts.featuresToCounts;
		}

		Map<String, Long> previousFeatureCounts = parseFeaturesToCountsMap(previousReportContent).featuresToCounts;

		Map<String, Long> deltaCounts = new HashMap<>();
		featureCounts.featuresToCounts.forEach((feature, uploadedCount) -> {
			// A feature absent from the previous report counts as 0 there, so its full uploaded
			// count becomes the delta.
			long previousCount = previousFeatureCounts.getOrDefault(feature, 0L);
			long delta = uploadedCount - previousCount;
			// A count lower than the previous one is taken as the delta itself.
			if (delta < 0) {
				delta = uploadedCount;
			}
			deltaCounts.put(feature, delta);
		});
		return deltaCounts;
	}

	private static class FeatureCountsMap {

		/** stores a value indicating that each coverage count is itself a delta value to its previous state */
		private boolean isAllDelta = false;

		private final Map<String, Long> featuresToCounts = new HashMap<>();
	}
}
