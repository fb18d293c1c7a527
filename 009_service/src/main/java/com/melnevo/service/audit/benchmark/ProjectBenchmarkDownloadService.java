/*
 * Builds a downloadable JSON benchmark file for one uniform path of a project at a given commit or
 * at head. The endpoint opens the needed project and global indexes, then works out the benchmark
 * language from the project's analysis profile name and checks it against the stored profile. It
 * fills a BenchmarkResult with values read from the metric directory, then with finding counts per
 * group from a findings summary. BenchmarkResult keeps numbers and assessments in separate maps
 * and turns each assessment into percentages per traffic-light color before Jackson writes it out.
 */
package com.melnevo.service.audit.benchmark;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryGroupInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** API for creating the benchmark data of a project. */
@Path("api/projects/{project}/audit/benchmark")
public class ProjectBenchmarkDownloadService extends ApiBase {

	/**
	 * Each pair maps the key written into the result (first) to the metric name looked up in the
	 * public schema (second). The second value is also passed to analysisExistsForLanguage, so it
	 * must keep matching the name checked there.
	 */
	private static final PairList<String, String> BASIC_METRICS = new PairList<>();
	private static final List<String> ADVANCED_METRIC_UI_NAME;
	private static final List<String> CATEGORY_NAMES;

	static {
		BASIC_METRICS.add("System Size (SLOC)", "Source Lines of Code");
		BASIC_METRICS.add("Clone Coverage (Length 10)", "Clone Coverage");
		BASIC_METRICS.add("File Size Assessment (SLOC)", "File Size Assessment");
		BASIC_METRICS.add("Method Length Assessment (SLOC, MBA)", "Method Length Assessment");
		BASIC_METRICS.add("Nesting Depth Assessment (SLOC, MBA)", "Nesting Depth Assessment");
		BASIC_METRICS.add("Comment Completeness Assessment", "Comment Completeness Assessment");

		// Matched to CATEGORY_NAMES by index, so both lists must keep the same length and order;
		// for example "Code Clones" at index 0 is written as "Clone Instance Count".
		ADVANCED_METRIC_UI_NAME = Arrays
				.asList("Clone Instance Count", "Long File Count", "Long Method Count", "Deep Nesting Count",
						"Missing Comment Count");

		// Compared with the group name of each FindingsSummaryGroupInfo, so an entry that matches
		// no group yields a count of zero instead of an error.
		CATEGORY_NAMES = Arrays
				.asList("Code Clones", "File Size", "Method Length", "Nesting Depth", "Comment Completeness");
	}

	/** Creates the benchmark results file for a given project at commit. */
	@GET
	@Operation(summary = "Download the benchmark results", description = "Downloads the benchmark results for a project", tags = "Audit", responses = {
			@ApiResponse(responseCode = "400", description = "Could not determine project config for project. "
					+ "Could not download benchmark result for a project that does not use a benchmark analysis profile. "
					+ "Could not download benchmark result for a project whose analysis profile has an invalid name. "
					+ "Analysis profile used by project has more than one language. "
					+ "Analysis profile used by project has different language than suggested by its name."),
			@ApiResponse(responseCode = "404", description = "Analysis profile used by the project was not found in the index, or no metrics available for the project.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response downloadBenchmark(
			@Parameter(description = "Uniform path to download a benchmark for", allowEmptyValue = true, required = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {
		// The history option from the optional commit parameter is used for the metric directory
		// and findings indexes, so both are read at the same point in history.
		HistoryAccessOption historyOption = determineHistoryOption(commit);
		MetricDirectoryIndex metricDirectoryIndex = openProjectIndex(MetricDirectoryIndex.class, "metrics-dir",
				historyOption);
		// The schema index is read with an unbranched copy of the history option, unlike the
		// metric directory it describes.
		MetricSchemaIndex metricSchemaIndex = openProjectIndex(MetricSchemaIndex.class, "metric-schema",
				historyOption.cloneToUnbranchedAccessOption());
		TrackedFindingsIndex findingsIndex = openProjectIndex(TrackedFindingsIndex.class, historyOption);
		// Meta and repository log indexes are opened with a null option, unlike the indexes above.
		MetaIndex metaIndex = openProjectIndex(MetaIndex.class, null);
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);
		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);

		// The path is passed on as a string and is used as-is for both the metric lookup and the
		// findings prefix search.
		BenchmarkResult benchmarkResult = getBenchmarkResult(serviceInfo.getPrimaryPublicId(), uniformPath.toString(),
				historyOption, metricDirectoryIndex, metricSchemaIndex, findingsIndex, logIndex, metaIndex,
				analysisProfileIndex, serviceInfo);

		// The file name is the project id followed directly by the current version, with no
		// separator, then ".json".
		String fileName = serviceInfo.getPrimaryPublicId().toString() + EMelnevoVersion.CURRENT_VERSION + ".json";
		return ResponseUtils.getFileDownloadResponse(benchmarkResult, MediaType.APPLICATION_JSON_TYPE, fileName);
	}

	private static BenchmarkResult getBenchmarkResult(PublicProjectId projectId, String uniformPath,
			HistoryAccessOption historyOption, MetricDirectoryIndex metricDirectoryIndex,
			MetricSchemaIndex metricSchemaIndex, TrackedFindingsIndex findingsIndex, RepositoryLogIndex logIndex,
			MetaIndex metaIndex, AnalysisProfileIndex analysisProfileIndex, IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		// The language is worked out first, so a project without a valid benchmark profile fails
		// with 400 or 404 before any metrics or findings are read.
		ELanguage language = determineLanguage(metaIndex, analysisProfileIndex, projectId);
		// For a historical read this is the requested timestamp; for head it is replaced below so
		// the file records the actual newest commit.
		long timestamp = historyOption.getTimestamp();
		if (historyOption.isReadHead()) {
			// When reading the head, use the timestamp of the newest commit instead.
			timestamp = logIndex.getNewestTimestamp();
		}
		BenchmarkResult benchmarkResult = new BenchmarkResult(projectId, uniformPath, timestamp,
				EMelnevoVersion.CURRENT_VERSION, language);
		// Basic metrics go in first; they throw 404 when the path has no metric entry, so the
		// findings summary is only built for paths that have metrics.
		addBasicBenchmarkMetrics(metricDirectoryIndex, uniformPath, metricSchemaIndex, benchmarkResult, language);
		addAdvancedBenchmarkMetrics(findingsIndex, uniformPath, benchmarkResult, language, serviceInfo);
		return benchmarkResult;
	}

	private static ELanguage determineLanguage(MetaIndex metaIndex, AnalysisProfileIndex analysisProfileIndex,
			PublicProjectId project) throws StorageException {
		// A missing project configuration is reported as a client error (400), not 404.
		ProjectConfiguration configuration = metaIndex.getValue(ProjectConfiguration.class);
		if (configuration == null) {
			throw new BadRequestException("Could not determine project config for project " + project);
		}

		// Only the profile for the default code scope counts; a null name makes requireNonNull
		// throw a NullPointerException rather than a 400.
		String analysisProfileName = configuration.getAnalysisProfileName(CodeScopeAware.DEFAULT_CODE_SCOPE);
		// The check ignores case and matches "benchmark" anywhere in the name.
		if (!Objects.requireNonNull(analysisProfileName).toLowerCase().contains("benchmark")) {
			throw new BadRequestException(
					"Error: Cannot download benchmark result for a project that does not use a benchmark analysis profile.");
		}

		ELanguage languageFromName = null;
		// The greedy pattern strips everything up to the last hyphen; for example "Benchmark-Java"
		// leaves "Java", which is then matched to an ELanguage ignoring case. A name without a
		// hyphen leaves the value null and leads to the 400 below.
		if (analysisProfileName.contains("-")) {
			languageFromName = EnumUtils.valueOfIgnoreCase(ELanguage.class,
					analysisProfileName.replaceAll("^.*-", ""));
		}

		if (languageFromName == null) {
			throw new BadRequestException(
					"Error: Cannot download benchmark result for a project whose analysis profile has an invalid name. Must end with valid language.");
		}

		checkLanguageFromNameVsProfile(project, analysisProfileName, languageFromName, analysisProfileIndex);
		return languageFromName;
	}

	private static void checkLanguageFromNameVsProfile(PublicProjectId project, String analysisProfileName,
			ELanguage languageFromName, AnalysisProfileIndex analysisProfileIndex) throws StorageException {
		// The name may be right, but the profile must still exist in the global index; if it does
		// not, the result is 404.
		AnalysisProfile analysisProfile = analysisProfileIndex.getProfile(analysisProfileName);
		if (analysisProfile == null) {
			throw new NotFoundException(
					"Analysis profile " + analysisProfileName + " used by " + project + " was not found in the index.");
		}
		// Any count other than exactly one, including a profile with no languages, is rejected
		// with 400.
		if (analysisProfile.getLanguages().size() != 1) {
			throw new BadRequestException("Analysis profile " + analysisProfileName + " used by " + project
					+ " has more than one language, which is not supported!");
		}
		// With exactly one language, getAny returns that language, which must equal the one parsed
		// from the name.
		if (CollectionUtils.getAny(analysisProfile.getLanguages()) != languageFromName) {
			throw new BadRequestException("Analysis profile " + analysisProfileName + " used by " + project
					+ " has different language than suggested by its name!");
		}
	}

	private static void addBasicBenchmarkMetrics(MetricDirectoryIndex metricDirectoryIndex, String uniformPath,
			MetricSchemaIndex metricSchemaIndex, BenchmarkResult benchmarkResult, ELanguage language)
			throws StorageException {
		// The entry is looked up by the raw uniform path; no entry means the whole request fails
		// with 404.
		MetricDirectoryEntry metrics = metricDirectoryIndex.getMetricDirectoryEntry(uniformPath);
		if (metrics == null) {
			throw new NotFoundException("No metrics available for project");
		}

		// The public schema maps each metric name to its position in the entry's value array.
		MetricDirectorySchema schema = metricSchemaIndex.getPublicSchema();
		for (int i = 0; i < BASIC_METRICS.size(); i++) {
			String analysis = BASIC_METRICS.getSecond(i);
			// For a language without comment completeness, the last pair is skipped, so five of
			// the six basic metrics are written.
			if (analysisExistsForLanguage(analysis, language)) {
				Object metricValue = metrics.getValue(schema.getValuePosition(analysis));
				benchmarkResult.addMetricValue(BASIC_METRICS.getFirst(i), metricValue);
			}
		}
	}

	/**
	 * Fills in the finding counts: it collects the findings under the path, summarises them,
	 * counts findings per group name, then writes one value per category the language supports.
	 */
	private static void addAdvancedBenchmarkMetrics(TrackedFindingsIndex findingsIndex, String uniformPath,
			BenchmarkResult benchmarkResult, ELanguage language, IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		// All findings whose key starts with the path are collected, so a directory path includes
		// the findings of every file below it.
		List<TrackedFinding> findings = getFindings(findingsIndex, uniformPath);
		List<FindingsSummaryCategoryInfo> findingsSummary = FindingsSummaryCalculator
				.createFindingsSummary(findings, false, false, serviceInfo.getPrimaryPublicId(),
						serviceInfo.getProjectStorageSystem(), serviceInfo.getIndexLayer())
				.getCategoryInfos();

		// Keyed by group name only; if two categories hold a group with the same name, the later
		// one overwrites the earlier count.
		Map<String, Integer> findingCountByGroup = new HashMap<>();

		for (FindingsSummaryCategoryInfo categoryInfo : findingsSummary) {
			for (FindingsSummaryGroupInfo groupInfo : categoryInfo.getGroupInfos()) {
				// Every group is recorded, but only the groups named in CATEGORY_NAMES are read
				// afterwards.
				findingCountByGroup.put(groupInfo.getGroup(), groupInfo.getCount());
			}
		}

		for (int i = 0; i < CATEGORY_NAMES.size(); i++) {
			if (analysisExistsForLanguage(CATEGORY_NAMES.get(i), language)) {
				// A group with no findings is absent from the map, so requireNonNullElse writes 0
				// and every included advanced metric is always present in the output.
				Object metricValue = findingCountByGroup.get(CATEGORY_NAMES.get(i));
				benchmarkResult.addMetricValue(ADVANCED_METRIC_UI_NAME.get(i),
						Objects.requireNonNullElse(metricValue, 0));
			}
		}
	}

	private static List<TrackedFinding> getFindings(TrackedFindingsIndex findingsIndex, String uniformPath)
			throws StorageException {
		// Each pair holds a key and its findings; the lists are merged into one flat list for the
		// summary calculator.
		PairList<String, List<TrackedFinding>> findingsByPath = findingsIndex.getFindingsWithKeyPrefix(uniformPath);
		ArrayList<TrackedFinding> findings = new ArrayList<>();
		for (int i = 0; i < findingsByPath.size(); i++) {
			findings.addAll(findingsByPath.getSecond(i));
		}
		return findings;
	}

	/**
	 * Takes both the basic metric name and the findings category name for comment completeness, so
	 * one check covers both loops; any other name is always reported as existing.
	 */
	private static boolean analysisExistsForLanguage(String analysis, ELanguage language) {
		// Comment completeness assessment: exists only for the listed languages. If a new language is supported for
		// this assessment in Melnevo, it has to be added here.
		if (analysis.equals("Comment Completeness Assessment") || analysis.equals("Comment Completeness")) {
			// Only JAVA, CS, CPP and C have comment completeness; every other language returns
			// false.
			return switch (language) {
			case JAVA, CS, CPP, C -> true;
			default -> false;
			};
		}
		return true;
	}

	/** BenchmarkResult object to store the different metric values and to create the BenchmarkResult Json file. */
	public static class BenchmarkResult {

		/**
		 * These annotations fix the JSON field names of the downloaded file.
		 */
		@JsonProperty("project")
		private final PublicProjectId project;

		@JsonProperty("uniformPath")
		private final String uniformPath;

		@JsonProperty("timestamp")
		private final long timestamp;

		@JsonProperty("melnevoVersion")
		private final EMelnevoVersion melnevoVersion;

		@JsonProperty("language")
		private final ELanguage language;

		/**
		 * Holds every numeric value, whether it came from the metric directory or from a finding
		 * count, all stored as double.
		 */
		@JsonProperty("doubleMetricValues")
		private final Map<String, Double> doubleMetricValues;

		@JsonProperty("assessmentMetricValues")
		private final Map<String, Assessment> assessmentMetricValues;

		public BenchmarkResult(PublicProjectId project, String uniformPath, long timestamp,
				EMelnevoVersion melnevoVersion, ELanguage language) {
			doubleMetricValues = new HashMap<>();
			assessmentMetricValues = new HashMap<>();
			this.project = project;
			// The stored path has the architecture path prefix removed, while the metric and
			// findings lookups used the unmodified path.
			this.uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
			this.timestamp = timestamp;
			this.melnevoVersion = melnevoVersion;
			this.language = language;
		}

		public PublicProjectId getProject() {
			return project;
		}

		public Map<String, Double> getDoubleMetricValues() {
			return doubleMetricValues;
		}

		public Map<String, Assessment> getAssessmentMetricValues() {
			return assessmentMetricValues;
		}

		/**
		 * Sorts each value into one of the two maps by its runtime type; a second value with the
		 * same name overwrites the first. A null value is neither a Number nor an Assessment, so
		 * it ends in a 500 error.
		 */
		public void addMetricValue(String metricName, Object metricValue) {
			if (metricValue instanceof Number) {
				// All numbers are converted to double.
				doubleMetricValues.put(metricName, ((Number) metricValue).doubleValue());
			} else if (metricValue instanceof Assessment) {
				assessmentMetricValues.put(metricName, normalize((Assessment) metricValue));
			} else {
				throw new InternalServerErrorException("Could not create a benchmark result for a metric value "
						+ "that is neither number nor assessment for metric: " + metricName);
			}
		}

		/**
		 * Converts the assessment to relative percentages per color. If the rounded percentages do not sum up to 100,
		 * the difference is added to the most frequent color.
		 **/
		private static Assessment normalize(Assessment assessment) {
			// Every enum color gets an entry, even those with zero frequency. The integer division
			// truncates: green 2 and red 1 of size 3 give 66 and 33, a sum of 99, so green is
			// raised to 67 below. An empty assessment (size 0) makes this division throw an
			// ArithmeticException.
			Map<ETrafficLightColor, Integer> relativeValuesPerColor = EnumSet.allOf(ETrafficLightColor.class).stream()
					.collect(Collectors.toMap(color -> color,
							color -> assessment.getColorFrequency(color) * 100 / assessment.getSize()));

			int sum = relativeValuesPerColor.values().stream().mapToInt(Integer::intValue).sum();
			if (sum != 100) {
				// The missing percent goes to the color returned by getMostFrequentColor of the
				// original assessment, not to the largest rounded share.
				ETrafficLightColor mostFrequentColor = assessment.getMostFrequentColor();
				relativeValuesPerColor.put(mostFrequentColor,
						relativeValuesPerColor.get(mostFrequentColor) + (100 - sum));
			}

			// A fresh Assessment is built whose frequencies are the percentages, so its size is
			// 100 after the correction above.
			Assessment relativeAssessment = new Assessment();
			relativeValuesPerColor.forEach(relativeAssessment::add);
			return relativeAssessment;
		}
	}
}
