package com.melnevo.index.repository.git.bitbucket.server.client;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

/**
 * Pagination-object used by the Bitbucket Server REST-API.
 *
 * @param <T> The type of the {@link #values} returned by the query.
 * @see BitbucketServerClient
 * @see IBitbucketServerApi
 */
public class BitbucketServerPagination<T> {

    /** Start-index of the next page. */
    @JsonProperty("nextPageStart")
    private long nextPageStart;
    /** True if there is no more data available. */
    @JsonProperty("isLastPage")
    private boolean isLastPage;
    /** Result of the query. */
    @JsonProperty("values")
    private T[] values;

    /**
     * values must be non-null, since getValues and setValues both read it.
     */
    protected BitbucketServerPagination(long nextPageStart, boolean isLastPage, T[] values) {
        this.nextPageStart = nextPageStart;
        this.isLastPage = isLastPage;
        this.values = values;
    }

    public List<T> getValues() {
        // Returns a fixed-size view backed by the array, so add and remove throw.
        return Arrays.asList(values);
    }

    public void setValues(List<T> values) {
        // Keeps the array's runtime component type, because a plain Object array would break
        // callers expecting the element type.
        this.values = values.toArray((T[]) Array.newInstance(this.values.getClass().getComponentType(), values.size()));
    }

    /**
     * Derived only from isLastPage; nextPageStart is meaningful only while this returns true.
     */
    public boolean hasNextPage() {
        return !isLastPage;
    }

    public long getNextPageStart() {
        return nextPageStart;
    }
}
