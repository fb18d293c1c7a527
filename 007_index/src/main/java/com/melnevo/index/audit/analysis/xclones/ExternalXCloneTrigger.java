package com.melnevo.index.audit.analysis.xclones;

import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.index.code_clones.CloneChunkByHashIndex;
import com.melnevo.index.code_clones.CloneChunkByPathIndex;
import com.melnevo.index.code_clones.CloneChunkIndexInverter;
import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;
import com.melnevo.index.code_clones.detection.CloneDetector;
import com.melnevo.index.code_clones.report.ICloneClassReporter;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StoreWithAbbreviationSupport;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.transaction.TransactionalStorageSystem;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.filesystem.AntPatternDirectoryScanner;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Triggers x-clone detection against an external repository.
 */
public class ExternalXCloneTrigger extends PrivilegedTriggerBase {

	/** Files with more characters than this are skipped. */
	private static final int FILE_SIZE_LIMIT = (int) ByteUnit.MEBIBYTES.toBytes(1);

	/** The maximum number of excluded files to include in the status. */
	private static final int FILE_SIZE_REPORTING_LIMIT = 10;

	/** The maximum number of external files involved in each clone. */
	private static final int CLONE_MAX_EXTERNAL_FILES = 2;

	/** The maximum number of clone classes to return. */
	private static final int MAX_CLONE_CLASSES = 1000;

	/** The update period for updating the index with the current status. */
	private static final long STATUS_UPDATE_PERIOD_MILLIS = Duration.ofSeconds(5).toMillis();

	/** The name of the pseudo-file from the external repository. */
	private static final String EXTERNAL_FILE = "__external__file__";

	/**
	 * Creates an empty {@link CloneChunkByPathIndex}. Used during index inversion such
	 * that only the {@link CloneChunkByHashIndex} has to be persisted.
	 */
	private static CloneChunkByPathIndex createEmptyByPathIndex() throws StorageException {
		return new CloneChunkByPathIndex(new StoreWithAbbreviationSupport(new InMemoryStore(),
			new StorageStringAbbreviator(new InMemoryStorageSystem())));
	}

	/** Index for storing result. */
	private ExternalXCloneIndex externalXCloneIndex;

	/** Status of x clone analysis. */
	private ExternalXCloneStatus status;

	/** The previous status that has been serialized. */
	private byte[] previousSerializedStatus = new byte[0];

	/** Logger instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** When the detection was started. */
	private long startTime;

	/**
	 * Number of clones so far.
	 * <p>
	 * This is used to ID clones so have to be written sequentially.
	 */
	private int numberOfClones = 0;

	/** Files that where excluded because they are too large. */
	private final List<String> sizeExcludedFiles = new ArrayList<>();

	@Override
	public void execute() throws StorageException {
		startTime = System.currentTimeMillis();

		// Results and status live in the project's own storage, not in the temporary stores used
		// during detection.
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(
				jobDescriptor.getInternalProjectId());
		externalXCloneIndex = projectStorageSystem.openProjectIndex(ExternalXCloneIndex.class,
				null);
		status = externalXCloneIndex.getStatus();

		// A fresh random token never equals a stored one, so a run only proceeds if no token is
		// stored or the stored run is completed.
		String token = UUID.randomUUID().toString();
		// Runs on an existing completed status keep its old token, and it is still in the status
		// written at the end.
		if (StringUtils.isEmpty(status.getTriggerToken())) {
			/*
			 * The status is empty, use the generated token. Thus if twice a
			 * large number of clones detection is scheduled, the second one
			 * will not be executed.
			 */
			status.setTriggerToken(token);
		} else if (!token.equals(status.getTriggerToken()) && !status.isCompleted()) {
			/* ensure that there is only one run of detection at the same time */
			LOGGER.error("Attempted to schedule second run in parallel!");
			// The stored status is left untouched so the running detection keeps its state.
			return;
		}

		/*
		 * Spawn a thread that updates the internal status periodically, thus
		 * ensuring we only have to synchronize the current status. This is done
		 * before execution, in case the x clone detection exceeds the maximum
		 * CQ timeout.
		 */
		Timer timer = new Timer(true);
		// The first write happens one period after start, then every period; the daemon timer does
		// not keep the JVM alive.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				updateStatus();
			}
		}, STATUS_UPDATE_PERIOD_MILLIS, STATUS_UPDATE_PERIOD_MILLIS);

		try {
			// On failure the message is replaced and its details cleared, and the status is not
			// marked completed, so a later trigger is refused while its token is stored.
			detectClones();
		} catch (SolmeRioException | IOException | AssertionError e) {
			status.setMessage("Failed with exception: " + e.getMessage());
			LOGGER.error(e.getMessage(), e);
		}

		// The timer is cancelled before the final write so the last status is not overwritten by a
		// stale periodic write.
		timer.cancel();
		updateStatus();
	}

	/**
	 * Updates the {@link #status} if it has been modified since the last update
	 * was saved.
	 * @see #previousSerializedStatus
	 */
	private void updateStatus() {
		try {
			byte[] serialized = StorageUtils.serialize(status);
			// Comparing serialized bytes skips writes when nothing changed; the initial empty
			// array never matches, so the first call always writes.
			if (Arrays.equals(serialized, previousSerializedStatus)) {
				// No changes detected short circuit to avoid disk write
				return;
			}
			previousSerializedStatus = serialized;
			externalXCloneIndex.updateStatus(status);
		} catch (StorageException e) {
			LOGGER.error("Failed to update status: " + e.getMessage(), e);
		}
	}

	/** Collects all required information and runs detection. */
	private void detectClones() throws SolmeRioException, IOException {
		status.setMessage("Deleting old results");
		// Old clone classes are removed first, so ids restarting at zero cannot mix with earlier
		// results.
		externalXCloneIndex.clearClones();

		ExternalXClonesParameter parameters = jobDescriptor.getParameterObject(ExternalXClonesParameter.class);

		List<File> files = collectFiles(parameters);
		detectClones(files, parameters);

		status.setMessage("Detection completed");
		// setDetails replaces the progress lines left by reportProgress.
		status.setDetails("Processed " + files.size() + " files",
				"Detected " + numberOfClones + " clone classes",
				"Overall time: " + DurationUtils.formatDurationHumanReadable(
						Duration.ofMillis(System.currentTimeMillis() - startTime)));
		if (numberOfClones > MAX_CLONE_CLASSES) {
			status.addDetails("Note that we found more clones than the detection limit of "
					+ MAX_CLONE_CLASSES + "; only the first clone classes are shown.");
		}
		if (!sizeExcludedFiles.isEmpty()) {
			// Only the first ten excluded paths are listed, while the total count is given in
			// full.
			status.addDetails("Note that " + sizeExcludedFiles.size()
					+ " files where excluded because they were too large (> " + FILE_SIZE_LIMIT + " characters), including "
					+ sizeExcludedFiles.subList(0, Math.min(sizeExcludedFiles.size(), FILE_SIZE_REPORTING_LIMIT)));
		}
		status.setCompleted();
	}

	/** Collects all matching files from the configured file system. */
	private List<File> collectFiles(ExternalXClonesParameter parameters) throws IOException {
		status.setMessage("Collecting files ...");
		// Patterns are split on commas and whitespace, so "a, b" gives two patterns.
		String[] relativePaths = AntPatternDirectoryScanner.scan(parameters.externalPath, true,
																 parameters.include.split("[,\\s]+"),
																 parameters.exclude.split("[,\\s]+"));
		return Arrays.stream(relativePaths).map(path -> new File(parameters.externalPath, path))
				.collect(Collectors.toList());
	}

	/**
	 * Runs the detection. The main challenge here is that there is no easy way
	 * to build up a temporary clone chunk index without saving it to disk
	 * and deleting it again. Only the {@link CloneChunkByHashIndex} contains
	 * all information about clone chunks, while the {@link CloneChunkByPathIndex}
	 * is required for expanding the chunks to full clones. This is why this
	 * method assembles the two indices that need to be accessed in order to run
	 * clone detection without actually persisting any of these indices: One
	 * index backed by an {@link InMemoryStore} for each index. Furthermore, we
	 * have to layer transactional storage systems on top of the actual project
	 * storage system. This is required since we have to make changes to the
	 * underlying project storage systems while still protecting us from
	 * persisting these changes. The transactional storage systems are necessary
	 * so we can use these changes to initialize the to-be-modified indices. If
	 * we never committed the indices, no manipulations to the indices would be
	 * registered.
	 */
	private void detectClones(List<File> files, ExternalXClonesParameter parameters) throws SolmeRioException {
		String projectId = jobDescriptor.getInternalProjectId().toString();

		status.setMessage("Running detection ...");

		// The raw project storage is wrapped twice; the outer transaction is rolled back per file
		// and the inner one is never committed, so nothing reaches the project on disk.
		IStorageSystem rawProjectStorageSystem = indexLayer.getRawStorageSystemProvider().openStorageSystem(projectId);
		StorageCacheProvider.StorageSystemCacheProvider projectStorageSystemCacheProvider = indexLayer.getStorageCacheProvider()
				.getCacheProvider(projectId);

		TransactionalStorageSystem neverCommittedTransactionalStorageSystem = new TransactionalStorageSystem(
				rawProjectStorageSystem, projectStorageSystemCacheProvider, InMemoryStore::new);

		StorageCacheProvider.StorageSystemCacheProvider standaloneCacheProvider = StorageCacheRegistry.createStandaloneCacheProvider();
		TransactionalStorageSystem transactionalStorageSystem = new TransactionalStorageSystem(
				neverCommittedTransactionalStorageSystem, standaloneCacheProvider, InMemoryStore::new);

		ProjectStorageSystem projectStorageSystem = new ProjectStorageSystem(transactionalStorageSystem,
				standaloneCacheProvider);
		// The abbreviator uses the raw project storage so paths abbreviate the same way as in the
		// persisted clone indices.
		StorageStringAbbreviator stringAbbreviator = new StorageStringAbbreviator(rawProjectStorageSystem);
		// Reads see the head of the default branch; writes go only into the transactional layers.
		HistoryAccessOption historyAccess = HistoryAccessOption
				.readHeadWriteTimestamp(getDefaultBranchName(), System.currentTimeMillis());

		CloneChunkByPathIndex byPathIndex = new CloneChunkByPathIndex(new StoreWithAbbreviationSupport(
				projectStorageSystem.openStoreChecked("clone-chunks-by-path", CloneChunkByPathIndex.class, projectStorageSystem,
						false, historyAccess), stringAbbreviator));
		CloneChunkByHashIndex byHashIndex = new CloneChunkByHashIndex(new StoreWithAbbreviationSupport(
				projectStorageSystem.openStoreChecked("clone-chunks-by-hash", CloneChunkByHashIndex.class, projectStorageSystem,
						false, historyAccess),
				stringAbbreviator));
		/*
		 * Commit the storage systems to register the opened project indices.
		 * This is required to be able to access contents of
		 * projectStorageSystem.
		 */
		transactionalStorageSystem.commit();

		// The chunk length comes from the existing index so the external file is chunked the same
		// way as project files.
		int chunkLength = byPathIndex.getChunkLength();

		for (int i = 0; i < files.size(); i++) {
			// Progress is refreshed every 100 files, e.g. at 0, 100, 200.
			if (i % 100 == 0) {
				/*
				 * We run this against a transaction that we rollback, so we
				 * can't write to the project storage system anyway
				 */
				reportProgress(i, files.size());
			}

			/*
			 * Restore the state of the transaction storage systems in order to
			 * be able to make changes from scratch.
			 */
			transactionalStorageSystem.rollback();
			try {
				detectClones(files.get(i), chunkLength, byPathIndex, byHashIndex, parameters.minLength,
						getFileIncludedPredicate(parameters.uniformPath, projectStorageSystem, historyAccess));
			} catch (Exception e) {
				LOGGER.error(
						"Error during detection against " + files.get(i).getAbsolutePath() + ": " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Determines a predicate that is used to filter out files that are included in the current analysis.
	 *
	 * @param uniformPath Path within the project that internal clones must lie in (or an architecture artifact)
	 * @param projectStorageSystem the storage system associated with the project containing clones
	 * @param historyAccessOption the history access options used for analysis
	 */
	private static Predicate<String> getFileIncludedPredicate(String uniformPath,
			ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption) throws SolmeRioException {
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			Set<String> sourceFiles = ArchitectureMetricsUtils
					.getArchitectureFreeSourcePaths(uniformPath, projectStorageSystem, historyAccessOption);
			// For an architecture artifact only the listed source paths count, matched exactly.
			return sourceFiles::contains;
		}
		// Otherwise this is a plain prefix test, so "src" also matches "src2/...".
		return fileName -> fileName.startsWith(uniformPath);
	}

	/**
	 * Detects clones against the given file from the external project by adding
	 * a temporary version of the corresponding
	 * {@link com.melnevo.index.code_clones.CloneChunkByPathIndex} and
	 * {@link CloneChunkByHashIndex}. Since this is done explicitly this method
	 * can also operate directly on the files, meaning comparisons within the
	 * external repository are prevented.
	 */
	private void detectClones(File file, int chunkLength, CloneChunkByPathIndex byPathIndex,
			CloneChunkByHashIndex byHashIndex, int minCloneLength, Predicate<String> isFileIncluded)
			throws IOException, SolmeRioException {
		String content = FileSystemUtils.readFileUTF8(file);
		// The limit counts characters, not bytes, after UTF-8 decoding.
		if (content.length() > FILE_SIZE_LIMIT) {
			sizeExcludedFiles.add(file.getAbsolutePath());
			return;
		}
		TokenElementInfo element = TokenElementInfo
				.createWithLocalPreprocessing(EXTERNAL_FILE, ELanguage.fromFile(file), content);

		// Every external file uses the same pseudo-path, so clones between two external files
		// cannot be found.
		byPathIndex.insertFiles(Collections.singletonList(element), chunkLength);
		invertCloneChunkIndex(byPathIndex, byHashIndex);

		// noinspection ReturnValueIgnored
		new CloneDetector(byPathIndex, byHashIndex)
				.reportClones(Collections.singletonList(EXTERNAL_FILE), new IndexWritingCloneClassReporter(file.getAbsolutePath(),
						minCloneLength, isFileIncluded), minCloneLength, false);
	}

	/**
	 * Inverts the {@link com.melnevo.index.code_clones.CloneChunkByPathIndex}
	 * into the {@link com.melnevo.index.code_clones.CloneChunkByHashIndex}
	 * which is later required for performing the actual clone detection.
	 * Only the changes corresponding to the external file are persisted, new
	 * differences to the {@link com.melnevo.index.code_clones.CloneChunkByPathIndex}
	 * are discarded.
	 */
	private static void invertCloneChunkIndex(CloneChunkByPathIndex byPathIndex,
			CloneChunkByHashIndex byHashIndex) throws SolmeRioException {
		KeyDelta contentDelta = new KeyDelta(Collections.singletonList(new StorageKey(EXTERNAL_FILE)),
				Collections.emptyList());

		// Only the pseudo-file is listed as changed, and the empty by-path index stands in for the
		// old state, so only its chunks are added to the by-hash index.
		CloneChunkIndexInverter.invertCloneChunkIndex(contentDelta, byHashIndex,
				byPathIndex, createEmptyByPathIndex());
	}

	/** Reports progress in the status. */
	private void reportProgress(int count, int fileCount) {
		// Elapsed time is truncated to whole seconds.
		long seconds = (long) ((System.currentTimeMillis() - startTime) / 1000.0);
		status.setDetails(
				"Processing file " + count + " of " + fileCount,
				"Detected " + numberOfClones + " clones so far",
				"Running for " + DurationUtils.formatDurationHumanReadable(Duration.ofSeconds(seconds)));
		if (count > 0) {
			// Linear estimate from the rate so far, e.g. 200 s for 100 of 500 files gives 800 s;
			// skipped when count is zero to avoid division by zero.
			long remaining = (long) (((double) seconds / count) * (fileCount - count));
			status.addDetails("Estimated remaining time: "
					+ DurationUtils.formatDurationHumanReadable(Duration.ofSeconds(remaining)));
		}
	}

	/**
	 * Persists
	 * {@link com.melnevo.index.code_clones.report.ICloneClassReporter
	 * reported} {@link CloneClass CloneClasses}.
	 */
	private class IndexWritingCloneClassReporter implements ICloneClassReporter {

		/** The path of the external file (used when generating clone objects). */
		private final String externalFilePath;

		/** The minimum normalized length of clone classes to report. */
		private final int minCloneLength;

		/**
		 * Predicate that decides whether a clone in the repository is included.
		 */
		private final Predicate<String> isFileIncluded;

		/** Constructor. */
		private IndexWritingCloneClassReporter(String externalFilePath, int minCloneLength,
											   Predicate<String> isFileIncluded) {
			this.externalFilePath = externalFilePath;
			this.minCloneLength = minCloneLength;
			this.isFileIncluded = isFileIncluded;
		}

		@Override
		public boolean shouldReport(int normalizedLength, int numberOfClones) {
			// The clone count is ignored; only the normalized length decides.
			return normalizedLength >= minCloneLength;
		}

		@Override
		public void report(CloneClass cloneClass) throws StorageException {
			List<Clone> clonesInExternalFile = new ArrayList<>();
			List<Clone> clonesInInternalFile = new ArrayList<>();
			for (Clone clone : cloneClass.getClones()) {
				if (clone.getUniformPath().equals(EXTERNAL_FILE)) {
					// At most two external clones are kept per class; further ones are dropped.
					if (clonesInExternalFile.size() < CLONE_MAX_EXTERNAL_FILES) {
						clonesInExternalFile.add(clone);
					}
				} else if (isFileIncluded.test(clone.getUniformPath())) {
					clonesInInternalFile.add(clone);
				}
			}
			if (clonesInExternalFile.isEmpty() || clonesInInternalFile.isEmpty()) {
				// Clones have to be cross repository, this is not such a clone
				return;
			}
			// The counter grows for every cross-repository class, also past the limit, so the
			// final count can exceed the stored number.
			int id = numberOfClones++;
			// Ids 0 to 999 are stored; the 1001st class, id 1000, and later ones are counted but
			// not written.
			if (numberOfClones > MAX_CLONE_CLASSES) {
				return;
			}

			List<ExternalXClone> internalClones = CollectionUtils.map(clonesInInternalFile,
					clone -> new ExternalXClone(clone.getUniformPath(), clone.getLocation().getRawStartLine(),
							clone.getLocation().getRawEndLine()));
			List<ExternalXClone> externalClones = CollectionUtils.map(clonesInExternalFile,
					clone -> new ExternalXClone(externalFilePath, clone.getLocation().getRawStartLine(),
							clone.getLocation().getRawEndLine()));

			ExternalXCloneClass externalCloneClass = new ExternalXCloneClass(id, cloneClass.getNormalizedLength(),
					internalClones, externalClones);

			externalXCloneIndex.addCloneClass(externalCloneClass);
		}
	}

}
