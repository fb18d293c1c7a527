package org.solmerio.engine.persistence.store.capability;

/**
 * Tells how expensive removing data is in a database.
 *
 * @param storeRemovalCheap
 *            whether removing single stores is cheap, compared to removing and rebuilding a whole storage system.
 */
public record RemovalCostCapability(boolean storeRemovalCheap) implements IStorageSystemCapability {
}
