package com.melnevo.service.merge_request;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Support methods for {@link GlobalUserRecentMergeRequestsService} to select the best occurrence/connector
 * when a {@link MergeRequestIdentifier} appears multiple times in the user's recent MR list.
 */
final class RecentMergeRequestDeduplication {

	/**
	 * Static utility class. Any attempt to create an instance fails.
	 */
	private RecentMergeRequestDeduplication() {
		throw new UtilsInstantiationNotSupportedException();
	}

	record RankedMergeRequest(GlobalUserRecentMergeRequestsService.ExtendedMergeRequestWithProjectAndRole entry,
			int tier) {
	}

	/**
	 * Collapses duplicate {@link GlobalUserRecentMergeRequestsService.ExtendedMergeRequestWithProjectAndRole}s that share
	 * the same {@link MergeRequestIdentifier} down to a single canonical representative, preferring the tier-best
	 * occurrence (and the lexicographically lower project name on ties). Iteration order follows the first appearance
	 * of each identifier.
	 */
	static Collection<RankedMergeRequest> deduplicateByIdentifier(List<RankedMergeRequest> ranked) {
		// toMap resolves collisions with pickBetter. LinkedHashMap keeps the position of each
		// identifier's first occurrence, even when a later occurrence wins.
		Map<MergeRequestIdentifier, RankedMergeRequest> bestPerMergeRequest =
				ranked.stream()
						.collect(Collectors.toMap(
								r -> r.entry().mergeRequest().identifier,
								Function.identity(),
								RecentMergeRequestDeduplication::pickBetter,
								LinkedHashMap::new));
		return bestPerMergeRequest.values();
	}

	private static RankedMergeRequest pickBetter(RankedMergeRequest a, RankedMergeRequest b) {
		// A higher tier wins. For example, an entry with tier 3 beats one with tier 2 wherever it
		// appears in the list.
		if (a.tier() != b.tier()) {
			return a.tier() > b.tier() ? a : b;
		}
		// Deterministic tie-breaker: lexicographically lower project name wins.
		return a.entry().getProjectName().compareToIgnoreCase(b.entry().getProjectName()) <= 0 ? a : b;
	}

	/**
	 * Among the {@code voteSupportingConnectors}, returns the one that matches {@code repositoryPath} with the highest
	 * {@link #connectorTier}.
	 * This does not mean the connector has to belong to the same project we took the MR out of!
	 */
	static Optional<ConnectorConfiguration> findHighestTierMatchingConnector(String repositoryPath,
																			 List<ConnectorConfiguration> voteSupportingConnectors) {
		// Only connectors matching the path are considered. With none, the result is empty. max
		// keeps one of several equal-tier matches, and which one it keeps is not ordered by
		// anything here.
		return voteSupportingConnectors.stream()
				.filter(c -> VotingConnectorUtils.connectorMatchesRepositoryPath(
						c, repositoryPath))
				.max(Comparator.comparingInt(RecentMergeRequestDeduplication::connectorTier));
	}

	/**
	 * Ranks a connector by the highest integration level it enables. Higher is better:
	 * <ol>
	 *   <li>{@code 3} – voting;
	 *   <li>{@code 2} – some other integration enabled;
	 *   <li>{@code 1} – neither.
	 * </ol>
	 */
	static int connectorTier(ConnectorConfiguration connectorConfiguration) {
		// Voting is checked first, so a connector that votes and also enables other integrations
		// still ranks 3.
		if (CcpIntegrationFeatureEnablements.isAnyVotingEnabled(connectorConfiguration)) {
			return 3;
		}
		if (CcpIntegrationFeatureEnablements.isAnyIntegrationEnabled(connectorConfiguration)) {
			return 2;
		}
		return 1;
	}
}
