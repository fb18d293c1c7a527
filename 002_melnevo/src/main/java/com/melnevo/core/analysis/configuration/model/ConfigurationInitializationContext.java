/*
 * Bundles the optional username, index layer, external account provider, initialization reason and
 * connector change set into a holder with final fields, which configurations read while they
 * initialize. The two shorter constructors delegate to the five-argument one: the first passes a
 * null username and reason OTHER, and both pass ALL_CONNECTORS_CHANGED as the change set. Storage
 * access goes through the index layer on each call, and per-connector validation decisions are
 * delegated to the change set.
 */
package com.melnevo.core.analysis.configuration.model;

import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.index.IndexLayer;

import java.util.Optional;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Context passed to configurations during initialization, providing access to
 * global services needed during initialization.
 */
public class ConfigurationInitializationContext {

	/**
	 * May be null when no user is known; getUsername turns that into an empty Optional instead of
	 * exposing null.
	 */
	private final @Nullable String username;

	private final IndexLayer indexLayer;

	private final IExternalAccountProvider externalAccountProvider;

	private final EInitializationReason reason;

	/**
	 * Answers per connector identifier whether validation runs; both defaulting constructors pass
	 * ALL_CONNECTORS_CHANGED here.
	 */
	private final ConnectorChangeSet changeSet;

	public ConfigurationInitializationContext(IndexLayer indexLayer,
											  IExternalAccountProvider externalAccountProvider) {
		this(null, indexLayer, externalAccountProvider, EInitializationReason.OTHER,
				ConnectorChangeSet.ALL_CONNECTORS_CHANGED);
	}

	public ConfigurationInitializationContext(@Nullable String username,
											  IndexLayer indexLayer,
											  IExternalAccountProvider externalAccountProvider,
											  EInitializationReason reason) {
		this(username, indexLayer, externalAccountProvider, reason, ConnectorChangeSet.ALL_CONNECTORS_CHANGED);
	}

	public ConfigurationInitializationContext(@Nullable String username,
											  IndexLayer indexLayer,
											  IExternalAccountProvider externalAccountProvider,
											  EInitializationReason reason,
											  ConnectorChangeSet changeSet) {
		this.username = username;
		this.indexLayer = indexLayer;
		this.externalAccountProvider = externalAccountProvider;
		this.reason = reason;
		this.changeSet = changeSet;
	}

	/**
	 * Returns the username, or empty if not available.
	 */
	public Optional<String> getUsername() {
		return Optional.ofNullable(username);
	}

	/**
	 * Opens the global storage system.
	 */
	public GlobalStorageSystem getGlobalStorageSystem() throws StorageException {
		// Asks the index layer to open the storage system on every call; a StorageException from
		// the layer propagates unchanged to the caller.
		return indexLayer.openGlobalStorageSystem();
	}

	public IExternalAccountProvider getExternalAccountProvider() {
		return externalAccountProvider;
	}

	public EInitializationReason getReason() {
		return reason;
	}

	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/**
	 * Returns whether the connector with the given identifier should be validated during this initialization.
	 */
	public boolean shouldValidateConnector(String connectorIdentifier) {
		return changeSet.shouldValidate(connectorIdentifier);
	}

	public enum EInitializationReason {
		PROJECT_CREATION,
		PROJECT_REANALYSIS,
		BACKUP,
		OTHER
	}
}
