package com.melnevo.ui;

import com.hazelcast.core.HazelcastInstance;
import com.melnevo.commons.MelnevoInstallationUtils;
import com.melnevo.core.EStartableComponent;
import com.melnevo.core.config.DistributionConfiguration;
import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.core.debug.DebugDumperRegistry;
import com.melnevo.core.index.GlobalSchemaRegistry;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.api.ProcessIdManager;
import com.melnevo.core.runtime.impl.worker.WorkerCluster;
import com.melnevo.core.shutdown.ShutdownManager;
import com.melnevo.core.startup.ServerStartupState;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserUtils;
import com.melnevo.index.check.ChecksDescriptionsLoader;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.ArtifactVersionUtil;
import com.melnevo.index.distribution.HazelcastFactory;
import com.melnevo.index.distribution.HazelcastLockProvider;
import com.melnevo.index.distribution.HazelcastMessageBroker;
import com.melnevo.index.requirements_tracing.index.SpecItemDescriberInitializer;
import com.melnevo.index.system_info.MelnevoSystemInfoFragment;
import com.melnevo.index.system_info.SystemInfoCollector;
import com.melnevo.index.system_info.SystemInfoIndex;
import com.melnevo.index.utils.ClockDriftDetector;
import com.melnevo.service.framework.MelnevoServiceFeature;
import com.melnevo.service.project.DefaultArtifacts;

import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Optional;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.config.DatabaseConfiguration;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Starts the Melnevo server: reads the server configuration ({@value #CONFIG_FILE_NAME}), opens the storage with
 * its message broker and lock provider, prepares it (global schema, storage versions, default admin user and
 * roles), starts the workers and serves the REST API and the web UI through Jersey on a Jetty server.
 */
public class MelnevoStarter {

	/** Name of the server configuration file, looked up in the config directories of the installation. */
	public static final String CONFIG_FILE_NAME = "melnevo.properties";

	/** System property naming the source checkout of the web UI, which the UI dev server mode serves from. */
	public static final String WEB_APP_BUNDLE_ROOT_PROPERTY = "com.melnevo.webapp-bundle-root";

	/** The packages whose services ({@code @Path}) and providers ({@code @Provider}) the server registers. */
	private static final String SERVICE_PACKAGE = "com.melnevo";

	private static final Logger LOGGER = LogManager.getLogger();

	private final ServerConfiguration configuration;

	private @Nullable HazelcastInstance hazelcastInstance;

	private IMessageBroker messageBroker;

	private ILockProvider lockProvider;

	private IStorageSystemProvider storageSystemProvider;

	private IndexLayer indexLayer;

	private @Nullable WorkerCluster workerCluster;

	private @Nullable Server server;

	private MelnevoStarter(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Starts the server with the server configuration of the installation, stops it on shutdown (the workers
	 * first, then the web server, then the storage) and waits until it stops.
	 */
	public static void main(String[] args) throws Exception {
		LoggingUtils.initLogger();
		MelnevoStarter starter = start(ServerConfiguration.readFromProperties(readServerConfiguration()));
		ShutdownManager shutdownManager = ShutdownManager.getInstance();
		// hooks run in reverse order of registration
		shutdownManager.addShutdownHook(starter::closeStorage);
		shutdownManager.addShutdownHook(starter::stopServer);
		shutdownManager.addShutdownHook(starter::stopWorkers);
		ServerStartupState.getInstance().markStartupComplete();
		if (starter.server != null) {
			starter.server.join();
		}
	}

	/**
	 * Opens the storage of the given configuration and prepares it, starts the workers if the worker component
	 * is enabled and the web server if the service server component is.
	 */
	public static MelnevoStarter start(ServerConfiguration configuration) throws Exception {
		MelnevoStarter starter = new MelnevoStarter(configuration);
		starter.openStorage();
		starter.prepareStorage();
		if (EStartableComponent.WORKER.isEnabled()) {
			starter.workerCluster = new WorkerCluster(configuration.getNumWorkers(),
					configuration.toInstanceConfiguration(), ProcessIdManager.getProcessId());
			starter.workerCluster.runEmbedded(starter.indexLayer, starter.lockProvider);
		}
		if (EStartableComponent.SERVICE_SERVER.isEnabled()) {
			starter.startServer();
		}
		return starter;
	}

	/** Opens the message broker and lock provider of the distribution layer and the configured storage. */
	private void openStorage() throws StorageException {
		DistributionConfiguration distribution = configuration.getDistributionConfiguration();
		if (distribution.getLayer() == DistributionConfiguration.EDistributionLayer.HAZELCAST) {
			hazelcastInstance = HazelcastFactory.createHazelcastInstance(distribution, LOGGER);
			messageBroker = new HazelcastMessageBroker(hazelcastInstance);
			lockProvider = new HazelcastLockProvider(hazelcastInstance);
		} else {
			messageBroker = new LocalMessageBroker();
			lockProvider = new LocalLockProvider();
		}
		DatabaseConfiguration database = configuration.getDatabaseConfiguration();
		storageSystemProvider = database.createStorageSystemProvider(Runtime.getRuntime().availableProcessors());
		File storageDirectory = null;
		if (database.getDatabaseType().isLocalDiskBased()) {
			storageDirectory = database.getStorageDirectory();
		}
		indexLayer = new IndexLayer(storageSystemProvider, StorageCacheRegistry.createCacheProvider(messageBroker),
				messageBroker, storageDirectory);
		LOGGER.info("Opened the {} storage", database.getDatabaseType().name());
	}

	/**
	 * Saves the global schema, stamps the storage versions on the first start and runs the startup hooks that
	 * fill a new storage.
	 */
	private void prepareStorage() throws StorageException, MigrationException {
		indexLayer.saveGlobalIndexSchema(GlobalSchemaRegistry.getInstance().getSchema());
		MetaIndex metaIndex = indexLayer.openMetaIndex();
		if (metaIndex.getValue(EStorageSystemVersion.class) == null) {
			ArtifactVersionUtil.writeCurrentVersionInfoToMetaIndex(metaIndex);
		}
		boolean firstStart = indexLayer.openGlobalIndex(UserIndex.class).isEmpty();
		UserUtils.createDefaultUser(indexLayer);
		if (firstStart) {
			// the default admin may use its password as access key for the REST API
			UserUtils.createDefaultAdminToken(indexLayer.openGlobalStorageSystem());
		}
		AnalysisProfileUtils.createDefaultAnalysisProfiles(indexLayer.openGlobalStorageSystem());
		DefaultArtifacts.loadDefaultDashboardTemplates(indexLayer.openGlobalStorageSystem());
		DebugDumperRegistry.initFromSystemProperties();
		ClockDriftDetector.setup(messageBroker);
		SpecItemDescriberInitializer.initializeDescriber(indexLayer);
		loadCheckDescriptions();
		SystemInfoCollector systemInfoCollector = new SystemInfoCollector(
				indexLayer.openGlobalIndex(ServerOptionIndex.class), indexLayer.openGlobalIndex(SystemInfoIndex.class),
				indexLayer, indexLayer.getStorageDirectory());
		systemInfoCollector.insertFragment(new MelnevoSystemInfoFragment(configuration, indexLayer));
		systemInfoCollector.start();
	}

	/**
	 * Applies the check descriptions of the installation's {@value ChecksDescriptionsLoader#PROJECTS_AND_CHECKS_FILE}
	 * (if any), read from the {@value CheckDescriptionLoader#CHECK_DESCRIPTIONS_FOLDER} folder beside it as
	 * {@code <check>.md} files.
	 */
	private void loadCheckDescriptions() {
		File configDirectory = MelnevoInstallationUtils.getConfigDirectories().getFirst().toFile();
		File descriptionsFolder = new File(configDirectory, CheckDescriptionLoader.CHECK_DESCRIPTIONS_FOLDER);
		ChecksDescriptionsLoader.loadCheckDescriptions(checkName -> {
			File descriptionFile = new File(descriptionsFolder, checkName + ".md");
			try {
				return Optional.of(Files.readString(descriptionFile.toPath()));
			} catch (IOException e) {
				return Optional.empty();
			}
		}, indexLayer, configDirectory);
	}

	/** Reads the server configuration file; empty where the installation has none. */
	private static Properties readServerConfiguration() throws IOException {
		Properties configuration = new Properties();
		Optional<File> configFile = MelnevoInstallationUtils.locateConfigFile(CONFIG_FILE_NAME);
		if (configFile.isPresent()) {
			try (InputStream input = Files.newInputStream(configFile.get().toPath())) {
				configuration.load(input);
			}
			LOGGER.info("Read server configuration from {}", configFile.get());
		}
		return configuration;
	}

	/**
	 * Starts the web server on the HTTP port (0 picks a free one) and host name (all interfaces if not set) of the
	 * configuration. It serves every service and provider of the build through the service framework.
	 */
	private void startServer() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost(configuration.getBindHostname());
		connector.setPort(configuration.getHttpPort());
		server.addConnector(connector);

		ResourceConfig application = new ResourceConfig().packages(SERVICE_PACKAGE)
				.register(new MelnevoServiceFeature(indexLayer, lockProvider, configuration));
		ServletContextHandler context = new ServletContextHandler("/");
		context.addServlet(new ServletHolder(new ServletContainer(application)), "/*");
		server.setHandler(context);
		server.start();
		LOGGER.info("Melnevo server started on port {}", connector.getLocalPort());
	}

	/** Stops the workers, the web server and the storage, in this order. */
	public void stop() {
		stopWorkers();
		stopServer();
		closeStorage();
	}

	private void stopWorkers() {
		if (workerCluster != null) {
			workerCluster.stop();
		}
	}

	private void stopServer() {
		if (server == null) {
			return;
		}
		try {
			server.stop();
		} catch (Exception e) {
			LOGGER.error("Stopping the server failed", e);
		}
	}

	private void closeStorage() {
		try {
			storageSystemProvider.close();
		} catch (StorageException e) {
			LOGGER.error("Closing the storage failed", e);
		}
		if (hazelcastInstance != null) {
			hazelcastInstance.shutdown();
		}
	}

	/** Returns the storage of the running server. */
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** Returns the server of the REST API and web UI, if the service server component runs. */
	public @Nullable Server getServer() {
		return server;
	}

	/**
	 * Returns the root of the web UI's source checkout (holding {@code index.html}, {@code public} and
	 * {@code node_modules}), from which the UI dev server mode serves the UI: the folder named by the system
	 * property {@value #WEB_APP_BUNDLE_ROOT_PROPERTY}, else {@code ui} in the working directory.
	 */
	public static File getWebAppBundleRoot() {
		return new File(System.getProperty(WEB_APP_BUNDLE_ROOT_PROPERTY, "ui")).getAbsoluteFile();
	}
}
