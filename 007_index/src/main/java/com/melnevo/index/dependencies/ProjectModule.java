package com.melnevo.index.dependencies;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A very basic definition of a project module. It has a name, a set of assigned
 * source files and other modules that are referenced by this module. The module
 * name is expected to be unique within a partition.
 */
@IndexValueClass
public class ProjectModule implements Serializable, Comparable<ProjectModule> {

	/**
	 * Instances are Java-serialized into the index, so changing fields needs a new version id.
	 */
	private static final long serialVersionUID = 1L;
	private final String name;
	/**
	 * Sets drop duplicate paths passed to the constructor.
	 */
	private final Set<String> sourceFiles = new HashSet<>();
	private final Set<String> moduleReferences = new HashSet<>();

	private final boolean includeAllSourcesFromContainingDirectory;
	private final boolean transitiveReferences;

	/** Constructor. */
	public ProjectModule(String name, Collection<String> sourceFiles, Collection<String> moduleReferences,
			boolean includeAllSourcesFromContainingDirectory, boolean transitiveReferences) {
		this.name = name;
		// Copying decouples the module from the caller's collections.
		this.sourceFiles.addAll(sourceFiles);
		this.moduleReferences.addAll(moduleReferences);
		this.includeAllSourcesFromContainingDirectory = includeAllSourcesFromContainingDirectory;
		this.transitiveReferences = transitiveReferences;
	}

	/** The name of the module */
	public String getName() {
		return name;
	}

	/** All uniform paths that are part of this project. */
	public Set<String> getSourceFiles() {
		// Read-only view; callers cannot alter the module's files.
		return CollectionUtils.asUnmodifiable(sourceFiles);
	}

	/**
	 * All uniform paths that are referenced by this project. Those may refer to
	 * modules of the same type, modules of different types or files.
	 */
	public Set<String> getModuleReferences() {
		return CollectionUtils.asUnmodifiable(moduleReferences);
	}

	/**
	 * When true, all sources from the directory containing the module file should be
	 * screened also for types implicitly.
	 * <p>
	 * This is for example the case for C# projects as one project entry may create
	 * many namespaces like {@code Project.Foo}, {@code Project.Bar} which all have
	 * project files in the sub-directories "Foo" and "Bar", respectively, but the
	 * type dependencies only reference "Project".
	 */
	public boolean isIncludeAllSourcesFromContainingDirectory() {
		return includeAllSourcesFromContainingDirectory;
	}

	/**
	 * Usually dependencies of {@link #getModuleReferences()} should be included in
	 * determining the {@code IVariableLookupEnvironment#getKnownTypes()}. However,
	 * for some module types this might not be the case, e.g. for C# projects where
	 * not all types reference other projects but they belong to the same solution
	 * when the {@code .sln} is present
	 */
	public boolean isTransitiveReferences() {
		return transitiveReferences;
	}

	/**
	 * Identity is the name alone: two modules with equal names but different files or flags are
	 * equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ProjectModule other) {
			return name.equals(other.name);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Consistent with equals, which uses only the name.
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public int compareTo(ProjectModule other) {
		// Orders by name, consistent with equals; a null name throws here and in equals.
		return name.compareTo(other.name);
	}

}
