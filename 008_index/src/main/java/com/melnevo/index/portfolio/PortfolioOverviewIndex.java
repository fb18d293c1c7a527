package com.melnevo.index.portfolio;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * This name must stay equal to the store name used by the version 217 overview migration. BACKUP
 * includes these overviews in backups.
 */
@Index(name = "portfolio-overviews", options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
/**
 * Global index storing portfolio overviews.
 */
public class PortfolioOverviewIndex implements IGlobalIndex {

	private final SimpleCrudIndex<UUID, PortfolioOverviewDescriptor> delegateIndex;

	public PortfolioOverviewIndex(IStore store) {
		// Values are stored with Java serialization, so changes to descriptor classes must keep
		// serialVersionUID compatibility in mind.
		this.delegateIndex = new SimpleCrudIndex<>(store, ISerializer.forUUID(), ISerializer.forSerializable());
	}

	/**
	 * Stores the given {@link PortfolioOverviewDescriptor}.
	 *
	 * @throws StorageException
	 * 		in case the storage system malfunctions.
	 */
	public void storePortfolioOverview(PortfolioOverviewDescriptor portfolioOverviewDescriptor)
			throws StorageException {
		// Storing a descriptor that has no id fails with a NullPointerException. Storing one whose
		// id already exists replaces the earlier overview.
		delegateIndex.put(Objects.requireNonNull(portfolioOverviewDescriptor.getId()), portfolioOverviewDescriptor);
	}

	/**
	 * Removes the portfolio overview for the given {@link UUID}.
	 *
	 * @throws StorageException
	 * 		in case the storage system malfunctions.
	 */
	public void removePortfolioOverview(UUID portfolioId) throws StorageException {
		delegateIndex.remove(portfolioId);
	}

	/**
	 * Returns the portfolio overview for the given id.
	 */
	public Optional<PortfolioOverviewDescriptor> getPortfolioOverview(UUID uuid) throws StorageException {
		return delegateIndex.get(uuid);
	}

	/**
	 * Returns all portfolio overviews.
	 */
	public List<PortfolioOverviewDescriptor> getAllPortfolioOverviews() throws StorageException {
		// This loads every overview into memory at once.
		return delegateIndex.getEntries().getSecondList();
	}
}
