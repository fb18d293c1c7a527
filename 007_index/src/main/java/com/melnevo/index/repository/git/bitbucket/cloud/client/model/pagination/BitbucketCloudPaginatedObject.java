/*
 * Holds one page of a Bitbucket Cloud list response as Jackson maps it from JSON: the page's items
 * plus its counters and the links to neighbouring pages. Subclasses fix the item type.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model.pagination;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Representation of a page of paginated Bitbucket Cloud objects.
 */
public class BitbucketCloudPaginatedObject<BaseObject> {
	/**
	 * The pagination reader uses this only as the starting capacity of its result list.
	 */
	@JsonProperty("size")
	private int size;

	@JsonProperty("page")
	private int page;

	@JsonProperty("pagelen")
	private int pagelen;

	/**
	 * Link to the following page; the pagination reader stops fetching once this is null or blank.
	 */
	@JsonProperty("next")
	private String next;

	@JsonProperty("previous")
	private String previous;

	@JsonProperty("values")
	private List<BaseObject> values;

	public int getSize() {
		return size;
	}

	public int getPage() {
		return page;
	}

	public int getPagelen() {
		return pagelen;
	}

	@Nullable
	public String getNext() {
		return next;
	}

	@Nullable
	public String getPrevious() {
		return previous;
	}

	public List<BaseObject> getValues() {
		return values;
	}

	public void setValues(List<BaseObject> values) {
		this.values = values;
	}
}
