package com.melnevo.service.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.core.authenticate.melnevo.HashedStoredPasswordAuthenticator;
import com.melnevo.core.authenticate.melnevo.accesskeys.AccessKey;
import com.melnevo.core.authenticate.melnevo.accesskeys.EncryptedAccessKeyIndex;
import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.core.index.GlobalSchemaRegistry;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserUtils;
import com.melnevo.service.persistence.GlobalStoreStatisticsService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

/**
 * Serves {@link GlobalStoreStatisticsService} (which requires the global permission to view the system status)
 * through {@link MelnevoServiceFeature} on Jetty and an in-memory storage, and checks sign-in and permissions.
 */
class MelnevoServiceFeatureTest {

	/** Path of the served service. */
	private static final String SERVICE_PATH = "api/store-size";

	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	private static Server server;

	@BeforeAll
	static void startServer() throws Exception {
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		IndexLayer indexLayer = new IndexLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);
		indexLayer.saveGlobalIndexSchema(GlobalSchemaRegistry.getInstance().getSchema());
		UserUtils.createDefaultUser(indexLayer);
		// the default admin access key equals the default admin password
		UserUtils.createDefaultAdminToken(indexLayer.openGlobalStorageSystem());
		indexLayer.openGlobalIndex(UserIndex.class).setUser(new User("bob", "Bob", "Builder", "", null),
				messageBroker);
		indexLayer.openGlobalIndex(EncryptedAccessKeyIndex.class).addAccessKey("bob", new AccessKey(
				new HashedStoredPasswordAuthenticator().generateNewAuthenticator("bobkey".getBytes(StandardCharsets.UTF_8))));

		ResourceConfig application = new ResourceConfig().register(GlobalStoreStatisticsService.class)
				.register(new MelnevoServiceFeature(indexLayer, new LocalLockProvider(),
						ServerConfiguration.readFromProperties(new Properties())));
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler("/");
		context.addServlet(new ServletHolder(new ServletContainer(application)), "/*");
		server.setHandler(context);
		server.start();
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	/** Requests the service, with basic authentication if a user name is given. */
	private static int requestStatus(String username, String accessKey) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/" + SERVICE_PATH));
		if (username != null) {
			request.header("Authorization", "Basic " + Base64.getEncoder()
					.encodeToString((username + ":" + accessKey).getBytes(StandardCharsets.UTF_8)));
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).statusCode();
	}

	/** Without credentials the service answers 401. */
	@Test
	void refusesRequestWithoutLogin() throws Exception {
		assertEquals(401, requestStatus(null, null));
		assertEquals(401, requestStatus("admin", "wrong"));
	}

	/** The admin, signed in with basic authentication, holds the permission. */
	@Test
	void servesAdmin() throws Exception {
		assertEquals(200, requestStatus("admin", UserUtils.DEFAULT_ADMIN_USER_PASSWORD));
	}

	/** A user without roles is signed in but lacks the permission. */
	@Test
	void refusesUserWithoutPermission() throws Exception {
		assertEquals(403, requestStatus("bob", "bobkey"));
	}
}
