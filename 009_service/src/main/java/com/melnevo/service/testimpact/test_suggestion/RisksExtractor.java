/*
 * Collects the risky methods a test suggestion should target from two sources. The first is the
 * methods changed between a baseline commit and the end commit, taken from a test gap assessment;
 * the second is the methods changed by issues that match an issue query read at the end commit.
 * getRisks runs both, resolving the end commit first for the issue side, then unites the method
 * sets and merges each method's timestamps with the issue ids that changed it at that time. Both
 * sources are limited to the covering path, and each yields an empty map when its input is absent.
 */
package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.user.User;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.resource.VirtualCodePathUtils;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.query.MethodInfoFilter;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testimpact.suggestion.RisksDefinition;
import com.melnevo.wia.MelnevoIssueId;

import jakarta.ws.rs.BadRequestException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.ArchitectureUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Extracts the Risks used during the selection.
 */
public class RisksExtractor {

	private final InternalProjectId projectId;
	private final IndexLayer indexLayer;
	/**
	 * Used only to build the context in which the issue query runs.
	 */
	private final User currentUser;

	public RisksExtractor(IndexLayer indexLayer, InternalProjectId projectId, User currentUser) {
		this.indexLayer = indexLayer;
		this.currentUser = currentUser;
		this.projectId = projectId;
	}

	/**
	 * Returns the risks that should be included in the Test Suggestion
	 *
	 * @return a list of pairs. Each pair maps a method to its risk timestamps, each with the set of issue ids that
	 * changed the method at that time.
	 */
	public PairList<MethodLocation, PairList<Long, Set<MelnevoIssueId>>> getRisks(RisksDefinition risksDefinition,
																					   UnresolvedCommitDescriptor endCommit) throws StorageException {
		// The risks definition itself is also handed over as the coverage source parameters.
		Map<MethodLocation, Map<Long, Set<MelnevoIssueId>>> risksBasedOnChangesSince = selectRisksBasedOnChangesSince(
				risksDefinition.getBaselineCommit(), endCommit, risksDefinition.isTestGapsOnly(),
                risksDefinition.getCoveringPath(),
                risksDefinition
		);
		// Issue history is read at a concrete commit, so the possibly unresolved end commit is
		// resolved here, with the project storage system supplied for the lookup.
		CommitDescriptor resolvedEndCommit = UnresolvedCommitDescriptorUtils.resolve(endCommit,
				() -> indexLayer.openProjectStorageSystem(projectId)
		);
		Map<MethodLocation, Map<Long, Set<MelnevoIssueId>>> risksBasedOnIssues = selectRisksBasedOnIssues(
				risksDefinition.getIssueQuery(),
				HistoryAccessOption.readCommit(resolvedEndCommit),
                risksDefinition.getCoveringPath()
		);
		// Uniting the key sets lists a method only once, even when both sources report it.
		Set<MethodLocation> allMethods = new HashSet<>();
		allMethods.addAll(risksBasedOnChangesSince.keySet());
		allMethods.addAll(risksBasedOnIssues.keySet());
		PairList<MethodLocation, PairList<Long, Set<MelnevoIssueId>>> result = new PairList<>();
		for (MethodLocation method : allMethods) {
			Map<Long, Set<MelnevoIssueId>> issueBasedRisks = risksBasedOnIssues.getOrDefault(method,
					Collections.emptyMap()
			);
			Map<Long, Set<MelnevoIssueId>> baselineBasedRisks = risksBasedOnChangesSince.getOrDefault(method,
					Collections.emptyMap()
			);
			// The issue-based map is copied first and the baseline map is merged into it, so
			// entries with the same timestamp end up as one.
			result.add(method, mergeRisksSinceMaps(issueBasedRisks, baselineBasedRisks));
		}
		// Method order follows HashSet iteration and is not sorted.
		return result;
	}

	/**
	 * Selects risks since the given base commit.
	 *
	 * @return A map from method to the timestamp of its last change, together with the issue of that change if
	 * there is one.
	 */
	private Map<MethodLocation, Map<Long, Set<MelnevoIssueId>>> selectRisksBasedOnChangesSince(
			@Nullable UnresolvedCommitDescriptor baselineCommit, UnresolvedCommitDescriptor endCommit,
			boolean onlyTestGaps, UniformPath forUniformPath,
			TgaCoverageSourceQueryParameters coverageSourceParameters) throws StorageException {
		// No baseline.
		if (baselineCommit == null || baselineCommit.getTimestamp() == Long.MAX_VALUE) {
			// A baseline timestamp of Long.MAX_VALUE also counts as no baseline, so no
			// change-based risks arise.
			return Map.of();
		}
		// Only the covering path is set in these options; the other arguments stay false or null.
		TgaRequestQueryOptions tgaRequestParameters = new TgaRequestQueryOptions(false, null,
				false,
				forUniformPath, null
		);
		// Test gaps only selects the TEST_GAP assessment; otherwise CHURN is used.
		ETgaAssessmentType assessmentType = ETgaAssessmentType.TEST_GAP;
		if (!onlyTestGaps) {
			assessmentType = ETgaAssessmentType.CHURN;
		}
		@SuppressWarnings("resource")
		TgaPathRequest request = TgaPathRequest.createRequest(coverageSourceParameters.toCoverageSourceQueryParameters(),
				new TimeIntervalBasedServiceQueryOptions(endCommit, baselineCommit),
				tgaRequestParameters, assessmentType, indexLayer, projectId
		);
		// Only the changed methods of the assessed data become risks.
		List<AssessedTgaData.AssessedMethodData> assessedMethods = request.fetchAndAssessData(MethodInfoFilter.DEFAULT).getChangedMethods(true);
		Map<MethodLocation, Map<Long, Set<MelnevoIssueId>>> result = HashMap.newHashMap(assessedMethods.size());
		// Each method gets a one-entry map from its last change timestamp to the issue of that
		// change, or to an empty set when no issue is known; for example, a change at 1700 without
		// an issue gives {1700: {}}. If two entries share a location, the later one wins.
		assessedMethods.forEach(
				method -> result.put(method.getLocation(),
						Map.of(
								method.getLastChangeTimestamp(),
								singletonSetIfNotNull(method.getLastChangedInIssueId())
						)
				));
		return result;
	}

	/**
	 * Extracts the risks from all issue objects that match the issue query.
	 */
	private Map<MethodLocation, Map<Long, Set<MelnevoIssueId>>> selectRisksBasedOnIssues(String issueQuery,
																						   HistoryAccessOption historyAtEndCommit,
																						   UniformPath forUniformPath)
			throws StorageException {
		// Without an issue query there are no issue-based risks.
		if (StringUtils.isEmpty(issueQuery)) {
			return Map.of();
		}
		IssueIndex issueIndex = indexLayer.openProjectIndex(projectId, IssueIndex.class, null);
		// A project without any issues skips the query and the index lookups below.
		if (issueIndex.getAllKeys().isEmpty()) {
			return Map.of();
		}
		// This storage system serves the issue query, the path mapper and the method-issue index
		// alike.
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		try {
			List<MelnevoIssueId> issueIds = queryIssues(issueQuery, projectStorageSystem, historyAtEndCommit);
			if (issueIds.isEmpty()) {
				return Map.of();
			}
			// The mapper is built once and reused for every changed method below.
			Function<MethodLocation, @Nullable MethodLocation> methodLocationMapper = createMethodLocationMapper(forUniformPath,
					projectStorageSystem, historyAtEndCommit
			);
			MethodIssueIndex methodIssueIndex = projectStorageSystem.openProjectIndex(MethodIssueIndex.class,
					historyAtEndCommit
			);
			// zip pairs each issue id with the mapping at the same position, so the returned
			// mappings must line up with issueIds; the result maps each issue to the methods it
			// changed and the timestamp of each change.
			Map<MelnevoIssueId, Map<MethodLocation, Long>> changedByIssues = PairList.zip(issueIds,
					methodIssueIndex.getMappingsForIssueIds(issueIds)).toMap();
			Map<MethodLocation, Map<Long, Set<MelnevoIssueId>>> result = new HashMap<>();
			for (var entry : changedByIssues.entrySet()) {
				MelnevoIssueId issueId = entry.getKey();
				Map<MethodLocation, Long> methodsChangedByIssueAt = entry.getValue();
				for (var methodEntry : methodsChangedByIssueAt.entrySet()) {
					// The mapper may translate the location into an architecture path, or return
					// null when the location lies outside the covering path, in which case the
					// change is skipped.
					MethodLocation mappedLocation = methodLocationMapper.apply(methodEntry.getKey());
					if (mappedLocation == null) {
						continue;
					}
					// Issues that change the same method at the same timestamp share one set; for
					// example, A and B at 500 give {500: {A, B}}.
					putIssueChangedForTimestamp(mappedLocation, issueId, methodEntry.getValue(), result);
				}
			}
			return result;
		} catch (QueryParsingException | QueryCompilationException e) {
			// Query errors surface as HTTP 400, carrying the parser message.
			throw new BadRequestException("Could not process query: " + e.getMessage(), e);
		}
	}

	/**
	 * Creates a mapper from changed method locations into the given query path.
	 * <p>
	 * For an architecture {@link UniformPath}, locations are mapped via the virtual path lookup of
	 * {@link VirtualCodePathUtils}. Otherwise, locations are kept if they lie within the given path. Locations that
	 * cannot be mapped yield {@code null}.
	 */
	private static Function<MethodLocation, @Nullable MethodLocation> createMethodLocationMapper(
			UniformPath forUniformPath, ProjectStorageSystem projectStorageSystem,
			HistoryAccessOption historyAtEndCommit) throws StorageException {
		// For an architecture path, each file path is looked up in the architecture mapping; if
		// found, it is replaced by the virtual path while the region is kept, and unmatched paths
		// yield null.
		if (forUniformPath instanceof ArchitectureUniformPath architecturePath) {
			VirtualCodePathUtils.IVirtualPathLookup architecturePathLookup = VirtualCodePathUtils.getVirtualPathLookup(
					architecturePath,
					projectStorageSystem, historyAtEndCommit
			);
			return location -> architecturePathLookup
					.lookupVirtualPath(UniformPath.parse(location.getUniformPath()))
					.map(mappedPath -> new MethodLocation(mappedPath, location.getRegion())).orElse(null);
		}

		// For any other path, a containment test against the tree resolved at the end commit
		// decides.
		Predicate<UniformPath> pathContainmentChecker = VirtualCodePathUtils.includedInResolvedTree(forUniformPath,
				projectStorageSystem, historyAtEndCommit
		);
		// Contained locations are returned unchanged; all others become null.
		return location -> pathContainmentChecker.test(UniformPath.parse(location.getUniformPath())) ? location : null;
	}

	private static void putIssueChangedForTimestamp(MethodLocation methodLocation,
													MelnevoIssueId issueId,
													Long timestamp,
													Map<MethodLocation, Map<Long, Set<MelnevoIssueId>>> targetMap) {
		// The inner map and set are created on first use as a mutable HashMap and HashSet, so
		// later issues can be added to them.
		Map<Long, Set<MelnevoIssueId>> methodChanges = targetMap.computeIfAbsent(methodLocation, k -> new HashMap<>());
		Set<MelnevoIssueId> methodChangesAt = methodChanges.computeIfAbsent(timestamp, k -> new HashSet<>());
		methodChangesAt.add(issueId);
	}

	private List<MelnevoIssueId> queryIssues(String issueQuery, ProjectStorageSystem projectStorageSystem,
											   HistoryAccessOption historyAtEndCommit)
			throws StorageException, QueryCompilationException, QueryParsingException {
		// The issue history index is opened without a history option; the end commit enters only
		// as the timestamp of the query context.
		IssueHistoryIndex issueHistoryIndex = projectStorageSystem.openProjectIndex(IssueHistoryIndex.class, null);
		QueryableEntityUtils.QueryContext queryContext = QueryableEntityUtils.QueryContext.ofTimestamp(projectStorageSystem,
				indexLayer.openGlobalStorageSystem(),
				currentUser, StoredQueryIndex.EStoredQueryType.ISSUE, historyAtEndCommit.getTimestamp()
		);
		// The query result holds internal ids, and each one is converted to an issue id.
		return QueryableEntityUtils
				.performQueryWithEmptyHandling(issueQuery, issueHistoryIndex, queryContext).stream()
				.map(MelnevoIssueId::fromInternalId).toList();
	}

	/**
	 * Merges two risk maps. Issue sets with the same timestamp are united.
	 */
	private static PairList<Long, Set<MelnevoIssueId>> mergeRisksSinceMaps(
			Map<Long, Set<MelnevoIssueId>> risks1, Map<Long, Set<MelnevoIssueId>> risks2) {
		// risks1 is copied so that neither input map is changed. For a timestamp present in both
		// maps, the two issue sets are united; for example, {100: {A}} and {100: {B}, 200: {}}
		// give {100: {A, B}, 200: {}}.
		Map<Long, Set<MelnevoIssueId>> methodRiskExplanation = new HashMap<>(risks1);
		for (var baselineEntry : risks2.entrySet()) {
			methodRiskExplanation.merge(baselineEntry.getKey(), baselineEntry.getValue(),
					(existingRisks, additionalRisks) -> CollectionUtils.unionSet(existingRisks, additionalRisks)
			);
		}
		// Pair order follows the HashMap and is unspecified.
		return PairList.fromMap(methodRiskExplanation);
	}

	/**
	 * Returns set with element, if element is not null, empty set otherwise.
	 */
	private static <T> Set<T> singletonSetIfNotNull(@Nullable T element) {
		// Both returned sets are immutable.
		if (element == null) {
			return Collections.emptySet();
		}
		return Collections.singleton(element);
	}
}
