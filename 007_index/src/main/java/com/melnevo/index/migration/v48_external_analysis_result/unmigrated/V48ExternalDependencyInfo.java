package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains external dependency information for resources
 */
public class V48ExternalDependencyInfo implements Serializable {

	/**
	 * Nested type that is stored inside the dependency list, so its binary name is part of the
	 * serialized form.
	 */
	public static class UnmigratedV48Dependency implements Serializable {

		/**
		 * Keeps the serialized form of stored dependencies stable.
		 */
		private static final long serialVersionUID = 1L;

		/** Uniform path of the target. */
		private String target;

		/** Location of the dependency. */
		private List<V48TextRegionLocation> locations;

	}

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The external dependencies. */
	private final List<UnmigratedV48Dependency> dependencies = new ArrayList<>();

}
