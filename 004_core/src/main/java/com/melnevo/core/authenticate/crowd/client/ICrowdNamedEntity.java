package com.melnevo.core.authenticate.crowd.client;

/**
 * Entity that has a name, i.e. users and groups.
 */
public sealed interface ICrowdNamedEntity permits CrowdUser, CrowdGroup {

	/**
	 * Lets search results of either entity type be mapped to plain names.
	 */
	String getName();
}
