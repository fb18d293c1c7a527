/*
 * Collects every item of a paginated Bitbucket Cloud listing into one list by following next
 * links. The public entry point fetches the first page through the caller-supplied fetcher. The
 * private overload then appends each page's values and calls the same fetcher with each next link
 * until that link is null or blank. Fetcher exceptions propagate unchanged, so a failure partway
 * through discards the pages already read.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model.pagination;

import com.melnevo.commons.service.client.ServiceCallException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.util.JsonSerializationException;

/**
 * Utility for reading arbitrarily long paginated objects from Bitbucket Cloud.
 */
public class BitbucketCloudPaginationReader {

	private static <BaseObject> List<BaseObject> getAllObjects(
			BitbucketCloudPaginatedObject<BaseObject> paginatedObject,
			ThrowingFunction<String, BitbucketCloudPaginatedObject<BaseObject>> objectFetcher)
			throws ServiceCallException, JsonSerializationException {
		// The page's size is only a capacity hint here; the list still grows if more items arrive.
		List<BaseObject> result = new ArrayList<>(paginatedObject.getSize());

		BitbucketCloudPaginatedObject<BaseObject> page = paginatedObject;
		result.addAll(page.getValues());
		// Null and blank next links both end the loop, so a first page with neither returns just
		// its own values.
		while (page.getNext() != null && !page.getNext().isBlank()) {
			page = objectFetcher.apply(page.getNext());
			result.addAll(page.getValues());
		}

		return result;
	}

	/**
	 * Fetches all objects of type {@link BaseObject} from Bitbucket Cloud, potentially traversing across multiple pages.
	 */
	public static <BaseObject> List<BaseObject> getAllObjects(String firstPageUrl,
															  ThrowingFunction<String, BitbucketCloudPaginatedObject<BaseObject>> objectFetcher)
			throws ServiceCallException, JsonSerializationException {
		BitbucketCloudPaginatedObject<BaseObject> firstPage = objectFetcher.apply(firstPageUrl);
		return getAllObjects(firstPage, objectFetcher);
	}

	/**
	 * Like a Function, except that apply may throw the two checked exceptions the fetching code
	 * raises.
	 */
	public interface ThrowingFunction<Input, Output> {
		Output apply(Input input) throws ServiceCallException, JsonSerializationException;
	}
}
