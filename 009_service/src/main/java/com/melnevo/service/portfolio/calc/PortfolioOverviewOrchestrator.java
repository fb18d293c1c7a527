package com.melnevo.service.portfolio.calc;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.portfolio.ColumnCellResult;
import com.melnevo.index.portfolio.EPortfolioColumnType;
import com.melnevo.index.portfolio.ESkippedCellReason;
import com.melnevo.index.portfolio.EntryResult;
import com.melnevo.index.portfolio.ErrorCell;
import com.melnevo.index.portfolio.PendingCell;
import com.melnevo.index.portfolio.PortfolioOverviewColumn;
import com.melnevo.index.portfolio.PortfolioOverviewConfig;
import com.melnevo.index.portfolio.PortfolioOverviewDescriptor;
import com.melnevo.index.portfolio.SkippedCell;
import com.melnevo.index.portfolio.precalc.ECalculationStatus;
import com.melnevo.index.portfolio.precalc.PortfolioOverviewCalculationStatus;
import com.melnevo.index.portfolio.precalc.PortfolioOverviewPrecalculatedIndex;
import com.melnevo.index.portfolio.precalc.PortfolioOverviewPrecalculation;
import com.melnevo.service.portfolio.PortfolioOverviewDataResponse;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Builds the overview's cells and assembles them into {@link EntryResult}s.
 *
 * <p>{@link #assemble(PortfolioOverviewDescriptor, List)} handles a saved overview: live handlers compute their cells
 * on demand, precomputed handlers read from the store (missing cells become {@code NOT_IN_LAST_PRECOMPUTATION} if the
 * precomputation is idle, pending cells otherwise). {@link #assemblePreview(PortfolioOverviewConfig, List, int)}
 * handles an unsaved configuration — only the first {@code precomputeEntryLimit} entries are computed for precomputed
 * columns, the rest get {@code BEYOND_PREVIEW_LIMIT} cells. {@link #runPrecompute(PortfolioOverviewDescriptor, List)}
 * brackets the writes with {@code CALCULATING} → {@code IDLE}.
 */
public class PortfolioOverviewOrchestrator {

	private final PortfolioColumnHandlerRegistry registry;
	private final PortfolioOverviewPrecalculatedIndex precalcIndex;
	private final IParallelTaskExecutor parallelTaskExecutor;

	public PortfolioOverviewOrchestrator(
			PortfolioColumnHandlerRegistry registry, PortfolioOverviewPrecalculatedIndex precalcIndex,
			IParallelTaskExecutor parallelTaskExecutor) {
		this.registry = registry;
		this.precalcIndex = precalcIndex;
		this.parallelTaskExecutor = parallelTaskExecutor;
	}

	/**
	 * Normal request: live cells are computed on the fly, precomputed cells are read from the store. Missing cells get
	 * {@code NOT_IN_LAST_PRECOMPUTATION} if the precomputation is idle, otherwise a pending placeholder.
	 */
	public PortfolioOverviewDataResponse assemble(
			PortfolioOverviewDescriptor overview,
			List<ResolvedPortfolioEntry> entries
	) throws StorageException {
		UUID overviewId = overview.getId();
		List<PortfolioOverviewColumn> columns = overview.getConfig().columns;

		// Concurrent maps because worker batches write cells into the same sink in parallel.
		Map<UUID, Map<UUID, ColumnCellResult<?>>> cellsByEntry = new ConcurrentHashMap<>();

		runCellsInParallel(buildCellWorkItems(columns, entries, ECalculationMode.LIVE), cellsByEntry);
		// Runs after the live pass; precomputed cells overwrite any live cell with the same column
		// id.
		mergePrecomputedCells(cellsByEntry, readPrecomputationResults(overviewId));

		PortfolioOverviewCalculationStatus status = precalcIndex.getStatus(overviewId);
		// The status decides what a missing precomputed cell becomes: a skipped cell when idle, a
		// pending cell while a run is in progress.
		boolean precomputeIdle = status.status() == ECalculationStatus.IDLE;
		List<EntryResult> rows = buildRows(entries, columns, cellsByEntry, precomputeIdle);
		Long lastCalculatedAtMillis = status.lastCalculatedAt() != null
				? status.lastCalculatedAt().toEpochMilli() : null;
		return new PortfolioOverviewDataResponse(lastCalculatedAtMillis, rows);
	}

	/**
	 * Unsaved preview: only the first {@code precomputeEntryLimit} entries are computed for precomputed columns; the
	 * rest get {@code BEYOND_PREVIEW_LIMIT}. {@code lastCalculatedAt} is null because no precomputation has been
	 * stored.
	 */
	public PortfolioOverviewDataResponse assemblePreview(
			PortfolioOverviewConfig config,
			List<ResolvedPortfolioEntry> entries,
			int precomputeEntryLimit) {
		List<PortfolioOverviewColumn> columns = config.columns;
		// Clamped so that subList stays in range. For example, limit 50 with 30 entries computes
		// all 30 and leaves none beyond; limit 10 with 30 computes 10 and leaves 20 beyond.
		int withinLimit = Math.min(precomputeEntryLimit, entries.size());
		List<ResolvedPortfolioEntry> entriesWithin = entries.subList(0, withinLimit);
		List<ResolvedPortfolioEntry> entriesBeyond = entries.subList(withinLimit, entries.size());

		Map<UUID, Map<UUID, ColumnCellResult<?>>> cellsByEntry = new ConcurrentHashMap<>();
		List<CellWorkItem> workItems = new ArrayList<>();
		// Live columns are computed for every entry; only precomputed columns are limited.
		workItems.addAll(buildCellWorkItems(columns, entries, ECalculationMode.LIVE));
		workItems.addAll(buildCellWorkItems(columns, entriesWithin, ECalculationMode.PRECOMPUTED));

		runCellsInParallel(workItems, cellsByEntry);
		// Precomputed columns of entries beyond the limit are marked as skipped
		writeSkippedCellsForEntriesBeyondLimit(columns, entriesBeyond, cellsByEntry);

		// Nothing is stored for a preview, so any remaining hole becomes a pending cell, never
		// NOT_IN_LAST_PRECOMPUTATION.
		boolean precomputeIdle = false;
		return new PortfolioOverviewDataResponse(null, buildRows(entries, columns, cellsByEntry, precomputeIdle));
	}

	/**
	 * Precomputation pass: every precomputed-mode handler runs for every entry and the result is persisted via
	 * {@link PortfolioOverviewPrecalculatedIndex#putCells}.
	 */
	public void runPrecompute(PortfolioOverviewDescriptor overview, List<ResolvedPortfolioEntry> entries)
			throws StorageException {
		UUID overviewId = overview.getId();

		// With no id, cells are still computed but nothing is stored and no status is written.
		if (overviewId != null) {
			precalcIndex.markCalculating(overviewId);
		}
		List<PortfolioOverviewColumn> columns = overview.getConfig().columns;
		Map<UUID, Map<UUID, ColumnCellResult<?>>> precomputed = new ConcurrentHashMap<>();

		try {
			runCellsInParallel(buildCellWorkItems(columns, entries, ECalculationMode.PRECOMPUTED), precomputed);
			if (overviewId == null) {
				return;
			}
			precalcIndex.putCells(overviewId, new PortfolioOverviewPrecalculation(overviewId, precomputed));
		} finally {
			if (overviewId != null) {
				precalcIndex.markIdle(overviewId, Instant.now());
			}
		}
	}

	/**
	 * One row per resolved entry, with a fully-populated cell map. Placeholders fill any holes.
	 */
	private List<EntryResult> buildRows(
			List<ResolvedPortfolioEntry> entries,
			List<PortfolioOverviewColumn> columns,
			Map<UUID, Map<UUID, ColumnCellResult<?>>> cellsByEntry,
			boolean precomputeIdle
	) {
		List<EntryResult> rows = new ArrayList<>();
		for (ResolvedPortfolioEntry entry : entries) {
			Map<UUID, ColumnCellResult<?>> entryCells = cellsByEntry.get(entry.entryId());
			Map<UUID, ColumnCellResult<?>> cells = new HashMap<>();
			for (PortfolioOverviewColumn column : columns) {
				// Both an entry missing entirely and a single missing column fall back to a
				// placeholder.
				ColumnCellResult<?> cell = entryCells == null ? null : entryCells.get(column.id());
				cells.put(column.id(), cell != null ? cell : placeholderFor(column, precomputeIdle));
			}
			rows.add(new EntryResult(
					entry.entryId(), entry.projectId(), entry.baselineCommit(), entry.endCommit(), entry.uniformPath(),
					entry.coverageSources(),
					cells));
		}
		return rows;
	}

	/**
	 * Builds one {@link CellWorkItem} per (column, entry) pair whose handler mode matches {@code modeFilter}.
	 */
	private List<CellWorkItem> buildCellWorkItems(
			List<PortfolioOverviewColumn> columns, List<ResolvedPortfolioEntry> entries,
			ECalculationMode modeFilter
	) {
		List<CellWorkItem> items = new ArrayList<>();
		for (PortfolioOverviewColumn column : columns) {
			IPortfolioColumnHandler<?, ?> handler = registry.lookup(column);
			// Each column belongs to exactly one mode, so the live and precomputed passes never
			// produce the same cell.
			if (handler.mode() != modeFilter) {
				continue;
			}
			for (ResolvedPortfolioEntry entry : entries) {
				items.add(new CellWorkItem(column, handler, entry));
			}
		}
		return items;
	}

	/**
	 * Computes the given (column, entry) pairs in parallel batches and writes each result into {@code sink}.
	 * No-op when {@code workItems} is empty.
	 */
	private void runCellsInParallel(List<CellWorkItem> workItems, Map<UUID, Map<UUID, ColumnCellResult<?>>> sink) {
		if (workItems.isEmpty()) {
			return;
		}
		try {
			parallelTaskExecutor.processInParallelBatches(workItems, batch -> {
				for (CellWorkItem item : batch) {
					writeCell(sink, item.column(), item.entry(), invokeComputeCell(item.handler(), item.column(), item.entry()));
				}
			});
		} catch (InterruptedException e) {
			// Restores the interrupt flag before converting the exception, so callers can still
			// see the interruption.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted during portfolio cell computation", e);
		} catch (ExecutionException e) {
			// invokeComputeCell already traps Throwables internally, so this branch indicates a defect in the
			// bookkeeping code (e.g. writeCell or sink manipulation).
			throw new IllegalStateException("Unexpected error during portfolio cell computation", e);
		}
	}

	/**
	 * Merges a precomputed blob into {@code sink}, so that precomputed (column, entry) cells overwrite any live cells
	 * computed for the same entry.
	 */
	private static void mergePrecomputedCells(
			Map<UUID, Map<UUID, ColumnCellResult<?>>> sink,
			PortfolioOverviewPrecalculation blob
	) {
		// putAll merges into the existing entry map rather than replacing it, so live cells of
		// other columns survive.
		blob.cells().forEach((entryId, blobEntryCells) ->
				sink.computeIfAbsent(entryId, uuid -> new ConcurrentHashMap<>()).putAll(blobEntryCells));
	}

	private static void writeCell(
			Map<UUID, Map<UUID, ColumnCellResult<?>>> sink,
			PortfolioOverviewColumn column,
			ResolvedPortfolioEntry entry,
			ColumnCellResult<?> cell
	) {
		sink.computeIfAbsent(entry.entryId(), uuid -> new ConcurrentHashMap<>()).put(column.id(), cell);
	}

	/**
	 * For each precomputed column, writes a skipped cell with reason {@link ESkippedCellReason#BEYOND_PREVIEW_LIMIT}
	 * to every entry beyond the limit, so the row map is structurally complete.
	 */
	private void writeSkippedCellsForEntriesBeyondLimit(
			List<PortfolioOverviewColumn> columns,
			List<ResolvedPortfolioEntry> entriesBeyond,
			Map<UUID, Map<UUID, ColumnCellResult<?>>> sink
	) {
		if (entriesBeyond.isEmpty()) {
			return;
		}
		for (PortfolioOverviewColumn column : columns) {
			IPortfolioColumnHandler<?, ?> handler = registry.lookup(column);
			if (handler.mode() != ECalculationMode.PRECOMPUTED) {
				continue;
			}
			// One skipped instance is shared by all beyond-limit entries of this column.
			SkippedCell<?> skipped = new SkippedCell<>(handler.columnType(), ESkippedCellReason.BEYOND_PREVIEW_LIMIT);
			for (ResolvedPortfolioEntry entry : entriesBeyond) {
				writeCell(sink, column, entry, skipped);
			}
		}
	}

	/**
	 * Reads the current precomputation blob for the overview, or an empty blob if none has been written yet.
	 */
	private PortfolioOverviewPrecalculation readPrecomputationResults(@Nullable UUID overviewId)
			throws StorageException {
		if (overviewId == null) {
			return PortfolioOverviewPrecalculation.empty(null);
		}
		// A missing blob counts as empty, so every precomputed cell becomes a placeholder.
		return precalcIndex.getCells(overviewId).orElse(PortfolioOverviewPrecalculation.empty(overviewId));
	}

	/**
	 * Placeholder cell for a (column, entry) pair.
	 */
	private ColumnCellResult<?> placeholderFor(PortfolioOverviewColumn column, boolean precomputeIdle) {
		EPortfolioColumnType columnType = registry.lookup(column).columnType();
		if (precomputeIdle) {
			return new SkippedCell<>(columnType, ESkippedCellReason.NOT_IN_LAST_PRECOMPUTATION);
		}
		return new PendingCell<>(columnType);
	}

	/**
	 * Invokes {@link IPortfolioColumnHandler#computeCell} but converts any thrown {@link Throwable} into an
	 * {@link ErrorCell} so one broken handler or entry cannot take down the whole request.
	 */
	private static ColumnCellResult<?> invokeComputeCell(
			IPortfolioColumnHandler<?, ?> handler,
			PortfolioOverviewColumn column,
			ResolvedPortfolioEntry entry
	) {
		try {
			@SuppressWarnings("unchecked")
			IPortfolioColumnHandler<PortfolioOverviewColumn, ?> widenedHandler =
					(IPortfolioColumnHandler<PortfolioOverviewColumn, ?>) handler;
			return widenedHandler.computeCell(column, entry);
		} catch (Throwable t) {
			LOGGER.error("Computing column {} failed for entry {}", column.id(), entry.entryId(), t);
			// The message may be null for exceptions that have none.
			return new ErrorCell<>(handler.columnType(), t.getMessage());
		}
	}

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * One unit of work in the cell-computation pipeline: a column paired with its handler and the entry to compute it
	 * against.
	 */
	private record CellWorkItem(
			PortfolioOverviewColumn column,
			IPortfolioColumnHandler<?, ?> handler,
			ResolvedPortfolioEntry entry
	) {
	}
}
