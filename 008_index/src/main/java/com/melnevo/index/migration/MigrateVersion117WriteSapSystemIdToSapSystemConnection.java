package com.melnevo.index.migration;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.MigratedZipFile;
import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.EncryptionAwareStoreImporter;
import com.melnevo.index.repository.sap.abapsystem.AbapProjectUtils;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Moves the SAP system ID from the project options of the configured project to
 * the corresponding <code>AbapSystemDescription</code>.
 */
public class MigrateVersion117WriteSapSystemIdToSapSystemConnection {
	private static final Logger LOGGER = LogManager.getLogger();

	/** The set of already migrated sap configurations during this backup import. */
	private final Set<String> migratedSapConfigurations = new HashSet<>();

	/** To read the project options data and convert it. */
	private final EncryptionAwareStoreImporter storeImporter;
	/** Index layer for transactional access during the migration. */
	private final IndexLayer transactionalMigrationIndexLayer;

	/** Constructs {@link MigrateVersion117WriteSapSystemIdToSapSystemConnection}. */
	public MigrateVersion117WriteSapSystemIdToSapSystemConnection(EncryptionAwareStoreImporter storeImporter,
			IndexLayer transactionalMigrationIndexLayer) {
		this.storeImporter = storeImporter;
		this.transactionalMigrationIndexLayer = transactionalMigrationIndexLayer;
	}

	/**
	 * Imports the given store and migrates the SAP system ID from the project options
	 * store data to the corresponding <code>AbapSystemDescription</code>.
	 */
	public void importProjectOptionsStoreAndMigrateSapSystemId(MigratedZipFile backupFile, ZipArchiveEntry entry,
			PublicProjectId publicProjectId, SchemaAwareStorageSystem migratingProjectStorageSystem, String storeName,
			BackupImportStatus.ImportProgress progress) throws StorageException, IOException, MigrationException {
		// An unconfigured store yields an empty list, so nothing is migrated for it.
		PairList<byte[], byte[]> projectOptionsStoreData = importStoreAndRetrieveData(backupFile, entry,
				publicProjectId, migratingProjectStorageSystem, storeName);
		if (projectOptionsStoreData.isEmpty()) {
			return;
		}

		// Each empty string below means nothing to migrate and ends the method quietly; only a
		// mismatch against an existing connection throws.
		String sapConfigurationId = extractsSapConfigurationId(publicProjectId, progress);
		if (sapConfigurationId.isEmpty()) {
			return;
		}

		String sapSystemId = extractSapSystemId(projectOptionsStoreData);
		if (sapSystemId.isEmpty()) {
			return;
		}

		migrateSapSystemId(sapConfigurationId, sapSystemId, progress);
	}

	/** Imports the given store and returns the read key value pairs. */
	private PairList<byte[], byte[]> importStoreAndRetrieveData(MigratedZipFile backupFile, ZipArchiveEntry entry,
			PublicProjectId publicProjectId, SchemaAwareStorageSystem migratingProjectStorageSystem, String storeName)
			throws IOException, StorageException {
		if (!migratingProjectStorageSystem.hasIndex(storeName)) {
			LOGGER.error("Ignored store " + storeName + " (not configured in project " + publicProjectId + ")");
			return new PairList<>();
		}

		IStore store = migratingProjectStorageSystem.openStore(storeName);

		// The stream is closed here, so the encrypted path must consume it fully before returning.
		try (InputStream stream = backupFile.getInputStream(entry)) {
			if (storeImporter.isEncryptedName(entry.getName())) {
				return importEncryptedStoreAndRetrieveData(stream, store);
			}

			BufferedInputStream in = new BufferedInputStream(stream);
			DataInputStream din = new DataInputStream(in);
			// The likely-encrypted check reads ahead on the buffered stream, so the decrypting
			// branch gets that stream and not the raw one.
			if (EncryptionAwareStoreImporter.isLikelyEncrypted(in, din)) {
				return importEncryptedStoreAndRetrieveData(in, store);
			}
			// The store data is read twice: once to import into the project store, then again
			// after reset to return the pairs, so reset must reach back to the start marked by the
			// encryption check.
			StorageUtils.importStore(store, din);
			in.reset();
			return StorageUtils.readStore(din);
		}
	}

	/** Imports the given encrypted store and returns the read key value pairs. */
	private PairList<byte[], byte[]> importEncryptedStoreAndRetrieveData(InputStream in, IStore store)
			throws IOException, StorageException {
		// The whole entry is held in memory because the decrypted bytes are read twice from
		// separate streams.
		byte[] data = FileSystemUtils.readStreamBinary(in);
		data = EncryptedStorageHandler.decrypt(data, storeImporter.getDecryptionKey());

		StorageUtils.importStore(store, new DataInputStream(new ByteArrayInputStream(data)));
		return StorageUtils.readStore(new DataInputStream(new ByteArrayInputStream(data)));
	}

	/**
	 * Retrieves the SAP configuration ID in the meta index of the given project. If
	 * multiple SAP configurations are found, the first one in order of the set of
	 * all connections is returned.
	 */
	private String extractsSapConfigurationId(PublicProjectId publicProjectId, BackupImportStatus.ImportProgress progress)
			throws StorageException {
		MetaIndex projectMetaIndex = transactionalMigrationIndexLayer.openProjectStorageSystem(publicProjectId)
				.openProjectIndex(MetaIndex.class, null);
		ExternalAccountIndex externalAccountIndex = transactionalMigrationIndexLayer
				.openGlobalIndex(ExternalAccountIndex.class);
		Set<String> configurationIds = AbapProjectUtils.resolveSapConfigurationIdsForProject(externalAccountIndex,
				projectMetaIndex);

		// The set's iteration order decides which connection is picked when several exist; an
		// empty set gives "" and skips the migration.
		String configurationId = configurationIds.stream().findFirst().orElse("");
		if (configurationIds.size() > 1) {
			progress.warn("Multiple SAP ABAP System connections identified during the migration of the SAP system ID "
					+ "from the project options to the SAP ABAP System Connections - Global Settings. "
					+ "The migration will be continued for the first identified SAP ABAP System connection '"
					+ configurationId + "'.");
		}
		return configurationId;
	}

	/**
	 * Returns the SAP system ID of the given project options store data, or an
	 * empty string if none is found.
	 */
	private static String extractSapSystemId(PairList<byte[], byte[]> projectOptionsStoreData) {
		for (Pair<byte[], byte[]> projectOptionData : projectOptionsStoreData) {
			// Only keys ending in ":sap.system" are considered, and the first such key with a
			// value that contains ETX wins.
			if (!StringUtils.bytesToString(projectOptionData.getFirst()).endsWith(":sap.system")) {
				continue;
			}

			String storeValue = StringUtils.bytesToString(projectOptionData.getSecond());
			if (storeValue != null) {
				// The ID is taken after the last ETX character (code 3); a value without ETX is
				// ignored and the search continues.
				int etxIndex = storeValue.lastIndexOf(String.valueOf((char) 3));
				if (etxIndex != -1) {
					// The substring starts at the ETX itself, and trim removes it because it is a
					// control character below space.
					return storeValue.substring(etxIndex).trim();
				}
			}
		}
		return "";
	}

	/**
	 * Migrates the given SAP system ID to the <code>AbapSystemDescription</code>
	 * identified by the given SAP configuration ID.
	 */
	private void migrateSapSystemId(String sapConfigurationId, String sapSystemId,
			BackupImportStatus.ImportProgress progress) throws StorageException, MigrationException {
		String errorMessage = "Failed migration of the SAP system ID '" + sapSystemId
				+ "' from the project options to the SAP ABAP System Connection '" + sapConfigurationId + "'.";
		String infoMessage = "Successful migration of the SAP system ID '" + sapSystemId
				+ "' from the project options to the SAP ABAP System Connection '" + sapConfigurationId + "'.";

		ServerOptionIndex serverOptionIndex = transactionalMigrationIndexLayer
				.openGlobalIndex(ServerOptionIndex.class);
		Map<String, AbapSystemDescription> abapSystemDescriptions = AbapSystemDescription
				.getAllInstances(serverOptionIndex);

		// check for existing SAP ABAP System Connection
		String sapConfigurationIdKey = "server:sap.abap.system/" + sapConfigurationId;
		AbapSystemDescription sapServerOption = abapSystemDescriptions.get(sapConfigurationIdKey);
		if (sapServerOption == null) {
			progress.error(errorMessage + " The SAP ABAP System Connection '" + sapConfigurationId
					+ "' does not exist.");
			return;
		}

		// An empty ID on the connection is filled in; a set one is only compared, never
		// overwritten.
		if (sapServerOption.jcoR3Name.isEmpty()) {
			migrateSapSystemIdAndLogSuccessfulMigration(sapServerOption, sapSystemId, sapConfigurationId,
					serverOptionIndex, progress, infoMessage);
		} else {
			checkSapSystemIdInSystemConnectionAndLogMigrationResult(sapServerOption, sapSystemId,
					sapConfigurationId, progress, errorMessage, infoMessage);
		}
	}

	/**
	 * Migrates the SAP system ID to the SAP ABAP System Connection configuration and
	 * logs the successful migration.
	 */
	private void migrateSapSystemIdAndLogSuccessfulMigration(AbapSystemDescription sapServerOption,
			String sapSystemId, String sapConfigurationId, ServerOptionIndex serverOptionIndex,
			BackupImportStatus.ImportProgress progress, String infoMessage) throws StorageException {
		// The description is changed in place and then written back through the registry into the
		// transactional index.
		sapServerOption.jcoR3Name = sapSystemId;
		ServerOptionRegistry.getInstance().putOption("server", "sap.abap.system",
				sapConfigurationId, sapServerOption, serverOptionIndex);
		// Remembering the configuration lets later projects of the same backup that point at it be
		// told apart from a conflict with a pre-existing value.
		migratedSapConfigurations.add(sapConfigurationId);

		progress.info(infoMessage);
	}

	/**
	 * Checks if the SAP system id in the SAP ABAP System Connection corresponds to
	 * the given <code>sapSystemId</code> and logs the result of the migration.
	 */
	private void checkSapSystemIdInSystemConnectionAndLogMigrationResult(AbapSystemDescription sapServerOption,
			String sapSystemId, String sapConfigurationId, BackupImportStatus.ImportProgress progress,
			String errorMessage, String infoMessage) throws MigrationException {
		// A mismatch with a value written earlier in this import means two projects disagree on
		// one connection; both mismatch cases abort the import.
		if (!sapServerOption.jcoR3Name.equals(sapSystemId) && migratedSapConfigurations.contains(sapConfigurationId)) {
			errorMessage += " The SAP system id '" + sapServerOption.jcoR3Name
					+ "', which was already migrated during this backup import to the SAP ABAP System Connection'"
					+ sapConfigurationId + "' does not match '" + sapSystemId + "'.";
			handleFailedMigration(progress, errorMessage);
		} else if (!sapServerOption.jcoR3Name.equals(sapSystemId)) {
			errorMessage += " The SAP system id '" + sapServerOption.jcoR3Name + "' configured in the "
					+ "SAP ABAP System Connection '" + sapConfigurationId + "' does not match '" + sapSystemId + "'.";
			handleFailedMigration(progress, errorMessage);
		} else {
			// A matching value logs success only if this import wrote it; a match with a value
			// configured beforehand stays silent.
			if (migratedSapConfigurations.contains(sapConfigurationId)) {
				progress.info(infoMessage);
			}
		}
	}

	/** Logs the error, marks the import as failed and aborts the migration. */
	private static void handleFailedMigration(BackupImportStatus.ImportProgress progress, String errorMessage)
			throws MigrationException {
		progress.error(errorMessage);
		progress.setStatus(EBackupStatus.FAILURE);
		progress.setStatusMessage("Import failed! Error during migration of project options.");
		// Throwing stops the whole migration after the status has been marked as failed.
		throw new MigrationException(errorMessage);
	}
}
