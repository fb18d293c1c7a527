package com.melnevo.index.migration;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.MigratedZipFile;
import com.melnevo.index.backup.read.BackupImportStatus.ImportProgress;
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
 * Stores the SAP system id in the configured SAP ABAP System Connection. This is extracted from the <code>sap.system</code>
 * key in the project options.
 */
public class MigrateVersion117WriteSapSystemIdToSapSystemConnection {

	private static final Logger LOGGER = LogManager.getLogger();

	private final EncryptionAwareStoreImporter storeImporter;

	private final IndexLayer transactionalMigrationIndexLayer;

	private final Set<String> migratedSapConfigurations = new HashSet<>();

	public MigrateVersion117WriteSapSystemIdToSapSystemConnection(EncryptionAwareStoreImporter storeImporter,
			IndexLayer transactionalMigrationIndexLayer) {
		this.storeImporter = storeImporter;
		this.transactionalMigrationIndexLayer = transactionalMigrationIndexLayer;
	}

	/**
	 * Imports a project options store from a backup file. If the store exists and belongs to a valid SAP configuration,
	 * the SAP system ID is assigned to the appropriate entry.
	 */
	public void importProjectOptionsStoreAndMigrateSapSystemId(MigratedZipFile backupFile, ZipArchiveEntry entry,
			PublicProjectId publicProjectId, SchemaAwareStorageSystem migratingProjectStorageSystem, String storeName,
			ImportProgress progress) throws StorageException, IOException, MigrationException {
		PairList<byte[], byte[]> projectOptionsStoreData = importStoreAndRetrieveData(backupFile, entry, publicProjectId,
				migratingProjectStorageSystem, storeName);
		if (projectOptionsStoreData.isEmpty()) {
			return;
		}
		String sapConfigurationId = extractsSapConfigurationId(publicProjectId, progress);
		if (sapConfigurationId.isEmpty()) {
			// There is no SAP configuration in the project meta data index.
			return;
		}
		String sapSystemId = extractSapSystemId(projectOptionsStoreData);
		if (sapSystemId.isEmpty()) {
			// There is no SAP system ID configured in the project options.
			return;
		}
		migrateSapSystemId(sapConfigurationId, sapSystemId, progress);
	}

	private PairList<byte[], byte[]> importStoreAndRetrieveData(MigratedZipFile backupFile, ZipArchiveEntry entry,
			PublicProjectId publicProjectId, SchemaAwareStorageSystem migratingProjectStorageSystem, String storeName)
			throws IOException, StorageException {
		if (!migratingProjectStorageSystem.hasIndex(storeName)) {
			LOGGER.error("Ignored store " + storeName + " (not configured in project " + publicProjectId + ")");
			return new PairList<>();
		}
		IStore store = migratingProjectStorageSystem.openStore(storeName);
		try (InputStream stream = backupFile.getInputStream(entry)) {
			if (storeImporter.isEncryptedName(entry.getName())) {
				return importEncryptedStoreAndRetrieveData(stream, store);
			}

			BufferedInputStream in = new BufferedInputStream(stream);
			DataInputStream din = new DataInputStream(in);
			if (EncryptionAwareStoreImporter.isLikelyEncrypted(in, din)) {
				return importEncryptedStoreAndRetrieveData(in, store);
			} else {
				StorageUtils.importStore(store, din);
				in.reset();
				return StorageUtils.readStore(din);
			}
		}
	}

	private PairList<byte[], byte[]> importEncryptedStoreAndRetrieveData(InputStream in, IStore store)
			throws IOException, StorageException {
		byte[] data = FileSystemUtils.readStreamBinary(in);
		byte[] decrypted = EncryptedStorageHandler.decrypt(data, storeImporter.getDecryptionKey());
		StorageUtils.importStore(store, new DataInputStream(new ByteArrayInputStream(decrypted)));
		return StorageUtils.readStore(new DataInputStream(new ByteArrayInputStream(decrypted)));
	}

	private String extractsSapConfigurationId(PublicProjectId publicProjectId, ImportProgress progress)
			throws StorageException {
		MetaIndex projectMetaIndex = transactionalMigrationIndexLayer
				.openProjectStorageSystem(publicProjectId).openProjectIndex(MetaIndex.class, null);
		ExternalCredentialsIndex externalCredentialsIndex = transactionalMigrationIndexLayer
				.openGlobalIndex(ExternalCredentialsIndex.class);

		Set<String> configurationIds = AbapProjectUtils
				.resolveSapConfigurationIdsForProject(externalCredentialsIndex, projectMetaIndex);
		String configurationId = configurationIds.stream().findFirst().orElse("");
		if (configurationIds.size() > 1) {
			progress.warn(
					"Multiple SAP ABAP System connections identified during the migration of the SAP system ID from the project options to the SAP ABAP System Connections - Global Settings. The migration will be continued " +
							"" +
							"for the first identified SAP ABAP System connection '" + configurationId + "'.");
		}
		return configurationId;
	}

	private static String extractSapSystemId(PairList<byte[], byte[]> projectOptionsStoreData) {
		for (Pair<byte[], byte[]> projectOptionData : projectOptionsStoreData) {
			if (!StringUtils.bytesToString(projectOptionData.getFirst()).endsWith(":sap.system")) {
				continue;
			}
			String storeValue = StringUtils.bytesToString(projectOptionData.getSecond());
			if (storeValue != null) {
				int etxIndex = storeValue.lastIndexOf(String.valueOf('\u0003'));
				if (etxIndex != -1) {
					return storeValue.substring(etxIndex).trim();
				}
			}
		}

		return "";
	}

	private void migrateSapSystemId(String sapConfigurationId, String sapSystemId, ImportProgress progress)
			throws StorageException, MigrationException {
		String errorMessage =
				"Failed migration of the SAP system ID '" + sapSystemId +
						"' from the project options to the SAP ABAP System Connection '" + sapConfigurationId + "'.";
		String infoMessage =
				"Successful migration of the SAP system ID '" + sapSystemId +
						"' from the project options to the SAP ABAP System Connection '" + sapConfigurationId + "'.";

		ServerOptionIndex serverOptionIndex = transactionalMigrationIndexLayer
				.openGlobalIndex(ServerOptionIndex.class);

		Map<String, AbapSystemDescription> abapSystemDescriptions = AbapSystemDescription
				.getAllInstances(serverOptionIndex);

		String sapConfigurationIdKey = "server:sap.abap.system/" + sapConfigurationId;

		AbapSystemDescription sapServerOption = abapSystemDescriptions.get(sapConfigurationIdKey);

		if (sapServerOption == null) {
			progress.error(errorMessage + " The SAP ABAP System Connection '" + sapConfigurationId +
					"' does not exist.");
			return;
		}

		if (sapServerOption.jcoR3Name.isEmpty()) {
			migrateSapSystemIdAndLogSuccessfulMigration(sapServerOption, sapSystemId, sapConfigurationId,
					serverOptionIndex, progress, infoMessage);
		} else {
			checkSapSystemIdInSystemConnectionAndLogMigrationResult(sapServerOption, sapSystemId, sapConfigurationId,
					progress, errorMessage, infoMessage);
		}
	}

	private void migrateSapSystemIdAndLogSuccessfulMigration(AbapSystemDescription sapServerOption, String sapSystemId,
			String sapConfigurationId, ServerOptionIndex serverOptionIndex, ImportProgress progress,
			String infoMessage) throws StorageException {
		sapServerOption.jcoR3Name = sapSystemId;
		ServerOptionRegistry.getInstance()
				.putOption("server", "sap.abap.system", sapConfigurationId, sapServerOption, serverOptionIndex);
		migratedSapConfigurations.add(sapConfigurationId);
		progress.info(infoMessage);
	}

	private void checkSapSystemIdInSystemConnectionAndLogMigrationResult(AbapSystemDescription sapServerOption,
			String sapSystemId, String sapConfigurationId, ImportProgress progress, String errorMessage,
			String infoMessage) throws MigrationException {
		if (!sapServerOption.jcoR3Name.equals(sapSystemId) &&
				migratedSapConfigurations.contains(sapConfigurationId)) {
			errorMessage += " The SAP system id '" + sapServerOption.jcoR3Name +
					"', which was already migrated during this backup import to the SAP ABAP System " +
					"Connection'" + sapConfigurationId + "' does not match '" + sapSystemId + "'.";
			handleFailedMigration(progress, errorMessage);
		} else if (!sapServerOption.jcoR3Name.equals(sapSystemId)) {
			errorMessage += " The SAP system id '" + sapServerOption.jcoR3Name +
					"' configured in the SAP ABAP System Connection '" + sapConfigurationId +
					"' does not match '" + sapSystemId + "'.";
			handleFailedMigration(progress, errorMessage);
		} else if (migratedSapConfigurations.contains(sapConfigurationId)) {
			progress.info(infoMessage);
		}
	}

	private static void handleFailedMigration(ImportProgress progress, String errorMessage)
			throws MigrationException {
		progress.error(errorMessage);
		progress.setStatus(EBackupStatus.FAILURE);
		progress.setStatusMessage("Import failed! Error during migration of project options.");
		throw new MigrationException(errorMessage);
	}
}
