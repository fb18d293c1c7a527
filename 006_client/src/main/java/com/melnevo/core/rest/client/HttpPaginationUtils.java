package com.melnevo.core.rest.client;

import com.melnevo.commons.service.client.ServiceCallException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Headers;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jetbrains.annotations.VisibleForTesting;

import retrofit2.Call;

/**
 * HTTP pagination utils for different pagination styles over REST. Current supported styles: Link headers,
 * next parameter
 */
public final class HttpPaginationUtils {

	/**
	 * Captures the URL between angle brackets as group 1 and the rel value as group 2. The
	 * reluctant quantifiers stop each group at the first closing bracket or quote.
	 */
	private static final Pattern LINK_HEADER_PARSE_PATTERN = Pattern.compile("<(.*?)>;\\s*rel=\"(.*?)\"");

	/**
	 * Link headers contain a "next", "prev" and "first" value depending on what api the call is going through. This
	 * checks that the link header has the "next" value and returns that URL that is stored in that part of the header
	 */
	@VisibleForTesting
	/* package */ static String extractNextLinkFromHeaders(String linkHeaderValue) {
		// Splitting on commas assumes that no listed URL contains a comma itself. A comma inside a
		// URL would cut that entry in two and its match would fail.
		String[] linkHeaderParts = linkHeaderValue.split(",");
		for (String linkHeaderPart : linkHeaderParts) {
			Matcher matcher = LINK_HEADER_PARSE_PATTERN.matcher(linkHeaderPart);
			if (matcher.find() && "next".equals(matcher.group(2))) {
				return matcher.group(1);
			}
		}
		// Returns null when no part carries rel="next". Optional.map below then turns that null
		// into an empty Optional.
		return null;
	}

	/**
	 * Gets the "Link" headers from a {@link Headers} object and parses the "next" link inside the
	 * header. Returns empty when there is no next link and otherwise returns the value of the next link
	 */
	public static Optional<String> extractNextLinkFromHeaders(Headers headers) {
		// If the Link header occurs several times, Headers.get returns only the last value.
		return Optional.ofNullable(headers.get("Link")).map(HttpPaginationUtils::extractNextLinkFromHeaders);
	}

	/**
	 * Starts a GET request and paginates through all results using Link Header pagination.
	 */
	public static <T> List<T> executeGetWithLinkHeaderPagination(Supplier<Call<T[]>> initialRequest,
			Function<String, Call<T[]>> followupRequest) throws ServiceCallException {
		return executeGetWithLinkHeaderPagination(initialRequest, followupRequest, Arrays::asList);
	}

	/**
	 * Starts a GET request and paginates through all results using Link Header pagination. The data in the response
	 * will be transformed using the unpackFunction.
	 */
	public static <T, R> List<R> executeGetWithLinkHeaderPagination(Supplier<Call<T>> initialRequest,
			Function<String, Call<T>> followupRequest,
			Function<T, List<R>> unpackFunction) throws ServiceCallException {

		Pair<Headers, Optional<T>> currentResponse = Retrofit.executeServiceCallAndGetHeaders(initialRequest.get());
		// Throws NoSuchElementException when a page has no body. One empty page aborts the whole
		// pagination rather than ending it.
		T value = currentResponse.getSecond().orElseThrow();
		List<R> result = new ArrayList<>(unpackFunction.apply(value));
		Optional<String> nextLink = extractNextLinkFromHeaders(currentResponse.getFirst());
		// The loop ends only when a response carries no next link. A server that keeps returning a
		// next link makes it loop without end.
		while (nextLink.isPresent()) {
			String url = nextLink.get();
			currentResponse = Retrofit.executeServiceCallAndGetHeaders(followupRequest.apply(url));
			value = currentResponse.getSecond().orElseThrow();
			result.addAll(unpackFunction.apply(value));

			// The next link is always taken from the latest response, so every page decides where
			// the following one comes from.
			nextLink = extractNextLinkFromHeaders(currentResponse.getFirst());
		}
		return result;
	}

	/**
	 * Starts a GET request and paginates through all results using next parameters pagination.
	 */
	public static <T, R> List<R> executeGetWithNextParameterPagination(Supplier<Call<T>> initialCallSupplier,
			Function<String, Call<T>> followupCallFunction,
			Function<T, Optional<String>> nextParameterFunction,
			Function<T, List<R>> responseDataExtractor) throws ServiceCallException {

		Optional<T> currentResponse = Retrofit.executeServiceCall(initialCallSupplier.get());
		// As with Link pagination, a missing body on any page throws instead of returning the
		// results collected so far.
		T value = currentResponse.orElseThrow();
		List<R> result = new ArrayList<>(responseDataExtractor.apply(value));

		// The next parameter is read from the body and not from the headers. It is passed
		// unchanged to followupCallFunction, which decides how to turn it into a call.
		Optional<String> nextLink = nextParameterFunction.apply(value);
		while (nextLink.isPresent()) {
			String url = nextLink.get();
			currentResponse = Retrofit.executeServiceCall(followupCallFunction.apply(url));
			value = currentResponse.orElseThrow();
			result.addAll(responseDataExtractor.apply(value));
			nextLink = nextParameterFunction.apply(value);
		}
		return result;
	}

	/**
	 * Utility class should not be instantiated
	 */
	private HttpPaginationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
