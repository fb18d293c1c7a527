package com.melnevo.index.external.tools;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.index.backup.read.BackupReader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.core.configuration.ConfigurationException;
import org.solmerio.engine.persistence.config.DatabaseConfiguration;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemProviderBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFile;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.options.Option;

/**
 * Base class for backup modification tools.
 *
 * Open the ZIP file and modify the stores.
 */
public abstract class BackupModifierToolBase extends CommandLineBase<NeverThrownRuntimeException> {

	/** Filename of the file to work with. */
	protected String backupFilename;

	/** The end timestamp to use. */
	protected long endTimestamp = Long.MAX_VALUE;

	/**
	 * The path to the file containing the configuration for the database used
	 * during the conversion of the data.
	 */
	protected String databaseConfigurationFile;

	protected void run() {
		File inputFile = checkPreconditions();

		// Only a trailing ".zip" is replaced, so "a.zip" becomes "a-new.zip"; a name without that
		// suffix stays unchanged and the output path equals the input path.
		File newBackup = new File(backupFilename.replaceFirst("\\.zip$", "-new.zip"));

		try {
			IStorageSystemProvider storageSystemProvider = createStorageSystemProvider();
			// A random name gives each run its own storage system, so no run reuses another run's
			// stores.
			IStorageSystem storageSystem = storageSystemProvider.openStorageSystem(UUID.randomUUID().toString());
			openAndProcessZip(inputFile, newBackup, storageSystem);
		} catch (StorageException e) {
			exitWithMessage("Failed to open/close storage system: " + e.getMessage(), e);
		}
	}

	/**
	 * Opens a ZIP file from a {@link File} and processes the entries. The ZIP is
	 * written to the given output file and the entries are processed using the
	 * given {@link IStorageSystem}.
	 */
	private void openAndProcessZip(File inputFile, File newBackup, IStorageSystem storageSystem) {
		try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(new FileOutputStream(newBackup))) {
			// Zip64 is forced because the entry size of a rewritten store is not known before it
			// is written.
			zos.setUseZip64(Zip64Mode.Always);

			try (ZipArchiveInputStream zis = new ZipArchiveInputStream(new FileInputStream(inputFile));) {
				processZip(zis, zos, storageSystem);
			}

			printInfo("\nDone, new backup written to:");
			printInfo(newBackup.getAbsolutePath());
		} catch (IOException e) {
			exitWithMessage("Failed to read or write ZIP file: " + e.getMessage(), e);
		}
	}

	/**
	 * Checks preconditions: Input file must be given and be readable and have the
	 * expected version.
	 */
	protected File checkPreconditions() {
		exitIfTrue(backupFilename == null, "Must provide name of backup file!");
		File inputFile = new File(backupFilename);
		exitIfFalse(inputFile.canRead() && inputFile.isFile(), "Input file does not exist or is not a readable file!");
		exitIfUnexpectedVersion(inputFile);
		return inputFile;
	}

	private IStorageSystemProvider createStorageSystemProvider() throws StorageException {
		DatabaseConfiguration databaseConfiguration = loadDatabaseConfiguration();
		// The argument 1 is passed through as given; its meaning depends on DatabaseConfiguration.
		IStorageSystemProvider storageSystemProvider = databaseConfiguration.createStorageSystemProvider(1);
		return new DeleteOnCloseStorageSystemProvider(storageSystemProvider, databaseConfiguration);
	}

	private DatabaseConfiguration loadDatabaseConfiguration() {
		try {
			Properties databaseProperties = new Properties();

			// With no configuration file the properties stay empty, so the database defaults
			// apply.
			if (databaseConfigurationFile != null) {
				try (InputStream s = new FileInputStream(databaseConfigurationFile)) {
					databaseProperties.load(s);
				}
			}

			return DatabaseConfiguration.readFromProperties(databaseProperties);
		} catch (IOException | ConfigurationException e) {
			exitWithMessage(
					"Failed to read provided database configuration file '%s': %s".formatted(databaseConfigurationFile,
							e.getMessage()), e);
			// exitWithMessage does not return; the throw only satisfies the compiler's need for a
			// return value.
			throw new AssertionError("Unreachable code", e);
		}
	}

	private void exitIfUnexpectedVersion(File inputFile) {
		// The version is checked before any output is written, so a mismatch leaves no new file
		// behind.
		try (ZipFile backupFile = new ZipFile(inputFile)) {
			EStorageSystemVersion version = BackupReader.extractVersionEntry(backupFile);
			exitIfFalse(version == getExpectedStorageSystemVersion(),
					"The version of the backup file does not match the version of this Melnevo instance. Please use Melnevo import to convert the backup first! Got " + version
							+ ", expected " + getExpectedStorageSystemVersion());
		} catch (IOException e) {
			exitWithMessage("Failed to read ZIP file: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the expected version for this tool. Defaults to
	 * {@link EStorageSystemVersion#CURRENT_VERSION}, if another version is allowed
	 * this behavior needs to be overridden.
	 */
	protected EStorageSystemVersion getExpectedStorageSystemVersion() {
		return EStorageSystemVersion.CURRENT_VERSION;
	}

	/**
	 * Process the ZIP with the given input stream and storage system, writing to
	 * the given output zip stream.
	 */
	private void processZip(ZipArchiveInputStream zis, ZipArchiveOutputStream zos, IStorageSystem storageSystem)
			throws IOException {
		ZipArchiveEntry entry;
		while ((entry = zis.getNextZipEntry()) != null) {
			ZipArchiveEntry newEntry = new ZipArchiveEntry(entry);
			// The copied entry still holds the compressed size from the input; resetting it to -1
			// lets the stream compute the size, since rewritten or recompressed content rarely
			// matches the old value.
			newEntry.setCompressedSize(-1);
			zos.putArchiveEntry(newEntry);

			String fullStoreName = entry.getName();
			// Matching is by suffix after a slash, and the first configured name that matches wins
			// if several overlap.
			Optional<String> matchedStore = getChangedStoreNames().stream()
					.filter(store -> fullStoreName.endsWith("/" + store)).findFirst();

			if (matchedStore.isPresent()) {
				handleChangedStore(zis, zos, storageSystem, fullStoreName, matchedStore.get());
			} else {
				// Unchanged entries are streamed byte for byte and never loaded into the storage
				// system.
				FileSystemUtils.copy(zis, zos); // copy unchanged entries as-is
			}

			// Every entry is closed here, whatever the branch, so processStore must write into the
			// already open entry and must not close it.
			zos.closeArchiveEntry();
		}
	}

	/**
	 * Handles a changed store. Creates a store using the {@link IStorageSystem},
	 * imports the contents from the given stream, processes the store and removes
	 * it from the storage system.
	 */
	private void handleChangedStore(ZipArchiveInputStream zis, ZipArchiveOutputStream zos,
									IStorageSystem storageSystem, String fullStoreName, String storeName) throws IOException {
		IStore store = createStoreForEntry(fullStoreName, storageSystem);
		StoreFactory storeFactory = new StoreFactory(fullStoreName, storageSystem);

		try {
			printInfo("Reading " + fullStoreName);
			StorageUtils.importStore(store, new DataInputStream(zis));
			processStore(storeName, store, zos, storeFactory);
		} catch (StorageException e) {
			exitWithMessage("Failed to read store " + fullStoreName + ": " + e.getMessage(), e);
		} finally {
			// Temporary stores are removed before the main store, and this runs on failure as well
			// as on success.
			storeFactory.removeAllStores();
			removeStore(storageSystem, fullStoreName);
		}
	}

	private static void removeStore(IStorageSystem storageSystem, String storeName) {
		try {
			printInfo("Removing temporary store " + storeName);
			storageSystem.removeStore(storeName);
		} catch (StorageException e) {
			printError("Failed to remove store " + storeName, e);
		}
	}

	/**
	 * Utility class for maintaining a number of temporary stores. All stores added
	 * to this factory will be removed together with the original store at the end
	 * of the processing.
	 */
	protected static class StoreFactory {

		private final String prefix;
		private final IStorageSystem storageSystem;
		/**
		 * Identity keys mean stores are told apart by instance, not by equals, so two stores with
		 * equal values stay separate.
		 */
		private final Map<IStore, String> openStores = new IdentityHashMap<>();
		private int nextStoreIndex;

		/** Constructor. */
		private StoreFactory(String prefix, IStorageSystem storageSystem) {
			this.prefix = prefix;
			this.storageSystem = storageSystem;
		}

		/** Creates a new store within the storage system. */
		public IStore createNewStore() throws StorageException {
			// Names run prefix_0, prefix_1 and so on, and the index only grows, so a name is never
			// reused within one changed store.
			String storeName = prefix + "_" + nextStoreIndex++;
			IStore store = storageSystem.openStore(storeName);
			openStores.put(store, storeName);
			return store;
		}

		/**
		 * Removes a previously created temporary store. The result of this call is
		 * undefined if the store was not created by this factory, i.e. via a call to
		 * {@link #createNewStore()}.
		 */
		public void removeStore(IStore store) {
			// remove returns null for an unknown or already removed store, and the assertion below
			// then fires.
			String storeName = openStores.remove(store);

			CCSMAssert.isNotNull(storeName,
					() -> "Store \"%s\" is no known store that can be closed.".formatted(store));

			BackupModifierToolBase.removeStore(storageSystem, storeName);
		}

		/** Closes all remaining stores. */
		private void removeAllStores() {
			// Failures are only printed by removeStore, so one failing store does not stop the
			// others from being removed.
			for (String storeName : openStores.values()) {
				BackupModifierToolBase.removeStore(storageSystem, storeName);
			}
			openStores.clear();
		}
	}

	private IStore createStoreForEntry(String name, IStorageSystem storageSystem) {
		try {
			return storageSystem.openStore(name);
		} catch (StorageException e) {
			exitWithMessage("Unable to create store: " + name, e);
			throw new AssertionError("Unreachable code", e);
		}
	}

	/**
	 * The names of stores that this tool will change. See {@link #processStore} for
	 * the details of how they are changed. The names must be relative paths as used
	 * in the backup zip, so not including the root storage directory.
	 */
	protected abstract Set<String> getChangedStoreNames();

	/**
	 * Processes the given input store and writes changes to the given output
	 * stream.
	 *
	 * @param inputStore   The store to read
	 * @param outputStream The stream to write to
	 * @param storeFactory The factory to use for creating temporary stores
	 */
	protected abstract void processStore(String storeName, IStore inputStore, ZipArchiveOutputStream outputStream,
										 StoreFactory storeFactory) throws StorageException, IOException;

	/**
	 * Writes the given store to the given stream, using
	 * {@link StorageUtils#exportStore}.
	 */
	protected static void writeOutputStore(ZipArchiveOutputStream zos, IStore outputStore)
			throws StorageException, IOException {
		// The DataOutputStream is flushed but not closed, because closing it would close the zip
		// stream as well.
		DataOutputStream dos = new DataOutputStream(zos);
		StorageUtils.exportStore(outputStore, dos);
		dos.flush();
	}

	// Options

	/**
	 * Sets the end timestamp, i.e. the timestamp to truncate the commit metadata
	 * at.
	 */
	@Option(shortName = 'e', longName = "end", description = "The timestamp to end with.")
	public void setEndTimestamp(long timestamp) {
		// Long.MAX_VALUE doubles as "not set", so passing that exact value does not count as
		// setting it.
		exitIfFalse(endTimestamp == Long.MAX_VALUE, "May only set end timestamp once!");
		endTimestamp = timestamp;
	}

	@Option(shortName = 'f', longName = "file", description = "Set the name of the file to work with.")
	public void setBackupFilename(String filename) {
		exitIfFalse(backupFilename == null, "May only set filename once!");
		backupFilename = filename;
	}

	@Option(longName = "databaseConfiguration", description = "The file containing configuration for the database."
			+ " If nothing is configured, the default database to be used is an in-memory database, which may not be suitable for large backups."
			+ " The expected format is the same as for the 'melnevo.properties' file.")
	public void setDatabaseConfigurationFile(String databaseConfigurationFile) {
		exitIfFalse(this.databaseConfigurationFile == null, "May only set databaseConfigurationFile once!");
		this.databaseConfigurationFile = databaseConfigurationFile;
	}

	/**
	 * A storage system provider that deletes all data from the created storage
	 * system when it is closed.
	 */
	private static class DeleteOnCloseStorageSystemProvider extends DelegatingStorageSystemProviderBase {

		private final DatabaseConfiguration databaseConfiguration;

		/**
		 * Constructor.
		 */
		private DeleteOnCloseStorageSystemProvider(IStorageSystemProvider storageSystemProvider,
												   DatabaseConfiguration databaseConfiguration) {
			super(storageSystemProvider);
			this.databaseConfiguration = databaseConfiguration;
		}

		/**
		 * The store is returned as it is, with no extra wrapping.
		 */
		protected IStore wrapStore(IStore store, String storeName, String storageSystemName) {
			return store;
		}

		@Override
		public void close() throws StorageException {
			super.close();
			// Only local disk databases have a directory to delete; other kinds are just closed.
			if (databaseConfiguration.getDatabaseType().isLocalDiskBased()) {
				try {
					FileSystemUtils.deleteRecursively(databaseConfiguration.getStorageDirectory());
				} catch (IOException e) {
					throw new StorageException(e);
				}
			}
		}
	}
}
