package com.melnevo.core.debug;

import com.melnevo.core.index.IndexLayer;

import java.io.IOException;
import java.io.PrintWriter;

import org.atteo.classindex.IndexSubclasses;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Baseclass for debug dumpers. Subclasses are indexed and instantiated via their default constructor.
 */
@IndexSubclasses
public abstract class DebugDumperBase {

	/**
	 * Used as the last part of each dump file name, so it should stay unique among dumpers and be
	 * usable in a file name.
	 */
	private final String name;

	/**
	 * When true and no project ID is available, the registry skips this dumper instead of calling
	 * it with null.
	 */
	private final boolean projectSpecific;

	/**
	 * Default constructor.
	 *
	 * @param name            The name of the dump by which it will appear in the file name.
	 * @param projectSpecific True if the information dumped is specific to the currently dumped project.
	 */
	protected DebugDumperBase(String name, boolean projectSpecific) {
		// Stored as given; no check is made for null or characters invalid in file names.
		this.name = name;
		this.projectSpecific = projectSpecific;
	}

	/**
	 * Returns the name given in the constructor.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Returns true if the information dumped is specific to the currently dumped project.
	 */
	public boolean isProjectSpecific() {
		return projectSpecific;
	}

	/**
	 * Dumps all data relevant for debugging purposes to the given {@link PrintWriter}.
	 *
	 * @param projectId internal ID of the project this dump is for if {@link #isProjectSpecific()} is
	 *                  {@code true}, otherwise {@code null}.
	 * @throws IOException when something goes wrong with the output {@link PrintWriter}.
	 */
	public abstract void dump(IndexLayer indexLayer, InternalProjectId projectId, PrintWriter pw)
			throws StorageException, IOException;
}
