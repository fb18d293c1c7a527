package com.melnevo.core.debug;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.atteo.classindex.ClassIndex;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.ConsumerWithTwoExceptions;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Registry for all subclasses of {@link DebugDumperBase}. Provides a single entry point for all code that wants to
 * trigger a debug dump.
 * <p>
 * The config state needed to decide whether a debug dump should happen is stored as an option in the central option
 * index.
 */
public class DebugDumperRegistry {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The singleton instance. */
	private static DebugDumperRegistry instance;

	/** List of registered dumpers */
	private final List<DebugDumperBase> debugDumpers = new ArrayList<>();

	/** Lock object for debug dump **/
	private static final Object LOCK = new Object();

	/** Cache of compiled inclusion patterns, keyed by the pattern source string. */
	private static final ConcurrentMap<String, Optional<Pattern>> COMPILED_PATTERNS = new ConcurrentHashMap<>();

	/** Private constructor. */
	private DebugDumperRegistry() {
		// Dumpers are discovered from the compile-time class index, so each subclass needs a
		// public no-argument constructor.
		Iterable<Class<? extends DebugDumperBase>> debugDumperClasses = ClassIndex
				.getSubclasses(DebugDumperBase.class);
		for (Class<? extends DebugDumperBase> debugDumperClass : debugDumperClasses) {
			try {
				debugDumpers.add(debugDumperClass.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				// A dumper that cannot be instantiated is skipped and the registry still starts
				// with the rest.
				LOGGER.error("Error instantiating debug dumper: " + debugDumperClass);
			}
		}
	}

	/** Returns the singleton instance. */
	public static synchronized DebugDumperRegistry getInstance() {
		if (instance == null) {
			instance = new DebugDumperRegistry();
		}
		return instance;
	}

	/** Load the debug dump option. */
	public static DebugDumpOption loadOption(IndexLayer indexLayer) throws StorageException {
		// The option is read fresh from the index on every call, so configuration changes take
		// effect on the next event without a restart.
		return loadOption(indexLayer.openGlobalIndex(ServerOptionIndex.class));
	}

	/** Load the debug dump option. */
	public static DebugDumpOption loadOption(ServerOptionIndex serverOptionIndex) throws StorageException {
		return ServerOptionRegistry.getInstance().getServerOption(DebugDumpOption.OPTION_ID, DebugDumpOption.class,
				serverOptionIndex);
	}

	/**
	 * Signals an event identified by the given enumeration element. Depending on configuration a number of debug
	 * information files will be written to the project's dump directory, which is created if it does not exist. The
	 * registered dumpers and the given {@code additionalDumpers} are all triggered.
	 */
	public void signalEvent(EDebugDumpEvent event, ProjectInfo projectInfo, IndexLayer indexLayer,
			@Nullable UUID rollbackId, DebugDumperBase... additionalDumpers) {
		try {
			DebugDumpOption option = loadOption(indexLayer);

			if (isEnabled(event, projectInfo, option)) {
				InternalProjectId projectId = projectInfo.getInternalId();
				File directory = getDumpDirectoryForProject(option.path, projectInfo);
				// Both lists share the same directory and rollback ID, and each dump call takes
				// its own timestamp.
				dump(debugDumpers, projectId, event, indexLayer, directory, rollbackId);
				dump(Arrays.asList(additionalDumpers), projectId, event, indexLayer, directory, rollbackId);
			}
		} catch (StorageException | IOException e) {
			// Dumping is diagnostic, so its failures are logged and never passed on to the caller
			// that signaled the event.
			LOGGER.error("Failed to debug dump information: " + e.getMessage(), e);
		}
	}

	/** Returns the given project's subdirectory of the given debug dump root path, creating it if necessary. */
	private static File getDumpDirectoryForProject(String path, ProjectInfo projectInfo) throws IOException {
		// Dumps are grouped under the primary public ID, while project filtering also accepts the
		// internal ID and every other public ID.
		Path directory = Path.of(path, projectInfo.getPrimaryPublicId().toString());

		// Creating the directory is serialized so that concurrent events for the same project do
		// not race while creating the directory.
		synchronized (LOCK) {
			FileSystemUtils.ensureDirectoryExists(directory);
		}
		return directory.toFile();
	}

	/**
	 * Passes the project's dump directory to the given consumer if debug dumping is enabled for the event and project.
	 * Otherwise nothing is written.
	 */
	public static void writeDump(EDebugDumpEvent event, ProjectInfo projectInfo, DebugDumpOption option,
			ConsumerWithTwoExceptions<File, IOException, JsonSerializationException> dump)
			throws IOException, JsonSerializationException {
		if (isEnabled(event, projectInfo, option)) {
			dump.accept(getDumpDirectoryForProject(option.path, projectInfo));
		}
	}

	/** Write dump of all provided debug dumpers. */
	private static void dump(List<DebugDumperBase> dumpers, InternalProjectId projectId, EDebugDumpEvent event,
			IndexLayer indexLayer,
			File directory, @Nullable UUID rollbackId) throws IOException {
		// Taken once per call so that all files from one dump call share a timestamp; a second
		// call in the same millisecond with the same rollback ID, event and dumper name overwrites
		// the earlier file.
		long now = System.currentTimeMillis();
		for (DebugDumperBase dumper : dumpers) {
			// skip project-specific dumpers if no project is defined
			if (dumper.isProjectSpecific() && projectId == null) {
				continue;
			}
			StringBuilder dumpFileName = new StringBuilder();
			if (rollbackId == null) {
				dumpFileName.append("##no-rollback-id##");
			} else {
				dumpFileName.append(rollbackId);
			}
			dumpFileName.append("-").append(now).append("-").append(event.name().toLowerCase()).append("-")
					.append(dumper.getName()).append(".txt");
			try (PrintWriter writer = new PrintWriter(new File(directory, dumpFileName.toString()),
					StandardCharsets.UTF_8)) {
				try {
					dumper.dump(indexLayer, projectId, writer);
				} catch (StorageException e) {
					// A storage failure is recorded inside the dump file itself, so the partial
					// output is kept rather than lost.
					writer.println("Failed to complete dump due to exception: " + e.getMessage());
					e.printStackTrace(writer);
				}
			}
		}
	}

	/**
	 * Checks if the debug dumps should be written for the given event/project combination. If the responsible project
	 * for the event is known, then a {@code projectInfo} with the required IDs should be provided.
	 */
	public static boolean isEnabled(EDebugDumpEvent event, ProjectInfo projectInfo, DebugDumpOption option) {
		if (!option.enabled || StringUtils.isEmpty(option.path)) {
			return false;
		}

		// A null projectInfo skips the project filter entirely, so events without a project depend
		// only on the events pattern.
		if (projectInfo != null && !projectMatches(projectInfo, option.projectsPattern)) {
			return false;
		}

		Pattern eventsPattern = compilePatternOrNull(option.eventsPattern, "events");
		// An unset or invalid events pattern disables dumps for every event instead of matching
		// everything.
		return eventsPattern != null && eventsPattern.matcher(event.name()).matches();
	}

	/**
	 * Checks if the given project's internal ID or one of its public IDs matches the given pattern. The internal ID is
	 * checked first.
	 */
	private static boolean projectMatches(ProjectInfo projectInfo, String projectsPattern) {
		Pattern pattern = compilePatternOrNull(projectsPattern, "projects");
		if (pattern == null) {
			return false;
		}
		// matches() requires the whole ID to match; a pattern like "foo" will not match "foo-bar".
		if (pattern.matcher(projectInfo.getInternalId().toString()).matches()) {
			return true;
		}
		return projectInfo.getPublicIds().stream()
				.anyMatch(projectId -> pattern.matcher(projectId.toString()).matches());
	}

	/**
	 * Compiles the given pattern string, returning {@code null} (after logging a warning) if it is not set or not a
	 * valid regular expression.
	 */
	private static @Nullable Pattern compilePatternOrNull(@Nullable String pattern, String patternName) {
		if (pattern == null) {
			LOGGER.warn("Debug dump {} include pattern is not set; no debug dumps will be written.", patternName);
			return null;
		}
		// Invalid patterns are cached as empty Optionals because ConcurrentHashMap.computeIfAbsent
		// stores no entry when the function returns null, which would repeat the compilation and
		// warning on every check. The cache is never pruned, so every distinct pattern string seen
		// is kept.
		return COMPILED_PATTERNS.computeIfAbsent(pattern, p -> compilePattern(p, patternName)).orElse(null);
	}

	/**
	 * Compiles the given pattern. A syntax error is logged as a warning and represented as an empty {@link Optional},
	 * so that the result can be cached and the warning is not repeated on every check.
	 */
	private static Optional<Pattern> compilePattern(String pattern, String patternName) {
		try {
			return Optional.of(Pattern.compile(pattern));
		} catch (PatternSyntaxException e) {
			LOGGER.warn(
					"Debug dump {} include pattern '{}' is not a valid regular expression; no debug dumps will be written: {}",
					patternName, pattern, e.getMessage());
			return Optional.empty();
		}
	}
}
