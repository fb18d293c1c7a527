package com.melnevo.index.issues.gitlab.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.HttpPaginationUtils;
import com.melnevo.core.rest.client.Retrofit;

import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import okhttp3.Headers;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.stream.IStreamSource;
import org.solmerio.lib.commons.collections.Pair;

import retrofit2.Call;

/**
 * A {@link IStreamSource} that supports retrieving multiples entities from a service call (via {@link Call}) for
 * HTTP-paginated API requests.
 */
public final class PaginatedServiceCallStreamSource<T>
		implements IStreamSource<T, ServiceCallException> {

	/** Creates the request for the next page from the Link URL found in the HTTP headers. */
	private final Function<String, Call<? extends Iterable<T>>> nextRequestFactory;

	/** The request for the next page. */
	private @Nullable Call<? extends Iterable<T>> nextRequest;

	/** The results from the last fetched page. */
	private Iterator<T> lastResult;

	public PaginatedServiceCallStreamSource(Call<? extends Iterable<T>> initialRequest,
			Function<String, Call<? extends Iterable<T>>> nextRequestFactory) {
		this.nextRequestFactory = nextRequestFactory;
		nextRequest = Objects.requireNonNull(initialRequest, "initialRequest");
		lastResult = Collections.emptyIterator();
	}

	/**
	 * Loops instead of testing once, so pages that come back empty or without a body are skipped
	 * and the next page is fetched; the stream ends only when no further link exists.
	 */
	@Override
	public boolean tryAdvance(Consumer<? super T> action) throws ServiceCallException {
		while (!lastResult.hasNext()) {
			if (nextRequest == null) {
				return false;
			}

			Pair<Headers, ? extends Optional<? extends Iterable<T>>> response =
					Retrofit.executeServiceCallAndGetHeaders(nextRequest);
			// The next request is derived before the current page is consumed; a missing next link
			// clears it, which ends the stream once the current page runs out.
			nextRequest = HttpPaginationUtils.extractNextLinkFromHeaders(response.getFirst()).map(nextRequestFactory).orElse(null);
			// A response without a body counts as an empty page rather than an error.
			lastResult = response.getSecond().map(Iterable::iterator).orElseGet(Collections::emptyIterator);
		}

		action.accept(lastResult.next());
		return true;
	}

	@Override
	public Class<ServiceCallException> exceptionType() {
		return ServiceCallException.class;
	}
}
