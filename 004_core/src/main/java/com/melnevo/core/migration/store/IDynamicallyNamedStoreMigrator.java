package com.melnevo.core.migration.store;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Interface for batch migrators whose store names are dynamic and governed by a regex pattern. The store name is
 * an empty string and the pattern is provided by {@link #getNamePattern()}.
 */
public interface IDynamicallyNamedStoreMigrator extends IBatchStorageMigrator {
	@Override
	default String getStoreName() {
		// The empty name is never used to find a store; the pattern below selects the stores
		// instead.
		return "";
	}

	/**
	 * The RegEx pattern governing the stores (the store names, not entire project names) that are handled by this
	 * migrator.
	 */
	Pattern getNamePattern();

	@Override
	default EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	@Override
	default Optional<Pattern> getStoreNamePattern() {
		// This always returns a present pattern, so getNamePattern must not return null.
		return Optional.of(getNamePattern());
	}
}
