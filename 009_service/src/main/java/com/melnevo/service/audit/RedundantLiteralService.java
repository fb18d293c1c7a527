/*
 * Serves two REST endpoints over a project's repeated string literals: a sorted list and a
 * treemap. Both go through getRedundantLiterals. It checks that the redundant-literal index exists
 * and loads every literal with its per-file occurrence counter. It then narrows the literals by
 * the requested path and filters them by include and exclude regex, architecture files, minimum
 * occurrences and minimum literal size. Finally it sorts them by total occurrences, highest first.
 * The treemap endpoint first picks a metric retrieval strategy for the path type and
 * post-processes the treemap options against that strategy's schema, then hands the filtered list
 * to RedundantLiteralTreeMapBuilder.
 */
package com.melnevo.service.audit;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.audit.analysis.redundantliterals.RedundantLiteralIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * API for redundant literals.
 */
@Path("api/projects/{project}/redundant-literals")
public class RedundantLiteralService extends ApiBase {

	/**
	 * Used only to log the missing-index error before the request is rejected.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@Operation(summary = "Get redundant literals", description = "Retrieves all redundant literals in the project.", tags = "Audit",
			responses = {
					@ApiResponse(responseCode = "400", description = "Could not retrieve redundant literals. The analysis is possibly disabled"
							+ " in the analysis profile."),
					@ApiResponse(responseCode = "400", description = "Could not compile submitted regex.")
			})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<RedundantLiteralInfo> getRedundantLiteralsQuery(
			@BeanParam RedundantLiteralQueryOptions parameters,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds "
					+ "since 1970) for which the data should be provided. This can optionally be prefixed by the "
					+ "name of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The list endpoint returns the filtered, descending-sorted result of the shared pipeline
		// unchanged.
		return getRedundantLiterals(parameters, commit);
	}

	@GET
	@Path("treemap")
	@Operation(summary = "Get redundant literal treemap", description = "Retrieves a treemap of all redundant literals.", tags = "Audit",
			responses = {
					@ApiResponse(responseCode = "400", description = "Could not retrieve redundant literals. The analysis is possibly disabled"
							+ " in the analysis profile."),
					@ApiResponse(responseCode = "400", description = "Invalid regular expression used in parameters."),
					@ApiResponse(responseCode = "400", description = "Color metric required but not specified."),
					@ApiResponse(responseCode = "400", description = "Could not compile submitted regex.")
			})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public FilteredTreeMapWrapper getRedundantLiteralTreemap(
			@BeanParam RedundantLiteralQueryOptions parameters,
			@BeanParam TreemapQueryOptions treemapRequestOptions,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) "
					+ "for which the data should be provided. This can optionally be prefixed by the name of the branch, "
					+ "followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException, TreeMapBuilderException {

		// The strategy depends on the type of the requested path, and its schema is needed before
		// the literals are loaded below.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory
				.getStrategy(parameters.getPath().getType(), getProjectStorageSystem(), getGlobalStorageSystem(),
						getUser());
		// The treemap options are post-processed inside this call, so it has to run before
		// areaMetricIndex is read for the builder.
		List<RedundantLiteralInfo> redundantLiteralInfos = loadTreemapParameters(parameters, commit,
				treemapRequestOptions, metricRetrievalStrategy.getMetricDirectorySchema());
		// Passing true turns on colour gradation in the builder: each file node is blended from
		// white towards blue by its literal count relative to the highest count in any single
		// file.
		RedundantLiteralTreeMapBuilder redundantLiteralTreeMapBuilder = new RedundantLiteralTreeMapBuilder(
				metricRetrievalStrategy, determineHistoryOption(commit), treemapRequestOptions.areaMetricIndex,
				redundantLiteralInfos, true);
		// getWrapper builds the tree for the requested path and returns the wrapper that the
		// builder fills with footer totals and affected paths.
		return redundantLiteralTreeMapBuilder.getWrapper(parameters.getPath());
	}

	/**
	 * Only report redundant literals that have at least one occurrence in a file with the given path prefix. For
	 * architecture artifact paths, the filter is applied against the respective source paths instead.
	 */
	private PairList<String, CounterSet<String>> filterLiteralsByPath(
			PairList<String, CounterSet<String>> originalLiterals, String uniformPath, boolean localScopeMetric,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// An empty path disables filtering, and the same list instance is returned.
		if (uniformPath.isEmpty()) {
			return originalLiterals;
		}

		// The function is built once and then applied with whichever path predicate fits the kind
		// of path below.
		Function<Predicate<String>, PairList<String, CounterSet<String>>> filterLiteralsWithPredicate =
				getFilteredLiteralsWithPredicateFunction(originalLiterals, localScopeMetric);

		// For an architecture artifact the matching files are its source paths; they are put in a
		// HashSet so the per-file contains check is a hash lookup.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			Set<String> sourcePaths = new HashSet<>(
					ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(uniformPath, getProjectStorageSystem(),
							historyAccessOption));
			return filterLiteralsWithPredicate.apply(sourcePaths::contains);
		} else {
			// A plain string-prefix test: prefix src/app matches src/app/Main.java and also
			// src/appendix/X.java.
			return filterLiteralsWithPredicate.apply(fileName -> fileName.startsWith(uniformPath));
		}
	}

	/**
	 * The returned function keeps the input order and adds the original pair objects to a new
	 * list.
	 */
	private static Function<Predicate<String>, PairList<String, CounterSet<String>>> getFilteredLiteralsWithPredicateFunction(
			PairList<String, CounterSet<String>> originalLiterals, boolean localScopeMetric) {
		return predicate -> {
			PairList<String, CounterSet<String>> result = new PairList<>();
			originalLiterals.forEach(pair -> {
				if (isMatchingPredicate(localScopeMetric, predicate, pair)) {
					result.add(pair);
				}
			});
			return result;
		};
	}

	/**
	 * A literal is kept when any of its files matches the predicate.
	 */
	private static boolean isMatchingPredicate(boolean localScopeMetric, Predicate<String> predicate,
			Pair<String, CounterSet<String>> pair) {
		// allMatch on an empty stream is true, so this branch only changes the outcome for a
		// literal whose counter has no files: with localScopeMetric set it is kept, otherwise
		// anyMatch below drops it.
		if (localScopeMetric && pair.getSecond().getKeys().stream().allMatch(predicate)) {
			return true;
		}
		return pair.getSecond().getKeys().stream().anyMatch(predicate);
	}

	private List<RedundantLiteralInfo> getRedundantLiterals(RedundantLiteralQueryOptions parameters,
			UnresolvedCommitDescriptor commit) throws BadRequestException, StorageException {
		// Without the index there is nothing to read, so the request fails with HTTP 400 and the
		// message is also logged.
		if (!projectIndexExists("redundantliterals")) {
			String notEnabledErrorMessage = "Error retrieving redundant literals. Did you enable the analysis "
					+ "in the analysis profile ('Other options')?";
			LOGGER.error(notEnabledErrorMessage);
			throw new BadRequestException(notEnabledErrorMessage);
		}

		// The include pattern must be present; a null exclude pattern means nothing is excluded.
		Pattern includeLiteralPattern = parameters.getIncludeRegex();
		Pattern excludeLiteralPattern = parameters.getExcludeRegex();

		// The cleaned path string is what the prefix and architecture checks in
		// filterLiteralsByPath compare against.
		String cleanPath = UniformPathUtils.cleanPath(parameters.getPath().toString());

		PairList<String, CounterSet<String>> literalAndInfos = getLiteralInfos(parameters.isLocalScopeMetric(),
				cleanPath, determineHistoryOption(commit));
		List<RedundantLiteralInfo> redundantLiterals = new ArrayList<>();

		for (int i = 0; i < literalAndInfos.size(); i++) {
			String literal = literalAndInfos.getFirst(i);
			assert includeLiteralPattern != null;
			// find() matches anywhere in the literal, quotes included, so an include pattern id
			// keeps a literal containing userId.
			if (!includeLiteralPattern.matcher(literal).find()) {
				continue;
			}
			// Exclusion also uses find(), so any partial match removes the literal.
			if (excludeLiteralPattern == null || !excludeLiteralPattern.matcher(literal).find()) {
				CounterSet<String> occurrencesByFile = literalAndInfos.getSecond(i);
				// One architecture file among the literal's files is enough to drop the whole
				// literal.
				if (occurrencesByFile.getKeys().stream().anyMatch(UniformPathUtils::isArchitectureFile)) {
					// Literals occurring in architecture files are not reported.
					continue;
				}
				// getTotal sums the counts over all files: 2 in one file and 1 in another give 3,
				// which is dropped when the minimum is 4.
				if (occurrencesByFile.getTotal() < parameters.getMinOccurrences()) {
					continue;
				}
				// literal.length() - 2 excludes the surrounding quote characters.
				if ((literal.length() - 2) < parameters.getMinLiteralSize()) {
					// A two-character literal written with its quotes has length 4 and counts as
					// size 2, so a minimum size of 3 skips it.
					continue;
				}
				// The files list is a new list built from the counter's keys, and the reported
				// count is the same total that was checked above.
				redundantLiterals
						.add(new RedundantLiteralInfo(literal, occurrencesByFile.getTotal(),
								new ArrayList<>(occurrencesByFile.getKeys())));
			}
		}

		// List.sort is stable, so literals with equal counts keep their index order.
		Comparator<RedundantLiteralInfo> byOccurrencesReversed = Comparator
				.comparingInt(RedundantLiteralInfo::getOccurrences).reversed();
		redundantLiterals.sort(byOccurrencesReversed);
		return redundantLiterals;
	}

	private List<RedundantLiteralInfo> loadTreemapParameters(RedundantLiteralQueryOptions parameters,
			UnresolvedCommitDescriptor commit, TreemapQueryOptions treemapRequestOptions, MetricDirectorySchema schema)
			throws StorageException, BadRequestException {
		// The false flag is passed as is; the options object is changed in place before the
		// literals are loaded.
		treemapRequestOptions.postProcess(schema, false);
		return getRedundantLiterals(parameters, commit);
	}

	private PairList<String, CounterSet<String>> getLiteralInfos(boolean localScopeMetric, String cleanPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// The full literal table for the chosen history state is loaded first, and only then
		// narrowed by path.
		PairList<String, CounterSet<String>> literalAndInfos = openProjectIndex(RedundantLiteralIndex.class,
				historyAccessOption).getAllRedundantLiterals();
		return filterLiteralsByPath(literalAndInfos, cleanPath, localScopeMetric, historyAccessOption);
	}

	/**
	 * One reported literal in JSON form: its text, total occurrences and the files it occurs in.
	 * The JsonCreator constructor lets it be read back from JSON too.
	 */
	public static class RedundantLiteralInfo {
		private static final String LITERAL_PROPERTY = "literal";
		private static final String OCCURRENCES_PROPERTY = "occurrences";
		private static final String FILES_PROPERTY = "files";

		@JsonProperty(LITERAL_PROPERTY)
		private final String literal;

		@JsonProperty(OCCURRENCES_PROPERTY)
		private final int occurrences;

		@JsonProperty(FILES_PROPERTY)
		private final List<String> files;

		@JsonCreator
		public RedundantLiteralInfo(@JsonProperty(LITERAL_PROPERTY) String literal,
				@JsonProperty(OCCURRENCES_PROPERTY) int occurrences,
				@JsonProperty(FILES_PROPERTY) List<String> files) {
			this.literal = literal;
			this.occurrences = occurrences;
			this.files = files;
		}

		public List<String> getFiles() {
			// The stored list is returned through CollectionUtils.asUnmodifiable rather than
			// directly.
			return CollectionUtils.asUnmodifiable(files);
		}

		public String getLiteral() {
			return literal;
		}

		public int getOccurrences() {
			return occurrences;
		}
	}
}
