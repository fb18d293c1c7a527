/*
 * Serves one HTML page on port 8081 that shows each sample badge request twice, once loaded from a
 * local instance and once from the production host, so the two renderings can be compared by eye.
 * The badge table is turned into HTML once, when the handler is constructed. The handler then
 * returns that same page for every GET request, whatever its path. Image sources are absolute
 * URLs, so the browser loads the badges directly from both servers and this process only serves
 * the page.
 */
package com.melnevo.service.badge.preview;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Callback;

/**
 * Badge preview server that provides a simple webpage to compare badges for multiple servers.
 *
 * This can be started by running the {@code main()} method defined below! Make sure all entries here are available on
 * both your local instance and the production server.
 */
public class BadgePreviewServer {

	/**
	 * Blocks in join until the Jetty server stops, so the process keeps running after start
	 * returns.
	 */
	public static void main(String[] args) throws Exception {
		// Port 8081 keeps clear of the local instance on port 8080, which the page loads its
		// badges from.
		Server server = new Server(8081);
		server.setHandler(new StaticHtmlHandler());

		System.out.println("Starting Jetty server on http://localhost:8081");
		server.start();
		server.join();
	}

	/**
	 * Answers GET requests with the prebuilt comparison page and leaves every other method
	 * unhandled.
	 */
	public static class StaticHtmlHandler extends Handler.Sequence {

		// language=HTML
		private static final String PAGE_WRAPPER = """
				<!DOCTYPE html>
				<html>
				<head>
					<meta charset="utf-8">
					<meta name="viewport" content="width=device-width, initial-scale=1">
					<title>Badge Comparison</title>
					<style>
						img { border: 1px black; }
						.up { top: -5px; position: relative; }
					</style>
				</head>
				<body>
				<h1>Badge Comparison</h1>
				{BADGES}
				</body>
				</html>
				""";
		private static final String LOCAL_URL = "http://127.0.0.1:8080";
		private static final String PROD_URL = "https://prod.example";
		// Badge name to request path of the badge
		@SuppressWarnings("HttpUrlsUsage")
		private static final Map<String, String> badges = Stream.of(
				Map.entry("commit-alerts", "/api/badges/commit-alerts/static?commitAlerts=123"),
				Map.entry("critical-change",
						"/api/badges/critical-change/static?title=Example&text=Some%20Text&color=%23f542cb&tooltip=Some%20tooltip%20text&link=https%3A%2F%2Fdocs.example%2Fhowto%2Ftracking-critical-changes-in-merge-requests%2F%23tracking-of-critical-changes-in-merge-requests"),
				Map.entry("findings", "/api/badges/findings/static?added=123&changed=456&removed=789"),
				Map.entry("findings", "/api/badges/findings/static?removed=42"),
				Map.entry("findings (zero findings)", "/api/badges/findings/static?added=0&changed=0&removed=0"),
				Map.entry("metric-group",
						"/api/badges/metric-group/static?metricGroupName=Example&metricsWithoutData=10&deterioratedMetrics=20&stableMetrics=30&improvedMetrics=40&newThresholdViolations=50&incompleteBuildText=1%2F3"),
				Map.entry("metric (red)",
						"/api/badges/metric/static?metric=Example%20Metric&value=Example%20Value&color=RED&incompleteBuildText=1%2F4"),
				Map.entry("metric (orange)",
						"/api/badges/metric/static?metric=Example%20Metric&value=Example%20Value&color=ORANGE"),
				Map.entry("metric (yellow)",
						"/api/badges/metric/static?metric=Example%20Metric&value=Example%20Value&color=YELLOW&incompleteBuildText=1%2F4"),
				Map.entry("metric (green)",
						"/api/badges/metric/static?metric=Example%20Metric&value=A%20very%20long%20Example%20Value&color=GREEN&incompleteBuildText=1%2F4"),
				Map.entry("metric (baseline)",
						"/api/badges/metric/static?metric=Example%20Metric&value=Example%20Value&color=BASELINE&incompleteBuildText=1%2F4"),
				Map.entry("metric (unknown)",
						"/api/badges/metric/static?metric=Example%20Metric&value=Another%20Example%20Value&color=UNKNOWN&incompleteBuildText=1%2F4"),
				Map.entry("metric (without value)",
						"/api/badges/metric/static?metric=Example%20Metric&color=RED&incompleteBuildText=1%2F4"),
				Map.entry("spec-items (1)", "/api/badges/spec-items/static?affectedItems=1"),
				Map.entry("spec-items (123)", "/api/badges/spec-items/static?affectedItems=123"),
				Map.entry("spec-items (123456)", "/api/badges/spec-items/static?affectedItems=123456"),
				Map.entry("test-gap",
						"/api/badges/test-gap/static?ratio=0.42&testedChurn=10&untestedChange=20&untestedAddition=5&incompleteBuildText=1%2F2"),
				Map.entry("test-gap (assessment format)",
						"/api/badges/test-gap/static?ratio=0.42&testedChurn=10&untestedChange=20&untestedAddition=5&format=assessment&incompleteBuildText=1%2F2"),
				Map.entry("test-gap (assessment format, zero methods)",
						"/api/badges/test-gap/static?ratio=0.42&testedChurn=0&untestedChange=0&untestedAddition=0&format=assessment&incompleteBuildText=1%2F2"),
				Map.entry("project test-gap/issue badge error (View using Right-Click > Open Image in New Tab)",
						"/api/projects/foo/issues/18/findings-badge")
		).collect(Collectors.toMap(
						Map.Entry::getKey,
						Map.Entry::getValue,
						(a, b) -> a,  // keep first value in case of duplicate key
						LinkedHashMap::new
				));

		/**
		 * Built once per handler instance at construction and reused unchanged for every request.
		 */
		private final String CONTENT = buildContent();

		private static String buildContent() {
			// Iterates the LinkedHashMap, so sections appear in table order; each entry produces
			// an h2 with its name, then the local image and the prod image, each labelled and
			// lifted by the up class.
			String badgesHtml = badges.entrySet().stream()
					.map(entry -> String.format("<h2>%s</h2><img src=\"%s\"> <span class=\"up\">(local)</span><br><img src=\"%s\"> <span class=\"up\">(prod)</span><br>",
							entry.getKey(),
							LOCAL_URL + entry.getValue(),
							PROD_URL + entry.getValue()))
					.collect(Collectors.joining());
			// Only the {BADGES} placeholder is replaced; the rest of the template is sent exactly
			// as written.
			return PAGE_WRAPPER.replace("{BADGES}", badgesHtml);
		}

		public StaticHtmlHandler() {
			super();
		}

		@Override
		public boolean handle(Request request, Response response, Callback callback) throws Exception {
			// Returning false tells Jetty this handler did not take the request, so no response is
			// written here.
			if (!"GET".equals(request.getMethod())) {
				return false;
			}

			response.setStatus(200);
			response.getHeaders().put("Content-Type", "text/html; charset=utf-8");
			// Passing true marks this single write as the last one, ending the response; Jetty
			// completes the callback once the bytes are sent or the write fails.
			response.write(true,
					ByteBuffer.wrap(CONTENT.getBytes(StandardCharsets.UTF_8)),
					callback);
			// True signals that the request was handled and that the callback given to write will
			// be completed.
			return true;
		}
	}
}
