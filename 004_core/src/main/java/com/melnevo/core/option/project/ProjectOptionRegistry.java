package com.melnevo.core.option.project;

import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.OptionRegistryBase;

/**
 * {@link OptionRegistryBase} implementation for the project level.
 *
 * @see OptionRegistryBase
 * @see EOptionType
 */
public class ProjectOptionRegistry extends OptionRegistryBase {

	/** The single instance of this class. */
	private static ProjectOptionRegistry instance;

	/** Constructor. */
	private ProjectOptionRegistry() {
		// Binds this registry to project-level options, so lookups only see descriptors of that
		// type.
		super(EOptionType.PROJECT);
	}

	/** Returns the single instance of this class. */
	public static synchronized ProjectOptionRegistry getInstance() {
		// Lazy creation is guarded by the synchronized method, so concurrent first calls still
		// yield a single instance.
		if (instance == null) {
			instance = new ProjectOptionRegistry();
		}
		return instance;
	}

}
