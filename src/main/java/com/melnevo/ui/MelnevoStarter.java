package com.melnevo.ui;

import com.melnevo.commons.MelnevoInstallationUtils;
import com.melnevo.core.config.ServerConfiguration;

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

/**
 * Starts the Melnevo server: reads the server configuration ({@value #CONFIG_FILE_NAME}) and serves the REST
 * API and the web UI through Jersey on a Jetty server.
 */
public class MelnevoStarter {

	/** Name of the server configuration file, looked up in the config directories of the installation. */
	public static final String CONFIG_FILE_NAME = "melnevo.properties";

	/** System property naming the source checkout of the web UI, which the UI dev server mode serves from. */
	public static final String WEB_APP_BUNDLE_ROOT_PROPERTY = "com.melnevo.webapp-bundle-root";

	/** The packages whose services ({@code @Path}) and providers ({@code @Provider}) the server registers. */
	private static final String SERVICE_PACKAGE = "com.melnevo";

	private static final Logger LOGGER = LogManager.getLogger();

	/** Starts the server on the HTTP port and host of the server configuration and waits until it stops. */
	public static void main(String[] args) throws Exception {
		ServerConfiguration configuration = ServerConfiguration.readFromProperties(readServerConfiguration());
		Server server = startServer(configuration.getBindHostname(), configuration.getHttpPort());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> stopServer(server), "Melnevo Shutdown"));
		server.join();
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
	 * Starts a server on the given port (0 picks a free one) of the given host name (all interfaces if
	 * {@code null}) that serves every service and provider of the build.
	 */
	public static Server startServer(String bindHostname, int port) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost(bindHostname);
		connector.setPort(port);
		server.addConnector(connector);

		ServletContextHandler context = new ServletContextHandler("/");
		context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig().packages(SERVICE_PACKAGE))),
				"/*");
		server.setHandler(context);
		server.start();
		LOGGER.info("Melnevo server started on port {}", connector.getLocalPort());
		return server;
	}

	private static void stopServer(Server server) {
		try {
			server.stop();
		} catch (Exception e) {
			LOGGER.error("Stopping the server failed", e);
		}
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
