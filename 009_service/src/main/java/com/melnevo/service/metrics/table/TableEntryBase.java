package com.melnevo.service.metrics.table;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.resource.utils.EResourceType;

import java.util.Collection;

/**
 * The Table Entry data object represents one entry in the table. It is a simple but flexible data object that fits all needed views.
 * The object is generic via this class.
 */
public abstract class TableEntryBase<T> {
	/** Property name for the relative path */
	protected static final String RELATIVE_PATH_PROPERTY = "relativePath";

	/** Property name for the values */
	protected static final String METRICS_PROPERTY = "metrics";

	/** Property name for the resource type */
	protected static final String RESOURCE_TYPE_PROPERTY = "resourceType";

	/** Property name for the isTest flag. */
	protected static final String IS_TEST_PROPERTY = "isTest";

	/** The path of the represented element relative to its repository. */
	@JsonProperty(RELATIVE_PATH_PROPERTY)
	public final String relativePath;

	/** Flag if the contents of the element was excluded */
	@JsonProperty("isContentExcluded")
	boolean isContentExcluded;

	/** The resource type. */
	@JsonProperty(RESOURCE_TYPE_PROPERTY)
	private final EResourceType resourceType;

	/** Flag whether this element is a test. */
	@JsonProperty(IS_TEST_PROPERTY)
	protected boolean isTest = false;

	/**
	 * Creates a new {@link TableEntryBase}.
	 *
	 * @param relativePath The element's path relative to its repository (excluding the repository prefix) that this row represents.
	 * @param resourceType The Resource type of the represented element.
	 */
	protected TableEntryBase(String relativePath, EResourceType resourceType) {
		// Both values are stored as given; no null check is made, and toString dereferences
		// resourceType.
		this.relativePath = relativePath;
		this.resourceType = resourceType;
	}

	/**
	 * Indicates whether the content of the path was excluded.
	 *
	 * @param wasExcluded {@code true} to indicate the representation represents a excluded file.
	 */
	public void setIsContentExcluded(boolean wasExcluded) {
		this.isContentExcluded = wasExcluded;
	}

	@Override
	public String toString() {
		// Calls the abstract getMetrics, so subclasses must return a non-null collection before
		// toString is used.
		return relativePath + " (" + resourceType.toString() + ") " + getMetrics().size() + " values";
	}

	/**
	 * Subclasses supply the value collection; its size is what toString reports.
	 */
	protected abstract Collection<T> getMetrics();

	/** Returns the resource type of this entry. */
	public EResourceType getResourceType() {
		return resourceType;
	}

	/** Returns the relative path of this row. */
	public String getRelativePath() {
		return relativePath;
	}

}
