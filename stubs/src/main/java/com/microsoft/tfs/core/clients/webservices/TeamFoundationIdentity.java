// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.clients.webservices;

import java.util.Map;

/** A user or group of the server, as read from the identity management service. */
public class TeamFoundationIdentity {

	private final IdentityDescriptor descriptor;

	private final String displayName;

	private final String uniqueName;

	private final boolean container;

	private final IdentityDescriptor[] members;

	private final IdentityDescriptor[] memberOf;

	private final Map<String, Object> properties;

	/**
	 * Creates an identity. A container is a group; members and memberOf are filled as far as the
	 * membership query of the read asked for.
	 */
	public TeamFoundationIdentity(IdentityDescriptor descriptor, String displayName, String uniqueName,
			boolean container, IdentityDescriptor[] members, IdentityDescriptor[] memberOf,
			Map<String, Object> properties) {
		this.descriptor = descriptor;
		this.displayName = displayName;
		this.uniqueName = uniqueName;
		this.container = container;
		this.members = members;
		this.memberOf = memberOf;
		this.properties = properties;
	}

	/** Returns the descriptor. */
	public IdentityDescriptor getDescriptor() {
		return descriptor;
	}

	/** Returns the display name. */
	public String getDisplayName() {
		return displayName;
	}

	/** Returns the unique name: the account name qualified by its domain. */
	public String getUniqueName() {
		return uniqueName;
	}

	/** Returns whether this is a group. */
	public boolean isContainer() {
		return container;
	}

	/** Returns the descriptors of the members. */
	public IdentityDescriptor[] getMembers() {
		return members;
	}

	/** Returns the descriptors of the groups this identity belongs to. */
	public IdentityDescriptor[] getMemberOf() {
		return memberOf;
	}

	/** Returns the value of the named property (e.g. "Mail", "DN"), or null if it is not set. */
	public Object getProperty(String name) {
		return properties.get(name);
	}

	/** Returns all properties as name/value entries. */
	public Iterable<Map.Entry<String, Object>> getProperties() {
		return properties.entrySet();
	}
}
