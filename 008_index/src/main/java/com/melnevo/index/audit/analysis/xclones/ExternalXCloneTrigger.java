/*
 * Compares each file found under an external directory against the project's stored clone chunks,
 * and writes the matching clone classes and a progress status into an ExternalXCloneIndex. execute
 * claims the run through a token kept in the stored status, then starts a timer that pushes the
 * status periodically and calls detectClones. detectClones collects files by include and exclude
 * patterns, then processes them one at a time in a throwaway storage layer. Each file is chunked
 * under one fixed mock path and inverted into the hash index. The detector's results then pass
 * through IndexWritingCloneClassReporter, which keeps only classes that span the external file and
 * included project files.
 */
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
import org.solmerio.engine.persistence.store.util.StorageAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DurationFormat;
import org.solmerio.lib.commons.filesystem.AntPatternDirectoryScanner;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Detects clones between the files of an external directory and the files of a project. */
public class ExternalXCloneTrigger extends PrivilegedTriggerBase {

	/** The maximum file size (in characters); larger files will be excluded from the detection. */
	private static final int FILE_SIZE_LIMIT = (int) ByteUnit.MEBIBYTES.toBytes(1);

	/** We show details on at most this many files larger than {@link #FILE_SIZE_LIMIT} that were excluded. */
	private static final int FILE_SIZE_REPORTING_LIMIT = 10;

	/** The maximum number of clones with external files allowed per clone class. */
	private static final int CLONE_MAX_EXTERNAL_FILES = 2;

	/** We only store this many clone classes. **/
	private static final int MAX_CLONE_CLASSES = 1000;

	/** The time between two status updates. */
	private static final long STATUS_UPDATE_PERIOD_MILLIS = Duration.ofSeconds(5).toMillis();

	/** Mock uniform path used for the external file. */
	private static final String EXTERNAL_FILE = "__external__file__";

	/**
	 * Backed only by fresh in-memory stores, so it holds no chunks; invertCloneChunkIndex passes
	 * it as the inverter's last index argument.
	 */
	private static final CloneChunkByPathIndex EMPTY_BY_PATH_INDEX = new CloneChunkByPathIndex(
			new StoreWithAbbreviationSupport(
					new InMemoryStore(),
					new StorageAbbreviator(
							new InMemoryStorageSystem()
					)
			));

	/** Index where the clone detection results are written to. */
	private ExternalXCloneIndex externalXCloneIndex;

	/** The current status of the entire job, regularly updated and written to the index. */
	private ExternalXCloneStatus status;

	/** Stores the previously written serialized status to check if it changed since. */
	private byte[] previousSerializedStatus = new byte[0];

	private static final Logger LOGGER = LogManager.getLogger();

	/** Start time of the job (for logging progress only). */
	private long startTime;

	/** The number of clone classes found. */
	private int numberOfClones = 0;

	/** Files that are too large to be analyzed. */
	private final List<String> sizeExcludedFiles = new ArrayList<>();

	/**
	 * Runs the whole job; the status object is shared between this thread and the timer thread,
	 * which both call updateStatus.
	 */
	@Override
	public void execute() throws StorageException {
		startTime = System.currentTimeMillis();
		ProjectStorageSystem projectStorageSystem = indexLayer
				.openProjectStorageSystem(jobDescriptor.getInternalProjectId());
		externalXCloneIndex = projectStorageSystem
				.openProjectIndex(ExternalXCloneIndex.class, null);

		status = externalXCloneIndex.getStatus();

		// The token is generated fresh on each call. It is stored only when the status has none
		// yet; a stored token whose status is not completed makes this call return without
		// detecting.
		String token = UUID.randomUUID().toString();
		if (StringUtils.isEmpty(status.getTriggerToken())) {
			// no run is active, schedule current run.
			status.setTriggerToken(token);
		} else if (!token.equals(status.getTriggerToken()) && !status.isCompleted()) {
			// this trigger cannot be the one detecting clones
			LOGGER.error("Attempted to schedule second run in parallel!");
			return;
		}

		// A daemon timer, so it cannot keep the JVM alive; it first fires after one period, then
		// every 5 seconds.
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				updateStatus();
			}
		}, STATUS_UPDATE_PERIOD_MILLIS, STATUS_UPDATE_PERIOD_MILLIS);

		// Only these exception types are turned into a failure message; the final updateStatus
		// still runs so the message reaches the index.
		try {
			detectClones();
		} catch (SolmeRioException | IOException | AssertionError e) {
			status.setMessage("Failed with exception: " + e.getMessage());
			LOGGER.error(e.getMessage(), e);
		}

		timer.cancel();

		// Final write after the timer is cancelled, so the completed or failed state is stored
		// even if it changed after the last timer run.
		updateStatus();
	}

	/**
	 * Serializes the status and writes it only when the bytes differ from the last write, so timer
	 * runs with no progress cause no index update.
	 */
	private void updateStatus() {
		try {
			byte[] serialized = StorageUtils.serialize(status);
			if (Arrays.equals(serialized, previousSerializedStatus)) {
				return;
			}
			previousSerializedStatus = serialized;
			externalXCloneIndex.updateStatus(status);
		} catch (StorageException e) {
			LOGGER.error("Failed to update status: " + e.getMessage(), e);
		}
	}

	/**
	 * Old clones are cleared before any new file is read, so the index holds only this run's
	 * results. numberOfClones and sizeExcludedFiles are filled by the inner calls and read
	 * afterwards for the summary.
	 */
	private void detectClones() throws SolmeRioException, IOException {
		status.setMessage("Deleting old results");
		externalXCloneIndex.clearClones();

		ExternalXClonesParameter parameters = jobDescriptor.getParameterObject(ExternalXClonesParameter.class);

		List<File> files = collectFiles(parameters);
		detectClones(files, parameters);

		status.setMessage("Detection completed");
		status.setDetails("Processed " + files.size() + " files", "Detected " + numberOfClones + " clone classes",
				"Overall time: " + DurationFormat.format(Duration.ofMillis(System.currentTimeMillis() - startTime)));

		// Compared with the same value as MAX_CLONE_CLASSES; numberOfClones counts every
		// qualifying class, including those that were not stored.
		if (numberOfClones > 1000) {
			status.addDetails(
					"Note that we found more clones than the detection limit of " + MAX_CLONE_CLASSES + "; only the first clone classes are shown.");
		}

		if (!sizeExcludedFiles.isEmpty()) {
			// Lists at most FILE_SIZE_REPORTING_LIMIT paths, in the order the files were
			// processed.
			status.addDetails("Note that " + sizeExcludedFiles.size() + " files where excluded because "
					+ "they were too large (> " + FILE_SIZE_LIMIT + " characters), " + "including " + sizeExcludedFiles
					.subList(0, Math.min(sizeExcludedFiles.size(), FILE_SIZE_REPORTING_LIMIT)));
		}
		status.setCompleted();
	}

	private List<File> collectFiles(ExternalXClonesParameter parameters) throws IOException {
		status.setMessage("Collecting files ...");

		String[] relativePaths = AntPatternDirectoryScanner.scan(parameters.externalPath, true,
				parameters.include.split("[,\\s]+"), parameters.exclude.split("[,\\s]+"));
		return Arrays.stream(relativePaths).map(path -> new File(parameters.externalPath, path))
				.collect(Collectors.toList());
	}

	/**
	 * Builds two transactional layers over the raw project storage. The inner one is never
	 * committed to the raw storage; the outer one is committed once after the stores are opened
	 * and rolled back before each file.
	 */
	private void detectClones(List<File> files, ExternalXClonesParameter parameters) throws SolmeRioException {
		status.setMessage("Running detection ...");
		IStorageSystem rawProjectStorageSystem = indexLayer.getRawStorageSystemProvider()
				.openStorageSystem(jobDescriptor.getInternalProjectId().toString());
		StorageCacheProvider.StorageSystemCacheProvider projectStorageSystemCacheProvider = indexLayer
				.getStorageCacheProvider().getCacheProvider(jobDescriptor.getInternalProjectId().toString());
		TransactionalStorageSystem neverCommittedTransactionalStorageSystem = new TransactionalStorageSystem(
				rawProjectStorageSystem,
				projectStorageSystemCacheProvider,
				InMemoryStore::new
		);

		StorageCacheProvider.StorageSystemCacheProvider standaloneCacheProvider = StorageCacheRegistry
				.createStandaloneCacheProvider();
		TransactionalStorageSystem transactionalStorageSystem = new TransactionalStorageSystem(neverCommittedTransactionalStorageSystem, standaloneCacheProvider,
				InMemoryStore::new);
		// Both chunk stores are opened through this outer layer, so chunks inserted for an
		// external file stay in memory and never reach the project storage.
		ProjectStorageSystem projectStorageSystem = new ProjectStorageSystem(transactionalStorageSystem, standaloneCacheProvider);
		// The abbreviator reads the raw storage directly, so abbreviated keys match those already
		// stored for the project.
		StorageAbbreviator stringAbbreviator = new StorageAbbreviator(
				rawProjectStorageSystem);
		HistoryAccessOption historyAccess = HistoryAccessOption
				.readHeadWriteTimestamp(getDefaultBranchName(), System.currentTimeMillis());
		CloneChunkByPathIndex byPathIndex = new CloneChunkByPathIndex(new StoreWithAbbreviationSupport(
				projectStorageSystem.openStoreChecked("clone-chunks-by-path", CloneChunkByPathIndex.class,
						projectStorageSystem, false, historyAccess), stringAbbreviator));
		CloneChunkByHashIndex byHashIndex = new CloneChunkByHashIndex(new StoreWithAbbreviationSupport(projectStorageSystem
				.openStoreChecked("clone-chunks-by-hash", CloneChunkByHashIndex.class, projectStorageSystem, false,
						historyAccess), stringAbbreviator));


		// Marks the state right after opening the stores as the point each later rollback returns
		// to.
		transactionalStorageSystem.commit();

		int chunkLength = byPathIndex.getChunkLength();
		for (int i = 0; i < files.size(); i++) {
			// Progress details are refreshed every 100 files (files 0, 100, 200, ...), and the
			// timer picks them up.
			if (i % 100 == 0) {
				reportProgress(i, files.size());
			}

			// clear in-memory index from previous detection run
			transactionalStorageSystem.rollback();
			// A failure on one file is logged and skipped so the remaining files are still
			// compared. The inclusion predicate is rebuilt for each file.
			try {
				detectClones(files.get(i), chunkLength, byPathIndex, byHashIndex, parameters.minLength,
						getFileIncludedPredicate(parameters.uniformPath, projectStorageSystem, historyAccess));
			} catch (Exception e) {
				LOGGER.error("Error during detection against " + files.get(i).getAbsolutePath() + ": " + e.getMessage(), e);
			}
		}
	}

	/**
	 * For an architecture artifact path, inclusion is membership in the source paths that
	 * getArchitectureFreeSourcePaths returns for it. Otherwise it is a plain prefix test: "src/"
	 * includes "src/a/B.java".
	 */
	private static Predicate<String> getFileIncludedPredicate(String uniformPath, ProjectStorageSystem projectStorageSystem,
															  HistoryAccessOption historyAccessOption) throws SolmeRioException {
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			Set<String> sourceFiles = ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(
					uniformPath,
					projectStorageSystem,
					historyAccessOption);
			return sourceFiles::contains;
		}
		return fileName -> fileName.startsWith(uniformPath);
	}

	private void detectClones(File file, int chunkLength, CloneChunkByPathIndex byPathIndex,
							  CloneChunkByHashIndex byHashIndex, int minCloneLength, Predicate<String> isFileIncluded) throws IOException, SolmeRioException {
		// The whole file is read before the limit is checked; the limit is compared with the
		// character count, not the byte size.
		String content = FileSystemUtils.readFileUTF8(file);
		if (content.length() > FILE_SIZE_LIMIT) {
			sizeExcludedFiles.add(file.getAbsolutePath());
			return;
		}

		// Every external file is stored under EXTERNAL_FILE, which keeps it apart from real
		// project paths and lets the reporter recognise its clones.
		TokenElementInfo element = TokenElementInfo
				.createWithLocalPreprocessing(EXTERNAL_FILE, ELanguage.fromFile(file),
						content);
		byPathIndex.insertFiles(Collections.singletonList(element), chunkLength);
		// The by-hash index must be updated before detection; the detector looks up matching
		// chunks through it.
		invertCloneChunkIndex(byPathIndex, byHashIndex);

		// Only the mock path is given as a starting file, so each clone class found contains the
		// external file.
		new CloneDetector(byPathIndex, byHashIndex).reportClones(
				Collections.singletonList(EXTERNAL_FILE),
				new IndexWritingCloneClassReporter(file.getAbsolutePath(), minCloneLength, isFileIncluded),
				minCloneLength, false
		);
	}

	private static void invertCloneChunkIndex(CloneChunkByPathIndex byPathIndex, CloneChunkByHashIndex byHashIndex) throws SolmeRioException {
		// Names only the mock path as a key, with an empty second list.
		KeyDelta contentDelta = new KeyDelta(Collections.singletonList(new StorageKey(EXTERNAL_FILE)),
				Collections.emptyList());
		CloneChunkIndexInverter.invertCloneChunkIndex(contentDelta, byHashIndex, byPathIndex, EMPTY_BY_PATH_INDEX);
	}

	/**
	 * The remaining time extrapolates the average so far: 50 seconds for 100 of 400 files gives 50
	 * / 100 * 300 = 150 seconds. The estimate is skipped at count 0 to avoid dividing by zero.
	 */
	private void reportProgress(int count, int fileCount) {
		long seconds = (long) ((System.currentTimeMillis() - startTime) / 1000.);
		status.setDetails("Processing file " + count + " of " + fileCount,
				"Detected " + numberOfClones + " clones so far",
				"Running for " + DurationFormat.format(Duration.ofSeconds(seconds)));

		if (count > 0) {
			long remaining = (long) (seconds / (double) count * (fileCount - count));
			status.addDetails("Estimated remaining time: " + DurationFormat.format(Duration.ofSeconds(remaining)));
		}
	}

	/**
	 * Only writes clone classes that have clones in both the external file and included project files to the index;
	 * clones in {@link #EXTERNAL_FILE} are written with the path of the external file.
	 */
	private class IndexWritingCloneClassReporter implements ICloneClassReporter {

		/** The path of the external file, used in place of {@link #EXTERNAL_FILE}. */
		private final String externalFilePath;

		/** The minimum normalized length allowed. */
		private final int minCloneLength;

		/** Predicate that checks whether a file should be included. */
		private final Predicate<String> isFileIncluded;

		private IndexWritingCloneClassReporter(String externalFilePath, int minCloneLength,
											   Predicate<String> isFileIncluded) {
			this.externalFilePath = externalFilePath;
			this.minCloneLength = minCloneLength;
			this.isFileIncluded = isFileIncluded;
		}

		/**
		 * Filters by length alone; the clone count passed in is ignored.
		 */
		@Override
		public boolean shouldReport(int normalizedLength, int numberOfClones) {
			return normalizedLength >= minCloneLength;
		}

		@Override
		public void report(CloneClass cloneClass) throws StorageException {
			List<Clone> clonesInExternalFile = new ArrayList<>();
			List<Clone> clonesInInternalFile = new ArrayList<>();
			// Only the first two external clones met are kept. Project clones are kept only when
			// the predicate accepts their path.
			for (Clone clone : cloneClass.getClones()) {
				if (clone.getUniformPath().equals(EXTERNAL_FILE)) {
					if (clonesInExternalFile.size() < CLONE_MAX_EXTERNAL_FILES) {
						clonesInExternalFile.add(clone);
					}
				} else if (isFileIncluded.test(clone.getUniformPath())) {
					clonesInInternalFile.add(clone);
				}
			}

			if (clonesInExternalFile.isEmpty() || clonesInInternalFile.isEmpty()) {
				return;
			}

			// The id is taken before the increment, so ids start at 0. Classes with ids 0 to 999
			// are stored; from id 1000 on, the count keeps growing but nothing more is written.
			int id = numberOfClones++;

			if (numberOfClones > MAX_CLONE_CLASSES) {
				return;
			}

			// Line numbers are the raw start and end lines of each clone's location. External
			// clones get the real file path instead of the mock one.
			List<ExternalXClone> internalClones = CollectionUtils.map(clonesInInternalFile,
					clone -> new ExternalXClone(clone.getUniformPath(), clone.getLocation().getRawStartLine(),
							clone.getLocation().getRawEndLine()));
			List<ExternalXClone> externalClones = CollectionUtils.map(clonesInExternalFile,
					clone -> new ExternalXClone(externalFilePath, clone.getLocation().getRawStartLine(),
							clone.getLocation().getRawEndLine()));

			ExternalXCloneClass externalCloneClass = new ExternalXCloneClass(id, cloneClass.getNormalizedLength(), internalClones,
					externalClones);
			externalXCloneIndex.addCloneClass(externalCloneClass);
		}

	}

}
