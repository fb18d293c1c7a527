// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.clients.webservices;

/** Identifies a user or group: its identity type and its identifier (e.g. a SID). */
public class IdentityDescriptor {

	private final String identityType;

	private final String identifier;

	/** Creates a descriptor of the given type and identifier. */
	public IdentityDescriptor(String identityType, String identifier) {
		this.identityType = identityType;
		this.identifier = identifier;
	}

	/**
	 * Returns the identity type, e.g. "Microsoft.TeamFoundation.Identity" or
	 * "System.Security.Principal.WindowsIdentity".
	 */
	public String getIdentityType() {
		return identityType;
	}

	/** Returns the identifier within the type, e.g. a SID. */
	public String getIdentifier() {
		return identifier;
	}
}
