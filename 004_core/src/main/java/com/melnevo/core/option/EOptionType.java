package com.melnevo.core.option;

/**
 * {@link IOption}s can be defined either on server level (for the whole server, all projects) or on
 * project level (for a single project) or user level (for a single user).
 */
public enum EOptionType {

	/** Server level options. */
	SERVER,

	/** Project level options. */
	PROJECT,

	/** User level options. */
	USER

}
