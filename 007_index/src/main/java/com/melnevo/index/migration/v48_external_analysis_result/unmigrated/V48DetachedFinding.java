package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data type that represents a detached (aka "old-style") finding. This is
 * similar to a {@link V48IndexFinding} but doesn't require a built configuration.
 */
public class V48DetachedFinding implements Serializable {

	/** Version for serialisation. */
	private static final long serialVersionUID = 1;

	/** See {@link #getLocation()}. */
	private V48ElementLocation location;

	/** See {@link #getGroupName()}. */
	private String groupName;

	/** See {@link #getCategoryName()}. */
	private String categoryName;

	/** See {@link #getMessage()}. */
	private String message;

	/** The assessment of this finding. */
	private V48ETrafficLightColor assessment;

	/** Locations of sibling findings. */
	private List<V48ElementLocation> siblingLocations;

	/** Secondary locations of this finding. */
	private List<V48ElementLocation> secondaryLocations;

	/** Map of additional properties for the finding. */
	private Map<String, Object> properties = new HashMap<>();

	/** The statement path of this finding. */
	private List<V48StatementPathElement> statementPath;

	/**
	 * Returns the name of the group this finding belongs to.
	 */
	public String getGroupName() {
		// Together with the category name, this forms the type id of an index finding.
		return groupName;
	}

	/**
	 * Returns the name of the category this finding belongs to.
	 */
	public String getCategoryName() {
		return categoryName;
	}

	/**
	 * The location this finding is assigned to. Needs to be unique per
	 * finding class, but not per group.
	 */
	public V48ElementLocation getLocation() {
		// Two findings of the same class may share a group, but not a location.
		return location;
	}

	/** Helper method to return the location of this finding as string. */
	public String getLocationString() {
		// Throws a NullPointerException when no location is set. The stable comparator in the
		// index finding class sorts by this value first.
		return location.toLocationString();
	}

	/**
	 * Used as the last key of the stable index finding comparator.
	 */
	public String getMessage() {
        return message;
	}

}
