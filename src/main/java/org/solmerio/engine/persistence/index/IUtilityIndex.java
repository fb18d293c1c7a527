package org.solmerio.engine.persistence.index;

/**
 * An index that is not opened by itself but used by another index on (a partition of) that index's store.
 */
public interface IUtilityIndex {
	// marker interface
}
