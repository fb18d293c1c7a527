package com.melnevo.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.core.config.ServerConfiguration;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the server as {@link MelnevoStarter} does and requests web UI assets and services from it: sign-in and
 * permissions, a project created on a git repository and listed, conditional requests and read-only services.
 */
class MelnevoStarterTest {

	private static MelnevoStarter starter;

	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	/** The access key of the default admin (its password on the first start). */
	private static final String ADMIN_KEY = "admin";

	@TempDir
	static Path repository;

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
		return send(request(path, "admin", ADMIN_KEY).build());
	}

	/** Starts a request to the server, signed in with the given user and access key unless the user is null. */
	private static HttpRequest.Builder request(String path, String user, String accessKey) {
		int port = ((ServerConnector) starter.getServer().getConnectors()[0]).getLocalPort();
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/" + path));
		if (user != null) {
			builder.header("Authorization",
					"Basic " + Base64.getEncoder().encodeToString((user + ":" + accessKey).getBytes()));
		}
		return builder;
	}

	private static HttpResponse<String> send(HttpRequest request) throws Exception {
		return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** Sends the JSON body with the given method as the default admin. */
	private static HttpResponse<String> sendJson(String method, String path, String json) throws Exception {
		return send(request(path, "admin", ADMIN_KEY).header("Content-Type", "application/json")
				.method(method, HttpRequest.BodyPublishers.ofString(json)).build());
	}

	/** Creates a git repository with one Java file and a project "hello" on it, through the REST API. */
	private static void createProject() throws Exception {
		Files.createDirectories(repository.resolve("src"));
		Files.writeString(repository.resolve("src/Hello.java"), "public class Hello {\n}\n");
		git("init", "-q", "-b", "master");
		git("add", ".");
		git("-c", "user.name=Test", "-c", "user.email=test@example.com", "commit", "-q", "-m", "first");
		assertEquals(204, sendJson("POST", "api/external-accounts", """
				{"credentialsName": "local-git", "uri": "%s", "username": "", "password": "",
				 "connectorTypeInfo": {"connectorType": "SOURCE_CODE_REPOSITORY", "connectorEnum": "GIT"}}
				""".formatted(repository.toUri())).statusCode());
		HttpResponse<String> response = sendJson("POST", "api/projects", """
				{"name": "hello", "publicIds": ["hello"],
				 "codeScopes": [{"name": "default", "pathIncludes": ["**"], "pathExcludes": [], "contentIncludes": [],
				  "contentExcludes": [], "profile": "Java (default)"}],
				 "branchingConfiguration": {"branchConfigurations": [{"branchNamePattern": ".*",
				  "startDate": "2000-01-01"}]},
				 "connectors": [{"type": "Git", "connectorIdentifierOptionName": "Repository identifier",
				  "options": {"Account": "local-git", "Repository identifier": "repo", "Default branch name": "master",
				  "Included file names": "**.java"}}]}
				""");
		assertEquals(201, response.statusCode(), response.body());
	}

	private static void git(String... arguments) throws Exception {
		String[] command = new String[arguments.length + 1];
		command[0] = "git";
		System.arraycopy(arguments, 0, command, 1, arguments.length);
		assertEquals(0, new ProcessBuilder(command).directory(repository.toFile()).inheritIO().start().waitFor());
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

	/**
	 * The default admin creates a project on a git repository through the REST API; the project list then holds it,
	 * and its branches are answered with an ETag that a conditional request gets back as 304.
	 */
	@Test
	void createsAndListsProject() throws Exception {
		createProject();
		HttpResponse<String> projects = get("api/projects");
		assertEquals(200, projects.statusCode());
		assertTrue(projects.body().contains("\"hello\""), projects.body());

		HttpResponse<String> branches = get("api/projects/hello/branches");
		assertEquals(200, branches.statusCode(), branches.body());
		String eTag = branches.headers().firstValue("ETag").orElseThrow();
		assertEquals(304, send(request("api/projects/hello/branches", "admin", ADMIN_KEY)
				.header("If-None-Match", eTag).build()).statusCode());
	}

	/**
	 * Without login a service answers 401; a new user signed in with its own access key may read the version but
	 * not the server options (403), which the admin may read.
	 */
	@Test
	void enforcesLoginAndPermissions() throws Exception {
		assertEquals(401, send(request("api/options/server", null, null).build()).statusCode());
		assertEquals(204, sendJson("PUT", "api/users/bob", """
				{"username": "bob", "firstName": "Bob", "lastName": "Builder", "emailAddress": "bob@example.com",
				 "aliases": [], "authenticator": "HashedStored", "groupIds": [], "newPassword": "secret-password"}
				""").statusCode());
		HttpResponse<String> key = send(request("api/users/bob/access-key", "admin", ADMIN_KEY)
				.POST(HttpRequest.BodyPublishers.noBody()).build());
		assertEquals(200, key.statusCode(), key.body());
		String bobKey = key.body().replace("\"", "");
		assertEquals(200, send(request("api/version", "bob", bobKey).build()).statusCode());
		assertEquals(403, send(request("api/options/server", "bob", bobKey).build()).statusCode());
		assertEquals(200, get("api/options/server").statusCode());
	}

	/**
	 * The read-only services of the areas that need no analysis answer: the API version, the health check, a server
	 * option and the user list; a route that is no asset gets the index page with the request's base href.
	 */
	@Test
	void servesReadOnlyServices() throws Exception {
		assertTrue(get("api/version").body().contains("\"maxApiVersion\""));
		HttpResponse<String> health = get("api/health-check");
		assertEquals(200, health.statusCode());
		assertTrue(health.body().startsWith("Status summary"), health.body());
		assertEquals("{\"url\":\"\"}", get("api/options/server/admin.contact.url").body());
		assertTrue(get("api/users").body().contains("\"admin\""));
		HttpResponse<String> page = get("some/route");
		assertTrue(page.body().contains("<base href=\"http://127.0.0.1:"), page.body());
	}
}
