/*
 * Runs the client built by Retrofit.builder against a JDK HttpServer on a free loopback port,
 * started before and stopped after each test. Handlers registered by each test log every request
 * through record into receivedRequests and answer through respond. This lets the assertions check
 * both what the client sent and what it decoded. The first test covers JSON encoding, decoding and
 * headers; the second covers the retry of a dropped connection and the reporting of an error
 * status.
 */
package com.melnevo.core.rest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/** Makes real requests with the {@link Retrofit} client against a local server. */
class RetrofitTest {

	/** The API the client talks to. */
	interface IItemApi extends IRetrofitApi {

		/**
		 * The id fills the path template relative to the base URL; with base "…/api" and id "a1"
		 * the request goes to /api/items/a1.
		 */
		@GET("items/{id}")
		Item getItem(@Path("id") String id) throws ServiceCallException;

		/**
		 * The item is written as the JSON request body.
		 */
		@POST("items")
		Item storeItem(@Body Item item) throws ServiceCallException;
	}

	/** The JSON exchanged with the server. */
	record Item(@JsonProperty("name") String name, @JsonProperty("count") int count) {
	}

	/** A request as the server received it. */
	record ReceivedRequest(String method, String path, String authorization, String userAgent, String contentType,
			String body) {
	}

	/**
	 * Handlers run on server threads while the test thread reads this list, hence a thread-safe
	 * list.
	 */
	private final List<ReceivedRequest> receivedRequests = new CopyOnWriteArrayList<>();

	private HttpServer server;

	@BeforeEach
	void startServer() throws IOException {
		// Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	@AfterEach
	void stopServer() {
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * A GET is sent with the token and user agent, and the JSON answer is decoded, skipping a property the item
	 * does not know. A POST body is written as JSON.
	 */
	@Test
	void requestsAndDecodesJson() throws Exception {
		// HttpServer matches contexts by path prefix, so this handler also receives /api/items/a1.
		server.createContext("/api/items", exchange -> {
			String body = record(exchange);
			if (exchange.getRequestMethod().equals("GET")) {
				// The extra "unknown" property must be skipped by the decoder for the GET to yield
				// Item("first", 3).
				respond(exchange, 200, "{\"name\":\"first\",\"count\":3,\"unknown\":[1,2]}");
			} else {
				// The POST body is echoed with "new" replaced by "stored", so Item("new", 1) comes
				// back as Item("stored", 1); this proves the body arrived as JSON.
				respond(exchange, 200, body.replace("new", "stored"));
			}
		});
		IItemApi api = Retrofit.builder(baseUrl() + "/api").withBearerAuthentication("secret")
				.create(IItemApi.class);

		assertEquals(new Item("first", 3), api.getItem("a1"));
		assertEquals(new Item("stored", 1), api.storeItem(new Item("new", 1)));

		// The calls are synchronous, so the requests are logged in call order: the GET first, then
		// the POST.
		ReceivedRequest get = receivedRequests.get(0);
		assertEquals("/api/items/a1", get.path());
		assertEquals("Bearer secret", get.authorization());
		// Only the prefix of the user agent is fixed, so only the prefix is compared.
		assertTrue(get.userAgent().startsWith("Melnevo/"), get.userAgent());
		ReceivedRequest post = receivedRequests.get(1);
		assertEquals("POST", post.method());
		assertEquals("{\"name\":\"new\",\"count\":1}", post.body());
		assertTrue(post.contentType().startsWith("application/json"), post.contentType());
	}

	/**
	 * A dropped connection is retried by the retry policy, while an error status is not retried but reported with
	 * its code and body.
	 */
	@Test
	void retriesDroppedConnectionButReportsErrorStatus() throws Exception {
		// Counts the calls to /items/b across the retries.
		AtomicInteger attempts = new AtomicInteger();
		server.createContext("/items/b", exchange -> {
			record(exchange);
			// The first attempt gets no response at all, and any later attempt is answered
			// normally.
			if (attempts.incrementAndGet() == 1) {
				// closing without any response drops the connection
				exchange.close();
			} else {
				respond(exchange, 200, "{\"name\":\"retried\",\"count\":2}");
			}
		});
		server.createContext("/items/c", exchange -> {
			record(exchange);
			respond(exchange, 404, "no such item");
		});
		// The retry policy given here makes the client send the dropped request again.
		IItemApi api = Retrofit.builder(baseUrl()).withNoAuthentication()
				.withRetryPolicy(new HttpRequestRetryPolicy(2, Duration.ofMillis(10))).create(IItemApi.class);

		assertEquals(new Item("retried", 2), api.getItem("b"));
		// Two attempts means one dropped request plus exactly one retry.
		assertEquals(2, attempts.get());

		ServiceCallException exception = assertThrows(ServiceCallException.class, () -> api.getItem("c"));
		assertEquals(404, exception.getStatusCode());
		assertEquals("no such item", exception.getResponseBody());
		// Three requests in total is two for "b" plus one for "c", so the 404 was not retried.
		assertEquals(3, receivedRequests.size());
	}

	/**
	 * Uses the port the system assigned when the server was created.
	 */
	private String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * The body is read fully before any response is sent. Headers are taken by first value and are
	 * null when absent.
	 */
	private String record(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		receivedRequests.add(new ReceivedRequest(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
				exchange.getRequestHeaders().getFirst("Authorization"),
				exchange.getRequestHeaders().getFirst("User-Agent"),
				exchange.getRequestHeaders().getFirst("Content-Type"), body));
		return body;
	}

	private static void respond(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// Only a 200 is labelled as JSON, so the 404 body stays plain text for the exception to
		// report.
		exchange.getResponseHeaders().add("Content-Type", status == 200 ? "application/json" : "text/plain");
		// The length is the UTF-8 byte count, not the string length, so multi-byte text still
		// matches the Content-Length.
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
