package com.melnevo.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.melnevo.core.config.ServerConfiguration;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Properties;

import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starts the server as {@link MelnevoStarter} does and requests web UI assets and services from it. */
class MelnevoStarterTest {

	private static MelnevoStarter starter;

	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	@BeforeAll
	static void startServer() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("server.port", "0");
		properties.setProperty("server.bind-hostname", "127.0.0.1");
		starter = MelnevoStarter.start(ServerConfiguration.readFromProperties(properties));
	}

	@AfterAll
	static void stopServer() {
		starter.stop();
	}

	private static HttpResponse<String> get(String path) throws Exception {
		int port = ((ServerConnector) starter.getServer().getConnectors()[0]).getLocalPort();
		return CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/" + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()))
				.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** An asset under META-INF/web is served with its type and cached for a year. */
	@Test
	void servesWebAsset() throws Exception {
		HttpResponse<String> response = get("assets/test.css");
		assertEquals(200, response.statusCode());
		assertEquals("body {\n\tmargin: 0;\n}\n", response.body());
		assertEquals("text/css", response.headers().firstValue("Content-Type").orElseThrow());
		assertEquals("max-age=31536000", response.headers().firstValue("Cache-Control").orElseThrow());
	}

	/** A missing asset answers 404 and is not marked as cacheable for a year. */
	@Test
	void missingAssetIsNotFound() throws Exception {
		HttpResponse<String> response = get("assets/missing.css");
		assertEquals(404, response.statusCode());
		assertFalse(response.headers().firstValue("Cache-Control").orElse("").contains("max-age=31536000"));
	}

	/**
	 * The services of the other parts are registered too: the regex validation answers the default admin, who signs
	 * in with the access key the first start created, with the syntax error.
	 */
	@Test
	void servesRegisteredRestService() throws Exception {
		assertEquals("", get("api/validate-regex?regex=ab").body());
		assertEquals("Unclosed group near index 3\na(b", get("api/validate-regex?regex=a%28b").body());
	}
}
