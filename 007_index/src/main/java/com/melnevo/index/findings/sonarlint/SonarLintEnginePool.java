package com.melnevo.index.findings.sonarlint;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.configuration.tools.NodeJsLinterUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.util.NativeLibUtil;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.version.Version;
import org.sonarsource.sonarlint.core.StandaloneSonarLintEngineImpl;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneGlobalConfiguration;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneSonarLintEngine;
import org.sonarsource.sonarlint.core.commons.Language;
import org.sonarsource.sonarlint.core.commons.log.ClientLogOutput;

/** Factory to create SonarLint engines, using a pool. */
public class SonarLintEnginePool {

	private static final Logger LOGGER = LogManager.getLogger();
	public static final String TEMP_DIR_NAME = "sonarlint";
	/** Pool that follows the singleton pattern. */
	private static ObjectPool<StandaloneSonarLintEngine> enginePool;

	/** The minimum required node version for JavaScript analysis */
	public static final Version REQUIRED_MIN_NODE_JS_VERSION_FOR_JS = new Version(14, 17);

	/** Borrows an engine from the pool. Clients should hand it back via {@link #returnEngine}. */
	public static StandaloneSonarLintEngine createEngine() throws SolmeRioException, IOException {

		// Lazy creation is guarded by the class lock so concurrent first callers share one pool
		// instead of each installing their own.
		synchronized (SonarLintEnginePool.class) {
			if (enginePool == null) {
				// Each pooled engine gets its own numbered subdirectory below this
				// shutdown-deleted temp directory.
				enginePool = new GenericObjectPool<>(new SonarLintEngineFactory(
					// The SonarLint temporary dir is deleted on shutdown.
					FileSystemUtils.getTemporaryDirectoryDeletedOnShutdown(TEMP_DIR_NAME).getPath().toFile()));
			}
		}

		try {
			// Blocks or fails according to the pool's default limits. Every borrowed engine must
			// go back through returnEngine, or the pool runs dry.
			return enginePool.borrowObject();
		} catch (Exception e) {
			// Checked pool exceptions, including factory failures, are wrapped so callers only
			// deal with SolmeRioException.
			throw new SolmeRioException(e);
		}
	}

	/** Returns an engine created with {@link #createEngine()}. */
	public static void returnEngine(@Nullable StandaloneSonarLintEngine engine) {
		// Accepting null lets callers return in a finally block even when borrowing failed.
		if (engine == null) {
			return;
		}
		try {
			enginePool.returnObject(engine);
		} catch (Exception e) {
			// A failed return is only logged, so cleanup code never throws.
			LOGGER.error("Error returning engine: {}", e, e);
		}
	}

	/** Creates a {@link ClientLogOutput} that forwards SonarLint messages to {@link Logger}. */
	public static ClientLogOutput createSonarMessageLogger(Logger logger) {
		return (formattedMessage, level) -> logSonarLintMessage(logger, formattedMessage, level);
	}

	private static void logSonarLintMessage(Logger logger, String message, ClientLogOutput.Level level) {
		// Known noisy SonarLint messages are demoted to info on this class's logger, whatever
		// their level and target logger.
		if (isSuppressedSonarLintWarning(message)) {
			LOGGER.info(message);
			return;
		}

		switch (level) {
			case ERROR:
				logger.error(message);
				break;
			case WARN:
				logger.warn(message);
				break;
			case INFO:
				logger.info(message);
				break;
			case DEBUG:
				logger.debug(message);
				break;
			case TRACE:
				logger.trace(message);
				break;
			default:
				// Keeps messages from any level added later visible rather than dropping them.
				logger.warn("Logged at unknown log level: {}", message);
				break;
		}
	}

	private static boolean isSuppressedSonarLintWarning(String message) {
		return message.equals(
			"No workDir in SonarLint") || message.startsWith("Unresolved imports/types") || message.startsWith(
			"Use of preview features");
	}

	private static class SonarLintEngineFactory extends BasePooledObjectFactory<StandaloneSonarLintEngine> {

		/** Counter for tracking engines already created */
		private int counter = 0;
		/** Base directory containing all files the engine may create. */
		private final File baseDirectory;
		/**
		 * create() may run on several threads at once. The lock keeps counter increments unique,
		 * so no two engines share a work directory.
		 */
		private final Object lockObject = new Object();

		private SonarLintEngineFactory(File baseDirectory) {
			this.baseDirectory = baseDirectory;
		}

		@Override
		public StandaloneSonarLintEngine create() throws Exception {
			File workDir;
			synchronized (lockObject) {
				counter++;
				workDir = new File(baseDirectory, "sonar" + counter);
			}
			// Deleting first clears leftovers from an earlier engine with the same number, giving
			// each engine an empty user home.
			FileSystemUtils.deleteRecursively(workDir.toPath());
			FileSystemUtils.ensureDirectoryExists(workDir.toPath());

			StandaloneGlobalConfiguration.Builder builder = StandaloneGlobalConfiguration.builder().setSonarLintUserHome(
				workDir.toPath()).setLogOutput(createSonarMessageLogger(LOGGER));

			File libsDirectory = NativeLibUtil.getNativeLib("sonar");

			// Every file below the native "sonar" library directory is registered as a plugin.
			for (File lib : FileSystemUtils.listFilesRecursively(libsDirectory)) {
				builder.addPlugin(Paths.get(lib.getAbsolutePath()));
			}

			builder.addEnabledLanguage(Language.JAVA);
			builder.addEnabledLanguage(Language.PHP);
			builder.addEnabledLanguage(Language.KOTLIN);
			// JS and TS are enabled only when a system Node.js of at least 14.17 is found.
			// Otherwise analysis continues for the other languages.
			try {
				NodeJsLinterUtils.NodeJsInfo nodeJsInfo = NodeJsLinterUtils.getNodeJSFromSystem();
				if (nodeJsInfo.version().isGreaterOrEqual(REQUIRED_MIN_NODE_JS_VERSION_FOR_JS)) {
					builder.setNodeJs(nodeJsInfo.nodeJsPath(),
						org.sonarsource.sonarlint.core.commons.Version.create(nodeJsInfo.version().toString()));
					// The Melnevo version string is re-parsed into SonarLint's own Version type.
					builder.addEnabledLanguage(Language.JS);
					builder.addEnabledLanguage(Language.TS);
				}
			} catch (ProjectConfigurationException e) {
				// Without a usable Node.js, JavaScript and TypeScript are not enabled.
			}

			return new StandaloneSonarLintEngineImpl(builder.build());
		}

		@Override
		public PooledObject<StandaloneSonarLintEngine> wrap(StandaloneSonarLintEngine engine) {
			return new DefaultPooledObject<>(engine);
		}

	}

}
