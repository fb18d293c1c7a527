// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.clients.webservices;

/** Client of the identity management service: reads users and groups from the server. */
public interface IIdentityManagementService2 {

	/**
	 * Reads the identity whose searchFactor field equals searchValue, or null if there is none.
	 * The membership query decides whether members/memberOf are filled.
	 */
	TeamFoundationIdentity readIdentity(IdentitySearchFactor searchFactor, String searchValue,
			MembershipQuery queryMembership, ReadIdentityOptions readOptions);

	/**
	 * Reads the identities for each of the search values: one (possibly empty) array per value, in
	 * the order of the values.
	 */
	TeamFoundationIdentity[][] readIdentities(IdentitySearchFactor searchFactor, String[] searchValues,
			MembershipQuery queryMembership, ReadIdentityOptions readOptions);

	/**
	 * Reads the identities with the given descriptors, one per descriptor (null where unknown),
	 * with the properties named in propertyNameFilters.
	 */
	TeamFoundationIdentity[] readIdentities(IdentityDescriptor[] descriptors, MembershipQuery queryMembership,
			ReadIdentityOptions readOptions, String[] propertyNameFilters, IdentityPropertyScope propertyScope);
}
