package com.melnevo.index.dependencies;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Info for a file regarding its external dependency relations. */
@IndexValueClass(containedInBackup = true)
public class ExternalDependencyInfo implements Serializable {

	/**
	 * Instances are Java-serialized into the index, so changing fields needs a new version id.
	 */
	private static final long serialVersionUID = 1L;

	/** Files dependencies. */
	private final List<Dependency> dependencies = new ArrayList<>();

	/** Constructor */
	public ExternalDependencyInfo(Collection<Dependency> dependencies) {
		// Copies the given collection, so later changes by the caller do not affect the stored
		// info.
		this.dependencies.addAll(dependencies);
	}

	/** Returns the {@link Dependency}s for a file. */
	public List<Dependency> getDependencies() {
		// Returns the internal list itself, so callers mutating it change this info.
		return dependencies;
	}

	/** Dependency of a file. */
	@IndexValueClass(containedInBackup = true)
	public static class Dependency implements Serializable {

		/** Required for serialization. */
		private static final long serialVersionUID = 1L;

		/** Identifying information about the target of the dependency. */
		private String target;

		/** locations of the dependencies inside the file. */
		private List<TextRegionLocation> locations;

		/** Constructor */
		public Dependency(String target, List<TextRegionLocation> locations) {
			// Stored as given; a null target or null locations is not rejected here.
			this.target = target;
			// The list is not copied, so the caller must not modify it afterwards.
			this.locations = locations;
		}

		/** Returns the target of the dependency. */
		public String getTarget() {
			return target;
		}

		/** Returns locations of the dependencies inside the file. */
		public List<TextRegionLocation> getLocations() {
			return locations;
		}
	}

}
