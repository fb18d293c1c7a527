/*
 * Runs pre-computation of portfolio overviews as a scheduled job, either for one overview or for
 * all of them. execute reads the job parameter and treats any text that parses as a UUID as a
 * single overview id; any other text, not only the option name, selects the full run. Each
 * overview's entries are resolved from its configuration by a PortfolioEntryResolver and handed to
 * an orchestrator from PortfolioOverviewOrchestratorFactory. Both paths also delete stored
 * pre-calculations whose overview no longer exists. A failure in one overview is logged and does
 * not stop the others.
 */
package com.melnevo.service.portfolio.calc.precompute;

import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;
import com.melnevo.index.portfolio.PortfolioOverviewDescriptor;
import com.melnevo.index.portfolio.PortfolioOverviewIndex;
import com.melnevo.index.portfolio.precalc.PortfolioOverviewPrecalculatedIndex;
import com.melnevo.service.portfolio.calc.PortfolioEntryResolver;
import com.melnevo.service.portfolio.calc.PortfolioOverviewOrchestrator;
import com.melnevo.service.portfolio.calc.PortfolioOverviewOrchestratorFactory;
import com.melnevo.service.portfolio.calc.ResolvedPortfolioEntry;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.Nullable;

/**
 * Triggers pre-computation of all {@code PRECOMPUTED} columns for the scheduled run and for explicit per-overview
 * refreshes. The parameter is either a portfolio overview UUID (precompute just that overview) or the option name
 * (precompute all overviews).
 */
public class PortfolioPrecomputeTrigger extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	public void execute() throws StorageException {
		// jobDescriptor and indexLayer come from OptionScheduledTriggerBase; a null parameter is
		// rejected by the assertion before any index is opened.
		String parameter = jobDescriptor.getParameter();
		CCSMAssert.isNotNull(parameter, "Precompute trigger requires a parameter (overview UUID or option name)");

		// For example, "portfolio.precompute.schedule" fails UUID parsing and runs precomputeAll,
		// while a valid UUID string refreshes only that overview.
		UUID overviewId = tryParseOverviewId(parameter);
		if (overviewId != null) {
			precomputeSingle(overviewId);
		} else {
			precomputeAll();
		}
	}

	private void precomputeSingle(UUID overviewId) throws StorageException {
		Optional<PortfolioOverviewDescriptor> overview = indexLayer
				.openGlobalIndex(PortfolioOverviewIndex.class).getPortfolioOverview(overviewId);

		if (overview.isEmpty()) {
			// The overview may have been deleted while a refresh job for it was still scheduled; this is a no-op.
			LOGGER.info("Skipping precompute for portfolio overview {}: descriptor no longer exists", overviewId);
			// Drop any orphan snapshot rows. No-op if nothing is registered.
			indexLayer.openGlobalIndex(PortfolioOverviewPrecalculatedIndex.class).remove(overviewId);
			return;
		}
		PortfolioOverviewDescriptor descriptor = overview.get();
		// The orchestrator is built only after the descriptor lookup succeeds, so the
		// deleted-overview path above does no setup work.
		PortfolioOverviewOrchestrator orchestrator =
				PortfolioOverviewOrchestratorFactory.create(indexLayer, getParallelTaskExecutor());

		LOGGER.info("Pre-computing portfolio overview {} ({})", overviewId, descriptor.getName());
		runPrecomputeIsolated(descriptor, new PortfolioEntryResolver(indexLayer), orchestrator);
	}

	private void precomputeAll() throws StorageException {
		PortfolioOverviewOrchestrator orchestrator =
				PortfolioOverviewOrchestratorFactory.create(indexLayer, getParallelTaskExecutor());
		PortfolioEntryResolver entryResolver = new PortfolioEntryResolver(indexLayer);

		List<PortfolioOverviewDescriptor> overviews = indexLayer
				.openGlobalIndex(PortfolioOverviewIndex.class).getAllPortfolioOverviews();

		// Orphan cleanup uses the same list the loop iterates, so a stored pre-calculation
		// survives only if its overview is in this snapshot.
		removeOrphanedPrecalculations(overviews);

		LOGGER.info("Starting scheduled pre-computation of {} portfolio overview(s)", overviews.size());

		// One orchestrator and one resolver are shared by all overviews in this run.
		for (PortfolioOverviewDescriptor overview : overviews) {
			runPrecomputeIsolated(overview, entryResolver, orchestrator);
		}
	}

	/**
	 * Drops snapshot rows whose owning {@link PortfolioOverviewDescriptor} no longer exists, based on the given list
	 * of live overviews.
	 */
	private void removeOrphanedPrecalculations(List<PortfolioOverviewDescriptor> overviews)
			throws StorageException {
		PortfolioOverviewPrecalculatedIndex precalcIndex =
				indexLayer.openGlobalIndex(PortfolioOverviewPrecalculatedIndex.class);
		// Descriptors with a null id are filtered out, so they protect no stored row from removal.
		Set<UUID> existingDescriptorIds = overviews.stream()
				.map(PortfolioOverviewDescriptor::getId)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
		// The ids are copied into a new HashSet so that removeAll changes only this local set.
		// Example: stored {A, B, C} minus live {A, C} leaves {B}, and only B is removed.
		Set<UUID> orphanedIds = new HashSet<>(precalcIndex.getAllOverviewIds());
		orphanedIds.removeAll(existingDescriptorIds);
		if (orphanedIds.isEmpty()) {
			return;
		}
		LOGGER.info("Removing {} orphaned portfolio overview pre-computation(s): {}", orphanedIds.size(),
				orphanedIds);
		for (UUID orphanedId : orphanedIds) {
			precalcIndex.remove(orphanedId);
		}
	}

	/**
	 * Both entry resolution and the orchestrator call sit inside the try. A RuntimeException or
	 * StorageException is logged with the overview's id and name and then swallowed, so the loop
	 * in precomputeAll continues. Errors are not caught.
	 */
	private static void runPrecomputeIsolated(PortfolioOverviewDescriptor overview,
			PortfolioEntryResolver entryResolver, PortfolioOverviewOrchestrator orchestrator) {
		try {
			List<ResolvedPortfolioEntry> entries = entryResolver.resolveAll(overview.getConfig());
			orchestrator.runPrecompute(overview, entries);
		} catch (RuntimeException | StorageException e) {
			LOGGER.error("Pre-computation failed for portfolio overview {} ({})",
					overview.getId(), overview.getName(), e);
		}
	}

	/**
	 * UUID.fromString throws IllegalArgumentException for text it cannot parse. That case maps to
	 * null, which execute reads as the request to precompute everything.
	 */
	private static @Nullable UUID tryParseOverviewId(String parameter) {
		try {
			return UUID.fromString(parameter);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
