package com.melnevo.core.debug;

import com.melnevo.core.index.IndexLayer;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.atteo.classindex.ClassIndex;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.ConsumerWithTwoExceptions;

/**
 * A registry for debug dumpers.
 */
public class DebugDumperRegistry {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String PREFIX = "com.melnevo.debug-dump.";

	/** Property key used to indicate whether the debug dumper is enabled. */
	public static final String ENABLED_PROPERTY_NAME = "enabled";

	/** Property key used to indicate whether anonymization is enabled. */
	public static final String ANONYMIZE_PROPERTY_NAME = "anonymize";

	/** Property key used to specify the path where the debug dumper writes its output. */
	public static final String PATH_PROPERTY_NAME = "path";

	/**
	 * Property key used to specify a regex which determines which projects are dumped. Default is ".*".
	 */
	public static final String PROJECTS_PROPERTY_NAME = "projects";

	/** Property key used to specify a regex which determines which events are dumped. Default is ".*". */
	public static final String EVENT_PROPERTY_NAME = "event";

	private static boolean enabled;

	private static boolean anonymizationEnabled;

	private static String path;

	private static Pattern projectsPattern;

	private static Pattern eventsPattern;

	private static DebugDumperRegistry instance;

	/**
	 * Filled once in the constructor; the list is never changed later, so every event runs the
	 * same set of dumpers.
	 */
	private final List<DebugDumperBase> debugDumpers = new ArrayList<>();

	static {
		// Runs during class initialization, so the system properties are read before any caller
		// can query isEnabled.
		initFromSystemProperties();
	}

	/**
	 * Declared after the static block, but that is harmless because initFromSystemProperties does
	 * not touch it.
	 */
	private static final Object LOCK = new Object();

	private DebugDumperRegistry() {
		@SuppressWarnings("unchecked")
		Iterable<Class<? extends DebugDumperBase>> debugDumperClasses = ClassIndex
				.getSubclasses(DebugDumperBase.class);
		for (Class<? extends DebugDumperBase> debugDumperClass : debugDumperClasses) {
			try {
				// Each subclass needs an accessible no-argument constructor; one that fails is
				// logged and skipped, so the others still run.
				debugDumpers.add(debugDumperClass.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				LOGGER.error("Error instantiating debug dumper: " + debugDumperClass);
			}
		}
	}

	/**
	 * Resets and initializes the registry using the system properties and dumps are only written if
	 * {@code com.melnevo.debug-dump.enabled} is set to {@code true}, {@code com.melnevo.debug-dump.path} is set to
	 * the target path and {@code com.melnevo.debug-dump.projects} contains a regex pattern (at least .* as default) to
	 * enable dumps at all. This method is called automatically and typically does not need to be called manually.
	 */
	public static void initFromSystemProperties() {
		setEnabled(Boolean.parseBoolean(System.getProperty(PREFIX + ENABLED_PROPERTY_NAME)));
		setAnonymizationEnabled(Boolean.parseBoolean(System.getProperty(PREFIX + ANONYMIZE_PROPERTY_NAME)));
		setPath(System.getProperty(PREFIX + PATH_PROPERTY_NAME));
		// With no property set, ".*" matches every project; an invalid regex throws
		// PatternSyntaxException during class initialization.
		setProjectsPattern(System.getProperty(PREFIX + PROJECTS_PROPERTY_NAME, ".*"));
		setEventsPattern(System.getProperty(PREFIX + EVENT_PROPERTY_NAME, ".*"));
	}

	/** Returns whether the registry is enabled. This is determined by the {@link #enabled} property. */
	public static boolean isEnabled() {
		return enabled;
	}

	/** Returns the path to which the debug dumps are written as determined by the {@link #path} property. */
	public static String getPath() {
		return path;
	}

	/**
	 * Returns the pattern for project names that will be dumped.
	 */
	public static Pattern getProjectsPattern() {
		return projectsPattern;
	}

	/** Returns the pattern for events that will be dumped. */
	public static Pattern getEventsPattern() {
		return eventsPattern;
	}

	/** Returns the singleton instance of the registry. */
	public static synchronized DebugDumperRegistry getInstance() {
		if (instance == null) {
			instance = new DebugDumperRegistry();
		}
		return instance;
	}

	/** Sets whether debug dumping is enabled. */
	public static void setEnabled(boolean enabled) {
		DebugDumperRegistry.enabled = enabled;
	}

	/** Sets whether anonymization is enabled. */
	public static void setAnonymizationEnabled(boolean anonymizationEnabled) {
		DebugDumperRegistry.anonymizationEnabled = anonymizationEnabled;
	}

	/** Sets the path to which the debug dumps are written. */
	public static void setPath(String path) {
		DebugDumperRegistry.path = path;
	}

	/**
	 * Sets the pattern for project names that should be dumped.
	 */
	public static void setProjectsPattern(String projectsPattern) {
		DebugDumperRegistry.projectsPattern = Pattern.compile(projectsPattern);
	}

	/** Sets the pattern for events that should be dumped. */
	public static void setEventsPattern(String eventsPattern) {
		DebugDumperRegistry.eventsPattern = Pattern.compile(eventsPattern);
	}

	/**
	 * If the debug dumpers are enabled runs all registered debug dumpers in which all data relevant for debugging
	 * purposes is added to a corresponding file.
	 *
	 * @param event             name of the event to find the output file again
	 * @param projectInfo       the project for which the data should be dumped
	 * @param indexLayer        the {@link IndexLayer} to read data from.
	 * @param rollbackId        the id of the rollback this dump corresponds to.
	 * @param additionalDumpers (optional) additional dumpers to run for the given event
	 */
	public void signalEvent(EDebugDumpEvent event, ProjectInfo projectInfo, IndexLayer indexLayer,
			@Nullable UUID rollbackId, DebugDumperBase... additionalDumpers) {
		// Returns early so no directory is created when dumping is off, the path is unset, or the
		// project or event does not match.
		if (!isEnabled(event, projectInfo)) {
			return;
		}

		InternalProjectId projectId = projectInfo.getInternalId();
		try {
			File directory = getDumpDirectoryForProject(projectInfo);
			dump(debugDumpers, projectId, event, indexLayer, directory, rollbackId);
			// Extra dumpers write into the same directory using the same rollback ID as the
			// registered ones.
			dump(Arrays.asList(additionalDumpers), projectId, event, indexLayer, directory, rollbackId);
		} catch (IOException e) {
			// An IOException from any dumper stops the remaining ones, but it is only logged and
			// never passed to the caller.
			LOGGER.error("Failed to debug dump information: " + e.getMessage(), e);
		}
	}

	private static File getDumpDirectoryForProject(ProjectInfo projectInfo) throws IOException {
		Path directory;
		// Each project gets its own subdirectory named after its primary public ID.
		directory = Path.of(path, projectInfo.getPrimaryPublicId().toString());
		// Serializes directory creation so concurrent events for the same project do not race when
		// creating it.
		synchronized (LOCK) {
			FileSystemUtils.ensureDirectoryExists(directory);
		}
		return directory.toFile();
	}

	/**
	 * If dumping is enabled for the given event and project, passes the project's dump directory to the given
	 * function, which writes the debug data.
	 *
	 * @param event          the event to dump the data.
	 * @param projectInfo    the project the dump is made for.
	 * @param serializerFunc the function writing the data into the dump directory.
	 */
	public static void writeDump(EDebugDumpEvent event, ProjectInfo projectInfo,
			ConsumerWithTwoExceptions<File, IOException, JsonSerializationException> serializerFunc)
			throws IOException, JsonSerializationException {
		if (isEnabled(event, projectInfo)) {
			serializerFunc.accept(getDumpDirectoryForProject(projectInfo));
		}
	}

	/**
	 * Runs all debug dumpers in the given list and writes their output to unique files in the given directory.
	 *
	 * @param dumpers               the list of dumpers to run, may be empty.
	 * @param projectId             project ID, may be null.
	 * @param event                 the event that triggered the dump.
	 * @param indexLayer            the index layer to read data from.
	 * @param directory             the directory to write the output files to.
	 * @param correspondingRevision the id of the rollback corresponding to the dump, may be null.
	 * @throws IOException if an I/O error occurs.
	 */
	private static void dump(List<DebugDumperBase> dumpers, InternalProjectId projectId, EDebugDumpEvent event,
			IndexLayer indexLayer, File directory, @Nullable UUID correspondingRevision) throws IOException {
		// Taken once per call, so all files from one call share a timestamp. Example:
		// "abc-1700000000000-pre_rollback-index.txt".
		long now = System.currentTimeMillis();
		for (DebugDumperBase debugDumper : dumpers) {
			// Only reached with projectId null if getInternalId returned null; project-specific
			// dumpers are then skipped.
			if (debugDumper.isProjectSpecific() && projectId == null) {
				continue;
			}

			StringBuilder dumpFileName = new StringBuilder();
			if (correspondingRevision == null) {
				dumpFileName.append("##no-rollback-id##");
			} else {
				dumpFileName.append(correspondingRevision);
			}
			dumpFileName.append("-").append(now).append("-").append(event.name().toLowerCase()).append("-")
					.append(debugDumper.getName()).append(".txt");
			try (PrintWriter pw = new PrintWriter(new File(directory, dumpFileName.toString()),
					StandardCharsets.UTF_8)) {
				try {
					debugDumper.dump(indexLayer, projectId, pw);
				} catch (StorageException e) {
					pw.println("Failed to complete dump due to exception: " + e.getMessage());
					e.printStackTrace(pw);
				}
			}
		}
	}

	/**
	 * Returns true if the debug dumpers are enabled for the given event and project. Use this to prevent building huge
	 * strings which are thrown away anyways if not enabled.
	 */
	public static boolean isEnabled(EDebugDumpEvent event, ProjectInfo projectInfo) {
		// Both the flag and a path are required; enabled alone with no path turns dumping off.
		if (!enabled || path == null) {
			return false;
		}
		// A null projectInfo skips the project filter; otherwise the project passes if the
		// internal ID or any public ID fully matches the regex.
		if (projectInfo != null && !projectsPattern.matcher(projectInfo.getInternalId().toString()).matches()
				&& projectInfo.getPublicIds().stream().noneMatch(publicProjectId ->
																		  projectsPattern.matcher(publicProjectId.toString())
																				  .matches())) {
			return false;
		}
		// Matches against the uppercase enum constant name, such as "PRE_ROLLBACK", even though
		// file names use lowercase.
		return eventsPattern.matcher(event.name()).matches();
	}

	public static boolean isAnonymizationEnabled() {
		return anonymizationEnabled;
	}
}
