package com.melnevo.core.option.user;

import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.OptionRegistryBase;

/**
 * {@link OptionRegistryBase} implementation for the user level.
 *
 * @see OptionRegistryBase
 * @see EOptionType
 */
public class UserOptionRegistry extends OptionRegistryBase {

	/** The single instance of this class. */
	private static UserOptionRegistry instance;

	/** Constructor. */
	private UserOptionRegistry() {
		// Binds this registry to user-level options.
		super(EOptionType.USER);
	}

	/** Returns the single instance of this class. */
	public static synchronized UserOptionRegistry getInstance() {
		// Lazy creation is guarded by the synchronized method, so concurrent first calls still
		// yield a single instance.
		if (instance == null) {
			instance = new UserOptionRegistry();
		}
		return instance;
	}

}
