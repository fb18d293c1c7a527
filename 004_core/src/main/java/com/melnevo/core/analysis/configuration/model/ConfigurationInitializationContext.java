package com.melnevo.core.analysis.configuration.model;

import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.index.IndexLayer;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Holds relevant information for the initialization of a {@link ConfigurationBase}.
 */
public class ConfigurationInitializationContext {

	/**
	 * Null when the initialization was not triggered by a user.
	 */
	private final @Nullable String username;
	private final IndexLayer indexLayer;
	private final IExternalCredentialsProvider externalCredentialsProvider;
	private final EInitializationReason reason;
	/** The connectors that changed, i.e. those to validate. */
	private final ConnectorChangeSet changeSet;

	/**
	 * Used for initializations without a user, with the reason set to OTHER.
	 */
	public ConfigurationInitializationContext(IndexLayer indexLayer, IExternalCredentialsProvider externalCredentialsProvider) {
		this(null, indexLayer, externalCredentialsProvider, EInitializationReason.OTHER);
	}

	public ConfigurationInitializationContext(@Nullable String username, IndexLayer indexLayer,
											  IExternalCredentialsProvider externalCredentialsProvider,
											  EInitializationReason reason) {
		this(username, indexLayer, externalCredentialsProvider, reason, ConnectorChangeSet.ALL_CONNECTORS_CHANGED);
	}

	/**
	 * Constructor with the set of changed connectors; only these are validated (see
	 * {@link #shouldValidateConnector(String)}).
	 */
	public ConfigurationInitializationContext(@Nullable String username, IndexLayer indexLayer,
											  IExternalCredentialsProvider externalCredentialsProvider,
											  EInitializationReason reason, ConnectorChangeSet changeSet) {
		this.username = username;
		this.indexLayer = indexLayer;
		this.externalCredentialsProvider = externalCredentialsProvider;
		this.reason = reason;
		this.changeSet = changeSet;
	}

	/**
	 * If the current initialization was done by a user then the username is contained, else empty.
	 */
	public Optional<String> getUsername() {
		return Optional.ofNullable(username);
	}

	/**
	 * Returns the global storage system inside the index layer.
	 */
	public GlobalStorageSystem getGlobalStorageSystem() throws StorageException {
		return indexLayer.openGlobalStorageSystem();
	}

	/**
	 * Returns the external credentials provider
	 */
	public IExternalCredentialsProvider getExternalCredentialsProvider() {return externalCredentialsProvider; }

	public EInitializationReason getReason() {
		return reason;
	}

	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** Returns whether the connector with the given identifier should be validated during this initialization. */
	public boolean shouldValidateConnector(String connectorIdentifier) {
		return changeSet.shouldValidate(connectorIdentifier);
	}

	/**
	 * Why the configuration is being initialized.
	 */
	public enum EInitializationReason {
		PROJECT_CREATION, PROJECT_REANALYSIS, BACKUP, OTHER
	}
}
