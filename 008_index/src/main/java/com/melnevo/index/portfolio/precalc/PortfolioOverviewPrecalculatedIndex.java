/*
 * Stores precalculation state for each portfolio overview in three partitions of one store, each
 * keyed by overview UUID: calculation status, last calculation time and cell data. The mark
 * methods overwrite the stored status, and markIdle also records when the calculation finished.
 * getStatus merges the status and time partitions into one object and reports IDLE when no status
 * is stored. Cells are written and removed apart from the status, while remove clears all three
 * partitions for an overview.
 */
package com.melnevo.index.portfolio.precalc;

import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Contains precalculated data for each portfolio overview. The data is split into partitions, so that each aspect can
 * be read efficiently without requiring the other aspects:
 * <ul>
 *     <li>{@code status}: The current calculation status of this overview</li>
 *     <li>{@code lastCalculatedAt}: When the overview was last calculated</li>
 *     <li>{@code cells}: The precalculated data for all cells in this overview</li>
 * </ul>
 */
@Index(name = "portfolio-overview-precalculations", options = EStorageOption.COMPRESSED)
public class PortfolioOverviewPrecalculatedIndex implements IGlobalIndex {

	private final SimpleCrudIndex<UUID, ECalculationStatus> statusPartition;
	private final SimpleCrudIndex<UUID, Instant> lastCalculatedAtPartition;
	private final SimpleCrudIndex<UUID, PortfolioOverviewPrecalculation> cellsPartition;

	/**
	 * Each partition wraps the same store under its own partition name, and all of them use UUID
	 * keys.
	 */
	public PortfolioOverviewPrecalculatedIndex(IStore store) {
		// Status is stored as the enum constant's name and read back with valueOf, so renaming a
		// constant breaks reading of values stored earlier.
		statusPartition = new SimpleCrudIndex<>(
				new DelegatingPartitionStore(store, "status"),
				ISerializer.forUUID(),
				ISerializer.<ECalculationStatus, String> of(Enum::name, ECalculationStatus::valueOf).andThen(ISerializer.forString())
		);
		// Times are stored as epoch milliseconds, so any sub-millisecond part of the Instant is
		// dropped on write.
		lastCalculatedAtPartition = new SimpleCrudIndex<>(
				new DelegatingPartitionStore(store, "lastCalculatedAt"),
				ISerializer.forUUID(),
				ISerializer.of(Instant::toEpochMilli, Instant::ofEpochMilli).andThen(ISerializer.forLong())
		);
		// Cell data uses Java serialization, so PortfolioOverviewPrecalculation and everything in
		// its cell maps must stay Serializable and compatible.
		cellsPartition = new SimpleCrudIndex<>(
				new DelegatingPartitionStore(store, "cells"),
				ISerializer.forUUID(),
				ISerializer.forSerializable()
		);
	}

	public PortfolioOverviewCalculationStatus getStatus(UUID overviewId) throws StorageException {
		// An overview with no stored status, such as one that was never scheduled, reports IDLE.
		var status = statusPartition.get(overviewId).orElse(ECalculationStatus.IDLE);
		// This stays null until markIdle has run at least once for the overview.
		var lastCalculatedAt = lastCalculatedAtPartition.get(overviewId).orElse(null);
		return new PortfolioOverviewCalculationStatus(status, lastCalculatedAt);
	}

	public void markScheduled(UUID overviewId) throws StorageException {
		statusPartition.put(overviewId, ECalculationStatus.SCHEDULED);
	}

	public void markCalculating(UUID overviewId) throws StorageException {
		statusPartition.put(overviewId, ECalculationStatus.CALCULATING);
	}

	public void markIdle(UUID overviewId, Instant lastCalculatedAt) throws StorageException {
		// The time is written before the status. If the status put then fails, the new time is
		// stored while the previous status remains.
		lastCalculatedAtPartition.put(overviewId, lastCalculatedAt);
		statusPartition.put(overviewId, ECalculationStatus.IDLE);
	}

	public Optional<PortfolioOverviewPrecalculation> getCells(UUID overviewId) throws StorageException {
		return cellsPartition.get(overviewId);
	}

	public void putCells(UUID overviewId, PortfolioOverviewPrecalculation cells) throws StorageException {
		cellsPartition.put(overviewId, cells);
	}

	public void removeCells(UUID overviewId) throws StorageException {
		cellsPartition.remove(overviewId);
	}

	/**
	 * Clears every partition; removeCells drops only the cell data and keeps status and time.
	 */
	public void remove(UUID overviewId) throws StorageException {
		statusPartition.remove(overviewId);
		lastCalculatedAtPartition.remove(overviewId);
		cellsPartition.remove(overviewId);
	}

	public Set<UUID> getAllOverviewIds() throws StorageException {
		// Unions the keys of all three partitions, so an overview present in only one of them, for
		// example cells without a status entry, is still listed.
		return CollectionUtils.unionSet(statusPartition.getKeys(), lastCalculatedAtPartition.getKeys(), cellsPartition.getKeys());
	}

}
