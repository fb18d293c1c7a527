// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.clients.webservices;

/** The identity field a read matches the search values against. */
public enum IdentitySearchFactor {

	/** The account name. */
	ACCOUNT_NAME,

	/** The display name. */
	DISPLAY_NAME,

	/** The identifier of the descriptor, e.g. a SID. */
	IDENTIFIER,

	/** The e-mail address. */
	MAIL_ADDRESS
}
